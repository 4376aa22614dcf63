/*
 * Holds one form's data buffer and its fields, built from the form's model element, and keeps each
 * field value and its slice of the buffer in step. It also carries errors, the cursor, the window
 * message and the function key labels until showForm writes them onto the model and hands the
 * producer's form to the presenter. The constructor sorts the fields by number and sizes the
 * buffer. initializeForm fills in the defaults, clears errors and places the cursor, and
 * readFields copies request values back into the fields and the buffer. currentErrorCode is shared
 * state: several operations reset it to 0, and failing ones set an MPE code.
 */
package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldInfo;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A form of a VPlus forms file as the VPlusController works it: the data buffer and the fields in it,
 * errors, the window line, the cursor and the function key labels. The form is shown through any
 * FormPresenter: showForm writes the state into the form's model (form attributes window, windowline,
 * cursor, fkey1-fkey8; field attributes value and, for a field in error, error holding the error
 * enhancement letters) and shows the form its producer makes of it. readFields takes the values of the
 * fields and the key (DFH_ENTER, DFH_PF1-DFH_PF8) from the presenter's request.
 */
public class VPlusControllerForm implements VFormInterface {
	/**
	 * Indexed by the model's datatype code, so codes 5 and 6 both give NUM. For codes 6 and up,
	 * Field appends the decimal places.
	 */
	private static final String[] DATA_TYPES = { "CHAR", "MDY", "DMY", "YMD", "DIG", "NUM", "NUM", "IMP" };
	/**
	 * Indexed by the model's fieldtype code, so 0 gives O and 3 gives D. readFields skips D fields
	 * and the cursor never lands on one.
	 */
	private static final String FIELD_TYPES = "ORPD";

	private final FormPresenter presenter;
	private final FormSetBundleInfo formSetBundleInfo;
	private final FormSetInfo formSetInfo;
	private final FormInfo formInfo;
	private final PropertyElementNode formElem;
	private final boolean isTrace;
	/**
	 * Sorted once in the constructor, and getFieldInfo hands fields out in this order.
	 */
	private final List<Field> fields = new ArrayList<Field>(); // in field number order
	/**
	 * Sized in the constructor and never resized, so setBuffer and putFieldValue cut anything past
	 * its end.
	 */
	private char[] buffer;
	private int currentErrorCode = 0;
	private String status = "";
	/**
	 * Written as the windowline attribute by showForm; stays 23 until setStatusWindowLine changes
	 * it.
	 */
	private int statusWindowLine = 23;
	/**
	 * Index 0 is the first key; each label starts as 16 blanks unless the form has a pfkey element
	 * for it.
	 */
	private final String[] formKeys = new String[8];
	/**
	 * Null means showForm writes no cursor field, for instance when every field is display only.
	 */
	private Field cursorField = null;
	/**
	 * Stays -1 until readFields gets a request, then holds 0 for ENTER or 1 to 8.
	 */
	private int lastKey = -1;

	/** A field of the form, its element in the form's model beside it. */
	private class Field extends VPlusControllerFormField {
		final PropertyElementNode elem;
		final String name;
		final int number, screenOrder, position, length;
		String fieldType, dataType;
		boolean inError = false;

		Field(PropertyElementNode elem) {
			this.elem = elem;
			this.name = elem.getAttribute("name");
			this.number = elem.getIntAttribute("number", 0);
			// The screen order defaults to the field number when the model has none.
			this.screenOrder = elem.getIntAttribute("screenorder", this.number);
			this.position = elem.getIntAttribute("bufferpos", 0);
			this.length = elem.getIntAttribute("length", 0);
			int type = elem.getIntAttribute("fieldtype", 0);
			// A code outside 0 to 3 becomes the character with that code, while fieldtype 1 gives
			// "R".
			this.fieldType = String.valueOf(type >= 0 && type < FIELD_TYPES.length() ? FIELD_TYPES.charAt(type) : (char) type);
			int code = elem.getIntAttribute("datatype", 0);
			this.dataType = code >= 0 && code < DATA_TYPES.length ? DATA_TYPES[code] : "?";
			// For example, datatype 7 with decimalplaces 2 gives "IMP2" and datatype 6 gives
			// "NUM2", while code 5 stays "NUM" with no digits.
			if (code >= 6) {
				this.dataType += elem.getIntAttribute("decimalplaces", 0);
			}
			String initial = elem.getAttribute("initial");
			this.setDefaultValue(initial);
			// length is assigned above, and setFieldValue pads to getDataBufferLength, so the
			// value starts as length blanks.
			this.setFieldValue("");
		}

		public String getName() {
			return this.name;
		}

		public int getDataBufferPosition() {
			return this.position;
		}

		public int getDataBufferLength() {
			return this.length;
		}

		public int getScreenOrder() {
			return this.screenOrder;
		}

		public int getFieldOrder() {
			return this.number;
		}
	}

	public VPlusControllerForm(FormPresenter presenter, FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo,
			FormInfo formInfo, int language, boolean isTrace) {
		this.presenter = presenter;
		this.formSetBundleInfo = formSetBundleInfo;
		this.formSetInfo = formSetInfo;
		this.formInfo = formInfo;
		this.formElem = formInfo.getDocumentElement();
		this.isTrace = isTrace;
		// Grows to cover every field's end: databufferlen 40 and a field at position 35 with
		// length 10 give a 45-character buffer.
		int bufferLength = this.formElem.getIntAttribute("databufferlen", 0);
		PropertyNodeList fieldElems = this.formElem.getElementsByTagName(BMSControllerConstants.ELEMENT_FIELD);
		for (int i = 0; fieldElems != null && i < fieldElems.getLength(); i++) {
			Field field = new Field((PropertyElementNode) fieldElems.item(i));
			this.fields.add(field);
			bufferLength = Math.max(bufferLength, field.position + field.length);
		}
		this.fields.sort((a, b) -> a.number - b.number);
		this.buffer = new char[bufferLength];
		Arrays.fill(this.buffer, ' ');
		Arrays.fill(this.formKeys, "                ");
		PropertyNodeList keys = this.formElem.getElementsByTagName("pfkey");
		// Only the first eight pfkey elements count, each label being the top text followed by the
		// bottom text.
		for (int i = 0; keys != null && i < keys.getLength() && i < 8; i++) {
			PropertyElementNode key = (PropertyElementNode) keys.item(i);
			this.formKeys[i] = key.getAttribute("toptext") + key.getAttribute("bottomtext");
		}
	}

	private void trace(String msg) {
		System.err.println("VPlusControllerForm(" + this.getFormName() + "): " + msg);
	}

	public String getFormName() {
		return this.formInfo.getName();
	}

	public int getFormNumber() {
		return this.formElem.getIntAttribute("number", 0);
	}

	public String getNextFormName() {
		return this.formElem.getAttribute("nextform");
	}

	public int getNumberOfFields() {
		return this.fields.size();
	}

	public int getCurrentErrorCode() {
		return this.currentErrorCode;
	}

	public void setCurrentErrorCode(int code) {
		this.currentErrorCode = code;
	}

	/** @return the message of the window line, carried from form to form */
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = (status == null) ? "" : status;
	}

	public void setStatusWindowLine(int line) {
		this.statusWindowLine = line;
	}

	public String getFormKey(int index) {
		return this.formKeys[index];
	}

	public void setFormKey(int index, String label) {
		this.formKeys[index] = label;
	}

	public int getLastKey() {
		return this.lastKey;
	}

	public String getBuffer(boolean removeTrailingSpaces) {
		String s = new String(this.buffer);
		return removeTrailingSpaces ? s.replaceFirst(" +$", "") : s;
	}

	/**
	 * removeTrailingSpaces plays no part. Copying starts at index 0, so data of "ABC" overwrites
	 * three characters and leaves the rest of the buffer as it was.
	 */
	public void setBuffer(boolean removeTrailingSpaces, String data) {
		if (data != null) {
			data.getChars(0, Math.min(data.length(), this.buffer.length), this.buffer, 0);
		}
	}

	/**
	 * The start is clamped to the buffer end, so a field lying wholly past it gets an empty slice,
	 * which setFieldValue pads to blanks.
	 */
	public void updateFieldsWithBufferData() {
		for (Field field : this.fields) {
			int start = Math.min(field.position, this.buffer.length);
			field.setFieldValue(new String(this.buffer, start, Math.min(field.length, this.buffer.length - start)));
		}
	}

	/**
	 * The value is padded or cut to the field length before it goes into the buffer, so the whole
	 * slice of the field is overwritten.
	 */
	private void putFieldValue(Field field, String value) {
		field.setFieldValue(value);
		String s = field.getFieldValue();
		s.getChars(0, Math.min(s.length(), this.buffer.length - field.position), this.buffer, field.position);
	}

	public void initializeForm() {
		for (Field field : this.fields) {
			this.putFieldValue(field, field.getDefaultValue());
		}
		this.clearErrors();
		this.placeCursorAtTopOfForm();
	}

	/**
	 * The window is cleared only when some field is in error, so a message set through setStatus
	 * with no field errors survives.
	 */
	public void clearErrors() {
		if (this.fields.stream().anyMatch(f -> f.inError)) {
			this.status = ""; // the window held the message of the first field in error
		}
		for (Field field : this.fields) {
			field.inError = false;
		}
		this.currentErrorCode = 0;
	}

	/**
	 * A fieldNumber of 0 or less sets only the message. Because first is taken before any field is
	 * marked, only the first error since clearErrors reaches the window. An unknown positive
	 * number sets 500 and leaves the message untouched.
	 */
	public void setError(int fieldNumber, String errorMessage, boolean renewFunctionKeys) {
		boolean first = this.fields.stream().noneMatch(f -> f.inError); // the window shows the first error's message
		if (fieldNumber > 0) {
			Field field = this.findField(fieldNumber);
			if (field == null) {
				this.currentErrorCode = VPlusStatus.MPE_CODE_500;
				return;
			}
			field.inError = true;
		}
		if (first) {
			this.setStatus(errorMessage);
		}
	}

	private Field findField(int fieldNumber) {
		for (Field field : this.fields) {
			// A positive number matches the field number. Zero or a negative number matches the
			// screen order, so -2 finds the field with screen order 2.
			if (fieldNumber > 0 ? field.number == fieldNumber : field.screenOrder == -fieldNumber) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Places the cursor at a field.
	 * @param fieldNumber the field number, or minus the field's screen order
	 */
	public boolean placeCursor(int fieldNumber) {
		// On failure the cursor stays where it was: 500 for an unknown number, 510 for an unknown
		// screen order, 800 for a display-only field.
		Field field = this.findField(fieldNumber);
		if (field == null) {
			this.currentErrorCode = (fieldNumber > 0) ? VPlusStatus.MPE_CODE_500 : VPlusStatus.MPE_CODE_510;
			return false;
		}
		if (field.fieldType.equals("D")) {
			this.currentErrorCode = VPlusStatus.MPE_CODE_800;
			return false;
		}
		this.cursorField = field;
		return true;
	}

	public boolean placeCursorAtTopOfForm() {
		this.cursorField = null;
		// Picks the lowest screen order among the fields that are not display only. The strict
		// comparison keeps the field with the lower number on a tie.
		for (Field field : this.fields) {
			if (!field.fieldType.equals("D")
					&& (this.cursorField == null || field.screenOrder < this.cursorField.screenOrder)) {
				this.cursorField = field;
			}
		}
		return this.cursorField != null;
	}

	public void showForm(boolean controlHalfBright, boolean controlUnderline, boolean controlInverseVideo,
			boolean controlBlinking, boolean errorHalfBright, boolean errorUnderline, boolean errorInverse,
			boolean errorBlinking, boolean disableKeyboard, boolean fillInFunctionKeys, String[] defaultFKLabels) {
		// The letters come in the order I, B, H, U. A field in error with no error flags set gets
		// "NONE", and a field not in error gets null.
		String errorEnh = (errorInverse ? "I" : "") + (errorBlinking ? "B" : "") + (errorHalfBright ? "H" : "")
				+ (errorUnderline ? "U" : "");
		for (Field field : this.fields) {
			field.elem.setAttribute("value", field.getFieldValue());
			field.elem.setAttribute("error", field.inError ? (errorEnh.length() > 0 ? errorEnh : "NONE") : null);
		}
		this.formElem.setAttribute("window", this.status);
		this.formElem.setAttribute("windowline", String.valueOf(this.statusWindowLine));
		this.formElem.setAttribute("cursor", this.cursorField == null ? null : this.cursorField.name);
		for (int i = 0; i < 8; i++) {
			String label = this.formKeys[i];
			// When fillInFunctionKeys is set, a blank label is replaced by the default at the same
			// index, so defaultFKLabels needs eight entries.
			if (fillInFunctionKeys && label.trim().length() == 0 && defaultFKLabels != null) {
				label = defaultFKLabels[i];
			}
			this.formElem.setAttribute("fkey" + (i + 1), label);
		}
		if (this.isTrace) {
			this.trace("showForm()");
		}
		// The producer builds the form from the model element, so every attribute must be set
		// before this call.
		this.presenter.show(this.presenter.getFormProducer().createForm(this.formSetBundleInfo, this.formSetInfo,
				this.formInfo));
		this.currentErrorCode = 0;
	}

	/**
	 * Takes the values the terminal sent for the fields that are not display only, and its key:
	 * 0 for ENTER, 1 to 8 for the function keys.
	 * @return false if there was no input
	 */
	public boolean readFields(boolean readBeforePrint, int pattern, int rates, int can) {
		this.currentErrorCode = 0;
		FormRequest request = this.presenter.getFormRequest();
		if (request == null) {
			return false;
		}
		// A parameter missing from the request leaves the field unchanged, and values sent for
		// display-only fields are ignored.
		for (Field field : this.fields) {
			String value = request.getParameter(field.name);
			if (value != null && !field.fieldType.equals("D")) {
				this.putFieldValue(field, value);
			}
		}
		this.lastKey = 0;
		// When several PF parameters are present the highest one wins: DFH_PF2 and DFH_PF5
		// together give key 5.
		for (int i = 1; i <= 8; i++) {
			if (request.getParameter(BMSControllerConstants.SYMBOL_DFH_PF + i) != null) {
				this.lastKey = i;
			}
		}
		if (this.isTrace) {
			this.trace("readFields() => key " + this.lastKey);
		}
		return true;
	}

	/**
	 * Changes fields (VCHANGEFIELD): entries of 8 characters, the field (number, or minus the screen
	 * order) and the change type (1 enhancement, 2 field type, 3 data type) as 16-bit numbers,
	 * then the new value in 4 characters.
	 */
	public void changeField(String spec) {
		this.currentErrorCode = 0;
		// A trailing piece shorter than 8 characters is skipped. Processing stops at the first
		// unknown field with 500, after the earlier entries have been applied.
		for (int i = 0; spec != null && i + 8 <= spec.length(); i += 8) {
			// The short cast makes the two characters a signed number, so 0xFFFE gives -2 and
			// selects screen order 2.
			Field field = this.findField((short) (spec.charAt(i) << 8 | spec.charAt(i + 1)));
			if (field == null) {
				this.currentErrorCode = VPlusStatus.MPE_CODE_500;
				return;
			}
			int type = spec.charAt(i + 2) << 8 | spec.charAt(i + 3);
			String value = spec.substring(i + 4, i + 8).trim().toUpperCase();
			// The value is trimmed and uppercased first, so "ih" is accepted as "IH". Invalid
			// values set a code but the loop goes on, so the last error is the one kept.
			if (type == 1 && value.matches("NONE|[HIUBS]+")) {
				field.elem.setAttribute("enhancement", value);
			} else if (type == 1) {
				this.currentErrorCode = VPlusStatus.MPE_CODE_852;
			} else if (type == 2 && value.matches("[ORPD]")) {
				field.fieldType = value;
			} else if (type == 2) {
				this.currentErrorCode = VPlusStatus.MPE_CODE_850;
			} else if (type == 3 && value.matches("CHAR|DIG|NUM[0-9]?|IMP[0-9]|MDY|DMY|YMD")) {
				field.dataType = value;
			} else {
				this.currentErrorCode = (type == 3) ? VPlusStatus.MPE_CODE_851 : VPlusStatus.MPE_CODE_856;
			}
		}
	}

	/**
	 * Prints the form (VPRINTFORM) to standard output: its screen lines with the field values laid over.
	 */
	public void print(int options) {
		List<StringBuilder> lines = new ArrayList<StringBuilder>();
		// A line's place in the list stands for its row.
		PropertyNodeList lineElems = this.formElem.getElementsByTagName("line");
		for (int i = 0; lineElems != null && i < lineElems.getLength(); i++) {
			lines.add(new StringBuilder(((PropertyElementNode) lineElems.item(i)).getAttribute("text")));
		}
		for (Field field : this.fields) {
			int row = field.elem.getIntAttribute("line", 0);
			int column = field.elem.getIntAttribute("column", 0);
			// Missing rows and columns are filled with blanks so that the field can be laid over
			// at its line and column.
			while (lines.size() <= row) {
				lines.add(new StringBuilder());
			}
			StringBuilder line = lines.get(row);
			while (line.length() < column + field.length) {
				line.append(' ');
			}
			// The value is exactly field.length characters, so replace swaps in the same number of
			// characters it removes.
			line.replace(column, column + field.length, field.getFieldValue());
		}
		for (StringBuilder line : lines) {
			System.out.println(line.toString().replaceFirst(" +$", ""));
		}
		this.currentErrorCode = 0;
	}

	public void getFieldInfo(int numOfEntries, int lengthOfEntry, String formName, FieldInfo[] aFieldInfo) {
		// Entries are filled up to the smallest of numOfEntries, the array length and the field
		// count, in field number order, and missing entries are created.
		if (numOfEntries < 1 || aFieldInfo == null) {
			this.currentErrorCode = VPlusStatus.MPE_CODE_601;
			return;
		}
		for (int i = 0; i < numOfEntries && i < aFieldInfo.length && i < this.fields.size(); i++) {
			Field field = this.fields.get(i);
			if (aFieldInfo[i] == null) {
				aFieldInfo[i] = new FieldInfo();
			}
			aFieldInfo[i].setFieldNumber(field.number);
			aFieldInfo[i].setFieldLength(field.length);
			aFieldInfo[i].setBufferPosition(field.position);
			aFieldInfo[i].setDataType(field.dataType);
			aFieldInfo[i].setFieldType(field.fieldType);
		}
	}

	public void getFormInfo(int lengthOfEntry,
			com.welbenex.etp.presentation.controller.vplus.file.reader.FormInfo aFormInfo) {
		// The name is padded or cut to 16 characters: "MAIN" becomes "MAIN" followed by 12 blanks.
		aFormInfo.setFormName((this.getFormName() + "                ").substring(0, 16));
		aFormInfo.setFormNumber(this.getFormNumber());
	}

	@Override
	public String toString() {
		return "VPlusControllerForm[" + this.getFormName() + "]";
	}
}

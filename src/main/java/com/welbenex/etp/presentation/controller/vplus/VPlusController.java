package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.vplus.file.VPlusFormsFile;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldInfo;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FormDataProcessor;
import com.welbenex.etp.presentation.controller.vplus.file.reader.ProcessingSpecs;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The VPlusController drives the forms of a VPlus forms file (legacy forms file or
 * form set bundle) through a FormPresenter.
 */
public class VPlusController {
	private final VPlusStatus vplusStatus = new VPlusStatus(0);
	private boolean isTrace;

	private FormPresenter formPresenter;//The residing FormPresenter model
	private String formsFilenameNoExtension; //The name of the forms file to open without extension.
	private VPlusFormsFile formsFile; //The object representing the open legacy forms file
	private FormSetBundleInfo formSetBundleInfo;//The FormSetBundleFile model
	private FormSetInfo formSetInfo;//The subdocument of the terminal to use.
	private boolean isOpen = false;
	private String termName;//The name of the terminal section being used, represented thru FormSetInfo
	private boolean termOpen = false;
	private List<String> stackOfForms = new ArrayList<String>();
	private String headFormName = "";
	private VPlusControllerForm currentForm = null;//the current form (can be any form)
	private String currentFormName = null;
	private Vector<VPlusControllerFormField> saveFields = null;// save fields read from the forms file
	private FormDataProcessor formDataProcessor;
	private int lastKey = -1;
	private boolean keyboardIsLocked = false;
	private String[] defaultFKLabels = new String[8];
	private int[] defaultFKColorPairs = new int[8];
	private boolean isInternational = false;
	private int language;
	private int windowEnh;
	private char errorEnh;

	public VPlusController(FormPresenter presenter, String formsFilename) {
		this(presenter, null, formsFilename, false);
	}
	public VPlusController(FormPresenter presenter, String term, String formsFilename) {
		this(presenter, term, formsFilename, false);
	}
	public VPlusController(FormPresenter presenter, String formsFilename, boolean isTrace) {
		this(presenter, null, formsFilename, isTrace);
	}
	public VPlusController(FormPresenter presenter, String term, String formsFilename, boolean isTrace) {
		if (formsFilename != null) {
			formsFilename = formsFilename.trim();
			int periodPosition = formsFilename.indexOf('.');
			if (periodPosition >= 0)
				this.formsFilenameNoExtension = formsFilename.substring(0, periodPosition);
			else
				this.formsFilenameNoExtension = formsFilename;
		}
		if (term != null) {
			term = term.trim();
		}
		this.termName = term;
		this.formPresenter = presenter;
		this.isTrace = isTrace;
		for (int i = 0; i < 8; i++) {
			this.defaultFKLabels[i] = "                ";
		}
	}

	private void trace(Exception ex) {
		this.trace("An exception occurred, e=");
		ex.printStackTrace(System.err);
	}

	private void trace(String msg) {
		System.err.println("VPlusController: " + msg);
	}

	private void addFormToStack(String fmname) {
		if (fmname != null && fmname.length() > 15) {
			fmname = fmname.substring(0, 15);
		}
		if (this.stackOfForms.size() == 8) {
			this.stackOfForms.set(7, fmname);
		} else {
			this.stackOfForms.add(fmname);
		}
	}

	private String getHeadFormName() {
		if (this.isTrace()) {
			this.trace("getHeadFormName() => '" + this.headFormName + "'");
		}
		return this.headFormName;
	}

	private void setHeadFormName(String fmname) {
		if (fmname != null && fmname.length() > 15) {
			fmname = fmname.substring(0, 15);
		}
		if (this.isTrace()) {
			this.trace("setHeadFormName('" + fmname + "')");
		}
		this.headFormName = fmname;
	}

	private VPlusControllerForm getForm(int fmnum) {
		//When getting the form by number, we just specify null as the form name
		return loadForm(this.formsFilenameNoExtension, null, fmnum);
	}

	private VPlusControllerForm getForm(String name) {
		if (name != null && name.length() > 15) {
			name = name.substring(0, 15);
		}
		//Check if we are trying to get the $END form.
		if (name.startsWith("$END")) {
			return null;
		} else if (name.startsWith("$HEAD")) {
			return loadForm(this.formsFilenameNoExtension, this.headFormName, -1);
		} else if (name.startsWith("$REFRESH")) {
			return this.currentForm;
		} else if (name.startsWith("$RETURN")) {
			if (this.headFormName != null && this.currentForm != null
					&& this.headFormName.equals(this.currentForm.getFormName())) {
				return this.currentForm;
			} else {
				// pop forms off the stack until one differs from the current form
				int sz = this.stackOfForms.size();
				while (sz >= 1) {
					String fmname = this.stackOfForms.get(sz - 1);
					this.stackOfForms.remove(sz - 1);
					sz--;
					if (this.currentForm == null || !fmname.equals(this.currentForm.getFormName())) {
						return loadForm(this.formsFilenameNoExtension, fmname, -1);
					}
				}
				return loadForm(this.formsFilenameNoExtension, this.headFormName, -1);
			}
		} else {
			return loadForm(this.formsFilenameNoExtension, name, -1);
		}
	}

	private void setShort(char[] chars, int offset, short num) {
		chars[offset] = (char) ((num >> 8) & 0xFF);
		chars[offset + 1] = (char) ((num) & 0xFF);
	}

	private void setInt(char[] chars, int offset, int num) {
		chars[offset] = (char) ((num >> 24) & 0xFF);
		chars[offset + 1] = (char) ((num >> 16) & 0xFF);
		chars[offset + 2] = (char) ((num >> 8) & 0xFF);
		chars[offset + 3] = (char) ((num) & 0xFF);
	}

	private void addSaveField(String name, int buflen, String initdata,
			int datatype) {
		if (this.saveFields == null) {
			this.saveFields = new Vector<VPlusControllerFormField>();
		}
		final int varorder = this.saveFields.size();
		final String finalName = name;
		final int finalLength = buflen;
		VPlusControllerFormField formField = new VPlusControllerFormField() {
			public String getName() {
				return finalName;
			}

			public int getDataBufferPosition() {
				return 0;
			}

			public int getDataBufferLength() {
				return finalLength;
			}

			public int getScreenOrder() {
				return varorder;
			}

			public int getFieldOrder() {
				return varorder;
			}
		};
		formField.setFieldValue(initdata);
		formField.setDefaultValue(initdata);
		formField.setDatatype(datatype);
		this.saveFields.add(formField);
	}

	private void clearSaveFields() {
		this.saveFields = null;
	}

	@SuppressWarnings("unused")
	private String getStringFromByteArray(byte[] data) {
		if (data == null)
			return null;
		return getStringFromByteArray(data, 0, data.length);
	}

	private String getStringFromByteArray(byte[] data, int offset, int length) {
		if (data == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = offset; i < offset + length; i++) {
			sb.append((char) data[i]);
		}
		return sb.toString();
	}

	private boolean initFormsFileGlobals() {
		Object fileInfo = null;
		//Now read the header of the form in:
		PropertyElementNode fileElem = this.formSetBundleInfo.getDocumentElement();
		//Notice that we get certain global attributes for the document itself:
		this.setLanguage(fileElem.getIntAttribute("langid", 0));
		this.windowEnh = fileElem.getIntAttribute("windowenh", 0);
		if (fileElem.hasAttribute("headformname"))
			this.setHeadFormName(fileElem.getAttribute("headformname"));
		String s = fileElem.getAttribute("errorenh");
		if (s != null && s.length() > 0) {
			this.errorEnh = s.charAt(0);
		}
		PropertyNodeList elems = fileElem.getElementsByTagName("savefields");
		if (elems != null && elems.getLength() > 0) {
			PropertyElementNode saveFieldsElem = (PropertyElementNode) elems.item(0);
			if (saveFieldsElem != null) {
				PropertyNodeList saveFieldElem = saveFieldsElem.getElementsByTagName("savefield");
				int numFields = saveFieldElem.getLength();
				for (int i = 0; i < numFields; i++) {
					PropertyElementNode saveField = (PropertyElementNode) saveFieldElem.item(i);
					String fieldName = saveField.getAttribute("name");
					String value = saveField.getAttribute("value");
					if (value == null) {
						value = "";
					}
					int bufferLen = saveField.getIntAttribute("bufferlen", 0);
					int dataType = saveField.getIntAttribute("datatype", 0);
					int numDecimalPlaces = saveField.getIntAttribute("decimalplaces", 0);
					// set the values according the field length and data buffer
					int valLen = value.length();
					if (valLen < bufferLen) {
						StringBuffer sb = new StringBuffer(value);
						sb.setLength(bufferLen);
						value = sb.toString().replace('\u0000', ' ');
					} else if (valLen > bufferLen) {
						value = value.substring(0, bufferLen);
					}
					int datatype = 0;
					switch (dataType) {
					case 0:
						datatype = 65536;
						break;
					case 1:
						datatype = 65538;
						break;
					case 2:
						datatype = 65539;
						break;
					case 3:
						datatype = 65540;
						break;
					case 4:
						datatype = 65537;
						break;
					case 5:
						datatype = 0;
						break;
					case 6:
						datatype = numDecimalPlaces;
						break;
					case 7:
						datatype = -numDecimalPlaces;
						break;
					default:
						break;
					}
					this.addSaveField(fieldName, bufferLen, value, datatype);
				}
			}
		}
		elems = fileElem.getElementsByTagName("pfkeys");
		if (elems != null && elems.getLength() > 0) {
			PropertyElementNode pfkeysElem = (PropertyElementNode) elems.item(0);
			if (pfkeysElem != null) {
				PropertyNodeList pfkeyElem = pfkeysElem.getElementsByTagName("pfkey");
				int numKeys = pfkeyElem.getLength();
				for (int i = 0; i < numKeys; i++) {
					PropertyElementNode pfKey = (PropertyElementNode) pfkeyElem.item(i);
					// transform the key label to a key-array
					String topText = pfKey.getAttribute("toptext");
					String bottomText = pfKey.getAttribute("bottomtext");
					int colorpair = pfKey.getIntAttribute("colorpair", 0);
					if (topText == null) {
						topText = "        ";
					}
					if (bottomText == null) {
						bottomText = "        ";
					}
					String keyLabel = topText + bottomText;
					if (keyLabel.trim().length() > 0) {
						this.setDefaultFKLabel(i, keyLabel);
					}

					this.setDefaultFKColorPair(i, colorpair);
				}
			}
		}
		return true;
	}

	private boolean openFormsFile(String formsFilenameNoExtension) {
		this.formSetBundleInfo = null;
		FormSetBundleInfoProducer producer = this.formPresenter.getFormProducer().getFormSetBundleInfoProducer();
		try {
			this.formsFile = new VPlusFormsFile(formsFilenameNoExtension, this.isTrace);
			this.formSetBundleInfo = this.formsFile.getFormSetBundleInfo(producer);
		} catch (IOException e) {
			if(this.isTrace()){
				this.trace("Could not open legacy forms file, attempting to open new form file");
			}
			// so then, try to open a form xml
			try {
				this.formSetBundleInfo = producer.readFormSetBundleInfo(formsFilenameNoExtension);
			} catch (IOException e1) {
				//In this case it means that neither file can be found
			}
			if (this.formSetBundleInfo == null) {
				return false;
			}
		}
		if (!this.initFormsFileGlobals()) { // initialize the globals with the file data
			if (this.isTrace()) {
				this.trace("Unable to initialize forms file globals");
			}
			return false;
		}
		return true;
	}

	private boolean closeFormsFile() {
		if (this.formsFile != null) {
			try {
				this.formsFile.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private static VPlusControllerFormField[] sortByFieldOrder(VPlusControllerFormField[] formFields) {
		if (formFields == null)
			return null;
		int lasti = formFields.length;
		if (lasti <= 1)
			return formFields;
		for (int i = 1; i < lasti; i++) {
			VPlusControllerFormField ffi = formFields[i];
			int fvaloi = ffi.getFieldOrder();
			for (int j = 0; j < i; j++) {
				VPlusControllerFormField ffj = formFields[j];
				int fvaloj = ffj.getFieldOrder();
				if (fvaloi < fvaloj) {
					// swap ...
					formFields[i] = ffj;
					formFields[j] = ffi;
					ffi = ffj;
					fvaloi = fvaloj;
				}
			}
		}
		return formFields;
	}

	private VPlusControllerForm loadForm(String formsFilenameNoExtension, String name, int number) {
		VPlusControllerForm myForm = null;
		if(this.isTrace()){
			this.trace("Called loadForm(" + formsFilenameNoExtension + ", " + name + ", " + number + ")");
		}
		try {
			if ((name == null) && (number < 0)) {
				return null;
			}

			String fname = this.termName;
			// Load the terminal's form set unless it is already loaded.
			if (this.formSetInfo == null) {
				if (formsFile == null)
					this.formSetInfo = this.formSetBundleInfo.getFormSetInfo(fname);
				else
					this.formSetInfo = this.formsFile.getFormSetInfo(formSetBundleInfo, fname);
				if (this.formSetInfo == null) {
					return null;
				}
			}

			PropertyElementNode documentNode = formSetInfo.getDocumentElement();

			if (this.isTrace()) {
				this.trace("termName=" + this.termName);
			}
			if (this.termName == null) {
				this.termName = documentNode.getAttribute("name");
				if (this.termName != null) {
					this.termName = this.termName.trim();
					if (this.isTrace()) {
						this.trace("termName is now=" + this.termName);
					}
				}
			}
			// Found the correct terminal, instantiate the correct form
			FormInfo formInfo = null;
			if (formsFile == null) {
				if (name == null) { // form by number
					formInfo = formSetInfo.getFormInfo(number);
				} else { // form by name
					formInfo = formSetInfo.getFormInfo(name);
				}
			} else {
				if (name == null) { // form by number
					formInfo = this.formsFile.getFormInfo(formSetBundleInfo, formSetInfo, number);
				} else { // form by name
					formInfo = this.formsFile.getFormInfo(formSetBundleInfo, formSetInfo, name);
				}
			}
			if (formInfo == null) {
				return null;
			}
			// Found the form, initialize it and return it
			int statuslineNo = documentNode.getIntAttribute("statusline", 23);
			if (statuslineNo == 255) {
				statuslineNo = -1; // No status line
			}
			myForm = new VPlusControllerForm(this.formPresenter,
					this.formSetBundleInfo,
					this.formSetInfo,
					formInfo,
					this.getLanguage(),
					this.isTrace);
			
			myForm.setStatusWindowLine(statuslineNo);

			return myForm;
		} catch (Exception ex) {
			return null;
		}
	}

	private static boolean isHalfBright(char enh) { // H
		return ((enh != 'S') && ((enh & 0x48) == 0x48));
	}

	private static boolean isUnderline(char enh) { // U
		return ((enh != 'S') && ((enh & 0x44) == 0x44));
	}

	private static boolean isInverse(char enh) { // I
		return ((enh != 'S') && ((enh & 0x42) == 0x42));
	}

	private static boolean isBlinking(char enh) { // B
		return ((enh != 'S') && ((enh & 0x41) == 0x41));
	}

	private static boolean isSecure(char enh) { // S
		return ((enh & 0x10) == 0x10);
	}

	@SuppressWarnings("unused")
	private static String getEnhancementString(char enh) {
		String enhString = "";
		if (isInverse(enh))
			enhString += "I";
		if (isBlinking(enh))
			enhString += "B";
		if (isHalfBright(enh))
			enhString += "H";
		if (isUnderline(enh))
			enhString += "U";
		if (enhString.length() == 0)
			return "NONE";
		return enhString;
	}

	@SuppressWarnings("unused")
	private static int getDatatype(FieldDescription fd) {
		int datatype = 0;
		switch (fd.getDataType()) {
		case 0:
			datatype = 65536;
			break;
		case 1:
			datatype = 65538;
			break;
		case 2:
			datatype = 65539;
			break;
		case 3:
			datatype = 65540;
			break;
		case 4:
			datatype = 65537;
			break;
		case 5:
			datatype = 0;
			break;
		case 6:
			datatype = fd.getNumberOfDecimalPlaces();
			break;
		case 7:
			datatype = -fd.getNumberOfDecimalPlaces();
			break;
		}
		return datatype;
	}

	public boolean isTrace() {
		return this.isTrace;
	}

	public void setTrace(boolean trace) {
		this.isTrace = trace;
	}

	public VFormInterface getCurrentForm() {
		return this.currentForm;
	}

	public void print(int printoptions) {
		if(this.isTrace()){
			this.trace("print(options=" + printoptions + ")");
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
			this.currentForm.print(printoptions);
			this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
		}
	}

	public String getFunctionKey(int num) {
		try {
			if (num < 0) {
				return this.defaultFKLabels[-num - 1];
			} else {
				if (this.currentForm == null) {
					return null;
				}
				return this.currentForm.getFormKey(num - 1);
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public void setFunctionKey(int num, String labelText) {
		try {
			if(this.isTrace()){
				this.trace("setFunctionKey(key=" + num + " value='" + labelText + "')");
			}
			if (labelText != null) {
				if (num < 0) {
					this.defaultFKLabels[-num - 1] = labelText;
				} else {
					if (this.currentForm != null) {
						this.currentForm.setFormKey(num - 1, labelText);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public boolean placeCursor(int offset) {
		if(this.isTrace()){
			this.trace("Called placeCursor(" + offset + ")");
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
				boolean breturn = this.currentForm.placeCursor(offset);
				this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
				return breturn;
		}
		return false;
	}

	public String getNextFormName() {
		String fmname;
		if (this.currentForm != null) {
			fmname = this.currentForm.getNextFormName();
		} else {
			fmname = this.getHeadFormName();
		}
		if (fmname == null) {
			fmname = "               ";
		} else {
			if (fmname.length() < 15) {
				fmname = fmname + "               ";
			}
			if (fmname.length() > 15) {
				fmname = fmname.substring(0, 15);
			}
		}
		if (this.isTrace()) {
			this.trace("getNextFormName() => '" + fmname + "'");
		}
		return fmname;
	}

	public int getLastKey() {
		if (this.isTrace()) {
			this.trace("getLastKey() => " + lastKey);
		}
		return this.lastKey;
	}

	public void turnOn(java.lang.String string) {
	}

	public void turnOff() {
	}

	public void openTerm(java.lang.String termname) {
		if(this.termOpen){
			return;
		}
		this.termName = termname;
		this.formSetInfo = null;
		//Set the open flag
		this.termOpen = true;
	}

	public void closeTerm() {
		if (!this.isOpen || !this.termOpen) {
			return;
		}
		this.termOpen = false;
	}

	public void openForm(int language, boolean userKeyLabels) {
		if(this.isTrace()){
			this.trace("openForm(lang=" + language + ",userKeyLabels=" + userKeyLabels + ")");
		}
		this.setCurrentErrorCode(0);
		//Need to open the file, and determine if it is open or not
		this.isOpen = this.openFormsFile(this.formsFilenameNoExtension);
		if(this.isTrace()){
			this.trace("isOpen=" + this.isOpen);
		}
		if (!this.isOpen) {
			this.setCurrentErrorCode(50);
		} else {
			this.formDataProcessor = new ProcessingSpecs();
		}
	}


	public boolean isOpen() {
		return this.isOpen;
	}

	public void closeForm() {
		if(this.isTrace()){
			this.trace("closeForm()");
		}
		this.setCurrentErrorCode(0);
		this.isOpen = !this.closeFormsFile();
		if (this.isOpen) {
			this.setCurrentErrorCode(63);
		} else {
			if (this.currentForm != null) {
				this.currentForm = null;
			}
			if (this.stackOfForms != null) {
				this.stackOfForms.clear();
			}
			if (this.saveFields != null) {
				this.saveFields.clear();
				this.saveFields = null;
			}
		}
	}

	public int getWindowEnhancement() {
		return this.windowEnh;
	}

	public String getDefaultFKLabel(int num) {
		return this.defaultFKLabels[num];
	}

	public void setDefaultFKLabel(int num, String fkLabelText) {
		if (fkLabelText != null)
			this.defaultFKLabels[num] = fkLabelText;
	}

	public int getDefaultFKColorPair(int num) {
		return this.defaultFKColorPairs[num];
	}

	public void setDefaultFKColorPair(int num, int pairNumber) {
		this.defaultFKColorPairs[num] = pairNumber;
	}

	public boolean isInternational() {
		return this.isInternational;
	}

	public void setInternational(boolean isIntl) {
		this.isInternational = isIntl;
	}

	public int getLanguage() {
		return this.language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public void setError(int errorNumber, String errorMessage) {
		this.setError(errorNumber, errorMessage, false);
	}

	public void setError(int errorNumber, String errorMessage, boolean renewFunctionKeys) {
		this.vplusStatus.updateStatus(0);
		if (this.currentForm != null) {
			this.currentForm.setError(errorNumber, errorMessage, renewFunctionKeys);
			this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
		}
	}

	public void setCurrentErrorCode(int code) {
		this.vplusStatus.updateStatus(code);
		if (this.currentForm != null) {
			this.currentForm.setCurrentErrorCode(code);
		}
	}

	public int getCurrentErrorCode() {
		return this.vplusStatus.getCStatus();
	}

	public void initializeForm() {
		if(this.isTrace()){
			this.trace("initializeForm()");
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
			this.currentForm.initializeForm();
			if (this.formDataProcessor != null) {
				// process INIT logic with fields and formDataProcessor
				this.formDataProcessor.processINIT(this.currentForm, this.saveFields, this.language);
				this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			}
		}
	}

	public void editForm() {
		if(this.isTrace()){
			this.trace("editForm()");
		}
		this.setCurrentErrorCode(0);
		if(this.currentForm != null) {
			this.currentForm.clearErrors(); // the edits judge the fields as they are now
			if (this.formDataProcessor != null) {
				// process FIELD logic with fields and formDataProcessor
				this.formDataProcessor.processFIELD(this.currentForm, this.saveFields, this.language);
				this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			}
		}
	}

	public void finishForm() {
		if(this.isTrace()){
			this.trace("finishForm()");
		}
		this.setCurrentErrorCode(0);
		if(this.currentForm != null) {
			if (this.formDataProcessor != null) {
				// process FINISH logic with fields and formDataProcessor
				this.formDataProcessor.processFINISH(this.currentForm, this.saveFields, this.language);
				this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			}
		}
	}

	public VPlusController getNextForm(String fName, int seqflag, int chain, boolean dostack) {
		if (fName != null && fName.length() > 15) {
			fName = fName.substring(0, 15);
		}
		if(this.isTrace()){
			this.trace("Called getNextForm(" + fName + ", " + seqflag + ", " + chain + ", " + dostack + ")");
		}
		this.setCurrentErrorCode(0);
		int seq = 0;
		boolean sameForm;
		// same form condition
		if (seqflag != 0) {
			sameForm = true;
		} else {
			sameForm = (this.currentFormName != null && this.currentFormName.equals(fName));
		}
		if(this.isTrace()){
			this.trace("sameForm=" + sameForm);
		}
		try {
			VPlusControllerForm form;
			// if it's not the next form (sequence) then reinitialize the
			// form
			if (!sameForm || !(this.currentForm instanceof VPlusControllerForm)) {
				form = this.getForm(fName);
			} else {// otherwise, use the current form as it is..
				form = this.currentForm;
			}
			if(this.isTrace()){
				this.trace("getNextForm() => form component='" + form + "'");
			}
			if (form != null) {
				// re-initialize current form there...
				if (!sameForm) {
					if (dostack && (this.currentForm != null)) {
						this.addFormToStack(this.currentFormName);
					}
					// Carry over the status of the previous form:
					if (this.currentForm != null) {
						form.setStatus(this.currentForm.getStatus());
					}
					if (this.isTrace()) {
						this.trace(("Updating currentForm"));
					}
					this.currentForm = form;
					this.currentFormName = fName;
				}
				// if there were no previous errors, clear the errors of the current form
				if (this.getCurrentErrorCode() == 0) {
					this.setCurrentErrorCode(0);
					this.currentForm.clearErrors();
					this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
				}
			} else {
				this.setCurrentErrorCode(100);
			}
		} catch (Exception e) {
			if(this.isTrace()){
				this.trace(e);
			}
			this.setCurrentErrorCode(100);
		}
		if(this.isTrace()){
			this.trace("getNextForm(formname='" + fName + "',seq=" + seqflag + ",next=" + chain + ") => "
					+ this.currentForm);
		}
		return this;
	}

	public void changeField(String labelNameBuffer) {
		if(this.isTrace()){
			this.trace("changeField(specbuffer='" + labelNameBuffer + "')");
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
			this.currentForm.changeField(labelNameBuffer);
			this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
		}
	}

	public void showForm(boolean controlHalfBright, boolean controlUnderline, boolean controlInverseVideo,
			boolean controlBlinking, boolean disableKeyboard, boolean fillInFunctionKeys) {
		if(this.isTrace()){
			this.trace("showForm(halfBright=" + controlHalfBright + ",underline=" + controlUnderline + ",inverseVideo="
					+ controlInverseVideo + ",blinking=" + controlBlinking + ",disableKeyboard=" + disableKeyboard
					+ ")");
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
	        boolean errhalf = isHalfBright(this.errorEnh);
	        boolean errdul = isUnderline(this.errorEnh);
	        boolean errinv = isInverse(this.errorEnh);
	        boolean errblk = isBlinking(this.errorEnh);

			this.currentForm.showForm(
					controlHalfBright, controlUnderline, controlInverseVideo,
			        controlBlinking, errhalf, errdul, errinv, errblk, disableKeyboard,
					fillInFunctionKeys, this.defaultFKLabels);
			this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			if (!disableKeyboard) {
				this.keyboardIsLocked = false;
			}
		}
	}

	public boolean placeCursorAtTopOfForm() {
		if (this.currentForm != null) {
			return currentForm.placeCursorAtTopOfForm();
		}
		return false;
	}

	public boolean readFields(boolean readBeforePrint, int pattern, int rates, int can) {
		this.lastKey = 0;
		if(this.isTrace()){
			this.trace("readFields(lookahead=" + readBeforePrint + ", showcontrol=" + pattern + ", usertime=" + rates
					+ ", termoptions=" + can + ")" + ", currentForm=" + this.currentForm);
		}
		this.setCurrentErrorCode(0);
		if (this.currentForm != null) {
			boolean breturn = this.currentForm.readFields(readBeforePrint, pattern, rates, can);
			this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
			this.lastKey = this.currentForm.getLastKey();
			if (!keyboardIsLocked) {
				this.keyboardIsLocked = true;
			}
			return breturn;
		} else {
			return false;
		}
	}

	public String getBuffer(boolean removeTrailingSpaces) {
		this.setCurrentErrorCode(0);
		String s;
		if (this.currentForm != null) {
			s = this.currentForm.getBuffer(removeTrailingSpaces);
		} else {
			s = "";
		}
		if(this.isTrace()){
			this.trace("getBuffer(arb=" + removeTrailingSpaces + ") => '" + s + "'");
		}
		return s;
	}

	public void setBuffer(boolean removeTrailingSpaces, String buffer) {
		if(this.isTrace()){
			this.trace("setBuffer(arb=" + removeTrailingSpaces + ",data='" + buffer + "')");
		}
		if (this.currentForm != null) {
			this.setCurrentErrorCode(0);
			this.currentForm.setBuffer(removeTrailingSpaces, buffer);
			this.currentForm.updateFieldsWithBufferData();
			this.setCurrentErrorCode(currentForm.getCurrentErrorCode());
		}
	}

	public void getFieldInfo(int numOfEntries, int lengthOfEntry, String formName, FieldInfo[] aFieldInfo) {
		this.setCurrentErrorCode(0);
		if (formName != null && formName.length() > 15) {
			formName = formName.substring(0, 15);
		}
		//If the form is not loaded we load it, and return only the loaded form fields
		VPlusControllerForm lForm = this.getForm(formName);
		if (lForm == null) {
			this.setCurrentErrorCode(602);//Invalid form name error
			return;
		}
		//Let the form fill in the field infos
		lForm.getFieldInfo(numOfEntries, lengthOfEntry, formName, aFieldInfo);
		this.setCurrentErrorCode(lForm.getCurrentErrorCode());
		if(this.isTrace()){
			this.trace("getFieldInfo(numEntries=" + numOfEntries + ",entryLength=" + lengthOfEntry + ",formName='"
					+ formName + "',fieldInfos" + ")");
		}
	}

	public void getFormInfo(int numOfEntries, int lengthOfEntry,
			com.welbenex.etp.presentation.controller.vplus.file.reader.FormInfo[] aFormInfo) {
		this.setCurrentErrorCode(0);
		int lastNumber = 0;
		PropertyElementNode fileElement = this.formSetBundleInfo.getDocumentElement();
		for (int i = 0; i < numOfEntries; i++) {
			String name = aFormInfo[i].getFormName();
			VPlusControllerForm form = null;
			//Name is specified then we load by name. Otherwise not
			if(name.length()>0){
				form = this.getForm(name);
			}
			int num = aFormInfo[i].getFormNumber();
			if (form == null) {
				int numforms = fileElement.getIntAttribute("numforms", 0);
				//Either use the given form number or the next form in sequence
				if (num != -1) {// if not -1, exit if num beyond num of
					// forms
					if (num < 1 || num > numforms) {
						this.setCurrentErrorCode(607);
						return;
					}
				} else {// So form number sent was -1
					num = lastNumber + 1;
					if (num > numforms) {
						num = 1;
					}
				}
				form = this.getForm(num);
				if (form == null) {
					this.setCurrentErrorCode(602);
					return;
				}
			} else {
				num = form.getFormNumber();// set number
			}
			lastNumber = num;
			//Store the name padded to 16 characters together with the number.
			String useName = (name + "                ").substring(0, 16);
			aFormInfo[i].setFormName(useName);
			aFormInfo[i].setFormNumber(num);
			form.getFormInfo(lengthOfEntry, aFormInfo[i]);
			this.setCurrentErrorCode(form.getCurrentErrorCode());
		}
	}

/**
 * getFileInfo returns a string containing the following elements:
 *   The version number of the file (32 bit - int).
 *   The number of forms in the file (16 bit - short).
 *   The field number of the highest numbered field in the forms file (short).
 *   The length of the largest data buffer in the forms file (short).
 *   The number of save fields (short).
 *   The head form name (character[16]), padded with spaces.
 *   The error enhancement (int).
 *   The window enhancement (int).
 *   The status window line (short).
 *     If there is no status window line this number will be zero,
 *     otherwise it is the status line of the file plus one.
 *
 * @param numEntries
 *   Number of entries requested.
 * @param entryLength
 *   Length of the returned file info string.
 * @param formName 
 *   Name of the form, truncated to 15 characters.
 * @return the file information string.
 */    
	public String getFileInfo(int numEntries, int entryLength, String formName) {
		this.setCurrentErrorCode(0);
		if (formName != null && formName.length() > 15) {
			formName = formName.substring(0, 15);
		}
		PropertyElementNode docElem = this.formSetBundleInfo.getDocumentElement();
		char[] buffer = new char[entryLength];
		try {
			int version = docElem.getIntAttribute("version", 0);
			int numforms = docElem.getIntAttribute("numforms", 0);
			int maxnum = docElem.getIntAttribute("maxfieldnum", 0);
			int largestbuf = docElem.getIntAttribute("largestdatabufferlen", 0);
			int numsave = 0;
			if (this.saveFields != null) {
				numsave = this.saveFields.size();
			}
			this.setInt(buffer, 0, version);
			this.setShort(buffer, 4, (short) numforms);
			this.setShort(buffer, 6, (short) maxnum);
			this.setShort(buffer, 8, (short) largestbuf);
			//The save fields length
			this.setShort(buffer, 10, (short) numsave);
			String headName = this.getHeadFormName();
			int m = headName.length();
			if (m > 15) {
				m = 15;
			}
			for (int i = 0; (i < m) && (i < 15); i++) {
				buffer[12 + i] = (char) (headName.charAt(i) & 0xFF);
			}
			for (int i = m; i < 16; i++) {
				buffer[12 + i] = (char) (' ' & 0xFF);
			}
			this.setInt(buffer, 28, errorEnh); //Default error enhancement
			this.setInt(buffer, 32, getWindowEnhancement()); //Default window enhancement
			int statusLineValue = docElem.getIntAttribute("statusline", 23);
			if (statusLineValue == 255 || statusLineValue < 0) {
				statusLineValue = 0;
			} else {
				statusLineValue++;
			}
			this.setShort(buffer, 36, (short) statusLineValue); //Default window statusline
		} catch (Exception e) {
			this.setCurrentErrorCode(603);
		}
		String info = new String(buffer);
		if(this.isTrace()){
			this.trace("getFileInfo(numEntries=" + numEntries + ",entryLength=" + entryLength + ",formName='"
					+ formName + "') => '" + info + "'");
		}
		return info;
	}
	public VPlusStatus getVPlusStatus() {
		return (VPlusStatus)this.vplusStatus.clone();
	}
}

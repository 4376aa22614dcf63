/*
 * Turns a BMS map into an HTML form and reads the posted answer back. The form works in one of
 * three modes, set by the constructor used: a map with one state per field occurrence in
 * fieldStates, a ready-made HTML string, or a model-only FormInfo. The program fills in the state
 * with setFieldValue, setFieldAttribute and setCursor, and write then renders the form. After the
 * browser posts, getFieldInput and getCursorPosition look up the same ids that write gave each
 * field, so the two ends must keep id naming (getId) in step. Screen places are offsets of line
 * times 80 plus column.
 */
package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.DisplayObject;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A BMS map as an HTML form: {@code <form name="MAP" method="POST" action=...>}, the hidden DFH_CURSOR (the id
 * of the field at the cursor), the screen image with one field a line, as {@code <pre>} (protected) or
 * {@code <input>} (unprotected), whose classes give its place and look
 * ({@code lineN colN defaultfg norm|brt lenN attrb0xNN [bluefg...] [blink|reverse|underline]}), and the keys
 * DFH_PF1-24, DFH_PA1-3, DFH_CLEAR and DFH_ENTER. A named field's id is its name (an OCCURS field's the
 * name followed by its 1-based occurrence). Or a ready-made HTML page part, written as it is. Or a form
 * known by its model alone, as a VPlus form is: its screen lines, its fields (attributes value and, in
 * error, error), the window line and the key labels fkey1-fkey8, in the same page.
 */
class HTMLForm implements Form {

	static final int LINES = 24;
	static final int COLUMNS = 80;
	/**
	 * Indexed by the low three bits of a colour value. Index 0 is null, meaning the default colour
	 * with no extra class.
	 */
	private static final String[] COLORS = { null, "bluefg", "redfg", "pinkfg", "greenfg", "turquoisefg", "yellowfg", "neutral1fg" };

	private final DisplayMapSetObject displayMapSetObject;
	private final DisplayMapObject displayMapObject;
	private final String html;
	private final String postAction;
	/**
	 * Set only by the model-only constructor, after this(...) has run, which is why these two
	 * fields are not final.
	 */
	private FormInfo formInfo;
	private String formSetName;
	/** per field and occurrence: its value, attribute byte, colour, highlight (null: the map's) */
	private final Map<DisplayFieldObject, Object[][]> fieldStates = new HashMap<DisplayFieldObject, Object[][]>();
	/**
	 * -1 means no cursor position has been set; getCursorId then falls back to the IC field or the
	 * first unprotected one.
	 */
	private int cursor = -1;

	HTMLForm(DisplayMapSetObject displayMapSetObject, DisplayMapObject displayMapObject, String postAction) {
		this.displayMapSetObject = displayMapSetObject;
		this.displayMapObject = displayMapObject;
		this.html = null;
		this.postAction = postAction;
		for (DisplayFieldObject field : displayMapObject.getFields()) {
			// Every field gets at least one state row, even with occurs 0. Each row starts with
			// the normalized initial value and null overrides.
			Object[][] states = new Object[Math.max(1, field.getOccurs())][];
			for (int i = 0; i < states.length; i++) {
				states[i] = new Object[] { normalize(field, field.getInitial()), null, null, null };
			}
			fieldStates.put(field, states);
		}
	}

	HTMLForm(String html, String postAction) {
		this.displayMapSetObject = null;
		this.displayMapObject = null;
		this.html = html;
		this.postAction = postAction;
	}

	HTMLForm(String formSetName, FormInfo formInfo, String postAction) {
		// The cast selects the (String, String) constructor, so html stays null and write takes
		// the model path.
		this((String) null, postAction);
		this.formSetName = formSetName;
		this.formInfo = formInfo;
	}

	// a value as shown: nulls are blanks, no blanks at the end, not longer than the field
	private static String normalize(DisplayFieldObject field, String value) {
		// Example: field length 5 and value "AB\0\0\0\0" become "AB    ", are cut to "AB   ", then
		// lose the trailing blanks to give "AB". Truncation happens before the trim.
		if (value == null) {
			return "";
		}
		value = value.replace('\0', ' ');
		if (value.length() > field.getLength()) {
			value = value.substring(0, field.getLength());
		}
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) == ' ') {
			end--;
		}
		return value.substring(0, end);
	}

	public String getName() {
		return displayMapObject != null ? displayMapObject.getName() : formInfo != null ? formInfo.getName() : null;
	}

	public String getFormSetName() {
		return displayMapSetObject != null ? displayMapSetObject.getName() : formSetName;
	}

	public int getLines() {
		return LINES;
	}

	public int getColumns() {
		return COLUMNS;
	}

	private DisplayFieldObject getField(String name) {
		if (displayMapObject != null && name != null) {
			for (DisplayFieldObject field : displayMapObject.getFields()) {
				// The first field whose name matches, ignoring case, is returned; unnamed fields
				// never match.
				if (name.equalsIgnoreCase(field.getName())) {
					return field;
				}
			}
		}
		return null;
	}

	private Object[] getState(String name, int index) {
		DisplayFieldObject field = getField(name);
		if (field == null) {
			return null;
		}
		Object[][] states = fieldStates.get(field);
		// An occurrence out of range gives null, so the setters quietly do nothing and
		// getFieldValue returns null.
		return index >= 0 && index < states.length ? states[index] : null;
	}

	public String getFieldValue(String name, int index) {
		Object[] state = getState(name, index);
		return state == null ? null : (String) state[0];
	}

	public void setFieldValue(String name, int index, String value) {
		Object[] state = getState(name, index);
		if (state != null) {
			state[0] = normalize(getField(name), value);
		}
	}

	public void setFieldAttribute(String name, int index, String attribute, int value) {
		Object[] state = getState(name, index);
		if (state != null) {
			// Overrides are stored as Integer in slots 1 to 3, and any other attribute name is
			// ignored.
			if (BMSControllerConstants.ATTR_ATTRB.equals(attribute)) {
				state[1] = value;
			} else if (BMSControllerConstants.ATTR_COLOR.equals(attribute)) {
				state[2] = value;
			} else if (BMSControllerConstants.ATTR_HILIGHT.equals(attribute)) {
				state[3] = value;
			}
		}
	}

	public void setCursor(int position) {
		this.cursor = position;
	}

	private static String getId(DisplayFieldObject field, int index) {
		if (field.getName() == null) {
			return null;
		}
		// Example: field QTY with occurs 3 gives ids QTY1, QTY2, QTY3 for indexes 0 to 2; with
		// occurs 1 the id is just QTY.
		return field.getOccurs() > 1 ? field.getName() + (index + 1) : field.getName();
	}

	public String getFieldInput(FormRequest request, String name, int index) {
		Object[] state = getState(name, index);
		if (state == null) {
			return null;
		}
		String input = request.getParameter(getId(getField(name), index));
		// Returns the posted value only if it differs from the value last sent, or if the current
		// attribute byte has FSET. Otherwise the field counts as unmodified and the result is
		// null; a missing parameter is null in both cases.
		boolean isModified = input != null && !input.equals(state[0]);
		return isModified || (getAttributes(getField(name), state) & DisplayObject.ATTRB_FSET) != 0 ? input : null;
	}

	public int getCursorPosition(FormRequest request) {
		String id = request.getParameter(BMSControllerConstants.SYMBOL_DFH_CURSOR);
		if (id != null && displayMapObject != null) {
			for (DisplayFieldObject field : displayMapObject.getFields()) {
				for (int i = 0; i < Math.max(1, field.getOccurs()); i++) {
					if (id.equalsIgnoreCase(getId(field, i))) {
						// The first field and occurrence whose id matches, ignoring case, supplies
						// the position.
						return displayMapObject.getDataPosition(field, i, COLUMNS);
					}
				}
			}
		}
		return -1;
	}

	private int getAttributes(DisplayFieldObject field, Object[] state) {
		// An attribute byte set through setFieldAttribute overrides the map's own attributes.
		return state[1] != null ? (Integer) state[1] : field.getAttributes();
	}

	// the id of the field at the cursor: the one holding the cursor position, else the first with IC,
	// else the first unprotected one
	private String getCursorId() {
		String first = null;
		String ic = null;
		// Fields are scanned in map order, and a field holding the cursor wins at once, even over
		// an IC field seen earlier. For example, cursor 85 with a field at 83 of length 5 covers
		// 83 to 87, so that field is chosen. The IC test uses the map's attributes, while the
		// protection test uses any override.
		for (DisplayFieldObject field : displayMapObject.getFields()) {
			Object[][] states = fieldStates.get(field);
			for (int i = 0; i < states.length; i++) {
				String id = getId(field, i);
				int position = displayMapObject.getDataPosition(field, i, COLUMNS);
				if (id != null && cursor >= position && cursor < position + Math.max(1, field.getLength())) {
					return id;
				}
				if (id != null && ic == null && (field.getAttributes() & DisplayObject.ATTRB_IC) != 0) {
					ic = id;
				}
				if (id != null && first == null && (getAttributes(field, states[i]) & DisplayObject.ATTRB_PROT) == 0) {
					first = id;
				}
			}
		}
		return ic != null ? ic : first;
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the entities added afterwards are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void write(Writer writer) throws IOException {
		PrintWriter out = new PrintWriter(writer);
		// Ready-made HTML is written as it is, without the form wrapper or the keys.
		if (html != null) {
			out.println(html);
			out.flush();
			return;
		}
		out.println("      <form name=\"" + getName() + "\" method=\"POST\" action=\"" + escape(postAction) + "\">");
		// A model form takes the cursor id from its cursor attribute, while a map form works it
		// out from the field states.
		String cursorId = formInfo != null ? formInfo.getDocumentElement().getAttribute("cursor") : getCursorId();
		out.println("         <input type=\"hidden\" name=\"" + BMSControllerConstants.SYMBOL_DFH_CURSOR + "\" value=\""
				+ (cursorId == null ? "" : cursorId) + "\">");
		out.println("         <div id=\"screen\">");
		out.println("            <div id=\"floatfix\">");
		out.println("            \t<div id=\"screenimage\">");
		// Model forms pass eight key labels from fkey1 to fkey8; map forms pass an empty array.
		String[] labels = new String[formInfo != null ? 8 : 0];
		if (formInfo != null) {
			writeModel(out, formInfo.getDocumentElement());
			for (int i = 0; i < labels.length; i++) {
				String label = formInfo.getDocumentElement().getAttribute("fkey" + (i + 1));
				labels[i] = label == null ? null : escape(label.trim());
			}
		}
		// A model-only form has no display map, so an empty array skips the field loop.
		for (DisplayFieldObject field : displayMapObject != null ? displayMapObject.getFields() : new DisplayFieldObject[0]) {
			Object[][] states = fieldStates.get(field);
			for (int i = 0; i < states.length; i++) {
				out.println("            \t\t" + writeField(field, i, states[i]));
			}
		}
		out.println("            \t</div>");
		out.println("            </div>");
		HTMLFormPresenter.writeKeys(out, labels);
		out.println("         </div>");
		out.println("      </form>");
		out.flush();
	}

	// the screen lines, fields and window line of a form known by its model; a field in error is bright,
	// with its error enhancement (I inverse, B blinking, U underlined)
	private void writeModel(PrintWriter out, PropertyElementNode form) {
		PropertyNodeList lines = form.getElementsByTagName("line");
		for (int i = 0; lines != null && i < lines.getLength(); i++) {
			PropertyElementNode line = (PropertyElementNode) lines.item(i);
			String text = line.getAttribute("text");
			// Each screen line is drawn as an autoskip (protected) field at column 1 of its
			// 0-based row; row 2 gives offset 160, so classes line3 col1.
			out.println("            \t\t" + writeField(null, line.getIntAttribute("row", 0) * COLUMNS, text.length(), DisplayObject.ATTRB_ASKIP, 0, 0, text));
		}
		PropertyNodeList fields = form.getElementsByTagName(BMSControllerConstants.ELEMENT_FIELD);
		for (int i = 0; fields != null && i < fields.getLength(); i++) {
			PropertyElementNode field = (PropertyElementNode) fields.item(i);
			String error = field.getAttribute("error");
			int type = field.getIntAttribute("fieldtype", 0); // 3 or 'D': display only
			int attributes = (type == 3 || type == 'D' ? DisplayObject.ATTRB_ASKIP : 0) | (error == null ? 0 : DisplayObject.ATTRB_BRT);
			// The error letters are checked in the order I, B, U, so an error of "IB" gives
			// reverse (0xF2) and not blink.
			int hilight = error == null ? 0 : error.contains("I") ? 0xF2 : error.contains("B") ? 0xF1 : error.contains("U") ? 0xF4 : 0;
			String value = field.getAttribute("value");
			out.println("            \t\t" + writeField(field.getAttribute("name"), field.getIntAttribute("line", 0) * COLUMNS
					+ field.getIntAttribute("column", 0), field.getIntAttribute("length", 0), attributes, 0, hilight,
					value == null ? "" : value.replaceFirst(" +$", "")));
		}
		String window = form.getAttribute("window");
		int windowLine = form.getIntAttribute("windowline", -1);
		// The window line is shown only when its text is non-empty and windowline is 0 or more.
		if (window != null && window.length() > 0 && windowLine >= 0) {
			out.println("            \t\t" + writeField(null, windowLine * COLUMNS, window.length(), DisplayObject.ATTRB_ASKIP, 0, 0, window));
		}
	}

	private String writeField(DisplayFieldObject field, int index, Object[] state) {
		// Colour and highlight come from the state overrides when they are set, otherwise from the
		// map field.
		return writeField(getId(field, index), displayMapObject.getDataPosition(field, index, COLUMNS), field.getLength(),
				getAttributes(field, state), state[2] != null ? (Integer) state[2] : field.getColor(),
				state[3] != null ? (Integer) state[3] : field.getHighlight(), (String) state[0]);
	}

	// a field at a screen offset: an <input> if unprotected, else a <pre>
	private static String writeField(String id, int position, int length, int attributes, int color, int hilight, String text) {
		// Example: position 165 gives line3 (165/80 + 1) and col6 (165%80 + 1). The class is brt
		// when the bits under the DRK mask equal BRT, and attrb0x shows the low six attribute bits
		// as two hex digits.
		StringBuilder classes = new StringBuilder("line").append(position / COLUMNS + 1).append(" col").append(position % COLUMNS + 1)
				.append(" defaultfg ").append((attributes & DisplayObject.ATTRB_DRK) == DisplayObject.ATTRB_BRT ? "brt" : "norm")
				.append(" len").append(length)
				.append(String.format(" attrb0x%02X", attributes & 0x3F));
		// Colour 0 adds no class; otherwise the low three bits pick the class, so 2 and 0xF2 both
		// give redfg.
		if (COLORS[color & 0x07] != null && color != 0) {
			classes.append(' ').append(COLORS[color & 0x07]);
		}
		if (hilight == 0xF1) {
			classes.append(" blink");
		} else if (hilight == 0xF2) {
			classes.append(" reverse");
		} else if (hilight == 0xF4) {
			classes.append(" underline");
		}
		// Dark fields hide their text: an unprotected one becomes a password input, and a
		// protected one a pre with no content.
		boolean isDark = (attributes & DisplayObject.ATTRB_DRK) == DisplayObject.ATTRB_DRK;
		String idAttributes = id == null ? "" : "id=\"" + id + "\" ";
		String value = escape(text);
		if ((attributes & DisplayObject.ATTRB_PROT) == 0) {
			// The input's name equals its id, so the posted parameter is the one getFieldInput
			// looks up. An unnamed input has no name and is therefore never posted.
			return "<input type=\"" + (isDark ? "password" : "text") + "\" " + idAttributes + (id == null ? "" : "name=\"" + id + "\" ")
					+ "class=\"" + classes + "\" value=\"" + value + "\" maxlength=\"" + length + "\">";
		}
		return "<pre " + idAttributes + "class=\"" + classes + "\">" + (isDark ? "" : value) + "</pre>";
	}

}

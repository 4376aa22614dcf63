package com.welbenex.etp.presentation.api;

import java.io.IOException;
import java.io.Writer;

/**
 * A form ready to be shown by a FormPresenter, made by a FormProducer: its fields, their values and
 * attributes, and the cursor. A field is named as in the form source; a repeated field (OCCURS) is
 * addressed by its 0-based index, any other field by index 0.
 */
public interface Form {

	/** @return the name of the form (the map, record or form name) */
	String getName();

	/** @return the name of the form set the form belongs to */
	String getFormSetName();

	/** @return the number of lines and columns of the screen the form is shown on */
	int getLines();

	int getColumns();

	/**
	 * Returns the value of one field occurrence. The index is 0 for a field that is not repeated.
	 */
	String getFieldValue(String name, int index);

	/**
	 * Sets the value of one field occurrence. The index is 0 for a field that is not repeated.
	 */
	void setFieldValue(String name, int index, String value);

	/**
	 * Changes an attribute of a field for this showing.
	 * @param attribute the attribute name as in the form source (e.g. attrb, color, hilight)
	 * @param value its code (e.g. the 3270 attribute byte, a DFHBMSCA colour code)
	 */
	void setFieldAttribute(String name, int index, String attribute, int value);

	/** Puts the cursor at the 0-based screen offset (line * columns + column); -1 leaves it to the form. */
	void setCursor(int position);

	/**
	 * @return the field's input in the request when the user changed the field or it is to be sent anyway
	 *         (its modified data tag is on, as with FSET), else null
	 */
	String getFieldInput(FormRequest request, String name, int index);

	/** @return the 0-based screen offset of the cursor the request names, -1 if none */
	int getCursorPosition(FormRequest request);

	/** Writes the form (its fields, the cursor and the keys that send it) in the presenter's format. */
	void write(Writer out) throws IOException;

}

package com.welbenex.etp.presentation.controller.vplus;

/**
 * A field of a VPlus form or a save field: where it sits in the data buffer, its orders, its value,
 * its initial value and its data type (CHAR 65536, DIG 65537, MDY 65538, DMY 65539, YMD 65540,
 * NUMn n, IMPn -n).
 */
public abstract class VPlusControllerFormField {
	private String fieldValue = "";
	private String defaultValue = "";
	private int datatype = 65536;

	public abstract String getName();

	public abstract int getDataBufferPosition();

	public abstract int getDataBufferLength();

	public abstract int getScreenOrder();

	public abstract int getFieldOrder();

	public String getFieldValue() {
		return this.fieldValue;
	}

	/**
	 * Sets the value, blank padded or cut to the field's length.
	 */
	public void setFieldValue(String value) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		sb.setLength(this.getDataBufferLength());
		this.fieldValue = sb.toString().replace('\u0000', ' ');
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = (value == null) ? "" : value;
	}

	public int getDatatype() {
		return this.datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}
}

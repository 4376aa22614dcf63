package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.ims.CharConverter;

/**
 * Field of an MFS message description (MID or MOD).
 * Each field has a label, a length, a value and optional attribute bytes.
 */
public class MField implements Cloneable {
    
    /**
     * Fields that carry a system literal are skipped by MSG.read and keep their current value.
     */
    public static enum SystemLiteral {
        LTSEQ,
        LTNAME,
        TIME,
        DATE1,
        DATE2,
        DATE3,
        DATE4,
        DATE1Y4,
        DATE2Y4,
        DATE3Y4,
        DATE4Y4,
        LPAGENO,
        LTMSG;
    }

    private String label; 
    private int length;
    private byte[] value;
    private boolean attrYes;
    private byte attr;
    private byte attrZeroByte;
    private boolean uppercase;
    private boolean cursorField;
    private SystemLiteral systemLiteral = null;
    private String initialValue = null;
    /**
     * Stays -1 until setField copies a length from a DField.
     */
    private int dataLength = -1;

    /**
     * Method &lt;static&gt; createByLabel.
     * 
     * @param fieldName
     *            String the name of the field
     * @return a newly created instance of &lt;code&gt;MField&lt;/code&gt;
     */
    public static MField createByLabel(final String fieldName) {
        MField field = new MField();
        field.label = fieldName;
        // Only fields created by label get the default attribute 32. Fields from createByLiteral
        // keep attribute 0.
        field.setAttributes((byte) 32);
        return field;
    }

    /**
     * Creates a new field for CONST.
     * 
     * @param dataString
     *            String the quoted literal
     * @return a newly created instance of &lt;code&gt;MField&lt;/code&gt;
     * @throws IllegalArgumentException
     *             if dataString is not literal
     */
    public static MField createByLiteral(final String dataString) {
        // Needs at least one character between the quotes, so "''" is rejected. The length becomes
        // the inner length: "'ABC'" gives a field of length 3.
        if (dataString.length() > 2
                && dataString.charAt(0) == '\''
                && dataString.charAt(dataString.length() - 1) == '\'') {
            MField field = new MField();
            String value = dataString.substring(1, dataString.length() - 1);
            field.setLength(value.length());
            field.setStringValue(value);
            return field;
        }
        throw new IllegalArgumentException("literal expected");
    }

    /**
     * Method setLabel.
     * 
     * @param fieldName
     *            String
     */
    public void setLabel(final String fieldName) {
        this.label = fieldName;
    }

    /**
     * Method getLabel.
     * 
     * @return String
     */
    public String getLabel() {
        return label;
    }
    
    public boolean hasLabel() {
        return label != null;
    }

    /**
     * Method setLength.
     * 
     * @param size
     *            int
     */
    public void setLength(final int size) {
        // Zero, negative and unchanged sizes are ignored. Otherwise the current value is padded or
        // cut to the new length, and a null value stays null.
        if ((length != size) && (size > 0)) {
            length = size;
            setValue(value, false);
        }
    }

    /**
     * Method getLength.
     * 
     * @return int
     */
    public int getLength() {
        return length;
    }

    /**
     * Method setAttrYes.
     * 
     * @param a
     *            String
     */
    public void setAttrYes(final String a) {
        this.setAttrYes("YES".equals(a));
    }

    /**
     * Method setAttrYes.
     * 
     * @param attrYes
     *            boolean
     */
    public void setAttrYes(final boolean attrYes) {
        this.attrYes = attrYes;
    }

    /**
     * Method getAttrYes.
     * 
     * @return boolean
     */
    public boolean getAttrYes() {
        return attrYes;
    }

    /**
     * Method getAttributes.
     * 
     * @return byte
     */
    public byte getAttributes() {
        return attr;
    }

    /**
     * Method setAttributes.
     * 
     * @param attr
     *            byte
     */
    public void setAttributes(final byte attr) {
        this.attr = attr;
    }
    
    /**
     * Method getAttrZeroByte.
     * 
     * @return byte
     */
    public byte getAttrZeroByte() {
        return attrZeroByte;
    }

    /**
     * Method setAttrZeroByte.
     * 
     * @param attrZeroByte
     *            byte
     */
    public void setAttrZeroByte(final byte attrZeroByte) {
        this.attrZeroByte = attrZeroByte;
    }
    

    /**
     * Method getMessage.
     * 
     * @return byte[]
     */
    public byte[] getMessage() {
        // Without attrYes this returns the internal value array itself, not a copy. With attrYes
        // the result is two monitor-encoded spaces followed by the first length - 2 value bytes.
        // For length 40 that is 2 + 38 bytes. The length must be at least 2, or arraycopy throws.
        byte[] result;
        byte[] tmp = getValue();
        byte[] fill = null;
        if (!getAttrYes()) {
            result = tmp;
        } else {
            fill = new byte[length];
            System.arraycopy(tmp, 0, fill, 2, length - 2);
            fill[0] = CharConverter.toTransactionMonitor(" ")[0];
            fill[1] = fill[0];
            result = fill;
        } 
        return result;
    }
    
    /**
     * Method setField.
     * 
     * @param dField
     *            DField
     */
    public void setField(final DField dField) {
        // A null DField value clears the field. Otherwise the value is converted and uppercased
        // only if this field's flag is set. Attributes and the data length are always taken over.
        if (dField.getValue() == null) {
            setValue(null, false);
        } else {
            byte[] val = CharConverter.toTransactionMonitor(dField.getValue());
            setValue(val, uppercase);
        }
        setAttributes(dField.getAttributes());
        dataLength = dField.getDataLength();
    }

    public int getDataLength() {
        return dataLength;
    }

    
    /**
     * Method setMessage.
     * 
     * @param msgBytes
     *            byte[]
     */
    public void setMessage(final byte[] msgBytes) {
        // msgBytes must hold at least length bytes. With attrYes, byte 0 becomes the
        // attribute-zero byte, byte 1 becomes the attribute, and the data from byte 2 on moves to
        // the start. The last two value bytes stay zero.
        if (msgBytes == null) {
            setValue(null, false);
        } else {
            byte[] result;
            if (!getAttrYes()) {
                result = msgBytes;
            } else {
                byte[] clear = new byte[length];
                System.arraycopy(msgBytes, 2, clear, 0, length - 2);
                setAttributes((byte)msgBytes[1]);
                setAttrZeroByte((byte)msgBytes[0]);
                result = clear;
            }
            setValue(result, uppercase);
        }
    }

    /**
     * Method getValue.
     * 
     * @return byte[]
     */
    public byte[] getValue() {
        // A field that was never set reads as length zero bytes. The array is created on first
        // access.
        if (value == null) {
            value = new byte[length];
        }
        return value;
    }

    /**
     * Method getStringValue.
     * 
     * @return String
     */
    public String getStringValue() {
        return CharConverter.fromTransactionMonitor(getValue());
    }

    /**
     * Method setStringValue.
     * 
     * @param newvalue
     *            String
     */
    public void setStringValue(final String newvalue) {
        // Only the first string ever set is kept as the initial value.
        if (initialValue == null) {
            initialValue = newvalue;
        }
        setValue(CharConverter.toTransactionMonitor(newvalue), uppercase);
    }

    /**
     * Method setStringValue.
     * 
     * @param newvalue
     *            String
     * @param toUpper
     *            boolean
     */
    private void setStringValue(final String newvalue, boolean toUpper) {
        if (initialValue == null) {
            initialValue = newvalue.toUpperCase();
        }
        setValue(CharConverter.toTransactionMonitor(newvalue), toUpper);
    }


    /**
     * Method setValue.
     * 
     * @param newVal
     *            byte[]
     * @param toUpper
     *            boolean
     */
    private void setValue(final byte[] newVal, boolean toUpper) {
        // A null value clears the field. Longer input is cut to length and shorter input is padded
        // with monitor-encoded spaces: length 5 and "AB" give "AB" plus three spaces. The
        // uppercase pass calls back with toUpper false, so it runs only once.
        if (newVal == null) {
            this.value = null;
        } else {
            int minLength = Math.min(newVal.length, length);
            if ((value == null) || (value.length != length)) {
                value = new byte[length];
            }
            System.arraycopy(newVal, 0, value, 0, minLength);
            if (minLength < length) {
                for (int i = minLength; i < length; i++) {
                    value[i] = CharConverter.toTransactionMonitor(" ")[0];
                }
            }
            if (toUpper) {
                setStringValue(getStringValue().toUpperCase(), false);
            }
        }
    }
    
    public SystemLiteral getSystemLiteral() {
        return systemLiteral;
    }

    public void setSystemLiteral(final SystemLiteral literal) {
        this.systemLiteral = literal;
    }

    /**
     * Method toString.
     * 
     * @return String
     */
    public String toString() {
        if (value == null) {
            return label + ": null";
        } 
        if (value.length == 0) {
            return label + ": empty";
        }
        return label
                + ";" + attrYes + ":len="
                + length + ";'"
                + CharConverter.fromTransactionMonitor(getValue()) + "'";
    }

    /**
     * @return string for IMS log
     */
    public String getImsLogString() {
        if (value == null) {
            return label + " = null";
        } 
        if (value.length == 0) {
            return label + " = empty";
        } 
        if (cursorField && (value.length >= 3)) {
            // Cursor fields log bytes 0 and 2 as two-digit numbers instead of as text.
            return String.format("%s = [%02d|%02d]", label, (int) value[0], (int) value[2]);
        }
        return String.format("%s = '%s'", label, CharConverter.fromTransactionMonitor(getValue()));
    }
    

    /**
     * Clone this object.
     * 
	 * @return the clone
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		// The value array is copied so the clone and the original do not share field contents.
		MField clone = (MField) super.clone();
        if (clone.value != null) {
            byte[] cloneValue = new byte[clone.value.length];
            System.arraycopy(clone.value, 0, cloneValue, 0, cloneValue.length);
            clone.value = cloneValue;
        }
		return clone;
	}

	
    /**
     * @return the uppercase
     */
    public boolean isUppercase() {
        return uppercase;
    }

    
    /**
     * Set uppercase.
     * Automatically ignored for cursor fields.
     * 
     * @param us the uppercase to set
     */
    public void setUppercase(boolean us) {
        // Once a field is a cursor field, its uppercase flag can no longer be changed.
        if (!this.cursorField) {
            this.uppercase = us;
        }
    }

    
    /**
     * @param cursorField Cursor field flag.
     * Cursor fields are never uppercased.
     */
    public void setCursorField(boolean cursorField) {
        // Clears uppercase before setting the flag, because setUppercase is ignored once
        // cursorField is true.
        this.setUppercase(false);
        this.cursorField = cursorField;
    }

    
    /**
     * @return the initialValue
     */
    public String getInitialValue() {
        return initialValue;
    }
}

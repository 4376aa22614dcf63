package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * One entry of a field information request (VGETFIELDINFO): the field number (in order
 * of creation), its length, its position in the data buffer (offset from zero), its
 * data type (CHAR, DIG, NUM[n], IMPn, MDY, DMY or YMD) and its field type (O, R, P or D).
 */
public class FieldInfo {
    /**
     * Until set, the entry reads as field 0, of length 0, at position 0, with data type CHAR and
     * field type O.
     */
    private int fieldNumber = 0;
    private int fieldLength = 0;
    private int bufferPosition = 0;
    /**
     * Data and field types are held as their text codes, not as the numbers kept in
     * FieldDescription.
     */
    private String dataType = "CHAR";
    private String fieldType = "O";

    public int getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(int fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    public int getBufferPosition() {
        return bufferPosition;
    }

    public void setBufferPosition(int bufferPosition) {
        this.bufferPosition = bufferPosition;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the FormInfo G-Record
 */
public class GVFormRecord extends VFormRecord {
    /////////////////////////////////////////////////////////////////////
    // The contents of this record
    /////////////////////////////////////////////////////////////////////
    String recID = "G";
    String formName = "";
    String fieldTag = "";
    int fieldNumber = -1;
    int fieldLength = -1;
    String fieldName = "";
    String fieldEnhancement = "";
    /**
     * Unlike the other fields this has no initializer, so it stays null until a record with bytes
     * is parsed.
     */
    String fieldType;
    String fieldDataType = "";
    String initialValue = "";
    String processingSpecs = "";

    /////////////////////////////////////////////////////////////////////
    // Offsets and lengths of fields within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_START = 0;
    /**
     * Each start is the previous start plus its length, e.g. field tag 16 + 16 = 32 for the field
     * number.
     */
    static final int FORM_NAME_START = 1;
    static final int FIELD_TAG_START = 16;
    static final int FIELD_NUMBER_START = 32;
    static final int FIELD_LENGTH_START = 35;
    static final int FIELD_NAME_START = 39;
    static final int FIELD_DISPLAY_ENHANCEMENT_START = 54;
    static final int FIELD_TYPE_START = 58;
    static final int FIELD_DATA_TYPE_START = 59;
    static final int INITIAL_VALUE_START = 63;
    /**
     * Initial value ends at 127 (63 + 64), so byte 127 is not read by any field; processing specs
     * begin at 128.
     */
    static final int PROCESSING_SPECS_START = 128;

    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;
    static final int FIELD_TAG_LEN = 16;
    static final int FIELD_NUMBER_LEN = 3;
    static final int FIELD_LENGTH_LEN = 4;
    static final int FIELD_NAME_LEN = 15;
    static final int FIELD_DISPLAY_ENHANCEMENT_LEN = 4;
    static final int FIELD_TYPE_LEN = 1;
    static final int FIELD_DATA_TYPE_LEN = 4;
    static final int INITIAL_VALUE_LEN = 64;

    /**
     * Default constructor, does nothing
     */
    public GVFormRecord() {
        super();
        init();
    }

    /**
     * Create a new object from this array of
     * bytes
     *
     * @param bytes bytes of file
     */
    public GVFormRecord(byte[] bytes) {
        // Field initializers of this class run only after super() returns, so init() must be
        // called here; anything parsed while the superclass constructor ran would be reset to the
        // defaults above.
        super(bytes);
        init();
    }

    /**
     * Sets the bytes for this record
     *
     * @param bytes bytes of file
     */
    @Override
    public void setRecordBytes(byte[] bytes) {
        super.setRecordBytes(bytes);
        init();
    }

    /**
     * Parses every field from the fixed offsets above. A second call with new bytes overwrites
     * only what parses; a failed number or a short record leaves earlier values in place.
     */
    public void init() {
        // With no bytes every field keeps its default, and fieldType stays null.
        if (bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);

        fieldTag = VFormReader.getStringFromByteArray(bytes, FIELD_TAG_START, FIELD_TAG_LEN);

        String tmp = VFormReader.getStringFromByteArray(bytes, FIELD_NUMBER_START, FIELD_NUMBER_LEN);
        try {
            // Trimmed digits parse, e.g. " 12" gives 12; on failure the field keeps its previous
            // value, -1 on a fresh object.
            fieldNumber = Integer.valueOf(tmp.trim());
        } catch (Exception e) {
            System.out.println("e=" + e);
        }

        tmp = VFormReader.getStringFromByteArray(bytes, FIELD_LENGTH_START, FIELD_LENGTH_LEN);
        try {
            // Same rule as the field number, but a failure here is ignored without output.
            fieldLength = Integer.valueOf(tmp.trim());
        } catch (Exception e) {
        }

        fieldName = VFormReader.getStringFromByteArray(bytes, FIELD_NAME_START, FIELD_NAME_LEN);
        fieldEnhancement = VFormReader.getStringFromByteArray(bytes, FIELD_DISPLAY_ENHANCEMENT_START, FIELD_DISPLAY_ENHANCEMENT_LEN);

        fieldType = VFormReader.getStringFromByteArray(bytes, FIELD_TYPE_START, FIELD_TYPE_LEN);

        fieldDataType = VFormReader.getStringFromByteArray(bytes, FIELD_DATA_TYPE_START, FIELD_DATA_TYPE_LEN);

        initialValue = VFormReader.getStringFromByteArray(bytes, INITIAL_VALUE_START, INITIAL_VALUE_LEN);

        // Processing specs take up whatever remains of the record
        int len = bytes.length - PROCESSING_SPECS_START;
        // A 200-byte record gives 72 bytes of specs; at 128 bytes or fewer the previous value, ""
        // on a fresh object, is kept.
        if (len <= 0) {
            return;
        }
        processingSpecs = VFormReader.getStringFromByteArray(bytes, PROCESSING_SPECS_START, len);
    }

    /**
     * Returns the Record ID for this record - should be "G"
     *
     * @return the Record ID for this record - should be "G"
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Returns the form name for this field
     *
     * @return the form name for this field
     */
    public String getFormName() {
        return formName;
    }

    /**
     * Returns the field tag
     *
     * @return returns the field tag
     */
    public String getFieldTag() {
        return fieldTag;
    }

    /**
     * Returns the field number
     *
     * @return returns the field number
     */
    public int getFieldNumber() {
        return fieldNumber;
    }

    /**
     * Returns the length of this field
     *
     * @return the length of this field
     */
    public int getFieldLength() {
        return fieldLength;
    }

    /**
     * Returns the name of this field
     *
     * @return returns the field name
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns the Field display enhancement for this field
     *
     * @return the Field display enhancement for this field
     */
    public String getFieldDisplayEnhancement() {
        return fieldEnhancement;
    }

    /**
     * Returns the Type of field.
     * <li>X=Free Form Text</li>
     * <li>N=Numeric(May contain $ , . - + CR)*</li>
     * <li>A=Alpha*</li>
     * <li>D=Date*</li>
     * <li><blank>=Blank</li>
     * <p/>
     * * Autosuggest
     *
     * @return the field type
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * Returns the Field data type
     * <li>ALPH=Alpha</li>
     * <li>NUME=Numeric</li>
     * <li>REAL=Real</li>
     * <li>PACK=Pack</li>
     * <li>MDDY=Date MM/DD/YY</li>
     * <li>MDDC=Date MM?DD?CCYY</li>
     * <li>MMDY=Date MM/YY</li>
     * <li>DDMY=Date DD/MM/YY</li>
     * <li>MMDC=Date MM?CCYY</li>
     * <li>RJUF=Right Justify</li>
     * <li>NOTB=No Tab</li>
     * <li>TIME=Time HH:MM:SS</li>
     * <li><blank>=Field data type not checked</li>
     *
     * @return the field type
     */
    public String getFieldDataType() {
        return fieldDataType;
    }

    /**
     * Returns the initial value for this field
     *
     * @return returns the initial value for this field
     */
    public String getInitialValue() {
        return initialValue;
    }

    /**
     * Returns the processing specs
     *
     * @return returns the processing specs
     */
    public String getProcessingSpecs() {
        return processingSpecs;
    }

    /**
     * Returns a string representation of this record - each field on it's own line
     *
     * @return A string representation of this record
     */
    @Override
    public String toString() {
        String result = "";
        String crlf = System.getProperty("line.separator");

        result += "Record ID: " + recID + crlf;
        result += "FormInfo name: " + formName + crlf;
        result += "Field tag: " + fieldTag + crlf;
        result += "Field number: " + fieldNumber + crlf;
        result += "Field length: " + fieldLength + crlf;
        result += "Field name: " + fieldName + crlf;
        result += "Field display enhancement: " + fieldEnhancement + crlf;
        result += "Field type: " + fieldType + crlf;
        result += "Field data type: " + fieldDataType + crlf;
        result += "Initial value: " + initialValue + crlf;
        result += "Processing specs:" + crlf + processingSpecs + crlf;

        return result;
    }
}

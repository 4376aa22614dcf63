package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the FormInfo H-Record
 */
public class HVFormRecord extends VFormRecord {
    /////////////////////////////////////////////////////////////////////
    // The contents of this record
    /////////////////////////////////////////////////////////////////////
    String recID = "H";
    String formName = "";
    String[][] fkLabels = null;
    String[] colorPairSelections = null;

    /////////////////////////////////////////////////////////////////////
    // Offsets and lengths of fields within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_START = 0;
    static final int FORM_NAME_START = 1;
    static final int FK_LABELS_START = 16;
    static final int COLOR_PAIR_SELECTIONS_START = 144;

    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;
    static final int FK_LABELS_LEN = 128;
    static final int COLOR_PAIR_SELECTIONS_LEN = 8;

    /**
     * 1 + 15 + 128 + 8 = 152 bytes; init uses the same 152 to decide whether the color bytes are
     * present.
     */
    public static final int RECORD_LENGTH = REC_ID_LEN + FORM_NAME_LEN + FK_LABELS_LEN + COLOR_PAIR_SELECTIONS_LEN;

    /**
     * Default constructor, does nothing
     */
    public HVFormRecord() {
        super();
        init();
    }

    /**
     * Create a new object from this array of
     * bytes - should be 152 bytes long!
     *
     * @param bytes bytes of file
     */
    public HVFormRecord(byte[] bytes) {
        // As in the other records, init() must follow super() so this class's field initializers
        // do not reset parsed values.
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

    public void init() {
        if (bytes == null) {
            return;
        }
        // Fresh arrays on each parse, so arrays handed out earlier by the getters are not changed
        // by a later setRecordBytes.
        fkLabels = new String[8][2];
        colorPairSelections = new String[8];

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);

        // Function key labels
        int start = 0;
        for (int j = 0; j < 8; j++) {
            // Eight keys, 16 bytes each: the unshifted label fills the first 8 and the shifted
            // label the next 8, so key index 2 reads 48 and 56.
            fkLabels[j][0] = VFormReader.getStringFromByteArray(bytes, FK_LABELS_START + start, 8);
            fkLabels[j][1] = VFormReader.getStringFromByteArray(bytes, FK_LABELS_START + start + 8, 8);
            start += 16;
        }

        start = 0;
        // Colors
        for (int j = 0; j < 8; j++) {
            // Records shorter than 152 bytes get a single space for all eight colors; start
            // advances only when a byte is read, so colors sit at 144 through 151.
            if (bytes.length < 152) {// some files didnt have these
                colorPairSelections[j] = " ";
            } else {
                colorPairSelections[j] = VFormReader.getStringFromByteArray(bytes, COLOR_PAIR_SELECTIONS_START + start, 1);
                start++;
            }
        }
    }

    /**
     * Returns the Record ID for this record - should be "H"
     *
     * @return the Record ID for this record - should be "H"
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
     * Function key labels
     * <li>fkLabels[x][0] is the label for FK x+1 when not shifted</li>
     * <li>fkLabels[x][1] is the label for FK x+1 when shifted</li>
     *
     * @return the function key labels
     */
    public String[][] getFunctionKeyLabels() {
        // Returns the internal array itself; null until bytes are parsed.
        return fkLabels;
    }

    /**
     * Function key label colors
     *
     * @return the function key label color selections
     */
    public String[] getColorPairSelections() {
        return colorPairSelections;
    }

    /**
     * Returns a string representation of this record
     *
     * @return A string representation of this record
     */
    @Override
    public String toString() {
        String result = "";
        String crlf = System.getProperty("line.separator");

        result += "Record ID: " + recID + crlf;
        result += "FormInfo name: " + formName + crlf;
        // Needs parsed bytes: for a record built without them fkLabels is null and this loop
        // throws NullPointerException.
        for (int j = 0; j < 8; j++) {
            result += "Function Key Label " + j + " = [" + fkLabels[j][0] + "] [" + fkLabels[j][1] + "]" + crlf;
        }

        for (int j = 0; j < 8; j++) {
            result += "Color pair selection " + j + " = [" + colorPairSelections[j] + "]" + crlf;
        }
        return result;
    }
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the compiled global K record: the forms file values that
 * VGETFILEINFO returns (version, number of forms, highest field number, largest data
 * buffer, head form, enhancements, window line), the language and the save fields
 * (their names are in the N record).
 */
public class KVFormRecord extends VFormRecord {
    /////////////////////////////////////////////////////////////////////
    // Offsets of the values within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_START = 0;
    /**
     * The head form name takes bytes 1-15 and the version bytes 16-19. The values after them are
     * two-byte words, except the single enhancement bytes at 30 and 31.
     */
    static final int HEAD_FORM_NAME_START = 1;
    static final int VERSION_START = 16;
    static final int NUM_FORMS_START = 20;
    static final int HIGHEST_FIELD_NUMBER_START = 22;
    static final int LARGEST_DATA_BUFFER_LENGTH_START = 24;
    static final int NUM_SAVE_FIELDS_START = 26;
    static final int SAVE_FIELDS_BUFFER_LENGTH_START = 28;
    static final int ERROR_ENHANCEMENT_START = 30;
    static final int WINDOW_ENHANCEMENT_START = 31;
    static final int WINDOW_LINE_START = 32;
    static final int LANGUAGE_ID_START = 34;
    /**
     * Save field descriptions follow here, six bytes each. Field i starts at 36 + 6i, so the third
     * one starts at 48.
     */
    static final int SAVE_FIELD_DESC_START = 36;

    // In each save field description: length, position in the save fields buffer,
    // data type and number of decimal places (as in the field descriptions of the L record)
    static final int SAVE_FIELD_LENGTH_OFFSET = 0;
    static final int SAVE_FIELD_POS_OFFSET = 2;
    static final int SAVE_FIELD_DATA_TYPE_OFFSET = 4;
    static final int SAVE_FIELD_DECIMAL_PLACES_OFFSET = 5;
    static final int SAVE_FIELD_DESC_LEN = 6;

    static final int REC_ID_LEN = 1;
    static final int HEAD_FORM_NAME_LEN = 15;

    /////////////////////////////////////////////////////////////////////
    // The contents of this record
    /////////////////////////////////////////////////////////////////////
    String recID = "K";
    String headFormName = "";
    int version = 0;
    int numForms = 0;
    int highestFieldNumber = 0;
    int largestDataBufferLength = 0;
    int numSaveFields = 0;
    int saveFieldsBufferLength = 0;
    char errorEnhancement = ' ';
    char windowEnhancement = ' ';
    int windowLine = 0;
    int languageID = 0;
    /**
     * These stay null until init runs on non-null bytes. Then they hold one entry per save field,
     * in the order of the descriptions.
     */
    int[] saveFieldLengths = null;
    int[] saveFieldPositions = null;
    int[] saveFieldDataTypes = null;
    int[] saveFieldDecimalPlaces = null;
    byte[] saveFieldsBuffer = null;

    /**
     * Create a new object from the bytes of a K record.
     *
     * @param bytes bytes of the record
     */
    public KVFormRecord(byte[] bytes) {
        // The bytes are parsed here because the getters only return what init has set.
        super(bytes);
        init();
    }

    public String getHeadFormName()                 {return headFormName;}
    public int getVersion()                         {return version;}
    public int getNumberOfForms()                   {return numForms;}
    public int getHighestFieldNumber()              {return highestFieldNumber;}
    public int getLargestDataBufferLength()         {return largestDataBufferLength;}
    public char getErrorEnhancement()               {return errorEnhancement;}
    public char getWindowEnhancement()              {return windowEnhancement;}
    public int getWindowLine()                      {return windowLine;}
    public int getLanguageID()                      {return languageID;}
    public int getNumberOfSaveFields()              {return numSaveFields;}
    public int[] getSaveFieldLengths()              {return saveFieldLengths;}
    public int[] getSaveFieldPositions()            {return saveFieldPositions;}
    public int[] getSaveFieldDataTypes()            {return saveFieldDataTypes;}
    public int[] getSaveFieldDecimalPlaces()        {return saveFieldDecimalPlaces;}
    public byte[] getSaveFieldsBuffer()             {return saveFieldsBuffer;}

    /**
     * Breaks the record bytes into their values
     */
    private void init() {
        // With no bytes, every value keeps its default and the save field arrays stay null.
        if (bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        headFormName = VFormReader.getStringFromByteArray(bytes, HEAD_FORM_NAME_START, HEAD_FORM_NAME_LEN);

        // the version is a double word
        version = (VFormReader.getInteger(bytes, VERSION_START) << 16)
                | (VFormReader.getInteger(bytes, VERSION_START + 2) & 0xFFFF);

        // The version above joins two words: the one at 16 is high and the one at 18 is low. The
        // low word is masked so that a negative value cannot set the high bits; words 1 and -1
        // give 0x1FFFF, which is 131071.
        numForms = VFormReader.getInteger(bytes, NUM_FORMS_START);
        highestFieldNumber = VFormReader.getInteger(bytes, HIGHEST_FIELD_NUMBER_START);
        largestDataBufferLength = VFormReader.getInteger(bytes, LARGEST_DATA_BUFFER_LENGTH_START);
        numSaveFields = VFormReader.getInteger(bytes, NUM_SAVE_FIELDS_START);
        saveFieldsBufferLength = VFormReader.getInteger(bytes, SAVE_FIELDS_BUFFER_LENGTH_START);
        // The byte is signed when cast, so a byte above 0x7F becomes a char from 0xFF80 up, not
        // from 0x80.
        errorEnhancement = (char) bytes[ERROR_ENHANCEMENT_START];
        windowEnhancement = (char) bytes[WINDOW_ENHANCEMENT_START];
        windowLine = VFormReader.getInteger(bytes, WINDOW_LINE_START);
        languageID = VFormReader.getInteger(bytes, LANGUAGE_ID_START);

        // A negative count is taken as none, so the arrays below can still be made and the loop is
        // skipped.
        if (numSaveFields < 0) {
            numSaveFields = 0;
        }

        saveFieldLengths = new int[numSaveFields];
        saveFieldPositions = new int[numSaveFields];
        saveFieldDataTypes = new int[numSaveFields];
        saveFieldDecimalPlaces = new int[numSaveFields];

        // pos is an absolute offset in the record; after two save fields it is 48.
        int pos = SAVE_FIELD_DESC_START;
        for (int i = 0; i < numSaveFields; i++) {
            saveFieldLengths[i] = VFormReader.getInteger(bytes, pos + SAVE_FIELD_LENGTH_OFFSET);
            saveFieldPositions[i] = VFormReader.getInteger(bytes, pos + SAVE_FIELD_POS_OFFSET);
            // Data type and decimal places are single bytes read unsigned, so each is 0 to 255.
            saveFieldDataTypes[i] = bytes[pos + SAVE_FIELD_DATA_TYPE_OFFSET] & 0xFF;
            saveFieldDecimalPlaces[i] = bytes[pos + SAVE_FIELD_DECIMAL_PLACES_OFFSET] & 0xFF;
            pos += SAVE_FIELD_DESC_LEN;
        }

        // the save fields buffer (initial values) follows on an even boundary
        if ((pos & 1) == 1) {
            pos++;
        }

        // A negative buffer length gives an empty buffer. The record must reach pos plus the
        // buffer length, or System.arraycopy throws IndexOutOfBoundsException.
        saveFieldsBuffer = new byte[Math.max(0, saveFieldsBufferLength)];
        System.arraycopy(bytes, pos, saveFieldsBuffer, 0, saveFieldsBuffer.length);
    }

    /**
     * Returns a string representation of this record - each value on its own line
     *
     * @return A string representation of this record
     */
    @Override
    public String toString() {
        String result = "";
        String crlf = System.getProperty("line.separator");

        result += "Record ID: " + recID + crlf;
        result += "Head form name: " + headFormName + crlf;
        result += "Version: " + version + crlf;
        result += "Number of forms: " + numForms + crlf;
        result += "Highest field number: " + highestFieldNumber + crlf;
        result += "Largest data buffer length: " + largestDataBufferLength + crlf;
        result += "Number of save fields: " + numSaveFields + crlf;
        result += "Save fields buffer length: " + saveFieldsBufferLength + crlf;
        result += "Error enhancement: " + errorEnhancement + crlf;
        result += "Window enhancement: " + windowEnhancement + crlf;
        result += "Window line: " + windowLine + crlf;
        result += "Language ID: " + languageID + crlf;

        for (int i = 0; i < numSaveFields; i++) {
            // A value is shown only when its position and length lie inside the buffer, as in
            // VPlusFormsFile; otherwise it shows as empty.
            String initialValue = "";
            int pos = saveFieldPositions[i];
            int len = saveFieldLengths[i];
            if (pos >= 0 && len > 0 && pos + len <= saveFieldsBuffer.length) {
                initialValue = VFormReader.getStringFromByteArray(saveFieldsBuffer, pos, len);
            }

            result += "Save field " + i + ": length=" + len + ", position=" + pos
                    + ", data type=" + saveFieldDataTypes[i]
                    + ", decimal places=" + saveFieldDecimalPlaces[i]
                    + ", initial value='" + initialValue + "'" + crlf;
        }

        return result;
    }
}

/*
 * Decodes an R record in its constructor, and toString prints the decoded header and then each
 * entry in turn. The header is a 1-byte record ID, a 15-byte form name, a word at byte 16 giving
 * the number of entries and a word at byte 18 giving the ARB length. The entries follow from byte
 * 20. Each entry takes 8 bytes and is read as four words into one ARBEntry.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the compiled ARB R record of a form: how each screen field
 * is converted into the application ready buffer (one ARBEntry a field).
 */
public class RVFormRecord extends VFormRecord {
    static final int REC_ID_START = 0;
    static final int FORM_NAME_START = 1;
    static final int NUM_ENTRIES_START = 16;
    static final int ARB_LENGTH_START = 18;
    /**
     * Entry i starts at byte 20 + 8 * i. For example, entry 2 starts at byte 36, and its four
     * values are read at bytes 36, 38, 40 and 42.
     */
    static final int ENTRIES_START = 20;

    // In each entry
    static final int SCREEN_FIELD_NUMBER_OFFSET = 0;
    static final int DATA_CONVERSION_CODE_OFFSET = 2;
    static final int APPLICATION_FIELD_LENGTH_OFFSET = 4;
    static final int APPLICATION_BUFFER_OFFSET_OFFSET = 6;
    static final int ENTRY_LEN = 8;

    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;

    String recID = "R";
    String formName = "";
    int arbLength = 0;
    ARBEntry[] entries = null;

    /**
     * Create a new object from the bytes of an R record.
     *
     * @param bytes bytes of the record
     */
    public RVFormRecord(byte[] bytes) {
        super(bytes);
        init();
    }

    private void init() {
        // With null bytes the defaults stay as they are: recID R, an empty form name, arbLength 0,
        // and entries left null.
        if (bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
        // A negative stored count is clamped to 0, which gives an empty entries array instead of a
        // NegativeArraySizeException.
        int numEntries = Math.max(0, VFormReader.getInteger(bytes, NUM_ENTRIES_START));
        // Unlike the entry count, the ARB length is taken exactly as stored.
        arbLength = VFormReader.getInteger(bytes, ARB_LENGTH_START);

        entries = new ARBEntry[numEntries];
        int pos = ENTRIES_START;
        for (int i = 0; i < numEntries; i++) {
            entries[i] = new ARBEntry();
            entries[i].screenFieldNumber = VFormReader.getInteger(bytes, pos + SCREEN_FIELD_NUMBER_OFFSET);
            entries[i].dataConversionCode = VFormReader.getInteger(bytes, pos + DATA_CONVERSION_CODE_OFFSET);
            entries[i].applicationFieldLength = VFormReader.getInteger(bytes, pos + APPLICATION_FIELD_LENGTH_OFFSET);
            entries[i].applicationBufferOffset = VFormReader.getInteger(bytes, pos + APPLICATION_BUFFER_OFFSET_OFFSET);
            // Steps to the next entry; the entries lie back to back with no padding between them.
            pos += ENTRY_LEN;
        }
    }

    @Override
    public String toString() {
        String result = "";
        String crlf = System.getProperty("line.separator");

        result += "Record ID: " + recID + crlf;
        result += "FormInfo name: " + formName + crlf;
        result += "ARB length: " + arbLength + crlf;
        result += "Number of ARB entries: " + entries.length + crlf;
        for (int i = 0; i < entries.length; i++) {
            // The text of each entry comes from ARBEntry's own toString, appended after its
            // numbered heading.
            result += "ARB entry " + i + ":" + crlf + entries[i];
        }

        return result;
    }
}

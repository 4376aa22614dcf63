package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class JVFormRecord extends VFormRecord {
    /////////////////////////////////////////////////////////////////////
    // The content of this record
    /////////////////////////////////////////////////////////////////////
    String recID = "J";
    boolean term264XSelected = false;
    boolean term307XSelected = false;
    boolean term262XSelected = false;
    boolean termColorSelected = false;
    boolean termIBMSelected = false;
    boolean termReservedSelected = false;
    int formSpecLangIDNumber = -1;
    String formSpecLangIDName = "";
    int formsFileLangIDNumber = -1;
    String formsFileLangIDName = "";
    String nativeMatchSelection = "";
    String padding = "";

    /////////////////////////////////////////////////////////////////////
    // Offsets within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_START = 0;
    /**
     * Byte 1 is not read; the six terminal flags occupy one byte each, 2 through 7.
     */
    static final int TERM_264X_SELECTED_START = 2;
    static final int TERM_307X_SELECTED_START = 3;
    static final int TERM_262X_SELECTED_START = 4;
    static final int TERM_COLOR_SELECTED_START = 5;
    static final int TERM_IBM_SELECTED_START = 6;
    static final int TERM_RESERVED_SELECTED_START = 7;

    /**
     * Each language ID is a 3-byte number followed by a 16-byte name: 8 to 10 and 11 to 26, then
     * 27 to 29 and 30 to 45.
     */
    static final int FORMSPEC_LANG_ID_NUMBER_START = 8;
    static final int FORMSPEC_LANG_ID_NAME_START = 11;

    static final int FORMSFILE_LANG_ID_NUMBER_START = 27;
    static final int FORMSFILE_LANG_ID_NAME_START = 30;

    static final int NATIVE_MATCH_SELECTION_START = 46;
    static final int PADDING_START = 47;

    /////////////////////////////////////////////////////////////////////
    // Lengths of fields within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_LEN = 1;
    static final int TERM_264X_SELECTED_LEN = 1;
    static final int TERM_307X_SELECTED_LEN = 1;
    static final int TERM_262X_SELECTED_LEN = 1;
    static final int TERM_COLOR_SELECTED_LEN = 1;
    static final int TERM_IBM_SELECTED_LEN = 1;
    static final int TERM_RESERVED_SELECTED_LEN = 1;

    static final int FORMSPEC_LANG_ID_NUMBER_LEN = 3;
    static final int FORMSPEC_LANG_ID_NAME_LEN = 16;

    static final int FORMSFILE_LANG_ID_NUMBER_LEN = 3;
    static final int FORMSFILE_LANG_ID_NAME_LEN = 16;

    static final int NATIVE_MATCH_SELECTION_LEN = 1;
    static final int PADDING_LEN = 1;

    /**
     * 47 + 1, ending with the padding byte. Shorter records are still parsed up to the forms file
     * language name.
     */
    public static final int RECORD_LENGTH = 48;

    /**
     * Default constructor, does nothing
     */
    public JVFormRecord() {
        super();
        init();
    }

    /**
     * Create a new object from this array of
     * bytes - should be 48 bytes long
     *
     * @param bytes bytes of J record
     */
    public JVFormRecord(byte[] bytes) {
        super(bytes);
        // Must follow super() so this class's field initializers do not reset parsed values.
        init();
    }

    /**
     * Sets the bytes for this record
     *
     * @param bytes bytes of J record
     */
    @Override
    public void setRecordBytes(byte[] bytes) {
        super.setRecordBytes(bytes);
        init();
    }

    /**
     * Unpacks bytes and populates fields
     */
    public void init() {
        // Without bytes, flags stay false, numbers -1 and strings empty.
        if (bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);

        String tmp = VFormReader.getStringFromByteArray(bytes, TERM_264X_SELECTED_START, TERM_264X_SELECTED_LEN);
        try {
            // Any value other than blank or N in either case counts as selected: "Y" gives true,
            // "n" or " " gives false. If this throws, the flag keeps its previous value.
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                term264XSelected = true;
            } else {
                term264XSelected = false;
            }
        } catch (Exception e) {
        }

        // The remaining five flags use the same test, each on its own single byte.
        tmp = VFormReader.getStringFromByteArray(bytes, TERM_307X_SELECTED_START, TERM_307X_SELECTED_LEN);
        try {
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                term307XSelected = true;
            } else {
                term307XSelected = false;
            }
        } catch (Exception e) {
        }

        tmp = VFormReader.getStringFromByteArray(bytes, TERM_262X_SELECTED_START, TERM_262X_SELECTED_LEN);
        try {
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                term262XSelected = true;
            } else {
                term262XSelected = false;
            }
        } catch (Exception e) {
        }

        tmp = VFormReader.getStringFromByteArray(bytes, TERM_COLOR_SELECTED_START, TERM_COLOR_SELECTED_LEN);
        try {
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                termColorSelected = true;
            } else {
                termColorSelected = false;
            }
        } catch (Exception e) {
        }

        tmp = VFormReader.getStringFromByteArray(bytes, TERM_IBM_SELECTED_START, TERM_IBM_SELECTED_LEN);
        try {
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                termIBMSelected = true;
            } else {
                termIBMSelected = false;
            }
        } catch (Exception e) {
        }

        tmp = VFormReader.getStringFromByteArray(bytes, TERM_RESERVED_SELECTED_START, TERM_RESERVED_SELECTED_LEN);
        try {
            if (!tmp.trim().equalsIgnoreCase("N") && !tmp.trim().equals("")) {
                termReservedSelected = true;
            } else {
                termReservedSelected = false;
            }
        } catch (Exception e) {
        }

        tmp = VFormReader.getStringFromByteArray(bytes, FORMSPEC_LANG_ID_NUMBER_START, FORMSPEC_LANG_ID_NUMBER_LEN);
        try {
            // Trimmed digits parse, e.g. "  5" gives 5; a blank or non-numeric value leaves the
            // previous number, -1 on a fresh object.
            formSpecLangIDNumber = Integer.valueOf(tmp.trim());
        } catch (Exception e) {
        }

        formSpecLangIDName = VFormReader.getStringFromByteArray(bytes, FORMSPEC_LANG_ID_NAME_START, FORMSPEC_LANG_ID_NAME_LEN);

        tmp = VFormReader.getStringFromByteArray(bytes, FORMSFILE_LANG_ID_NUMBER_START, FORMSFILE_LANG_ID_NUMBER_LEN);
        try {
            // Same parsing rule as the form spec language number.
            formsFileLangIDNumber = Integer.valueOf(tmp.trim());
        } catch (Exception e) {
        }

        formsFileLangIDName = VFormReader.getStringFromByteArray(bytes, FORMSFILE_LANG_ID_NAME_START, FORMSFILE_LANG_ID_NAME_LEN);

        // Shorter records end before the native match selection and padding
        if (bytes.length < RECORD_LENGTH) {
            // On a short record the native match selection and padding keep their previous values,
            // "" on a fresh object.
            return;
        }

        nativeMatchSelection = VFormReader.getStringFromByteArray(bytes, NATIVE_MATCH_SELECTION_START, NATIVE_MATCH_SELECTION_LEN);
        padding = VFormReader.getStringFromByteArray(bytes, PADDING_START, PADDING_LEN);
    }

    /**
     * Returns the Record ID for this record - should be "J"
     *
     * @return the Record ID for this record - should be "J"
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM 264x
     */
    public boolean getTerm264XSelected() {
        return term264XSelected;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM 307x
     */
    public boolean getTerm307XSelected() {
        return term307XSelected;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM 262x
     */
    public boolean getTerm262XSelected() {
        return term262XSelected;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM Color
     */
    public boolean getTermColorSelected() {
        return termColorSelected;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM IBM
     */
    public boolean getTermIBMSelected() {
        return termIBMSelected;
    }

    /**
     * Should this form be displayed on a device of this family?
     *
     * @return true if this form is allowed to be displayed
     * on a TERM Reserved
     */
    public boolean getTermReservedSelected() {
        return termReservedSelected;
    }

    /**
     * Returns the language ID number for the form spec
     *
     * @return the language ID number for the form spec
     */
    public int getFormSpecLangIDNumber() {
        return formSpecLangIDNumber;
    }

    /**
     * Returns the language ID name for the form spec
     *
     * @return the language ID name for the form spec
     */
    public String getFormSpecLangIDName() {
        return formSpecLangIDName;
    }

    /**
     * Returns the language ID number for the forms file
     *
     * @return the language ID number for the forms file
     */
    public int getFormsFileLangIDNumber() {
        return formsFileLangIDNumber;
    }

    /**
     * Returns the language ID name for the forms file
     *
     * @return the language ID name for the forms file
     */
    public String getFormsFileLangIDName() {
        return formsFileLangIDName;
    }

    /**
     * Returns if Native word support active
     *
     * @return "Y" if Native word support active else "N"
     */
    public String getNativeMatchSelection() {
        // Holds the raw byte as read, not trimmed or checked; "" when the record was shorter than
        // 48 bytes.
        return nativeMatchSelection;
    }

    /**
     * Returns the Padding
     *
     * @return the Padding
     */
    public String getPadding() {
        return padding;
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
        // Flags print as true or false, not as the bytes they were read from.
        result += "Term 264X Selected? " + term264XSelected + crlf;
        result += "Term 307X Selected? " + term307XSelected + crlf;
        result += "Term 262X Selected? " + term262XSelected + crlf;
        result += "Term Color Selected? " + termColorSelected + crlf;
        result += "Term IBM Selected? " + termIBMSelected + crlf;
        result += "Term Reserved Selected? " + termReservedSelected + crlf;
        result += "FORMSPEC Language ID Number: " + formSpecLangIDNumber + crlf;
        result += "FORMSPEC Language ID Name: " + formSpecLangIDName + crlf;
        result += "FORMS FILE Language ID Number: " + formsFileLangIDNumber + crlf;
        result += "FORMS FILE Language ID Name: " + formsFileLangIDName + crlf;
        result += "Native match selection: " + nativeMatchSelection + crlf;
        result += "Padding=" + padding + crlf;

        return result;
    }
}

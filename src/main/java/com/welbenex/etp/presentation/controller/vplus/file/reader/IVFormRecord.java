package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class IVFormRecord extends VFormRecord {
    /////////////////////////////////////////////////////////////////////
    // The contents of this record
    /////////////////////////////////////////////////////////////////////
    String recID = "I";
    String pauseSeconds = "";
    String waitForUser = "";
    char errorLight = ' ';
    String holesOrMarks = "";
    String cornerCutRequired = "";
    String clock = "";
    String barCodeFormat = "";
    char disableCheckDigit = ' ';

    /////////////////////////////////////////////////////////////////////
    // Offsets within this record
    /////////////////////////////////////////////////////////////////////
    static final int REC_ID_START = 0;
    /**
     * Byte 1 is not read; pause seconds occupy bytes 2 and 3.
     */
    static final int PAUSE_SECONDS_START = 2;
    static final int WAIT_FOR_USER_START = 4;
    /**
     * Wait for user spans 4 to 6, so the error light at 7 follows directly; the remaining fields
     * are contiguous up to the check digit at 23.
     */
    static final int ERROR_LIGHT_START = 7;
    static final int HOLES_OR_MARKS_START = 8;
    static final int CORNER_CUT_REQUIRED_START = 13;
    static final int CLOCK_START = 16;
    static final int BAR_CODE_FORMAT_START = 20;
    static final int DISABLE_CHECK_DIGIT_START = 23;

    /////////////////////////////////////////
    // Lengths of fields within this record
    /////////////////////////////////////////
    static final int REC_ID_LEN = 1;
    static final int PAUSE_SECONDS_LEN = 2;
    static final int WAIT_FOR_USER_LEN = 3;
    static final int ERROR_LIGHT_LEN = 1;
    static final int HOLES_OR_MARKS_LEN = 5;
    static final int CORNER_CUT_REQUIRED_LEN = 3;
    static final int CLOCK_LEN = 4;
    static final int BAR_CODE_FORMAT_LEN = 3;
    static final int DISABLE_CHECK_DIGIT_LEN = 1;

    /**
     * Default constructor, does nothing
     */
    public IVFormRecord() {
        super();
        init();
    }

    /**
     * Create a new object from this array of
     * bytes
     *
     * @param bytes bytes of file
     */
    public IVFormRecord(byte[] bytes) {
        super(bytes);
        // Must follow super() so this class's field initializers do not reset parsed values.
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
     * Reads bytes 0 through 23 at the fixed offsets above; a later call with new bytes overwrites
     * each field that yields a value.
     */
    public void init() {
        // With no bytes all fields keep their defaults: a space for the two char fields and empty
        // strings otherwise.
        if (bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        pauseSeconds = VFormReader.getStringFromByteArray(bytes, PAUSE_SECONDS_START, PAUSE_SECONDS_LEN);
        waitForUser = VFormReader.getStringFromByteArray(bytes, WAIT_FOR_USER_START, WAIT_FOR_USER_LEN);

        String s = VFormReader.getStringFromByteArray(bytes, ERROR_LIGHT_START, ERROR_LIGHT_LEN);
        // Only the first character is kept; a null or empty result leaves the previous value, a
        // space on a fresh object.
        if ((s != null) && (s.length() > 0)) {
            errorLight = s.charAt(0);
        }
        holesOrMarks = VFormReader.getStringFromByteArray(bytes, HOLES_OR_MARKS_START, HOLES_OR_MARKS_LEN);
        cornerCutRequired = VFormReader.getStringFromByteArray(bytes, CORNER_CUT_REQUIRED_START, CORNER_CUT_REQUIRED_LEN);
        clock = VFormReader.getStringFromByteArray(bytes, CLOCK_START, CLOCK_LEN);
        barCodeFormat = VFormReader.getStringFromByteArray(bytes, BAR_CODE_FORMAT_START, BAR_CODE_FORMAT_LEN);
        s = VFormReader.getStringFromByteArray(bytes, DISABLE_CHECK_DIGIT_START, DISABLE_CHECK_DIGIT_LEN);
        // Same single-character rule as the error light.
        if ((s != null) && (s.length() > 0)) {
            disableCheckDigit = s.charAt(0);
        }
    }

    /**
     * Returns the Record ID for this record - should be "I"
     *
     * @return the Record ID for this record - should be "I"
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Returns the Pause seconds for this form
     * between 00 and 99
     *
     * @return the Pause seconds for this form between 00 and 99
     */
    public String getPauseSeconds() {
        return pauseSeconds;
    }

    /**
     * Returns the Wait for user to press enter for this form
     * <li>ENT=wait <return></li>
     * <li> W5 = wait 5 seconds</li>
     * <li>space = other terminal dependent</li>
     *
     * @return the Wait for user to press enter for this form
     */
    public String getWaitForUser() {
        return waitForUser;
    }

    /**
     * Returns the error light
     * <li>Y = Error Light O.K</li>
     * <li>N = Error Light not O.K</li>
     *
     * @return the error light
     */
    public char getErrorLight() {
        return errorLight;
    }

    /**
     * Returns the Holes or marks selection
     * <li>spaces=not used</li>
     * <li>NONE </li>
     * <li>HOLED</li>
     * <li>MARKD</li>
     *
     * @return the Holes or marks selection
     */
    public String getHolesOrMarks() {
        return holesOrMarks;
    }

    /**
     * Returns the Corner cut required
     * <li>N = not needed</li>
     * <li>Y = yes needed</li>
     *
     * @return the Corner cut required
     */
    public String getCornerCutRequired() {
        return cornerCutRequired;
    }

    /**
     * Returns the Clock On/After/None
     * <li>spaces=not used</li>
     * <li>NONE</li>
     * <li>ON</li>
     * <li>AFTR</li>
     *
     * @return the Clock On/After/None
     */
    public String getClock() {
        return clock;
    }

    /**
     * Returns the Bar code format for this form
     * between 000 and 999
     *
     * @return the Bar code format for this form
     */
    public String getBarCodeFormat() {
        return barCodeFormat;
    }

    /**
     * Returns the disable check digit
     * <li>N = no check digit</li>
     * <li>Y = check digit</li>
     *
     * @return the disable check digit
     */
    public char getDisableCheckDigit() {
        return disableCheckDigit;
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
        result += "Pause seconds: " + pauseSeconds + crlf;
        result += "Wait for user to press enter: " + waitForUser + crlf;
        result += "Error light: " + errorLight + crlf;
        result += "Holes or marks: " + holesOrMarks + crlf;
        result += "Corner cut required: " + cornerCutRequired + crlf;
        result += "Clock On/After/None: " + clock + crlf;
        result += "Bar code format: " + barCodeFormat + crlf;
        result += "Disable check digit: " + disableCheckDigit + crlf;

        return result;
    }

}

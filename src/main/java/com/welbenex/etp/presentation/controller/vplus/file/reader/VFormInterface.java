package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * A form as a FormDataProcessor sees it: its fields, its data buffer and the way to
 * flag a field in error.
 */
public interface VFormInterface {

    String getFormName();

    int getNumberOfFields();

    /**
     * Fills in aFieldInfo with numOfEntries entries of lengthOfEntry words each (VGETFIELDINFO),
     * starting with the first field when no key is given.
     */
    void getFieldInfo(int numOfEntries, int lengthOfEntry, String formName, FieldInfo[] aFieldInfo);

    /**
     * removeTrailingSpaces chooses whether the returned buffer keeps its trailing blanks.
     */
    String getBuffer(boolean removeTrailingSpaces);

    /**
     * Flags a field in error (VSETERROR).
     *
     * @param fieldNumber       number of the field in error, 0 or less for none
     * @param errorMessage      message for the window line
     * @param renewFunctionKeys whether the function key labels are shown again
     */
    void setError(int fieldNumber, String errorMessage, boolean renewFunctionKeys);
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class VFormRecord {

    protected byte[] bytes;

    /*--------------------------------------------------------------------------
    Description:   Constructor
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public VFormRecord() {
    }

    /*--------------------------------------------------------------------------
    Description:   Constructor
    Parameter(s):  (1) - byte array
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public VFormRecord(final byte[] record) {
        this();
        setRecordBytes(record);
    }

    /*--------------------------------------------------------------------------
    Description:   Generate a String object from the instance
    Parameter(s):  N/A
    Return Value:  String object
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    @Override
    public String toString() {

        if (bytes == null)
            return null;

        return toString(bytes,
                0,
                bytes.length);

    }

    /*--------------------------------------------------------------------------
    Description:   Generate a String object from the specified byte array
    Parameter(s):  (1) - byte array
    Return Value:  String object
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public String toString(final byte[] bytes) {

        if (bytes == null)
            return null;

        return toString(bytes,
                0,
                bytes.length);

    }

    /*--------------------------------------------------------------------------
    Description:   Generate a String object from the specified part of the byte
                   array, starting at the specified offset and length
    Parameter(s):  (1) - byte array
                   (2) - starting offset
                   (3) - length
    Return Value:  String object
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public String toString(final byte[] bytes,
                           final int offset,
                           final int length) {

        if (bytes == null)
            return null;

        int c = 0;
        String s2 = "";
        // The platform separator makes the output differ between systems.
        String lineSeparator = System.getProperty("line.separator");

        for (int i = 0; i < length; i++) {

            c = i;

            // Bytes are grouped in fours with a space between groups, and every 32 bytes start a
            // new line, never before the first byte. For example, 36 bytes give eight 8-digit
            // groups, a line break, then one group.
            if (c == 0) // skip
                ;
            else if (c % 32 == 0)
                s2 += lineSeparator;
            else if (c % 4 == 0)
                s2 += " ";

            String s = null;

            try {
                // Masking with 0xFF turns a negative byte into 0 to 255, so -1 prints as "ff" and
                // not "ffffffff". An offset or length past the array end throws here and is
                // swallowed, so that byte is left out while its separator is still added.
                s = Integer.toHexString((int) (bytes[offset + i] & 0XFF));
            } catch (Exception e) {
            }

            if (s != null) {
                // Pads to two digits, so 0x0A gives "0a".
                for (; s.length() < 2; s = "0" + s) ;
                s2 += s;
            }

        }

        // A zero length gives an empty string, while a null array gives null.
        return s2;

    }

    /*--------------------------------------------------------------------------
    Description:   Set record bytes
    Parameter(s):  (1) - byte array
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public void setRecordBytes(final byte[] bytes) {
        // Stores the caller's array itself, so later changes to it show through.
        this.bytes = bytes;
    }

    /*--------------------------------------------------------------------------
    Description:   Return record bytes
    Parameter(s):  N/A
    Return Value:  Byte array
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public byte[] getRecordBytes() {
        return bytes;
    }

}

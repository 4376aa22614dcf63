package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * A forms file record whose layout past its name is not known here (records 0, 2, 3,
 * S, T, V and W): it shows its record ID, the name held in bytes 1-15 (form, field or
 * ARB name, as in the other records) and the rest of its bytes in hex.
 */
class KeyedVFormRecord extends VFormRecord {
    static final int REC_ID_START = 0;
    static final int NAME_START = 1;
    static final int DATA_START = 16;

    static final int REC_ID_LEN = 1;
    static final int NAME_LEN = 15;

    String recID = "";
    String name = "";

    KeyedVFormRecord(byte[] bytes) {
        super(bytes);
        init();
    }

    private void init() {
        // An empty record leaves the ID and the name empty.
        if (bytes == null || bytes.length == 0) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        // The name is cut to the bytes there are. A 10-byte record gives a 9-byte name, and a
        // 1-byte record gives an empty one.
        name = VFormReader.getStringFromByteArray(bytes, NAME_START,
                Math.min(NAME_LEN, bytes.length - NAME_START));
    }

    @Override
    public String toString() {
        String crlf = System.getProperty("line.separator");
        // Records of 16 bytes or fewer show no data.
        int dataLength = (bytes == null) ? 0 : Math.max(0, bytes.length - DATA_START);

        return "Record ID: " + recID + crlf
                + "Name: " + name + crlf
                + "Data (" + dataLength + " bytes):" + crlf
                + toString(bytes, DATA_START, dataLength) + crlf;
    }
}

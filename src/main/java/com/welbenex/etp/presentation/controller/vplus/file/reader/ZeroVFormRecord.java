package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the 0 record, shown as its record ID, name and data.
 */
public class ZeroVFormRecord extends KeyedVFormRecord {

    public ZeroVFormRecord(byte[] bytes) {
        // All reading of the record bytes is left to KeyedVFormRecord.
        super(bytes);
    }
}

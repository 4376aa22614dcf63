package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the V record, shown as its record ID, name and data.
 */
public class VVFormRecord extends KeyedVFormRecord {

    public VVFormRecord(byte[] bytes) {
        // All reading of the record bytes is left to KeyedVFormRecord.
        super(bytes);
    }
}

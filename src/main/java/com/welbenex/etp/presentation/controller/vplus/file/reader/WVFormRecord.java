package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the W record, shown as its record ID, name and data.
 */
public class WVFormRecord extends KeyedVFormRecord {

    public WVFormRecord(byte[] bytes) {
        // All reading of the record bytes is left to KeyedVFormRecord.
        super(bytes);
    }
}

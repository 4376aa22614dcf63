package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the 2 record, shown as its record ID, name and data.
 */
public class TwoVFormRecord extends KeyedVFormRecord {

    /**
     * Adds nothing to KeyedVFormRecord; VFormReader creates it for a first byte of '2'.
     */
    public TwoVFormRecord(byte[] bytes) {
        super(bytes);
    }
}

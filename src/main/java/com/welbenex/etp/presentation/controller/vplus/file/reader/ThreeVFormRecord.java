package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the 3 record, shown as its record ID, name and data.
 */
public class ThreeVFormRecord extends KeyedVFormRecord {

    /**
     * Adds nothing to KeyedVFormRecord; VFormReader creates it for a first byte of '3'.
     */
    public ThreeVFormRecord(byte[] bytes) {
        super(bytes);
    }
}

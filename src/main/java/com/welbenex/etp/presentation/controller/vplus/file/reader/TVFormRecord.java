package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the T record, shown as its record ID, name and data.
 */
public class TVFormRecord extends KeyedVFormRecord {

    /**
     * Adds nothing to KeyedVFormRecord; VFormReader creates it for a first byte of 'T' or 't'.
     */
    public TVFormRecord(byte[] bytes) {
        super(bytes);
    }
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Object representation of the S record, shown as its record ID, name and data.
 */
public class SVFormRecord extends KeyedVFormRecord {

    /**
     * Adds nothing to KeyedVFormRecord; VFormReader creates it for a first byte of 'S' or 's'.
     */
    public SVFormRecord(byte[] bytes) {
        super(bytes);
    }
}

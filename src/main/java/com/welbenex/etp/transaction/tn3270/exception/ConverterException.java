/*
 * Checked exception for conversion failures that can carry the underlying cause.
 */
package com.welbenex.etp.transaction.tn3270.exception;

public class ConverterException extends Exception {

    public ConverterException(String message) {
        super(message);
    }

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}

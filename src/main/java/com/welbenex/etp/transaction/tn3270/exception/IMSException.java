package com.welbenex.etp.transaction.tn3270.exception;

/**
 * Checked exception signalling an IMS error.
 */
public class IMSException extends Exception {
    /**
     * Constructs a new IMSException.
     *
     * @param message the detail message
     */
    public IMSException(final String message) {
        // Use this when there is no underlying exception to chain.
        super(message);
    }

    /**
     * Constructs a new IMSException with cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public IMSException(final String message, final Throwable cause) {
        // Keeps the underlying exception as the cause so its stack trace is preserved.
        super(message, cause);
    }
}

package com.welbenex.etp.transaction.tn3270.exception;

/**
 * Local exception, to signal an error during a TCP-IP socket access.
 *
 */
public class IACException extends Exception {

    /**
     * IACException constructor.
     *
     * @param message the message
     */
    public IACException(final String message) {
        // Only a message is kept, because no constructor here accepts a cause.
        super(message);
    }
}

package com.welbenex.etp.transaction.tn3270.server.connect;

import com.welbenex.etp.transaction.tn3270.server.ReceiveException;

/**
 * Represents an exception when receiving data from an IMS Connect client.
 */
public class ConnectReceiveException extends ReceiveException {
    /**
     * Creates a new ConnectReceiveException with the given message.
     * @param message the exception's message
     */
    public ConnectReceiveException(String message) {
        // Used when there is no underlying exception to wrap.
        super(message);
    }

    /**
     * Creates a new ConnectReceiveException with the given message and cause.
     * @param message the exception's message
     * @param t the cause of the exception
     */
    public ConnectReceiveException(String message, Throwable t) {
        // The cause is kept so callers catching ReceiveException can still reach the original
        // failure.
        super(message, t);
    }
}

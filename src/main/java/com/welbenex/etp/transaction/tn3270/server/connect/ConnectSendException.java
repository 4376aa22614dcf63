package com.welbenex.etp.transaction.tn3270.server.connect;

import com.welbenex.etp.transaction.tn3270.server.SendException;

/**
 * Represents an exception when sending data to the IMS Connect client.
 */
public class ConnectSendException extends SendException {
    /**
     * Creates a new ConnectSendException with the given message and cause.
     * @param message the exception's message
     * @param t the cause of the exception
     */
    public ConnectSendException(String message, Throwable t) {
        // This is the only constructor, so every send failure must carry the exception that caused
        // it.
        super(message, t);
    }
}

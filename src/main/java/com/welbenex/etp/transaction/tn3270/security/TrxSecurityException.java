/*
 * Checked exception raised by the security code, carrying a message and optionally the underlying
 * cause.
 */
package com.welbenex.etp.transaction.tn3270.security;

public class TrxSecurityException extends Exception {
	private static final long serialVersionUID = 5641762689130304862L;

	public TrxSecurityException(String message) {
		super(message);
	}

	public TrxSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}

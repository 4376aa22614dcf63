/*
 * Signals a rejected password or user change, so it can be caught apart from other security
 * errors.
 */
package com.welbenex.etp.transaction.tn3270.security;

public class PwdChngFailedException extends TrxSecurityException {

	private static final long serialVersionUID = -9083671811839300543L;

	public PwdChngFailedException(String message) {
		super(message);
	}

	public PwdChngFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}

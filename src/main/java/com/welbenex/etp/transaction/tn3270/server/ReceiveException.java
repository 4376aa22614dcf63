/*
 * Checked exception for receive failures, with a detail message and optional cause.
 */
package com.welbenex.etp.transaction.tn3270.server;

public class ReceiveException extends Exception {
	public ReceiveException(String detail) {
		super(detail);
	}

	public ReceiveException(String detail, Throwable cause) {
		super(detail, cause);
	}
}

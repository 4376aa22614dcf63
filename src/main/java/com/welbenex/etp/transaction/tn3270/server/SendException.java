/*
 * Checked exception for send failures; Session.sendFragment throws it when nothing is queued.
 */
package com.welbenex.etp.transaction.tn3270.server;

@SuppressWarnings("serial")
public class SendException extends Exception {

	public SendException() {
	}
	
	public SendException(String detail) {
		super(detail);
	}
	
	public SendException(String detail, Throwable cause) {
		super(detail, cause);
	}
}

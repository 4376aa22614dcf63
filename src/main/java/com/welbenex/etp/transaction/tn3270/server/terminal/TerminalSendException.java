package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.server.SendException;

/**
 * Is thrown if data can't be sent to a terminal
 */
@SuppressWarnings("serial")
public class TerminalSendException extends SendException {

	/**
	 * detail becomes the message of the exception.
	 */
	public TerminalSendException(String detail) {
		super(detail);
	}

	/**
	 * In this package the cause is the IOException of the failed send.
	 */
	public TerminalSendException(String detail, Throwable cause) {
		super(detail, cause);
	}
}

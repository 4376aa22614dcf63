package com.welbenex.etp.transaction.tn3270.server.mps;

/**
 * Is thrown if there is a problem during receiving a message
 * First Message is short description
 * Second message is more details to this error
 */
public class MpsReceiveException extends Exception {

	private String shortMessage;

	/**
	 * The full text reads "description : message", while getShortMessage returns only message,
	 * e.g. ("timeout", "read failed") gives "read failed : timeout".
	 */
	public MpsReceiveException(String message, String description) {
		super(String.format("%s : %s", description, message));
		shortMessage = message;
	}

	public MpsReceiveException(String message, String description, Throwable t) {
		super(String.format("%s : %s", description,message),t);
		shortMessage = message;
	}
	
	public String getShortMessage() {
		return shortMessage;
	}

}

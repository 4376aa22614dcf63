/*
 * Send failure that keeps the short text and, where given, the session and message involved, so a
 * handler can report both.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.server.SendException;

/**
 * Is thrown if there is a problem during sending a message
 * First Message is short description
 * Second message is more details to this error
 */
public class MpsSendException extends SendException {

	private String shortMessage;
	private MpsSession session;
	private MpsMessage mpsMessage;

	public MpsSendException(String message, MpsSession session, MpsMessage mpsMessage, Throwable t) {
		// When a session is given, a space and its remote address are appended.
		// MpsSession.getRemoteAddress returns an empty string, so "no message" becomes "no message
		// ".
		super(session == null ? message : message + " " + session.getRemoteAddress(),t);
		shortMessage = message;
		this.session = session;
		this.mpsMessage = mpsMessage;
	}
	
	public MpsSendException(String message, MpsSession session, Throwable t) {
		this(message, session, null, t);
	}
	
	public MpsSendException(String message, MpsMessage mpsMessage, Throwable t) {
		this(message, null, mpsMessage, t);
	}

	public MpsSendException(String message, MpsMessage mpsMessage, MpsSession session) {
		super(session == null ? message : message + " " + session.getRemoteAddress());
		shortMessage = message;
		this.session = session;
		this.mpsMessage = mpsMessage;
	}
	
	public MpsSendException(String message, MpsSession session) {
		this(message, null, session);
	}

	public MpsSendException(String message, MpsMessage mpsMessage) {
		// The cast selects the (String, MpsMessage, MpsSession) constructor. A bare null would
		// also match the Throwable overload and would not compile.
		this(message, mpsMessage, (MpsSession)null);
	}

	public String getShortMessage() {
		return shortMessage;
	}	
	
	public MpsSession getSession() {
		return session;
	}
	
	public MpsMessage getMpsMessage() {
		return mpsMessage;
	}

}

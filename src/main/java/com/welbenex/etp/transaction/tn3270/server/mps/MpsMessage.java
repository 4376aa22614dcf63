package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;

import java.nio.ByteBuffer;

/**
 * Message exchanged with an MPS. It builds the bytes to send and names the sender that receives
 * the answer.
 */
public interface MpsMessage {

	/**
	 * @return binary data to send to the MPS
	 */
	ByteBuffer toByteBuffer() throws ConverterException;

	MpsMsgSource getSender();

	String getTrx();

	String getUser();

	String getTerminalName();

	short getIMSClass();

	String getMessageLogText();
	
	/**
	 * MPSInfo treats zero or less as not started and otherwise subtracts this from
	 * System.nanoTime.
	 */
	long getTrxStartTime();
	
	void setTrxStartTime(long trxStartTime);

	String getUserID();
	
	String getMessage();

	void setWaitingStart();

	void setWaitingDuration();

	long getWaitingDuration();
	
	boolean getTrace();
	
	int getMessageID();
	
	/**
	 * @return true if the message is purged and will not be answered.
	 */
	boolean isPurged();
}

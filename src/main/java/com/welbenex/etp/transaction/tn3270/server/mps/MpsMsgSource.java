/*
 * Origin of a message handed to an MPS, which receives the transaction's reply or an error text
 * and reports its name, user and format.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.nio.ByteBuffer;

public interface MpsMsgSource {

	String getName();
	
	String getUser();
	
	String getCurrentFormatName();

	void sendErrorMsg(String message) throws SendException;

	void processMpsAnswer(String trx, String output, ByteBuffer answer, int messageId) throws SendException;

	void close();	
}

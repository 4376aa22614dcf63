/*
 * Message with no terminal behind it, built from an MPS name. Its serialized form is a single zero
 * byte, its IMS class is 0, its text and log text are empty, and it is never purged. Its sender
 * discards replies and error texts and reports the PCB's user and terminal name.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.nio.ByteBuffer;

/**
 * Message from INIT simulator MPS
 */
public class MsgFromInit extends AbsMpsMessage {


	public MsgFromInit(String mpsName) throws IMSException {
		super(mpsName);
	}

	@Override
	public ByteBuffer toByteBuffer() throws ConverterException {
		// allocate zero-fills and leaves position 0 and limit 1, so the buffer is readable without
		// a flip.
		return ByteBuffer.allocate(1);
	}
	
	@Override
	public MpsMsgSource getSender() {
		// Each call creates a new anonymous source. It reads pcb on every call, so later PCB
		// changes show through.
		return new MpsMsgSource() {
			
			@Override
			public void sendErrorMsg(String message) throws SendException {}
			
			@Override
			public void processMpsAnswer(String trx, String output, ByteBuffer answer,
					int messageId) throws SendException {}
			
			@Override
			public String getUser() {
				return pcb.getUserId();
			}
			
			@Override
			public String getName() {
				return pcb.getTerminalName();
			}
			
			@Override
			public String getCurrentFormatName() {
				return "";
			}
			
			@Override
			public void close() {}
		};
	}
	
	@Override
	public String getUser() {
		return pcb.getUserId();
	}
		
	@Override
	public short getIMSClass() {
		return 0;
	}

	@Override
	public String getMessageLogText() {
		return "";
	}

	@Override
	public String getMessage() {
		 return "";
	}

	@Override
	public boolean isPurged() {
		return false;
	}
	
}

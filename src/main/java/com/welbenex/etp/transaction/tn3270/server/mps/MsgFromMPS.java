/*
 * Program-to-program message built from what a transaction inserted through its ALT PCB. It copies
 * the inserted bytes and takes user, trace and output descriptor from the message that produced
 * it. It keeps that message's sender, so a later reply returns to the original source. A PX status
 * on the ALT PCB marks it purged.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.PCB;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Message from MPS simulator
 */
public class MsgFromMPS extends AbsMpsMessage {
	private ByteBuffer dataFromMPS;
	private MpsMsgSource sender;
	private String fromTrx;
	private boolean purged;


	public MsgFromMPS(PCB pcb, ByteBuffer dataFromMPS, MpsMessage currentMessage) throws MpsSendException {
		// For example, an ALT terminal name " trx2 " becomes "TRX2".
		super(pcb.getTerminalName().trim().toUpperCase());
		// Copies only the bytes from position up to position plus remaining, so the session can
		// reuse its buffer without changing this message. For example, position 0 with 120
		// remaining copies bytes 0 to 119.
		this.dataFromMPS = ByteBuffer.wrap(Arrays.copyOfRange(dataFromMPS.array(), dataFromMPS.position(), dataFromMPS.position() + dataFromMPS.remaining()));
		this.sender = currentMessage.getSender();
		this.fromTrx = currentMessage.getTrx();
		// take some parameters from the original message
		this.pcb.setUserId(currentMessage.getUser());
		this.pcb.setTrace(currentMessage.getTrace());
		this.pcb.setOutputDescriptor(pcb.getOutputDescriptor());
		// After super has used the ALT destination name, the PCB terminal name is replaced with
		// the original sender's name.
		this.pcb.setTerminalName(sender.getName());
		
		if (pcb.getImsReserved() == PCB.ImsReservedStatus.PX) {
			this.pcb.setImsReserved(PCB.ImsReservedStatus.PX);
			this.purged = true;
		}
	}

	@Override
	public ByteBuffer toByteBuffer() throws ConverterException {
		// Sized as the copied bytes plus 71, the same total that toString reports.
		ByteBuffer result = ByteBuffer.allocate(dataFromMPS.remaining() + 71);
		pcb.write(result);
		result.put(dataFromMPS);
		// flip sets the limit to the written length and the position to 0 for reading.
		return result.flip();
	}
	
	@Override
	public MpsMsgSource getSender() {
		return sender;
	}
	
	@Override
	public short getIMSClass() {
		return 0;
	}

	@Override
	public String getMessageLogText() {
		return pcb.toString() + "program to program call " + fromTrx + " -> " ;
	}

	public String getFromTrx() {
		return fromTrx;
	}
	
	@Override
	public String toString() {
		return String.format("message from %s (%d) bytes", fromTrx, 71 + dataFromMPS.remaining());
	}
	
	@Override
	public String getUser() {
		return pcb.getUserId();
	}
	
	@Override
	public String getMessage() {
		byte[] ba = dataFromMPS.array();
		// Skips the first 64 bytes of the copied data before conversion. For example, 120 bytes
		// yield 56 converted bytes.
		byte[] ba_out = new byte[ba.length - 64];
		System.arraycopy(ba, 64, ba_out, 0, ba_out.length);
		
		return CharConverter.fromTransactionMonitor(ba_out);
	}

	@Override
	public boolean isPurged() {
		return purged;
	}
}

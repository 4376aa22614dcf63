/*
 * Message typed at a 3270 terminal, wrapping the terminal session and its parsed MSG. At
 * construction the PCB gets the session's user, output descriptor and LU name, plus the trace
 * flag. toByteBuffer then writes the PCB, a length field and the message body for the MPS.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.nio.ByteBuffer;

public class MsgFromTerminal extends AbsMpsMessage {
	private TerminalSession sender;
	private MSG terminalMsg;

	public MsgFromTerminal(TerminalSession sender, String name, MSG terminalMsg, boolean trace) throws IMSException {
		super(name);
		
		this.sender = sender;
		this.terminalMsg = terminalMsg;
				
		// Copies the session values once. getUser below reads the session on each call instead.
		pcb.setUserId(sender.getUser());
		pcb.setOutputDescriptor(sender.getCurrentOuputDescriptor());
		pcb.setTerminalName(sender.getLuName());
		pcb.setTrace(trace);
	}

	@Override
	public ByteBuffer toByteBuffer() throws ConverterException {
		// One fixed 4096-byte buffer holds the PCB, the length field and the body.
		ByteBuffer result = ByteBuffer.allocate(4096);
		pcb.write(result);
		int llPos = result.position();
		result.position(llPos + 4); // room for the length field, filled in after the message is written
		terminalMsg.write(result);
		// The length counts from the field itself, so it includes the 4 reserved bytes. For
		// example, a 96-byte body stores 100. Only the first two of the four bytes are written;
		// the other two stay zero from allocate.
		result.putShort(llPos, (short)(result.position() - llPos));
		return result.flip();
	}
	
	@Override
	public TerminalSession getSender() {
		return sender;
	}
	
	@Override
	public String getTerminalName() {
		return pcb.getTerminalName();
	}
	
	@Override
	public short getIMSClass() {
		return 0;
	}

	@Override
	public String getMessageLogText() {
		return pcb.toString() + terminalMsg.toString();
	}

	public void setDeleteSpaFlag() {	
	}
	
	@Override
	public String toString() {
		return " message from terminal " + sender.getLuName();
	}
	
	@Override
	public String getUser() {
		return sender.getUser();
	}
	
	@Override
	public String getMessage() {
		return terminalMsg.getImsLogString();
	}
	
	@Override
	public boolean isPurged() {
		return false;
	}
}

package com.welbenex.etp.transaction.tn3270.server.connect;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.server.mps.AbsMpsMessage;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMsgSource;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Represents an IMS message from an IMS Connect client.
 */
public class MsgFromConnect
extends AbsMpsMessage {
    IMSSession sender;
    byte[] imsMsg;

    /**
     * Creates a new MsgFromConnect from the given sender with the given IMS Message.
     * The transaction name is taken from bytes 4 to 12 of the message.
     * @param sender the sender of the IMS message
     * @param imsMsg the IMS data
     */
    public MsgFromConnect(IMSSession sender, byte[] imsMsg)
    throws IMSException, ConverterException {
        // Bytes 0:4 are LL and ZZ; 4:12 hold the 8-character transaction code, trimmed.
        super(CharConverter.fromTransactionMonitor(Arrays.copyOfRange(imsMsg, 4, 12)).trim());
        this.sender = sender;
        this.imsMsg = imsMsg;
        pcb.setUserId(sender.getUser());
        pcb.setTerminalName(sender.getName());
    }

    @Override
    public ByteBuffer toByteBuffer()
    throws ConverterException {
        // Reserves 71 bytes for the PCB that is written ahead of the raw message.
        ByteBuffer bb = ByteBuffer.allocate(71 + imsMsg.length);
        pcb.write(bb);
        bb.put(imsMsg);
        bb.flip();
        return bb;
    }

    @Override
    public MpsMsgSource getSender() {
        return sender;
    }

    @Override
    public short getIMSClass() {
        //##TODO get real IMS Class
        return 0;
    }

    @Override
    public String getMessageLogText() {
        // The log text leaves out LL and ZZ.
        return pcb.toString() + CharConverter.fromTransactionMonitor(Arrays.copyOfRange(imsMsg, 4, imsMsg.length));
    }

    @Override
    public String getUser() {
        return pcb.getUserId();
    }

    @Override
    public String toString() {
        return getTrx() + " message from IMSConnect client" + pcb.getTerminalName();
    }
    
    @Override
    public String getMessage() {
   	// Needs at least the 4 bytes of LL and ZZ; the rest is converted as message text.
   	byte[] b = new byte[imsMsg.length-4];
		System.arraycopy(imsMsg, 4, b, 0, b.length);
		return CharConverter.fromTransactionMonitor(b);
    }
    
    @Override
    public boolean isPurged() {
	return false;
    }
}

package com.welbenex.etp.transaction.tn3270.server.connect;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.Session;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMessage;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMsgSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an IMS Connect client connection.
 */
public class IMSSession
extends Session
implements MpsMsgSource {
    /**
     * Upper bound of the 4-byte total length, which counts the length field itself.
     */
    private static final int MAX_MSG_SIZE   = 32768;
    /**
     * CSM trailer: LL (2), ZZ (2) and the 8-byte "*CSMOKY*" id, 12 bytes in all.
     */
    private static final short  CSM_SIZE    = 12;
    private static final short  RET_OK      =  0;
    private static final short  RET_ERR     =  1;

    private static Logger logger = Logger.getLogger(IMSSession.class.getName());

    private String luName = "CONNECT";                      //connect user name: resides in IRM log area (length 8)
    private String user = "UNKNOWN";                        //connect secondary user name: resides in IRM log area (length 8)
    /**
     * Grows to the message size when a message does not fit. The larger buffer is kept for later
     * messages.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(2048);
    private List<MsgFromConnect> messages = new ArrayList<MsgFromConnect>();

    /**
     * Creates a new IMSSession for the given SocketChannel and SessionHandler.
     * @param channel the channel to communicate with the client
     * @param handler the session handler
     * @throws IOException if the channel cannot be accessed
     */
    public IMSSession(SocketChannel channel, SessionHandler<IMSSession> handler)
    throws IOException {
        super(channel, handler);
        // An empty buffer with position 0 makes the next receive start by reading a length header.
        buffer.limit(0);
        if (logger.isLoggable(Level.FINE))
            logger.fine("IMS connection from: " + getRemoteAddress());
    }

    /**
     * Returns the LU name of this connection
     * @return the LU name
     */
    @Override
    public String getName() {
        return luName;
    }

    /**
     * Returns the ICON_CONNECT user
     * @return the user
     */
    @Override
    public String getUser() {
        return user;
    }

    /**
     * Sends an IOM record to the IMS Connect client containing the given text as sense code.
     * Closes the connection if the message cannot be sent.
     * @param text the error message to send
     */
    @Override
    public void sendErrorMsg(String text) {
        try {

            // Total length (4) + LL (2) + return code (2) + text + CSM (12). Example: "*REQSTS*"
            // gives 4+2+2+8+12 = 28 bytes. The converted text is assumed to have one byte per
            // character.
            int size = 8 + text.length() + CSM_SIZE;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.putInt(size);
            // LL counts itself, the return code and the text, but not the CSM.
            buffer.putShort((short)(4 + text.length()));
            buffer.putShort(RET_ERR);
            buffer.put(CharConverter.toTransactionMonitor(text));
            writeCSM(buffer);
            buffer.flip();
            send(buffer);
        } catch(IOException e) {
            logger.log(Level.WARNING, "can't send error message\"" + text + "\"to " + getRemoteAddress(), e);
            close();
        }
    }

    private static void writeCSM(ByteBuffer buffer) {
        buffer.putShort(CSM_SIZE);
        buffer.putShort((short)0);
        buffer.put(CharConverter.toTransactionMonitor("*CSMOKY*"));
    }

    /**
     * Sends an IMSData record to the IMS Connect client containing the given ims data.
     * @param trx the transaction of this answer
     * @param luname the IMS->LTERM
     * @param imsData the data received from the IMS message processing program
     * @param access the status of the message
     * @throws ConnectSendException if the answer cannot be sent
     */
    @Override
public void processMpsAnswer(String trx, String luname, ByteBuffer imsData, int access) throws ConnectSendException {
        if (logger.isLoggable(Level.FINE))
            logger.fine("sending answer to " + getRemoteAddress());
        try {
            byte[] ba = imsData.array();
            CharConverter.getTransactionMonitorLogString(Arrays.copyOfRange(ba, imsData.position() + 4, imsData.position() + imsData.remaining()));
            // Uses limit(), so imsData is expected to start at position 0. Its LL and ZZ are
            // replaced by LL and return code of equal size. Example: limit 104 gives 4+104+12 =
            // 120.
            int size = 4 + imsData.limit() + CSM_SIZE;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.putInt(size);
            buffer.putShort(imsData.getShort()); //copy LL from IMS message
            imsData.getShort(); //skip ZZ
            buffer.putShort(RET_OK);
            // Copies the segment data and leaves imsData fully consumed.
            buffer.put(imsData);
            writeCSM(buffer);
            buffer.flip();
            send(buffer);
        } catch(IOException e) {
            throw new ConnectSendException("can't send to " + getRemoteAddress(), e);
        }
    }

    /**
     * Processes the completely read message in the buffer: logs the user in,
     * splits the data segments into messages and dispatches them.
     * Errors are answered with an error message to the client.
     */
    private void processMessages() throws ConnectReceiveException, IMSException, ConverterException {
        String trxname = "*UNKNOWN*";
        try {
            // The prefix must reach at least offset 84 (4 + 0x50), because the fixed fields read
            // below end there.
            short prefix = buffer.getShort(4);
            if (prefix < 0x50) {
                throw new ConnectReceiveException("prefix too short " + prefix);
            }
            // The buffer has been flipped, so remaining() is the whole message including the
            // 4-byte length.
            if (buffer.remaining() < prefix + 4) {
                throw new ConnectReceiveException("prefix length " + prefix + " > message length " + buffer.remaining());
            }
            // IMS data 52:60
            luName = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(),52,60)).trim();
            // Fallback order: the name at 52:60, then the one at 24:32, then "TRXENGEN".
            if(luName.isEmpty())
            {
                // Id TCPIP Address 24:32
                luName = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(),24,32)).trim();
                if(luName.isEmpty())
                    luName ="TRXENGEN";
            }

            SecurityController securityController = SecurityController.getInstance();
            // The user is kept untrimmed; this value is what getUser() returns and what goes into
            // the PCB.
            user = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(),60,68));
            //secondary User password 76:84
            securityController.login(user,CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(),76,84)).trim());

            // Data segments start right after the 4-byte total length and the prefix.
            buffer.position(prefix + 4);
            short datalength;
            for (;;) { //endless data loop
                // The LL is read without moving the position, because each segment includes its
                // own LL. Fewer than 2 bytes left makes this throw, which is answered as a DFS001
                // error.
                datalength = buffer.getShort(buffer.position());
                // The first LL below 12 ends the segments and must be exactly 4. A segment of 12
                // or more bytes always holds the transaction code at 4:12.
                if (datalength < CSM_SIZE) {
                    break; //data loop end
                }
                if (buffer.remaining() < datalength) {
                    throw new ConnectReceiveException("LL of data segment > message length " + datalength);
                }
                byte[] imsMsg = new byte[datalength];
                buffer.get(imsMsg);
                MsgFromConnect mpsMessage = new MsgFromConnect(this, imsMsg);

                trxname = mpsMessage.getTrx();
                securityController.checkGroup(user, trxname);
                if (logger.isLoggable(Level.FINE))
                    logger.fine(String.format("message of %d bytes received for trx: %s ", datalength, trxname));
                // Messages are collected first and dispatched only after every segment and group
                // check has passed, so one bad segment rejects the whole message.
                messages.add(mpsMessage);
            }
            if (datalength != 4) {
                throw new ConnectReceiveException("invalid data segment size " + datalength);
            }
            for (MpsMessage msg : messages) {
                Dispatcher.getInstance().dispatchMessage(msg); //can throw MPSSendException (fatal)
            }
        } catch (TrxSecurityException e) {
            sendErrorMsg("*REQSTS*");
        } catch (Exception e) {
            logger.log(Level.WARNING,"error",e);
            sendErrorMsg("DFS001 " + e.getMessage());
        } finally {
            // Cleared on every path so the next message starts with an empty list.
            messages.clear();
        }
    }

    /**
     * Fills the buffer up to its limit, the announced message size. Processing starts only when
     * the buffer is full; otherwise the next call continues the read.
     */
    private void readAndProcessMessage(ReadableByteChannel channel)
    throws IOException, ConnectReceiveException, TrxSecurityException, SendException, IMSException, ConverterException {
        int nread;
        nread = channel.read(buffer);
        if (nread < 0) { //connection closed
            throw new ConnectReceiveException("socket has been closed by remote side");
        }
        if (buffer.remaining() == 0) { //message completely read
            buffer.flip();
            processMessages();
            // Empty again with position 0, so the next receive reads a new header.
            buffer.limit(0);//assert remaining() == 0
            buffer.position(0);
        }
    }

    /**
     * Called whenever the channel is readable. A read may deliver any part of the message, so the
     * state is kept in buffer: a position below 4 means the header is not yet complete.
     */
    @Override
    public void receive(ReadableByteChannel channel)
    throws Exception {
        int n;
        int msgsize;

        //Start reading a new message if there is no message body pending.
        //Read 4 bytes to know the length of the message.
        if (buffer.position() < 4) {
            // Limited to 4 so that no body bytes are read before the size is known.
            buffer.limit(4);
            try {
                n = channel.read(buffer);
                if (n < 0) { //connection closed
                    if (logger.isLoggable(Level.FINE))
                        logger.fine(getRemoteAddress() + " has been disconnected");
                    close();
                    return;
                }
                if (buffer.position() < 4) {
                    return; //wait for the rest of the length header
                }
            } catch(IOException e) { //e.g. connection reset
                if (logger.isLoggable(Level.FINE))
                    logger.fine(getRemoteAddress() + " has been disconnected");
                close();
                return;
            }

            // The size includes the 4 header bytes. Example: 100 means 96 more bytes to read.
            msgsize = buffer.getInt(0);
            if (msgsize < 0 || msgsize > MAX_MSG_SIZE) {
                throw new ConnectReceiveException("invalid message length " + msgsize);
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine(String.format("start reading a new message of %d bytes", msgsize));

            //the message size
            if (buffer.capacity() < msgsize) {
                // A new buffer loses the header read into the old one, so it is written again,
                // which leaves the position at 4.
                buffer = ByteBuffer.allocate(msgsize);
                buffer.putInt(msgsize);
            } else {
                //1. keep already read msgsize
                //2. the existing buffer is reused
                buffer.limit(msgsize);
            }
            readAndProcessMessage(channel);
            return;
        }
        //continue reading a message in progress
        readAndProcessMessage(channel);
    }

    @Override
    public String getCurrentFormatName() {
        // IMS Connect sessions have no screen format.
        return "";
    }
}

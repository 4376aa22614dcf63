package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.exception.IACException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.IMSHandler;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.Session;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMsgSource;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsSendException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session of a 3270 terminal. It shows the formats of the IMS messages on the screen (Erase/Write with the fields
 * of the format) and turns the input of the terminal (AID, cursor and the modified fields) into the input message of
 * the format, which the IMSHandler processes.
 */
public class TerminalSession extends Session implements MpsMsgSource {
  private static Logger LOG = Logger.getLogger(TerminalSession.class.getName());

  // 3270 commands, orders and the write control character
  private static final byte CMD_WRITE = (byte) 0xF1;
  private static final byte CMD_ERASE_WRITE = (byte) 0xF5;
  private static final byte ORDER_SF = 0x1D;
  private static final byte ORDER_SFE = 0x29;
  private static final byte ORDER_SBA = 0x11;
  private static final byte ORDER_IC = 0x13;
  private static final int WCC_RESET_MDT = 0x01;
  private static final int WCC_RESTORE_KEYBOARD = 0x02;

  // attention identifiers without field data
  private static final byte AID_CLEAR = 0x6D;
  private static final byte AID_PA1 = 0x6C;
  private static final byte AID_PA2 = 0x6E;
  private static final byte AID_PA3 = 0x6B;

  private static final int ROWS = 24;
  private static final int COLS = 80;

  /** the 3270 code of the 6 bit values of buffer addresses, attributes and the WCC */
  private static final byte[] CODES = { 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5,
      (byte) 0xC6, (byte) 0xC7, (byte) 0xC8, (byte) 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, (byte) 0xD1,
      (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7, (byte) 0xD8, (byte) 0xD9, 0x5A,
      0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6,
      (byte) 0xE7, (byte) 0xE8, (byte) 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, (byte) 0xF0, (byte) 0xF1,
      (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, (byte) 0xF8, (byte) 0xF9, 0x7A,
      0x7B, 0x7C, 0x7D, 0x7E, 0x7F };

  private final IACHandler iacHandler;

  private final IMSHandler imsHandler;

  private final String ipAddress;

  private final ByteBuffer readBuffer = ByteBuffer.allocate(4096);

  private final AtomicBoolean closed = new AtomicBoolean();

  private volatile String user;

  private volatile Format currentMask;

  private volatile String currentOutputDescriptor;

  /** the last Erase/Write, sent again for a PA key */
  private ByteBuffer lastScreen;

  private volatile boolean shutdownInProgress;

  public TerminalSession(SocketChannel channel, SessionHandler<TerminalSession> sessionHandler) throws IOException {
    super(channel, sessionHandler);
    InetAddress address = channel.socket().getInetAddress();
    ipAddress = address.getHostAddress();
    iacHandler = new IACHandler(this, address);
    imsHandler = new IMSHandler(this);
    send(iacHandler.start());
  }

  @Override
  public void receive(ReadableByteChannel channel) throws Exception {
    try {
      int count;
      readBuffer.clear();
      while ((count = channel.read(readBuffer)) > 0) {
        resetIdleTime();
        readBuffer.flip();
        iacHandler.receive(readBuffer);
        readBuffer.clear();
      }
      if (count < 0) {
        close(DisconnectReason.GRACEFUL_CLOSE);
      }
    } catch (IOException e) {
      close(classifyIOException(e));
    } catch (IACException e) {
      LOG.log(Level.WARNING, e.getMessage());
      close();
    }
  }

  /**
   * called when the terminal is connected to its LU: shows the login screen
   */
  void negotiationComplete() throws IOException {
    try {
      imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
    } catch (TerminalSendException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * processes an inbound 3270 record: TN3270E header, AID, cursor address and the modified fields, each following a
   * set buffer address order
   *
   * @param buffer the record
   * @throws IOException if the answer can't be sent
   */
  public synchronized void readMask(ByteBuffer buffer) throws IOException {
    try {
      processInput(buffer);
    } catch (TerminalSendException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private void processInput(ByteBuffer buffer) throws IOException, TerminalSendException {
    if (buffer.remaining() < 6 || buffer.get() != IACHandler.DT_3270_DATA) {
      return;
    }
    buffer.position(buffer.position() + 4);
    byte aid = buffer.get();
    Format mask = currentMask;
    if (shutdownInProgress) {
      imsHandler.showShutDownNotification();
      return;
    }
    if (aid == AID_CLEAR) {
      imsHandler.clearScreen();
      return;
    }
    if (aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3 || mask == null) {
      if (lastScreen != null) {
        send(lastScreen.duplicate());
      }
      return;
    }
    CursorPosition cursor = buffer.remaining() >= 2 ? CursorPosition.from3270DataStream(buffer) : null;

    // the modified fields
    Set<DField> received = new HashSet<DField>();
    while (buffer.hasRemaining()) {
      if (buffer.get() != ORDER_SBA || buffer.remaining() < 2) {
        continue;
      }
      CursorPosition pos = CursorPosition.from3270DataStream(buffer);
      int start = buffer.position();
      while (buffer.hasRemaining() && buffer.get(buffer.position()) != ORDER_SBA) {
        buffer.get();
      }
      DField field = mask.getFieldAt(pos.getRow(), pos.getColumn());
      if (field != null) {
        byte[] data = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + start,
            buffer.arrayOffset() + buffer.position());
        field.setValue(data, data.length);
        received.add(field);
      }
    }

    MSG msg = mask.getInputMsg();
    if (msg == null) {
      sendSysMsg("no input message for format " + mask.getName());
      return;
    }
    // fields of the input message take the data of their device field, fields without one keep their literal
    for (MField mfield : msg.getMFields()) {
      DField field = mfield.getLabel() == null ? null : mask.getField(mfield.getLabel());
      if (field != null) {
        if (received.contains(field)) {
          mfield.setField(field);
        } else {
          mfield.setStringValue("");
        }
      }
    }
    if (cursor != null) {
      mask.setCursor(cursor);
    }
    mask.setKey(aid);

    try {
      imsHandler.processTerminalMessage(msg);
    } catch (IMSException | TrxSecurityException | MpsSendException e) {
      LOG.log(Level.FINE, "input of " + getLuName() + " refused", e);
      sendSysMsg(e.getMessage());
    }
    if (user == null && !(currentMask instanceof LoginFormat)) {
      // logged off
      imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
    }
  }

  /**
   * shows an output message in the current format: the fields of the message fill the device fields of the same
   * name, then the whole format is written
   *
   * @param msg the output message
   * @throws TerminalSendException if the data can't be sent
   */
  public synchronized void sendMsgToTerminal(MSG msg) throws TerminalSendException {
    Format mask = currentMask;
    if (!mask.isDemoMode()) {
      for (MField mfield : msg.getMFields()) {
        DField field = mfield.getLabel() == null ? null : mask.getField(mfield.getLabel());
        if (field != null) {
          field.setField(mfield, this);
        }
      }
    }
    currentOutputDescriptor = msg.getLabel();

    Set<Integer> attributeAddresses = new HashSet<Integer>();
    for (Iterator<DField> it = mask.getDFields(); it.hasNext();) {
      attributeAddresses.add(attributeAddress(it.next()));
    }
    ByteBuffer bb = ByteBuffer.allocate(16 * 1024);
    bb.put(CMD_ERASE_WRITE).put(CODES[WCC_RESTORE_KEYBOARD | WCC_RESET_MDT]);
    CursorPosition cursor = null;
    for (Iterator<DField> it = mask.getDFields(); it.hasNext();) {
      DField field = it.next();
      int address = attributeAddress(field);
      putAddress(bb, address);
      byte attribute = CODES[field.getAttributes() & 0x3F];
      if (field.hasExtendetAttributes()) {
        byte[] extended = field.getExtendetAttributes();
        bb.put(ORDER_SFE).put((byte) (1 + extended.length / 2)).put(DField.ATTR_FIELD).put(attribute).put(extended);
      } else {
        bb.put(ORDER_SF).put(attribute);
      }
      byte[] value = field.getValue();
      if (value != null) {
        bb.put(value, 0, Math.min(value.length, field.getLength()));
      }
      if (cursor == null && field.isCursorRequest()) {
        cursor = CursorPosition.fromFMT(field.getRow(), field.getColumn() + 1);
      }
      // an input field ends at the next attribute
      int end = (address + 1 + field.getLength()) % (ROWS * COLS);
      if ((field.getAttributes() & DField.PROT) == 0 && !attributeAddresses.contains(end)) {
        putAddress(bb, end);
        bb.put(ORDER_SF).put(CODES[DField.PROT]);
      }
    }
    if (cursor == null) {
      cursor = mask.getCursorPosition();
    }
    bb.put(ORDER_SBA);
    cursor.to32DataStream(bb);
    bb.put(ORDER_IC);
    bb.flip();
    lastScreen = iacHandler.frame(bb);
    send(lastScreen.duplicate(), "can't send " + msg.getLabel() + " to " + getLuName());
  }

  /**
   * writes a message into the SYSMSG field of the current format, or the last line if it has none; the rest of the
   * screen and what the user typed stay
   *
   * @param message the message
   * @throws TerminalSendException if the data can't be sent
   */
  public synchronized void sendSysMsg(String message) throws TerminalSendException {
    Format mask = currentMask;
    DField field = mask == null ? null : mask.getFieldSysMsg();
    int address = field == null ? (ROWS - 1) * COLS + 1 : attributeAddress(field) + 1;
    byte[] text = new byte[field == null ? COLS - 1 : field.getLength()];
    Arrays.fill(text, (byte) 0x40);
    byte[] converted = CharConverter.toTerminal(message == null ? "" : message);
    System.arraycopy(converted, 0, text, 0, Math.min(text.length, converted.length));

    ByteBuffer bb = ByteBuffer.allocate(text.length + 8);
    bb.put(CMD_WRITE).put(CODES[WCC_RESTORE_KEYBOARD]);
    putAddress(bb, address);
    bb.put(text);
    bb.flip();
    send(iacHandler.frame(bb), "can't send a message to " + getLuName());
  }

  @Override
  public void sendErrorMsg(String message) throws TerminalSendException {
    sendSysMsg(message);
  }

  @Override
  public void processMpsAnswer(String trx, String output, ByteBuffer answer, int messageId)
      throws TerminalSendException {
    processMpsAnswer(trx, output, answer, false, messageId);
  }

  /**
   * shows the answer of a transaction: LL ZZ and the fields of the output message
   *
   * @param trx the transaction
   * @param output the output message (MOD)
   * @param answer the message
   * @param demo true to show the format filled with X and 9 instead of the answer
   * @param messageId id of the input message
   * @throws TerminalSendException if there is no format for the message or the data can't be sent
   */
  public synchronized void processMpsAnswer(String trx, String output, ByteBuffer answer, boolean demo,
      int messageId) throws TerminalSendException {
    Format format;
    try {
      format = ConfigurationHandler.getInstance().getFormatStore().getFormatByOutputMsg(output);
    } catch (FormatNotFoundException e) {
      throw new TerminalSendException("no format for " + output + " of " + trx, e);
    }
    MSG msg = format.getOutputMsg(output);
    if (demo) {
      format.setDemoMode(true);
      format.fill();
    } else {
      ByteBuffer data = answer.duplicate();
      int ll = data.remaining() >= 4 ? data.getShort() & 0xFFFF : 0;
      if (ll >= 4) {
        data.getShort(); // ZZ
        data.limit(Math.min(data.limit(), data.position() + ll - 4));
        msg.read(data);
      }
    }
    LOG.log(Level.FINE, "answer {0} of {1} for {2}", new Object[] { messageId, trx, getLuName() });
    setCurrentMask(format);
    sendMsgToTerminal(msg);
  }

  private void send(ByteBuffer data, String error) throws TerminalSendException {
    try {
      send(data);
    } catch (IOException e) {
      throw new TerminalSendException(error, e);
    }
  }

  private static int attributeAddress(DField field) {
    int address = (field.getRow() - 1) * COLS + field.getColumn() - 2;
    return (address + ROWS * COLS) % (ROWS * COLS);
  }

  private static void putAddress(ByteBuffer bb, int address) {
    bb.put(ORDER_SBA).put(CODES[(address >> 6) & 0x3F]).put(CODES[address & 0x3F]);
  }

  @Override
  public void close(DisconnectReason reason) {
    if (closed.compareAndSet(false, true)) {
      Dispatcher.getInstance().terminalDisconnected(this);
      String u = user;
      if (u != null) {
        SecurityController.getInstance().logoff(u);
        user = null;
      }
      iacHandler.release();
      LOG.log(Level.FINE, "terminal {0} closed: {1}", new Object[] { getLuName(), reason });
    }
    super.close(reason);
  }

  /**
   * shows the shutdown notification; the input of the terminal is not processed any more
   */
  public void setShutdownInProgress() {
    shutdownInProgress = true;
    if (currentMask != null) {
      try {
        imsHandler.showShutDownNotification();
      } catch (TerminalSendException e) {
        LOG.log(Level.FINE, "no shutdown notification for " + getLuName(), e);
      }
    }
  }

  /**
   * @return the handler of the ETP web terminal; IMS terminals have none
   */
  public HttpHandler getHttpHandler() {
    return null;
  }

  public String getLuName() {
    return iacHandler.getLuName();
  }

  @Override
  public String getName() {
    return getLuName();
  }

  @Override
  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public Format getCurrentMask() {
    return currentMask;
  }

  public void setCurrentMask(Format currentMask) {
    this.currentMask = currentMask;
  }

  @Override
  public String getCurrentFormatName() {
    Format mask = currentMask;
    return mask == null ? "" : mask.getName();
  }

  /**
   * @return the output message shown on the screen
   */
  public String getCurrentOuputDescriptor() {
    return currentOutputDescriptor;
  }
}

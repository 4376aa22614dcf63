package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.exception.IACException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.IMSHandler;
import com.welbenex.etp.transaction.tn3270.mfs.BMSUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session of a 3270 terminal. It shows the formats of the IMS messages on the screen (Erase/Write with the fields
 * of the format) and turns the input of the terminal (AID, cursor and the modified fields) into the input message of
 * the format, which the IMSHandler processes. When the facility type is bms, a transaction code typed runs ETP's
 * transaction through its servlet, whose BMS screens are shown until the transaction ends.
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
  /**
   * WCC bits. The combined value is sent through CODES, never raw.
   */
  private static final int WCC_RESET_MDT = 0x01;
  private static final int WCC_RESTORE_KEYBOARD = 0x02;

  // attention identifiers without field data
  private static final byte AID_CLEAR = 0x6D;
  private static final byte AID_PA1 = 0x6C;
  private static final byte AID_PA2 = 0x6E;
  private static final byte AID_PA3 = 0x6B;

  /** the text of a line of a text screen of ETP */
  private static final Pattern PRE_TEXT = Pattern.compile("<pre [^>]*>(.*)</pre>");

  /**
   * Buffer addresses run from 0 to ROWS * COLS - 1, which is 1919.
   */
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

  /**
   * Reused for every read. The bytes are parsed right away, so nothing is carried over in it.
   */
  private final ByteBuffer readBuffer = ByteBuffer.allocate(4096);

  /**
   * Makes the cleanup in close run only once, even with concurrent calls.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  private volatile String user;

  private volatile Format currentMask;

  private volatile String currentOutputDescriptor;

  /** the last Erase/Write, sent again for a PA key */
  private ByteBuffer lastScreen;

  private volatile boolean shutdownInProgress;

  /** the client of ETP's servlet when the facility type is bms, else null */
  private final HttpHandler httpHandler;

  /** the ETP transaction whose BMS screen is shown, null if none */
  private volatile String bmsTransaction;

  public TerminalSession(SocketChannel channel, SessionHandler<TerminalSession> sessionHandler) throws IOException {
    super(channel, sessionHandler);
    InetAddress address = channel.socket().getInetAddress();
    ipAddress = address.getHostAddress();
    iacHandler = new IACHandler(this, address);
    imsHandler = new IMSHandler(this);
    httpHandler = "bms".equals(ConfigurationHandler.getInstance().getFacilityType()) ? new HttpHandler() : null;
    // The server opens the telnet negotiation as soon as the connection is accepted.
    send(iacHandler.start());
  }

  @Override
  public void receive(ReadableByteChannel channel) throws Exception {
    try {
      int count;
      readBuffer.clear();
      // Reads until a read returns 0 or -1. Only -1, the end of the stream, closes the session.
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
    // Wrapped because IACHandler.receive declares only IOException and IACException.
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
    // Needs the 5 byte header plus the AID. Records of any other data type are dropped.
    if (buffer.remaining() < 6 || buffer.get() != IACHandler.DT_3270_DATA) {
      return;
    }
    // Skips the flags and the sequence number.
    buffer.position(buffer.position() + 4);
    byte aid = buffer.get();
    Format mask = currentMask;
    // During shutdown any key only shows the notification again.
    if (shutdownInProgress) {
      imsHandler.showShutDownNotification();
      return;
    }
    // While an ETP transaction runs, every key goes to its servlet, including Clear and the PA
    // keys.
    if (bmsTransaction != null && mask != null) {
      CursorPosition cursor = buffer.remaining() >= 2 ? CursorPosition.from3270DataStream(buffer) : null;
      sendBmsInput(aid, cursor, readFields(buffer, mask), mask);
      return;
    }
    if (aid == AID_CLEAR) {
      imsHandler.clearScreen();
      return;
    }
    // PA keys, and any input while no format is shown, redisplay the last screen. Nothing is sent
    // if no screen was sent yet.
    if (aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3 || mask == null) {
      if (lastScreen != null) {
        send(lastScreen.duplicate());
      }
      return;
    }
    CursorPosition cursor = buffer.remaining() >= 2 ? CursorPosition.from3270DataStream(buffer) : null;
    Set<DField> received = readFields(buffer, mask);

    MSG msg = mask.getInputMsg();
    if (msg == null) {
      sendSysMsg("no input message for format " + mask.getName());
      return;
    }
    // fields of the input message take the data of their device field, fields without one keep their literal
    for (MField mfield : msg.getMFields()) {
      DField field = mfield.getLabel() == null ? null : mask.getField(mfield.getLabel());
      if (field != null) {
        // A device field that was not in the record gets an empty value.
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
    // currentMask is read again, because processing may have changed it. A null user outside the
    // login format means the user was logged off.
    if (user == null && !(currentMask instanceof LoginFormat)) {
      // logged off
      imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
    }
  }

  /**
   * sets the modified fields of the record to the device fields of the format that start at their buffer address
   *
   * @return the fields set
   */
  private static Set<DField> readFields(ByteBuffer buffer, Format mask) {
    // Bytes before the first SBA are skipped. Each field runs to the next SBA or to the end of the
    // record.
    Set<DField> received = new HashSet<DField>();
    while (buffer.hasRemaining()) {
      // An SBA with fewer than two address bytes left is skipped.
      if (buffer.get() != ORDER_SBA || buffer.remaining() < 2) {
        continue;
      }
      CursorPosition pos = CursorPosition.from3270DataStream(buffer);
      int start = buffer.position();
      // The absolute get only peeks, so the next SBA stays for the outer loop.
      while (buffer.hasRemaining() && buffer.get(buffer.position()) != ORDER_SBA) {
        buffer.get();
      }
      // Data at an address where no field of the format starts is dropped.
      DField field = mask.getFieldAt(pos.getRow(), pos.getColumn());
      if (field != null) {
        // Needs an array-backed buffer. IACHandler passes one made with ByteBuffer.wrap.
        byte[] data = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + start,
            buffer.arrayOffset() + buffer.position());
        field.setValue(data, data.length);
        received.add(field);
      }
    }
    return received;
  }

  /**
   * starts an ETP transaction: its servlet is asked for the transaction's first screen
   *
   * @param trx the transaction code
   * @throws TerminalSendException if the screen can't be sent
   */
  public synchronized void startBmsTransaction(String trx) throws TerminalSendException {
    Map<Object, Object> params = new LinkedHashMap<Object, Object>();
    params.put("transid", trx);
    showBmsAnswer(trx, params, "GET");
  }

  /**
   * posts the input fields of the BMS screen, the field of the cursor and the key to ETP's servlet, as the browser's
   * form does
   */
  private void sendBmsInput(byte aid, CursorPosition cursor, Set<DField> received, Format mask)
      throws TerminalSendException {
    Map<Object, Object> params = new LinkedHashMap<Object, Object>();
    String cursorField = "";
    for (Iterator<DField> it = mask.getDFields(); it.hasNext();) {
      DField field = it.next();
      // Protected fields and fields whose names start with ZZ are not posted.
      if ((field.getAttributes() & DField.PROT) != 0 || field.getName().startsWith("ZZ")) {
        continue;
      }
      byte[] value = field.getValue();
      String text = value == null ? "" : CharConverter.fromTerminal(value);
      // Trailing whitespace and NUL characters are cut, so "AB  \0" is posted as "AB".
      params.put(field.getName(), text.replaceAll("[\\s\\x00]+$", ""));
      // The cursor is in a field if it is on the field's row, from its column up to column +
      // length - 1.
      if (cursor != null && cursor.getRow() == field.getRow() && cursor.getColumn() >= field.getColumn()
          && cursor.getColumn() < field.getColumn() + field.getLength()) {
        cursorField = field.getName();
      }
    }
    // Empty when the cursor is in no input field.
    params.put("DFH_CURSOR", cursorField);
    String key = aidName(aid);
    // For example PF3 posts DFH_PF3=PF3, and Enter posts DFH_ENTER=Enter.
    params.put("DFH_" + key.toUpperCase(), key);
    LOG.log(Level.FINE, "{0} of {1}: {2} fields modified", new Object[] { key, getLuName(), received.size() });
    showBmsAnswer(bmsTransaction, params, "POST");
  }

  /**
   * @return the name of the key that the browser's form sends: Enter, Clear, PA1-PA3 or PF1-PF24
   */
  private static String aidName(byte aid) {
    // 0xF1-0xF9 give PF1-PF9, 0x7A-0x7C give PF10-PF12, 0xC1-0xC9 give PF13-PF21 and 0x4A-0x4C
    // give PF22-PF24. An AID not listed counts as Enter.
    int key = aid & 0xFF;
    if (key >= 0xF1 && key <= 0xF9) {
      return "PF" + (key - 0xF0);
    } else if (key >= 0x7A && key <= 0x7C) {
      return "PF" + (key - 0x70);
    } else if (key >= 0xC1 && key <= 0xC9) {
      return "PF" + (key - 0xB4);
    } else if (key >= 0x4A && key <= 0x4C) {
      return "PF" + (key - 0x34);
    } else if (aid == AID_PA1) {
      return "PA1";
    } else if (aid == AID_PA2) {
      return "PA2";
    } else if (aid == AID_PA3) {
      return "PA3";
    } else if (aid == AID_CLEAR) {
      return "Clear";
    }
    return "Enter";
  }

  /**
   * sends a request to ETP's servlet and shows the BMS screen of its answer in a format made from it; when the
   * transaction ended or failed, the session page is shown
   */
  private void showBmsAnswer(String trx, Map<Object, Object> params, String method) throws TerminalSendException {
    List<String> answer;
    try {
      answer = httpHandler.messageFromTerminal(params, ConfigurationHandler.getInstance().getEtpServletUrl(), method);
    } catch (IOException | InterruptedException e) {
      LOG.log(Level.WARNING, "ETP doesn't answer " + trx + " of " + getLuName(), e);
      endBmsTransaction("ETP doesn't answer " + trx + ": " + e);
      return;
    }
    // Element 0 is the HTTP status, element 3 the map name, and from element 6 on come the lines
    // of the page. Element 2 is added to the error text when present.
    if (!"200".equals(answer.get(0))) {
      endBmsTransaction("ETP answered " + trx + " with " + answer.get(0) + (answer.size() > 2 ? " " + answer.get(2) : ""));
      return;
    }
    String map = answer.get(3);
    if (map.isEmpty() || "TEXT".equals(map)) {
      // no map: the transaction ended, its text is the message of the session page
      StringBuilder text = new StringBuilder();
      for (String line : answer.subList(6, answer.size())) {
        Matcher m = PRE_TEXT.matcher(line);
        if (m.find()) {
          // The text lines are joined with single spaces.
          text.append(m.group(1).trim()).append(' ');
        }
      }
      endBmsTransaction(text.toString().trim());
      return;
    }
    BMSUtil.createBmsFormat(answer, ConfigurationHandler.getInstance().getFormatStore());
    ByteBuffer data = ByteBuffer.wrap(BMSUtil.getScreenBuffer(answer));
    // Writes the buffer's total length into its first two bytes as LL, so it is read like an MPS
    // answer.
    data.putShort(0, (short) data.capacity());
    bmsTransaction = trx;
    // Set before the screen is shown, so the next input goes to the servlet. The output message is
    // the map name plus "O", so map "AB01" gives "AB01O".
    processMpsAnswer(trx, map + "O", data, 0);
  }

  private void endBmsTransaction(String message) throws TerminalSendException {
    // Cleared first, so the next input takes the IMS path again.
    bmsTransaction = null;
    imsHandler.showHomeMask(message, false);
  }

  /**
   * shows an output message in the current format: the fields of the message fill the device fields of the same
   * name, then the whole format is written
   *
   * @param msg the output message
   * @throws TerminalSendException if the data can't be sent
   */
  public synchronized void sendMsgToTerminal(MSG msg) throws TerminalSendException {
    // Needs a current format. processMpsAnswer sets one before calling this.
    Format mask = currentMask;
    // In demo mode the fields keep their X and 9 fill.
    if (!mask.isDemoMode()) {
      for (MField mfield : msg.getMFields()) {
        DField field = mfield.getLabel() == null ? null : mask.getField(mfield.getLabel());
        if (field != null) {
          field.setField(mfield, this);
        }
      }
    }
    currentOutputDescriptor = msg.getLabel();

    // Collected first, so the attribute that closes an input field is not written over the
    // attribute of the field that follows.
    Set<Integer> attributeAddresses = new HashSet<Integer>();
    for (Iterator<DField> it = mask.getDFields(); it.hasNext();) {
      attributeAddresses.add(attributeAddress(it.next()));
    }
    ByteBuffer bb = ByteBuffer.allocate(16 * 1024);
    // Erase/Write clears the screen. The WCC resets the modified data tags and unlocks the
    // keyboard.
    bb.put(CMD_ERASE_WRITE).put(CODES[WCC_RESTORE_KEYBOARD | WCC_RESET_MDT]);
    CursorPosition cursor = null;
    for (Iterator<DField> it = mask.getDFields(); it.hasNext();) {
      DField field = it.next();
      int address = attributeAddress(field);
      putAddress(bb, address);
      // Only the low 6 bits of the attributes are sent.
      byte attribute = CODES[field.getAttributes() & 0x3F];
      if (field.hasExtendetAttributes()) {
        byte[] extended = field.getExtendetAttributes();
        // The count is one attribute pair plus the extended bytes taken as type/value pairs. With
        // 4 extended bytes the count is 3.
        bb.put(ORDER_SFE).put((byte) (1 + extended.length / 2)).put(DField.ATTR_FIELD).put(attribute).put(extended);
      } else {
        bb.put(ORDER_SF).put(attribute);
      }
      byte[] value = field.getValue();
      if (value != null) {
        // Values longer than the field are cut to its length.
        bb.put(value, 0, Math.min(value.length, field.getLength()));
      }
      if (cursor == null && field.isCursorRequest()) {
        // The cursor is placed on the first character after the attribute. The first field with a
        // cursor request wins.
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
    // Kept for the PA keys.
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
    // Without a SYSMSG field the text goes to address 1841, row 24 from column 2, and takes 79
    // characters.
    int address = field == null ? (ROWS - 1) * COLS + 1 : attributeAddress(field) + 1;
    byte[] text = new byte[field == null ? COLS - 1 : field.getLength()];
    // Padded to the full length, so the old text is overwritten.
    Arrays.fill(text, (byte) 0x40);
    byte[] converted = CharConverter.toTerminal(message == null ? "" : message);
    System.arraycopy(converted, 0, text, 0, Math.min(text.length, converted.length));

    ByteBuffer bb = ByteBuffer.allocate(text.length + 8);
    // Write, not Erase/Write, and no modified data tag reset, so the rest of the screen and the
    // typed input stay.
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
      // An unknown output message fails with TerminalSendException.
      format = ConfigurationHandler.getInstance().getFormatStore().getFormatByOutputMsg(output);
    } catch (FormatNotFoundException e) {
      throw new TerminalSendException("no format for " + output + " of " + trx, e);
    }
    MSG msg = format.getOutputMsg(output);
    if (demo) {
      format.setDemoMode(true);
      format.fill();
    } else {
      // A duplicate, so the caller's buffer keeps its position.
      ByteBuffer data = answer.duplicate();
      // LL is an unsigned 16 bit length that counts itself and ZZ. Below 4 nothing is read, and
      // the fields keep their values.
      int ll = data.remaining() >= 4 ? data.getShort() & 0xFFFF : 0;
      if (ll >= 4) {
        data.getShort(); // ZZ
        // With LL 100, at most 96 bytes of fields are read.
        data.limit(Math.min(data.limit(), data.position() + ll - 4));
        msg.read(data);
      }
    }
    LOG.log(Level.FINE, "answer {0} of {1} for {2}", new Object[] { messageId, trx, getLuName() });
    // Must come before sendMsgToTerminal, which writes into currentMask.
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
    // Row 1, column 1 gives -1, which wraps to 1919, the last position of the screen.
    int address = (field.getRow() - 1) * COLS + field.getColumn() - 2;
    return (address + ROWS * COLS) % (ROWS * COLS);
  }

  private static void putAddress(ByteBuffer bb, int address) {
    // Address 1840 is sent as CODES[28] then CODES[48].
    bb.put(ORDER_SBA).put(CODES[(address >> 6) & 0x3F]).put(CODES[address & 0x3F]);
  }

  @Override
  public void close(DisconnectReason reason) {
    // The cleanup runs once. super.close is called on every call.
    if (closed.compareAndSet(false, true)) {
      Dispatcher.getInstance().terminalDisconnected(this);
      String u = user;
      if (u != null) {
        SecurityController.getInstance().logoff(u);
        user = null;
      }
      iacHandler.release();
      if (httpHandler != null) {
        httpHandler.shutdown();
      }
      LOG.log(Level.FINE, "terminal {0} closed: {1}", new Object[] { getLuName(), reason });
    }
    super.close(reason);
  }

  /**
   * shows the shutdown notification; the input of the terminal is not processed any more
   */
  public void setShutdownInProgress() {
    // Set first, so input arriving during the notification already gets only the notification.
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
   * @return the client of ETP's servlet; IMS terminals have none
   */
  public HttpHandler getHttpHandler() {
    return httpHandler;
  }

  /**
   * Null until an LU is assigned.
   */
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

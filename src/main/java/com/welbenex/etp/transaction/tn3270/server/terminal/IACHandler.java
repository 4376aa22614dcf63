package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigData;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.IACException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Telnet side of a terminal session: the TN3270E negotiation (RFC 2355), the framing of the 3270 records and the
 * registry of the LU names in use.
 * <p>
 * The server asks for TN3270E, takes the device type the terminal requests and assigns the LU: the one the terminal
 * connects to, or one built from its IP address (free-ip-position). An LU in use is made unique (make-lun-unique) or
 * refused; at most max-lun-sessions LUs are in use. No TN3270E functions are agreed, so the records are 3270 data
 * with a 5 byte header.
 */
public class IACHandler {
  /**
   * Every session logs through this one logger.
   */
  private static Logger LOG = Logger.getLogger(IACHandler.class.getName());

  // telnet commands
  static final byte IAC = (byte) 255;
  static final byte DONT = (byte) 254;
  static final byte DO = (byte) 253;
  static final byte WONT = (byte) 252;
  static final byte WILL = (byte) 251;
  static final byte SB = (byte) 250;
  static final byte SE = (byte) 240;
  static final byte EOR = (byte) 239;

  // telnet option and TN3270E operations
  static final byte TN3270E = 40;
  static final byte ASSOCIATE = 0;
  static final byte CONNECT = 1;
  static final byte DEVICE_TYPE = 2;
  static final byte FUNCTIONS = 3;
  static final byte IS = 4;
  static final byte REASON = 5;
  static final byte REJECT = 6;
  static final byte REQUEST = 7;
  static final byte SEND = 8;

  // TN3270E reason codes
  static final byte DEVICE_IN_USE = 1;
  static final byte INV_NAME = 3;
  static final byte UNSUPPORTED_REQ = 7;

  /** data type of a TN3270E record holding 3270 data */
  static final byte DT_3270_DATA = 0;

  /**
   * Used when max-lun-sessions is negative.
   */
  private static final int DEFAULT_MAX_LUNS = 100;

  /** the LUs in use and their sessions */
  private static final Map<String, TerminalSession> knownLus = new ConcurrentHashMap<String, TerminalSession>();

  /**
   * Parser states of the telnet byte stream. SB_IAC means an IAC was read inside a subnegotiation.
   */
  private enum State {
    DATA, IAC, WILL, WONT, DO, DONT, SB, SB_IAC
  }

  /**
   * Kept between calls of receive, so a command split across two reads is still parsed.
   */
  private State state = State.DATA;

  /**
   * The inbound record up to IAC EOR, with doubled IAC bytes already undoubled.
   */
  private ByteArrayOutputStream record = new ByteArrayOutputStream();

  /**
   * Bytes between IAC SB and IAC SE, without those four.
   */
  private ByteArrayOutputStream subneg = new ByteArrayOutputStream();

  private final TerminalSession session;

  private final InetAddress address;

  /**
   * Written under the lock on knownLus and read without it by getLuName.
   */
  private volatile String luName;

  /**
   * Records are handed to the session only once this is true.
   */
  private boolean negotiated;

  public IACHandler(TerminalSession session, InetAddress address) {
    this.session = session;
    this.address = address;
  }

  /**
   * @return the telnet command that starts the negotiation
   */
  public ByteBuffer start() {
    // The terminal answers WILL TN3270E, and that answer starts the device type exchange.
    return ByteBuffer.wrap(new byte[] { IAC, DO, TN3270E });
  }

  /**
   * processes the bytes received from the terminal: answers the negotiation and hands each complete 3270 record to the
   * session
   *
   * @param data the bytes received
   * @throws IOException if an answer can't be sent
   * @throws IACException if the terminal refuses TN3270E or no LU is left
   */
  public void receive(ByteBuffer data) throws IOException, IACException {
    while (data.hasRemaining()) {
      byte b = data.get();
      switch (state) {
        case DATA:
          if (b == IAC) {
            state = State.IAC;
          } else {
            record.write(b);
          }
          break;
        case IAC:
          // Any other command after IAC, such as NOP, is dropped and parsing goes back to data.
          state = State.DATA;
          // IAC IAC is one data byte 255.
          if (b == IAC) {
            record.write(b);
          } else if (b == EOR) {
            byte[] r = record.toByteArray();
            record.reset();
            // Records that end before the negotiation is complete are dropped.
            if (negotiated) {
              session.readMask(ByteBuffer.wrap(r));
            }
          } else if (b == WILL) {
            state = State.WILL;
          } else if (b == WONT) {
            state = State.WONT;
          } else if (b == DO) {
            state = State.DO;
          } else if (b == DONT) {
            state = State.DONT;
          } else if (b == SB) {
            // Cleared here, so a subnegotiation that never reached IAC SE leaves nothing behind.
            subneg.reset();
            state = State.SB;
          }
          break;
        case WILL:
          // WILL TN3270E is answered with SEND DEVICE-TYPE. Any other option is refused with DONT.
          if (b == TN3270E) {
            send(IAC, SB, TN3270E, SEND, DEVICE_TYPE, IAC, SE);
          } else {
            send(IAC, DONT, b);
          }
          state = State.DATA;
          break;
        case WONT:
          if (b == TN3270E) {
            // Ends the session, because TerminalSession.receive closes it on IACException.
            throw new IACException("the terminal " + address.getHostAddress() + " refuses TN3270E");
          }
          state = State.DATA;
          break;
        case DO:
          // The server enables no option for the terminal, so every DO is refused.
          send(IAC, WONT, b);
          state = State.DATA;
          break;
        // Needs no answer, since no option is ever enabled.
        case DONT:
          state = State.DATA;
          break;
        case SB:
          if (b == IAC) {
            state = State.SB_IAC;
          } else {
            subneg.write(b);
          }
          break;
        case SB_IAC:
          if (b == IAC) {
            subneg.write(b);
            state = State.SB;
          } else {
            state = State.DATA;
            // A subnegotiation ended by anything but SE is dropped.
            if (b == SE) {
              subnegotiation(subneg.toByteArray());
            }
          }
          break;
      }
    }
  }

  /**
   * sb holds the option, the operation and the sub-operation. Shorter input and other options are
   * ignored.
   */
  private void subnegotiation(byte[] sb) throws IOException, IACException {
    if (sb.length < 3 || sb[0] != TN3270E) {
      return;
    }
    if (sb[1] == DEVICE_TYPE && sb[2] == REQUEST) {
      int end = 3;
      // The device type runs up to the first byte 0 (ASSOCIATE) or 1 (CONNECT). For example 40 2 7
      // 'A' 'B' 1 'X' gives device type "AB" and requested LU "X".
      while (end < sb.length && sb[end] != CONNECT && sb[end] != ASSOCIATE) {
        end++;
      }
      byte[] deviceType = Arrays.copyOfRange(sb, 3, end);
      if (end < sb.length && sb[end] == ASSOCIATE) {
        // printers associating with a terminal are not supported
        send(IAC, SB, TN3270E, DEVICE_TYPE, REJECT, REASON, UNSUPPORTED_REQ, IAC, SE);
        return;
      }
      // Null when there is no CONNECT. CONNECT with no name gives an empty name, which is then
      // refused with INV_NAME.
      String requested = end < sb.length ? new String(sb, end + 1, sb.length - end - 1, StandardCharsets.US_ASCII) : null;
      assignLu(deviceType, requested);
    } else if (sb[1] == FUNCTIONS && sb[2] == REQUEST) {
      // A request with an empty function list is accepted as it is. Any other list is answered
      // with an empty REQUEST, and the terminal's FUNCTIONS IS then completes the negotiation.
      if (sb.length == 3) {
        send(IAC, SB, TN3270E, FUNCTIONS, IS, IAC, SE);
        negotiationComplete();
      } else {
        // none of the functions is supported
        send(IAC, SB, TN3270E, FUNCTIONS, REQUEST, IAC, SE);
      }
    } else if (sb[1] == FUNCTIONS && sb[2] == IS) {
      negotiationComplete();
    }
  }

  private void negotiationComplete() throws IOException {
    // Runs only once, and only after an LU was assigned. FUNCTIONS sent before DEVICE-TYPE is not
    // enough.
    if (!negotiated && luName != null) {
      negotiated = true;
      LOG.log(Level.FINE, "{0} negotiated for {1}", new Object[] { luName, address.getHostAddress() });
      session.negotiationComplete();
    }
  }

  /**
   * assigns the LU and answers the device type request
   */
  private void assignLu(byte[] deviceType, String requested) throws IOException, IACException {
    ConfigData config = ConfigurationHandler.getInstance().getConfigData();
    // A requested name is trimmed and uppercased, so " lu7 " becomes "LU7".
    String lu = requested == null ? luFromAddress(config.getFreeIPPosition()) : requested.trim().toUpperCase();
    // LU names have 1 to 8 characters.
    if (lu.isEmpty() || lu.length() > 8) {
      send(IAC, SB, TN3270E, DEVICE_TYPE, REJECT, REASON, INV_NAME, IAC, SE);
      return;
    }
    // Frees the LU already held by this session, so a repeated DEVICE-TYPE REQUEST doesn't hold
    // two names or collide with its own.
    release();
    // A value of 0 refuses every terminal.
    int max = config.getMaxLunSessions() < 0 ? DEFAULT_MAX_LUNS : config.getMaxLunSessions();
    // The limit check, the uniqueness check and put run as one step against other sessions.
    // clearAllLuns uses the same lock.
    synchronized (knownLus) {
      if (knownLus.size() >= max) {
        throw new IACException("max-lun-sessions " + max + " reached, " + address.getHostAddress() + " refused");
      }
      if (knownLus.containsKey(lu)) {
        // Keeps six characters, so the two digits added keep the name at 8. "TERMINAL" is tried as
        // "TERMIN01" to "TERMIN99".
        String base = lu.length() > 6 ? lu.substring(0, 6) : lu;
        lu = null;
        // Without make-lun-unique no candidate is tried, so a name in use is refused with
        // DEVICE-IN-USE.
        for (int i = 1; config.isMakeLunUnique() && lu == null && i < 100; i++) {
          String candidate = String.format("%s%02d", base, i);
          if (!knownLus.containsKey(candidate)) {
            lu = candidate;
          }
        }
        if (lu == null) {
          send(IAC, SB, TN3270E, DEVICE_TYPE, REJECT, REASON, DEVICE_IN_USE, IAC, SE);
          return;
        }
      }
      knownLus.put(lu, session);
      luName = lu;
    }
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    // The answer echoes the requested device type and names the LU after CONNECT.
    answer.write(new byte[] { IAC, SB, TN3270E, DEVICE_TYPE, IS });
    answer.write(deviceType);
    answer.write(CONNECT);
    answer.write(lu.getBytes(StandardCharsets.US_ASCII));
    answer.write(new byte[] { IAC, SE });
    session.send(ByteBuffer.wrap(answer.toByteArray()));
    LOG.log(Level.INFO, "LU {0} assigned to {1}", new Object[] { lu, address.getHostAddress() });
  }

  /**
   * @param position the first byte of the address used
   * @return "LU" and the address bytes from the position on as three digits each, the last six digits at most
   */
  private String luFromAddress(int position) {
    byte[] ip = address.getAddress();
    StringBuilder digits = new StringBuilder();
    for (int i = Math.max(0, ip.length - 5 + position); i < ip.length; i++) {
      digits.append(String.format("%03d", ip[i] & 0xFF));
    }
    // Only the last six digits are kept, so the name stays at 8 characters. Example: "LU010005".
    return "LU" + digits.substring(Math.max(0, digits.length() - 6));
  }

  private void send(byte... data) throws IOException {
    session.send(ByteBuffer.wrap(data));
  }

  /**
   * @param data 3270 data stream
   * @return the TN3270E record: header, data with doubled IAC bytes, end of record
   */
  public ByteBuffer frame(ByteBuffer data) {
    // The hint covers the 5 byte header and IAC EOR. The stream grows if many IAC bytes are
    // doubled.
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.remaining() + 16);
    // Header: data type, request flag, response flag and a 2 byte sequence number. It is all zero
    // because no functions were agreed.
    out.write(DT_3270_DATA);
    out.write(0); // request flag
    out.write(0); // response flag: no response
    out.write(0); // sequence number
    out.write(0);
    while (data.hasRemaining()) {
      byte b = data.get();
      out.write(b);
      // Doubled so that a data byte 255 is not read as a telnet command.
      if (b == IAC) {
        out.write(b);
      }
    }
    out.write(IAC);
    out.write(EOR);
    return ByteBuffer.wrap(out.toByteArray());
  }

  /**
   * @return the LU of the terminal, null before the negotiation
   */
  public String getLuName() {
    return luName;
  }

  /**
   * frees the LU of the terminal
   */
  public void release() {
    // Local copy, because luName is volatile.
    String lu = luName;
    if (lu != null) {
      // Removes the entry only while it still maps to this session, so a name cleared and since
      // taken by another session stays with that session. luName itself is kept.
      knownLus.remove(lu, session);
      LOG.log(Level.FINE, "LU {0} released", lu);
    }
  }

  public static int getKnownLuCount() {
    return knownLus.size();
  }

  public static Set<String> getKnownLuSnapshot() {
    // A copy, so callers can iterate while LUs come and go.
    return new HashSet<String>(knownLus.keySet());
  }

  /**
   * closes the session of an LU
   *
   * @param luName the LU
   * @return false if the LU is not in use
   */
  public static boolean forceLunDisconnect(String luName) {
    TerminalSession s = knownLus.get(luName);
    if (s == null) {
      return false;
    }
    // Closing the session normally releases its LU as well. This remove again only drops the entry
    // while it still belongs to s.
    s.close();
    knownLus.remove(luName, s);
    return true;
  }

  /**
   * empties the registry, the sessions go on
   *
   * @return the number of LUs removed
   */
  public static int clearAllLuns() {
    // Sessions keep their luName, and their later release finds no entry of their own to remove.
    synchronized (knownLus) {
      int count = knownLus.size();
      knownLus.clear();
      return count;
    }
  }
}

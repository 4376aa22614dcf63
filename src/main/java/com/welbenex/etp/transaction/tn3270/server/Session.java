package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for one non-blocking client connection. Subclasses read the data. Writes queue any
 * unsent rest and add write interest until it drains.
 */
public abstract class Session {
  public enum DisconnectReason {
    IDLE_TIMEOUT,        // Closed due to idle timeout
    GRACEFUL_CLOSE,      // Normal TCP close (FIN received)
    CONNECTION_RESET,    // Connection reset by peer (RST received)
    CONNECTION_TIMEOUT,  // Socket timeout
    BROKEN_PIPE,         // Write to closed connection
    NETWORK_ERROR,       // Other network errors
    CLOSED_BY_APPLICATION, // Normal close by application (e.g., logoff, shutdown)
    UNKNOWN              // Other/unexpected errors
  }

  private SessionHandler<? extends Session> sessionHandler;
  private SocketChannel channel;
  private SelectionKey key;
  private Object keyLock = new Object();
  private ByteBuffer notSent;
  
  /**
   * Timestamp of the last activity on this session.
   */
  private volatile long lastActiveTime = System.currentTimeMillis();

  private String remoteAddress;

  private static Logger LOG = Logger.getLogger(Session.class.getName());

  public Session(SocketChannel channel, SessionHandler<? extends Session> sessionHandler) throws IOException {
    this.channel = channel;
    this.sessionHandler = sessionHandler;
    // Non-blocking mode is required before the channel can be registered with a selector.
    channel.configureBlocking(false);
    channel.socket().setTcpNoDelay(true);
    // Linger 0 makes close reset the connection and discard unsent data instead of a graceful
    // shutdown.
    channel.socket().setSoLinger(true, 0);
    if (channel.socket().getRemoteSocketAddress() != null) {
      remoteAddress = channel.socket().getRemoteSocketAddress().toString();
    } else {
      // Fallback when no remote address is known. All sessions using it compare equal.
      remoteAddress = "0.0.0.0:0";
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash use only the remote address text, so the handler's set treats two sessions
    // from the same host and port as one.
    if(obj != null && obj instanceof Session) {
      return ((Session)obj).remoteAddress.equals(remoteAddress);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return remoteAddress.hashCode();
  }

  public abstract void receive(ReadableByteChannel channel) throws Exception;

  /**
   * Reads from this session's own channel. Called from RequestHandler.
   * 
   * @throws Exception
   */
  public final void receive() throws Exception {
    receive(channel);
  }

  /**
   * notSent is cleared before send(), so send() does not merge the buffer with itself.
   */
  public void sendFragment() throws IOException, SendException {
    if (notSent == null) {
      throw new SendException("sendqueue is empty");
    } else {
      LOG.log(Level.FINE, "sendFragment of {0} bytes", notSent.remaining());
      ByteBuffer buffer = notSent;
      notSent = null;
      send(buffer);
    }
  }

  /**
   * <li>check if there is unsent data and merge current data with this
   * <li>send data</li>
   * <li>save not sent data for retry when next socket is ready</li>
   * <li>update socket status</li>
   * 
   * @param data
   *          - data to send
   * @throws IOException
   */
  public void send(ByteBuffer data) throws IOException {
    ByteBuffer save;
    
    // Queued bytes go first to keep order. For example, 100 queued plus 50 new gives one 150-byte
    // buffer.
    if (notSent != null) {
      LOG.fine("send: session has unsend data");
      // there is unsend data
      save = ByteBuffer.allocate(notSent.remaining() + data.remaining());
      save.put(notSent);
      save.put(data);
      save.flip();
      notSent = null;
      data = save;
    }
    
    try {
	    // A non-blocking write may take only part of the data. The rest stays in data.
	    int sendBytes = channel.write(data);
	    LOG.log(Level.FINE, "{0} send {1} bytes {2} bytes remaining", new Object[] {remoteAddress, sendBytes, data.remaining()});
    } catch (IOException e) {
    	// a write on a remotely closed connection reports a closed channel or a broken pipe
	    String msg = e.getMessage();
	    // Closed-peer errors are logged at FINE and others at WARNING. Both are rethrown to the
	    // caller.
	    boolean isClosed = e instanceof ClosedChannelException ||
	    				   (msg != null && (msg.contains("Broken pipe") || msg.contains("Connection reset")));
	    if (isClosed) {
	      LOG.log(Level.FINE, "{0} client disconnected during write (expected): {1}", 
	              new Object[] {remoteAddress, e.getClass().getSimpleName()});
	    } else {
	      LOG.log(Level.WARNING, "{0} unexpected error during write: {1}", new Object[] {remoteAddress, e.getMessage()});
	    }
	    throw e;
	}
    
    
    // The remainder is copied through array(), so data must be a heap buffer with an accessible
    // array.
    if (data.remaining() > 0) {
      notSent = ByteBuffer.allocate(data.remaining());
      notSent.put(data.array(), data.position(), data.remaining());
      notSent.flip();
      // If the live key still has read-only interest, the session is queued for re-registration so
      // the selector also waits for writability.
      synchronized (keyLock) {
        if (interestOpsChanged()) {          
          sessionHandler.registerAtSelector(this);
        }
      }
    }
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public boolean isSendQueueNotEmpty() {
    return notSent != null;
  }

  private int getSelectOP() {
    // With data queued this is OP_WRITE ^ OP_READ = 4 ^ 1 = 5, meaning both. Otherwise it is read
    // only (1).
    return isSendQueueNotEmpty() ? SelectionKey.OP_WRITE ^ SelectionKey.OP_READ : SelectionKey.OP_READ;
  }

  /**
   * register and set correct selectOP
   * 
   * @throws IOException
   */
  void register() throws IOException {
    // Registers only when no valid key exists. A live key is handled by cancelKeyIfInterestChanged
    // and the selector loop.
    if (channel.isOpen() && (key == null || ! key.isValid())) {
      try {
        synchronized (keyLock) {
          int selectOP = getSelectOP();
          LOG.log(Level.FINE, "register {0} with selectOP {1}", new Object[] {remoteAddress, selectOP});
          key = channel.register(sessionHandler.getSelector(), selectOP, Session.this);
        }
      } catch (CancelledKeyException e) {
        LOG.log(Level.FINE, "key is invalid - closing channel");
        close();
      }
    }
  }

  /**
   * Classify an IOException into a DisconnectReason.
   * 
   * @param e the IOException to classify
   * @return the appropriate DisconnectReason
   */
  protected DisconnectReason classifyIOException(IOException e) {
    // ClosedChannelException counts as a graceful close. Other cases are matched by message text,
    // and anything unmatched becomes NETWORK_ERROR.
    if (e instanceof ClosedChannelException) {
      return DisconnectReason.GRACEFUL_CLOSE;
    }
    
    String msg = e.getMessage();
    if (msg != null) {
      if (msg.contains("Connection reset") || msg.contains("Connection reset by peer")) {
        return DisconnectReason.CONNECTION_RESET;
      }
      if (msg.contains("Broken pipe")) {
        return DisconnectReason.BROKEN_PIPE;
      }
      if (msg.contains("Connection timed out") || msg.contains("Read timed out")) {
        return DisconnectReason.CONNECTION_TIMEOUT;
      }
      if (msg.contains("Network is unreachable") || msg.contains("Host is unreachable")) {
        return DisconnectReason.NETWORK_ERROR;
      }
    }
    
    return DisconnectReason.NETWORK_ERROR;
  }

  /**
   * Close this session with a specific reason.
   * 
   * @param reason the reason for disconnection (for logging)
   */
  public void close(DisconnectReason reason) {
    // Closes made by the application itself are not logged.
    if (reason != null && reason != DisconnectReason.CLOSED_BY_APPLICATION) {
      LOG.log(Level.FINE, "{0} closing session: {1}", new Object[] {remoteAddress, reason});
    }
    
    // With a valid key, unregister cancels it and queues a second close() on the selector thread.
    // That call finds the key invalid and closes the channel.
    sessionHandler.remove(this);
    if (key != null && key.isValid()) {
      sessionHandler.unregister(this);
    } else {
      if (channel.isOpen()) {
        try {
          channel.close();
        } catch (IOException e) {
          LOG.log(Level.FINE, "close", e.getMessage());
        }
      }
    }
  }

  /**
   * Close this session (uses CLOSED_BY_APPLICATION).
   */
  public void close() {
    close(DisconnectReason.CLOSED_BY_APPLICATION);
  }

  public boolean isOpen() {
    return channel.isOpen();
  }

  /**
   * True only when a live key's interest differs from what the send queue currently needs.
   */
  private boolean interestOpsChanged() {
    return (key != null && key.isValid() && key.interestOps() != getSelectOP());
  }

  /**
   * Cancels the selector key if its interest ops no longer match the state
   * of the send queue, so that it can be registered again with the new ones.
   */
  public boolean cancelKeyIfInterestChanged() {
    boolean ret = false;
    // Held under keyLock so this does not interleave with register() or send() switching the key.
    synchronized (keyLock) {
      if (interestOpsChanged()) {
        key.cancel();
        ret = true;
      }
    }
    return ret;
  }

  public boolean cancelKey() {
    boolean ret = false;
    synchronized (keyLock) {
      if (key != null && key.isValid()) {
        key.cancel();
        ret = true;
      }
    }
    return ret;
  }

  // ===== Idle timeout support =====

  /**
   * Gets the time since the last activity on this session.
   * 
   * @return the idle time in milliseconds, or 0 if no activity time is set
   */
  public long getIdleTime() {
    long lastActive = lastActiveTime;
    // lastActiveTime is set at construction, so this branch applies only if it is ever set to 0.
    if (lastActive == 0) {
      return 0;
    }
    return System.currentTimeMillis() - lastActive;
  }

  /**
   * Gets the idle time formatted as string (minutes:seconds).
   * 
   * @return formatted idle time string
   */
  public String getIdleTimeString() {
    long idleMs = getIdleTime();
    // For example, 125500 ms gives "2:05".
    long idleMin = idleMs / 60000;
    long idleSec = (idleMs % 60000) / 1000;
    return idleMin + ":" + String.format("%02d", idleSec);
  }

  /**
   * Resets the idle time counter to current time.
   */
  protected void resetIdleTime() {
    // Subclasses must call this on activity; nothing in this class does.
    this.lastActiveTime = System.currentTimeMillis();
  }
}

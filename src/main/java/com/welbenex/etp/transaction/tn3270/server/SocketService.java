/*
 * Listens on one TCP port and passes each accepted connection to the abstract createSession on a
 * pool thread. registerAtSelector opens a non-blocking server channel, binds it and registers it
 * for accept events with this object attached, which is how SocketServer finds the service behind
 * a ready key. accept is called from the selector thread; the Runner then calls createSession away
 * from that thread and closes the connection if session creation throws.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketService implements Closeable {
  // the TCP port to bind this service to
  private int port;

  // service socket
  private ServerSocketChannel channel;

  /**
   * Registration key set by registerAtSelector; cancelKey needs it to be non-null.
   */
  private SelectionKey key;

  private Logger logger;

  private Logger getLogger() {
    if (logger == null) {
      logger = Logger.getLogger(this.getClass().getName());
    }
    return logger;
  }



  public SocketService(int port) {
    this.port = port;
  }

  /**
   * Subclasses take over the accepted channel here; if this throws, Runner closes the channel.
   */
  abstract void createSession(SocketChannel channel) throws Exception;



  void accept() throws IOException {
    // In non-blocking mode, accept returns null when no connection is pending, which is why Runner
    // checks for null before closing.
    ThreadPool.getInstance().execute(new Runner(channel.accept()));
  }

  void registerAtSelector(Selector selector) throws IOException {
    InetSocketAddress addr = new InetSocketAddress(port);
    try {
      channel = ServerSocketChannel.open();
      channel.configureBlocking(false);
      // Allows a backlog of 200 pending connections; the address has no host, so the port is bound
      // on all local addresses.
      channel.socket().bind(addr, 200);

      key = channel.register(selector, SelectionKey.OP_ACCEPT);
      // SocketServer casts the attachment back to SocketService when this key is selected.
      key.attach(this);
    } catch (IOException t) {
      getLogger().log(Level.SEVERE, "unable to start service " + addr, t);
      // Closing here releases a channel that was opened but could not be bound or registered,
      // before the exception is passed on.
      close();
      throw t;
    }
  }

  void cancelKey() {
    key.cancel();
  }



  @Override
  public void close() {
    if (channel != null) {
      try {
        channel.close();
        // The field is cleared only after a successful close, so a repeat call does nothing; if
        // close throws, the field is kept and a later call tries again.
        channel = null;
      } catch (IOException e) {
        getLogger().log(Level.WARNING, "close exception", e);
      }
    }
  }



  private class Runner implements Runnable {
    SocketChannel channel;



    public Runner(SocketChannel channel) {
      this.channel = channel;
    }



    @Override
    public void run() {
      // On failure the error is logged and the accepted channel is closed, so a rejected
      // connection is not left open.
      try {
        createSession(channel);
      } catch (Exception e) {
        getLogger().log(Level.WARNING, "can't create session", e);
        try {
          if (channel != null) {
            if (channel.isOpen()) {
              channel.close();
            }
          }
        } catch (IOException ioe) {
          getLogger().log(Level.FINE, "error closing channel after session creation failure", ioe);
        }
      }
    }
  }
}

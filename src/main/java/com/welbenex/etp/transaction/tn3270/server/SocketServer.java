/*
 * Runs one selector thread that accepts connections for a set of SocketService listeners. start
 * opens the selector and has each service bind its server channel and register it for accept
 * events with itself attached. It then starts the Runner thread, which passes each acceptable key
 * to its attached service and closes any service whose key is no longer valid. stop cancels one
 * service's key so that service stops accepting, and shutdown ends the loop, waits for the thread,
 * closes the selector and then closes every service. start must run before stop or shutdown,
 * because both use the selector and thread it creates.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SocketServer manages the ServerSocketChannel / Socket connections which can be created by registerAtSelector() in
 * the SocketService instances.
 */
public class SocketServer {
  // Loggers
  private Logger logger;

  /**
   * Creates the logger on first use, so a subclass instance logs under its own class name.
   */
  private Logger getLogger() {
    if (logger == null) {
      logger = Logger.getLogger(this.getClass().getName());
    }
    return logger;
  }



  // Connection Selector
  private Selector selector;

  // List of all configured services
  private List<SocketService> services;

  /**
   * Selector thread created by start; shutdown joins it before it closes the selector.
   */
  private Thread thread;

  // shutdown flag
  private volatile boolean shouldRun = true;


  /**
   * Copies the given services into a mutable list that addService can extend; with no arguments
   * the list starts empty.
   */
  public SocketServer(SocketService... sockets) {
    this.services = new ArrayList<>();
    this.services.addAll(Arrays.asList(sockets));
  }



  /**
   * Only services already in the list at this point are bound and registered; if one
   * registerAtSelector throws, start exits before the thread is created.
   */
  public void start() throws IOException {
    selector = Selector.open();
    for (SocketService socketService : services) {
      socketService.registerAtSelector(selector);
    }

    thread = new Thread(new Runner());
    thread.start();
  }

  public void stop(SocketService service) {
    service.cancelKey();
    // Wakes a blocked select so the cancelled key is removed during the next selection pass, not
    // only when another connection arrives.
    selector.wakeup();
  }

  public void shutdown() {
    try {
      shouldRun = false;
      // select() blocks until a connection arrives or wakeup is called, so this is what lets the
      // Runner see shouldRun is false; join then keeps the selector from being closed while the
      // Runner still uses it.
      selector.wakeup();
      thread.join();
      selector.close();
    } catch (Exception e) {
      getLogger().log(Level.WARNING, "shutdown", e);
    }
    // Services are closed after the selector, including any added after start that were never
    // registered.
    for (SocketService service : services) {
      service.close();
    }
  }



  /**
   * A service added after start is not registered for listening, though shutdown still closes it.
   */
  public void addService(SocketService service) {
    services.add(service);
  }



  private class Runner implements Runnable {
    @Override
    public void run() {
      SelectionKey SelectionKey;
      while (shouldRun) {
        try {
          selector.select();

          Iterator<SelectionKey> it = selector.selectedKeys().iterator();
          while (it.hasNext()) {
            SelectionKey = it.next();

            // The selector never removes keys from the selected set itself; without this line the
            // same key would be handled again after the next select.
            it.remove();

            // An invalid key means its channel can no longer be used, so the attached service is
            // closed and its accept is skipped.
            if (!SelectionKey.isValid()) {
              ((SocketService) SelectionKey.attachment()).close();
              continue;
            }

            if (SelectionKey.isAcceptable()) {
              ((SocketService) SelectionKey.attachment()).accept();
            }
          }
        } catch (Exception e) {
          // Errors are logged and the loop goes on to the next select for as long as shouldRun
          // holds.
          getLogger().log(Level.WARNING, "SocketServer Error", e);
        }
      }
    }
  }
}

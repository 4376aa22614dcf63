/*
 * Boots and runs the TN3270 transaction server as a process-wide singleton. main or etpInit
 * creates the instance and calls initialize, which loads configuration and security and installs a
 * shutdown hook. It then calls start, which brings up message processing, the terminal listener
 * and an optional IMS Connect listener, periodic tasks and the management MBean, and then blocks
 * its thread in a loop that runs due tasks about once a second. shutdown only clears a flag and
 * wakes that loop. The actual teardown, performShutdown, runs on the start thread, which then
 * counts down a latch the hook waits on and ends the JVM.
 */
package com.welbenex.etp.transaction.tn3270.server;

import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.etp.transaction.tn3270.TN3270DummyServletContext;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.admin.TN3270Management;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.connect.IMSSession;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.MsgFromInit;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TMServer {
  private static Logger LOG = Logger.getLogger(TMServer.class.getName());

  private static final String OS_NAME_PROPERTY_KEY = "os.name";

  /**
   * Periodic tasks, checked by performTasks on the start thread each time the main loop wakes.
   */
  private List<Task> tasks = new ArrayList<Task>();

  // IMS message processing system
  private MPSHandler mpsHandler;

  private SessionHandler<TerminalSession> terminalHandler;

  /**
   * Stays null when the IMS Connect port is not positive.
   */
  private SessionHandler<IMSSession> imsConnectHandler;

  private SocketService terminalService;

  private SocketServer socketServer;

  /**
   * Set by main; getInstance returns null before then.
   */
  private static TMServer instance;

  /**
   * Cleared once by shutdown; the start loop ends after its current wait.
   */
  private boolean shouldRun = true;

  /**
   * Monitor the start loop waits on, so shutdown can wake it before the one-second timeout.
   */
  private Object shutdownLock = new Object();

  /**
   * Counted down when start finishes, so the shutdown hook can stop waiting.
   */
  private final CountDownLatch shutdownDone = new CountDownLatch(1);

  private ObjectName managementMBeanName = null;

  /**
   * Servlet context set by etpInit or by the external_tn3270 argument; when it is null,
   * configuration comes from the file.
   */
  private static ServletContext ctxObj = null;

  /**
   * performs the registered tasks in the configured time
   */
  private void performTasks() {
    long now = System.currentTimeMillis();
    for (Task t : tasks) {
      // A due task that is still running from an earlier submission is skipped with a warning, not
      // queued again. For example, with a 10 s interval and a run that lasts 12 s, the check after
      // 10 s finds it still running and skips it.
      if (t.intervalHasExpired(now)) {
        if (t.isRunning()) {
          LOG.log(Level.WARNING, "execution of " + t.getClass().getName() + " took longer as it's interval");
        } else {
          // Tasks run on the shared pool, not on the start thread, so a slow task does not hold up
          // the loop.
          ThreadPool.getInstance().execute(t);
        }
      }
    }
  }

  /**
   * add a task to be executed in the configured intervall. The task runs in a own dedicated thread and will not executed
   * parallel to itself.
   *
   *
   * @param task
   * @param interval
   */
  public void addTasks(Runnable task, int interval) {
    // interval is in seconds; the first run is due one interval after this call.
    tasks.add(new Task((Runnable) task, interval));
  }

  /**
   * application entry point within the ETP Application Server
   *
   * @param ctx
   */
  public static void etpInit(ServletContext ctx) {
    // Setting the context first makes initialize configure from it and set the bms facility type.
    setCtxObj(ctx);
    main(new String[]{});
  }

  /**
   * application entry point
   *
   * @param args
   */
  public static void main(String[] args) {
    // The createEcobolLink argument only sets up the library link and does not start the server.
    if ((args.length > 0) && args[0].equals("createEcobolLink")) {
      try {
        createEcobolLink();
      } catch (InitializationException e) {
        e.printStackTrace();
      }
    } else {
      if (args.length > 0) {
        // A context already set by etpInit is kept.
        if (args[0].equals("external_tn3270") && (getCtxObj() == null)) {
          // Set up a dummy servlet context for external operation
          setCtxObj(new TN3270DummyServletContext());
        }
      }
      instance = new TMServer();
      // Print Version
      Package currentPackage = TMServer.class.getPackage();
      // The implementation version comes from the jar manifest and is null when it is not present
      // there.
      String version = currentPackage.getImplementationVersion();
      if (version == null)
        version = "unknown version";
      System.out.println("ETP-TN3270-Server " + version);
      try {
        // Only initialize can throw here, since start catches its own errors; in that case the
        // server is simply not started.
        instance.initialize();
        instance.start();
      } catch (Exception e) {
        System.out.println(e);
        LOG.log(Level.SEVERE, "TM Server can't start", e);
      }
    }
  }

  public static TMServer getInstance() {
    return instance;
  }

  public static boolean isLinux() {
    // Matches on a substring of the lower-cased os.name; for example, Linux becomes linux, which
    // contains nux.
    String osName = System.getProperty(OS_NAME_PROPERTY_KEY).toLowerCase();
    return (osName.contains("nux") || osName.contains("nix"));
  }

  public static void createEcobolLink() throws InitializationException {
    if (isLinux()) {
      // Check if Ecobol Library is already available
      ConfigurationHandler.getInitInstance();
      String ecobolLinkPath = "lib/ecobol-1.0.0.jar";
      // The path is relative to the working directory; if the file already exists, nothing is
      // done.
      if (!new File(ecobolLinkPath).exists()) {
        String eplPath = ConfigurationHandler.getInstance().getEcobolLibPath() + "/ecobol.jar";
        System.out.println("Ecobol Library not found! Creating a link to: " + eplPath);
        StringBuilder cmd = new StringBuilder();
        // The command becomes ln -s <lib path>/ecobol.jar lib/ecobol-1.0.0.jar and runs only when
        // the target jar exists.
        cmd.append("ln -s ").append(eplPath).append(" ").append(ecobolLinkPath);
        if (new File(eplPath).exists()) {
          try {
            // exec starts the process without waiting for it, so the link may not exist yet when
            // this returns.
            Runtime.getRuntime().exec(cmd.toString());
          } catch (IOException e) {
            throw new InitializationException("Failed to create link to the ecobol lib. " + e.getMessage(), e);
          }
        } else {
          throw new InitializationException("Ecobol Library path not valid: " + eplPath);
        }
      } else {
        System.out.println("Ecobol Library found!");
      }
    }
  }

  /**
   * Init the TM Server
   *
   * @throws InitializationException
   * @throws SQLException
   * @throws TrxSecurityException
   */
  public void initialize() throws InitializationException, SQLException, TrxSecurityException {
    System.out.println("starting ETP-TN3270-Server...");
    // Later steps read ConfigurationHandler.getInstance(), so the handler is set up first, from
    // the context when there is one and otherwise from the configuration file.
    if (getCtxObj() != null) {
      // Initialize the Configuration Handler with the Context Object
      ConfigurationHandler.getInitInstance(getCtxObj());
    } else {
      // Initialize the Configuration Handler with the Configuration File
      ConfigurationHandler.getInitInstance();
    }
    LOG.log(Level.INFO, "initializing ETP-TN3270-Server...");
    SecurityController.getInstance().initialize();
    if (getCtxObj() != null) {
      ConfigurationHandler.getInstance().setFacilityType("bms");
    }
    // On JVM exit the hook triggers shutdown and waits at most 30 seconds for start to finish its
    // teardown.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        shutdown();
        try {
          // performShutdown runs on the thread of start(); a transaction that never ends must not hang the JVM
          if (!shutdownDone.await(30, TimeUnit.SECONDS)) {
            LOG.log(Level.WARNING, "shutdown not complete after 30 seconds");
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
    LOG.log(Level.INFO, "init complete");
  }

  /**
   * starts the TM Server
   */
  public void start() {
    try {
      LOG.log(Level.INFO, "starting ETP-TN3270-Server...");
      RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

      mpsHandler = MPSHandler.getInstance().initialize();

      // The handler is started before any listener exists, so sessions created on accept always
      // have a running handler to register with.
      terminalHandler = new SessionHandler<TerminalSession>();
      terminalHandler.start();

      // Each accepted terminal connection becomes a TerminalSession owned by terminalHandler.
      terminalService = new SocketService(ConfigurationHandler.getInstance().getTerminalPort()) {
        @Override
        void createSession(SocketChannel channel) throws IOException {
          // after creating a TerminalSession, the handler handles the connection
          terminalHandler.register(new TerminalSession(channel, terminalHandler));
        }
      };

      int port = ConfigurationHandler.getInstance().getImsConnectPort();
      SocketService imsConnectService = null;
      // A port of zero or less leaves both the IMS Connect handler and its listener unset.
      if (port > 0) {
        // start IMSConnect Handler
        imsConnectHandler = new SessionHandler<IMSSession>();
        imsConnectHandler.start();

        imsConnectService = new SocketService(port) {
          @Override
          void createSession(SocketChannel tcc) throws IOException {
            // after creating a IMSSession, the handler handles the connection
            imsConnectHandler.register(new IMSSession(tcc, imsConnectHandler));
          }
        };
      }

      // register and start listening on the terminal and ims connect port
      socketServer = new SocketServer(terminalService);
      if (imsConnectService != null) {
        socketServer.addService(imsConnectService);
      }
      // Binds the ports and starts the selector thread; a port that cannot be bound throws to the
      // catch below, which exits with status 1.
      socketServer.start();

      if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
        // Checked every 10 seconds; the watchdog reads the timeout again on each run.
        addTasks(new TerminalTimeoutWatchdog(), 10);
      }

      mpsHandler = MPSHandler.getInstance();
      
      //Start monitoring of the /mfs directory for updates
      ConfigurationHandler.getInstance().getFormatStore().startMfsFolderMonitoring();

      LOG.log(Level.INFO, "ETP-TN3270-Server started successfully");
      System.out.println("startup successful");
      // A registration failure is only logged and does not stop startup.
      registerJMXManagementMBean();

      // Init TRX automatically starting for e.g. Cobol environment initialization
      if (ConfigurationHandler.getInstance().getInitTrx() != null) {
        String trx = ConfigurationHandler.getInstance().getInitTrx();
        LOG.log(Level.INFO, "Start init transaction " + trx);
        // The init transaction is dispatched once, after the listeners and the MBean are up.
        MsgFromInit mfi = new MsgFromInit(trx);
        Dispatcher.getInstance().dispatchMessage(mfi);
      }
      // The loop wakes every 1000 ms, or at once when shutdown notifies, and then runs due tasks,
      // so task timing is checked about once a second; an interrupt is ignored and the loop
      // continues.
      while (shouldRun) {
        synchronized (shutdownLock) {
          try {
            shutdownLock.wait(1000);
            performTasks();
          } catch (InterruptedException e) {
          }
        }
      }
      // Teardown happens here on the start thread, not in shutdown or in the hook.
      performShutdown();
      System.out.println("finished");
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Exception", e);
      // System.exit runs the shutdown hooks and does not return, so the finally block would not
      // run; counting down first keeps the hook from waiting the full 30 seconds.
      shutdownDone.countDown();
      System.exit(1);
    } finally {
      // Releases the hook once the normal teardown is done, before the exit with status 0.
      shutdownDone.countDown();
    }
    System.exit(0);
  }

  public void shutdown() {
    // Once the flag is cleared, further calls do nothing.
    if (shouldRun) {
      shouldRun = false;
      synchronized (shutdownLock) {
        // Wakes the start loop early instead of letting it wait out the one-second timeout.
        shutdownLock.notify();
      }
    }
  }

  private void performShutdown() {
    System.out.println("shutting down...");
    // The terminal listener is stopped first, so no new sessions arrive while the existing ones
    // are marked as shutting down.
    socketServer.stop(terminalService);
    for (TerminalSession s : terminalHandler.getAllSessions()) {
      s.setShutdownInProgress();
    }

    // wait for initiator thread, to complete pending jobs which are sending messages
    Dispatcher.getInstance().waitForIdle();
    ConfigurationHandler.getInstance().getFormatStore().stopMfsFolderMonitoring();
    unregisterJMXManagementMBean();
    // The listeners and the selector thread are closed only after the dispatcher has gone idle.
    socketServer.shutdown();
    terminalHandler.shutdown();
    // The thread pool is shut down after the listeners and the task loop that submit work to it
    // have stopped.
    ThreadPool.getInstance().shutdown();
    // Stop the Admin Thread
    if (getCtxObj() != null) {
      // The admin thread is looked up under a context attribute and stopped only if it is a
      // Thread.
      Object adminThreadObj = getCtxObj().getAttribute("TN3270ServAdminThread");
      if (adminThreadObj instanceof Thread) {
        ((Thread) adminThreadObj).stop();
      }
    }
  }

  public void killTerminalSession(String luName, String reason) throws IMSException {
    // Matches LU names ignoring case, so lu01 finds a session named LU01; only the first match is
    // closed.
    class Matcher implements SessionMatcher<TerminalSession> {
      private String luName;

      public Matcher(String luName) {
        this.luName = luName;
      }

      @Override
      public boolean match(TerminalSession session) {
        return luName.equalsIgnoreCase(session.getLuName());
      }
    }
    TerminalSession s = terminalHandler.getFirstOf(new Matcher(luName));
    if (s != null) {
      s.close();
    } else {
      // Nothing is written to the security log when no session matches.
      throw new IMSException("LUN " + luName + " not found");
    }
    SecurityController.getInstance().getLogger()
        .log(Level.WARNING, "The Terminalsession of " + luName + " got shut down by " + reason);
  }

  public SessionHandler<TerminalSession> getTerminalHandler() {
    return this.terminalHandler;
  }

  public void closeAllTerminalSessions() {
    terminalHandler.closeAllSessions();
  }

  /**
   * @return the ctxObj
   */
  public static ServletContext getCtxObj() {
    return ctxObj;
  }

  /**
   * @param ctxObj the ctxObj to set
   */
  public static void setCtxObj(ServletContext ctxObj) {
    TMServer.ctxObj = ctxObj;
  }

  /**
   * If the name is already registered, it is kept and only logged, so unregister later removes
   * that existing registration; on failure the name is cleared and unregister does nothing.
   */
  private void registerJMXManagementMBean() {
    try {
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      managementMBeanName = new ObjectName("com.welbenex.etp.transaction.tn3270.admin:type=Management");

      // Check, if the MBean is already registered
      if (!mbs.isRegistered(managementMBeanName)) {
        mbs.registerMBean(new TN3270Management(), managementMBeanName);
        LOG.log(Level.INFO, "TN3270 Management MBean registered successfully at {0}", managementMBeanName);
      } else {
        LOG.log(Level.WARNING, "TN3270 Management MBean already registered at {0}", managementMBeanName);
      }
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Failed to register TN3270 Management MBean", e);
      managementMBeanName = null;
    }
  }

  private void unregisterJMXManagementMBean() {
    if (managementMBeanName != null) {
      try {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Check, if the MBean is registered
        if (mbs.isRegistered(managementMBeanName)) {
          mbs.unregisterMBean(managementMBeanName);
          LOG.log(Level.INFO, "TN3270 Management MBean unregistered successfully");
        }
      } catch (Exception e) {
        LOG.log(Level.WARNING, "Failed to unregister TN3270 Management MBean", e);
      } finally {
        // Clearing the name makes a second call do nothing.
        managementMBeanName = null;
      }
    }
  }

  /**
   * Helper class to execute some tasks periodically
   * 
   * 
   */
  private class Task implements Runnable {
    private int interval;

    private long lastRun;

    private Runnable task;

    private boolean running;

    public Task(Runnable task, int interval) {
      this.task = task;
      // Stored in milliseconds, so an interval of 10 becomes 10000.
      this.interval = interval * 1000;
      // Starting the clock here delays the first run by one full interval.
      lastRun = System.currentTimeMillis();
    }

    public void run() {
      // Returns at once if this task is already marked as running.
      if (!running) {
        running = true;
        // The next due time is measured from when a run starts, not from when it ends.
        lastRun = System.currentTimeMillis();
        try {
          task.run();
        } catch (Exception e) {
          LOG.log(Level.WARNING, "exception in periodically task", e);
        }
        // Exceptions from the task are logged above and do not stop later runs.
        running = false;
      }
    }

    public boolean isRunning() {
      return running;
    }

    public boolean intervalHasExpired(long now) {
      // Example: with lastRun 0 and interval 10000, the task is due from now = 10000 on.
      return now >= (lastRun + interval);
    }
  }

  private class TerminalTimeoutWatchdog implements Runnable {
    private static final Logger LOG = Logger.getLogger(TerminalTimeoutWatchdog.class.getName());

    public void run() {
      // Checks the configured timeout again on each run, so a timeout of zero or less closes
      // nothing.
      if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
        for (Session s : terminalHandler.getAll(new SessionMatcher<TerminalSession>() {
          @Override
          public boolean match(TerminalSession session) {
            // The timeout is in minutes: 15 becomes 15 * 60 * 1000 = 900000 ms, and a session idle
            // that long or longer matches.
            return session.getIdleTime() >= ConfigurationHandler.getInstance().getSessionTimeout() * 60 * 1000;
          }
        })) {
          // Matched sessions are closed with the idle-timeout reason; the other branch logs the
          // idle time before closing.
          if (s instanceof TerminalSession) {
            ((TerminalSession) s).close(Session.DisconnectReason.IDLE_TIMEOUT);
          } else {
            LOG.log(Level.FINE, "session idle timeout exceeded: {0}", s.getIdleTimeString());
            s.close(Session.DisconnectReason.IDLE_TIMEOUT);
          }
        }
      }
    }
  }
}

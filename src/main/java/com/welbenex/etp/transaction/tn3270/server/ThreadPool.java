package com.welbenex.etp.transaction.tn3270.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of worker threads of the TM Server: it accepts connections, handles the i/o of the sessions and runs
 * the periodic tasks.
 */
public class ThreadPool {
  private static ThreadPool instance = new ThreadPool();

  /**
   * A cached pool has no upper bound on threads; idle threads are reused.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();

  public static ThreadPool getInstance() {
    return instance;
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }

  /**
   * stops accepting new tasks, the running tasks are finished
   */
  public void shutdown() {
    // Returns at once without waiting for running tasks.
    executor.shutdown();
  }
}

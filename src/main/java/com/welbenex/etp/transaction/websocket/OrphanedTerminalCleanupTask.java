/*
 * Runs HttpSessionCollector.cleanupOrphanedTerminalIds on one daemon thread at a fixed period,
 * under a lazily created process-wide instance. start, shutdown and isShutdownComplete synchronize
 * on that instance, so the scheduler field is read and replaced under one lock. Calling start
 * after shutdown builds a fresh scheduler.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Frees, every few minutes, the terminal ids whose HTTP session is gone.
 * System property {@code orphaned.terminal.cleanup.minutes} sets the period (5 by default).
 */
public class OrphanedTerminalCleanupTask {

    private static final Logger LOGGER = Logger.getLogger(OrphanedTerminalCleanupTask.class.getName());

    private static OrphanedTerminalCleanupTask instance;

    private ScheduledExecutorService scheduler;

    private OrphanedTerminalCleanupTask() {
    }

    public static synchronized OrphanedTerminalCleanupTask getInstance() {
        if (instance == null) {
            instance = new OrphanedTerminalCleanupTask();
        }
        return instance;
    }

    public synchronized void start() {
        // A second start while the scheduler is running changes nothing.
        if (scheduler != null && !scheduler.isShutdown()) {
            return;
        }
        // The value serves as both the first delay and the period, so the first cleanup runs one
        // period after start. A value of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        long minutes = Long.getLong("orphaned.terminal.cleanup.minutes", 5L);
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "OrphanedTerminalCleanupTask");
            // A daemon thread does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(() -> {
            int count = HttpSessionCollector.cleanupOrphanedTerminalIds();
            if (count > 0) {
                LOGGER.info("Recovered " + count + " orphaned terminal IDs.");
            }
        }, minutes, minutes, TimeUnit.MINUTES);
        LOGGER.info("OrphanedTerminalCleanupTask started, every " + minutes + " minutes");
    }

    public synchronized void shutdown() {
        if (scheduler == null) {
            return;
        }
        // shutdownNow interrupts a cleanup that is in progress. The result of the wait is ignored,
        // so isShutdownComplete reports whether the thread actually ended.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers still see the interrupt.
            Thread.currentThread().interrupt();
            LOGGER.log(Level.WARNING, "Interrupted while waiting for the cleanup task to end", e);
        }
    }

    public synchronized boolean isShutdownComplete() {
        // Also true when start was never called.
        return scheduler == null || scheduler.isTerminated();
    }
}

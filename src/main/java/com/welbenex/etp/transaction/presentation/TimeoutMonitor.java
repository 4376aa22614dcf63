package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread-safe, singleton-based timeout monitor for task execution.
 * Manages a shared thread pool of scheduled threads to monitor task execution
 * and interrupt them if they exceed the specified timeout.
 * 
 * The monitor uses interruption rather than forced termination to allow tasks
 * to clean up resources gracefully.
 * 
 * This class follows the singleton pattern with double-checked locking
 * to ensure thread safety while minimizing synchronization overhead.
 */
public class TimeoutMonitor {
    
    private static final Logger LOGGER = Logger.getLogger(TimeoutMonitor.class.getName());
    
    // Singleton requires volatile for visibility in double-checked locking
    private static volatile TimeoutMonitor instance;
    private static final Object instanceLock = new Object();
    
    /**
     * Shared scheduled executor service for timeout monitoring.
     * The pool size is calculated once at startup.
     * Threads are daemon threads to prevent blocking JVM shutdown.
     */
    private final ScheduledExecutorService scheduler;
    
    /**
     * Statistics tracking for monitoring and debugging.
     * Uses AtomicLong for lock-free, thread-safe counter updates.
     */
    private final AtomicLong executedTasks = new AtomicLong(0);
    private final AtomicLong timeoutTasks = new AtomicLong(0);
    private final AtomicLong successfulTasks = new AtomicLong(0);
    
    /**
     * Configuration information for diagnostics.
     */
    private volatile int configuredPoolSize = 20;
    private final AtomicLong totalScheduleWaitTime = new AtomicLong(0);
    private final AtomicLong maxScheduleWaitTime = new AtomicLong(0);
    
    /**
     * Shutdown tracking flags.
     */
    private volatile boolean isShuttingDown = false;
    private volatile boolean isShutdownComplete = false;
    
    /**
     * Private constructor for singleton pattern.
     * Initializes the scheduled executor service with appropriate pool size
     * and thread factory for daemon threads.
     */
    private TimeoutMonitor() {
        // Calculate optimal pool size once during initialization
        int poolSize = calculateOptimalPoolSize();
        // This overwrites the field initializer of 20, so diagnostics show the size actually used.
        this.configuredPoolSize = poolSize; // Store for diagnostics
        
        // Create scheduled thread pool with daemon threads
        this.scheduler = Executors.newScheduledThreadPool(poolSize, r -> {
            // Threads are daemons, so a pending timer never keeps the JVM alive.
            Thread t = new Thread(r, "TimeoutMonitor-" + System.currentTimeMillis());
            t.setDaemon(true); // Daemon threads don't prevent JVM shutdown
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });
        
        LOGGER.info("TimeoutMonitor initialized with " + poolSize + " threads");
    }
    
    /**
     * Calculates the pool size from system properties, optionally auto-sizing
     * it from the number of CPU cores.
     * 
     * @return Optimal number of threads for the pool
     */
    private int calculateOptimalPoolSize() {
        // Base pool size that works well for most timeout monitoring scenarios
        int baseSize = 20;
        
        // Check for configured pool size first - this overrides everything else
        String configuredSize = System.getProperty("timeout.monitor.pool.size");
        
        // For backward compatibility, also check the old property name
        if (configuredSize == null) {
            // The legacy name is read only when the new property is absent, so the new name always
            // wins.
            configuredSize = System.getProperty("request.executor.pool.size");
            if (configuredSize != null) {
                LOGGER.warning("DEPRECATED: Property 'request.executor.pool.size' is deprecated. " +
                               "Please use 'timeout.monitor.pool.size' instead. Legacy support will be removed in version 2.0. " +
                               "See /doc/EC/PROPERTY_MIGRATION_GUIDE.md");
            }
        }
        
        if (configuredSize != null) {
            try {
                int size = Integer.parseInt(configuredSize);
                // Accepted range is 1 to 200, which is above the auto-size cap of 100. An invalid
                // or unparsable value does not return here; it falls through to the auto-size
                // check below.
                if (size > 0 && size <= 200) {
                    LOGGER.info("Using configured TimeoutMonitor pool size: " + size);
                    return size;
                } else {
                    LOGGER.warning("Invalid timeout.monitor.pool.size value: " + size + ", using default: " + baseSize);
                }
            } catch (NumberFormatException e) {
                LOGGER.warning("Invalid timeout.monitor.pool.size format: " + configuredSize + ", using default: " + baseSize);
            }
        }
        
        // Check if auto-sizing is enabled
        String autoSizeEnabled = System.getProperty("timeout.monitor.pool.auto.size");
        
        // For backward compatibility, also check the old property name
        if (autoSizeEnabled == null) {
            autoSizeEnabled = System.getProperty("request.executor.auto.size");
            // The deprecation warning is logged only for "true". Any other legacy value is still
            // used, without a warning.
            if (autoSizeEnabled != null && "true".equalsIgnoreCase(autoSizeEnabled)) {
                LOGGER.warning("DEPRECATED: Property 'request.executor.auto.size' is deprecated. " +
                               "Please use 'timeout.monitor.pool.auto.size' instead. Legacy support will be removed in version 2.0. " +
                               "See /doc/EC/PROPERTY_MIGRATION_GUIDE.md");
            }
        }
        
        // An absent property means auto-sizing is off.
        if (autoSizeEnabled == null) {
            autoSizeEnabled = "false"; // Default to disabled
        }
        
        if ("true".equalsIgnoreCase(autoSizeEnabled)) {
            try {
                int autoSize = calculateAutoSize(baseSize);
                LOGGER.info("Auto-sized TimeoutMonitor pool size: " + autoSize);
                return autoSize;
            } catch (Exception e) {
                // Any failure while sizing falls back to the base size rather than aborting
                // construction.
                LOGGER.log(Level.WARNING, "Error in auto-sizing calculation, using default: " + baseSize, e);
                return baseSize;
            }
        }
        
        // Auto-sizing is disabled, return the base size
        return baseSize;
    }
    
    /**
     * Calculates auto-size using proportional sizing based on CPU cores
     * with bounds checking.
     * 
     * @param baseSize The base pool size to use as minimum
     * @return The calculated auto-size for the pool
     */
    private int calculateAutoSize(int baseSize) {
        // Calculate proportional size based on CPU cores
        int cores = Runtime.getRuntime().availableProcessors();
        
        // Example: 2 cores give 12, raised to 20 by the floor below. 8 cores give 48. 32 cores
        // give 192, capped at 100.
        int calculatedSize = cores * 6; // 6 threads per core
        
        // Set maximum to avoid excessive thread creation
        int maxSize = 100;
        calculatedSize = Math.min(calculatedSize, maxSize);
        
        // Set minimum bounds to ensure adequate capacity
        calculatedSize = Math.max(10, calculatedSize);
        // The base size is the final floor, so auto-sizing never yields fewer than 20 threads.
        calculatedSize = Math.max(baseSize, calculatedSize);
        
        return calculatedSize;
    }
    
    /**
     * Gets the singleton instance of the TimeoutMonitor.
     * Uses double-checked locking for thread safety with optimal performance.
     * 
     * @return TimeoutMonitor singleton instance
     */
    public static TimeoutMonitor getInstance() {
        // First check without synchronization for performance
        if (instance == null) {
            // The same lock guards the shutdown flag transition, so instance creation and shutdown
            // never run this section at the same time.
            synchronized (instanceLock) {
                // Second check with synchronization for safety
                if (instance == null) {
                    instance = new TimeoutMonitor();
                }
            }
        }
        return instance;
    }
    
    /**
     * Executes a task with timeout monitoring.
     * If the task does not complete within the specified timeout, the executing
     * thread will be interrupted to allow for graceful cleanup and termination.
     * 
     * @param task The task to execute (must be Callable to return result)
     * @param timeoutSeconds Timeout in seconds (must be positive)
     * @param taskName Name for logging and debugging purposes
     * @param <T> Return type of the task
     * @return Result of the task execution
     * @throws TransactionException if task times out or fails
     */
    public <T> T executeWithTimeout(Callable<T> task, long timeoutSeconds, String taskName) throws TransactionException {
        // Arguments are validated before any counter is touched, so rejected calls do not appear
        // in the statistics.
        if (task == null) {
            throw new TransactionException("Task cannot be null", 16, 1);
        }
        
        // Zero and negative timeouts are rejected. There is no upper bound, so the value is passed
        // to schedule() unchanged.
        if (timeoutSeconds <= 0) {
            throw new TransactionException("Timeout must be positive", 16, 2);
        }
        
        // Check if shutting down
        if (isShuttingDown || isShutdownComplete) {
            // Once shutdown has started, new calls are refused with codes 1/503. The flags are
            // never reset, so the singleton cannot be restarted.
            throw new TransactionException("TimeoutMonitor is shutting down", 1, 503);
        }
        
        // Increment executed tasks counter
        executedTasks.incrementAndGet();
        
        // Record the current thread and start time
        final long startTime = System.currentTimeMillis();
        // The timer interrupts this caller thread, not a pool thread. A task that never checks for
        // interruption keeps running past its timeout and is still counted as timed out.
        final Thread currentThread = Thread.currentThread();
        // A null name is logged as "unknown".
        final String finalTaskName = taskName != null ? taskName : "unknown";
        
        LOGGER.fine("Starting task: " + finalTaskName + " with timeout: " + timeoutSeconds + "s");
        
        // Measure scheduling latency
        final long scheduleStartTime = System.currentTimeMillis();
        
        // Schedule a task to interrupt the current thread after the timeout
        final Future<?> timeoutFuture = scheduler.schedule(() -> {
            // Calculate actual scheduling delay beyond the requested timeout
            long scheduleDelay = System.currentTimeMillis() - scheduleStartTime
                    - TimeUnit.SECONDS.toMillis(timeoutSeconds);
            
            // Example: with a 5s timeout, a timer firing 5120ms after scheduling gives a delay of
            // 120ms, which is logged.
            if (scheduleDelay > 100) { // Log significant delays (>100ms)
                LOGGER.warning("TimeoutMonitor scheduling delay: " + scheduleDelay + "ms for task: " + finalTaskName);
            }
            
            // Update scheduling wait metrics
            totalScheduleWaitTime.addAndGet(scheduleDelay);
            
            // Update max wait time (atomic max update)
            long currentMax = maxScheduleWaitTime.get();
            // Lock-free max update. It retries only while the new delay is still larger, so it
            // stops once another thread has stored a bigger value.
            while (scheduleDelay > currentMax && !maxScheduleWaitTime.compareAndSet(currentMax, scheduleDelay)) {
                currentMax = maxScheduleWaitTime.get();
            }
            
            // Measured from startTime, taken just before scheduling, so this includes any
            // scheduling delay.
            long actualTime = System.currentTimeMillis() - startTime;
            LOGGER.warning("Task '" + finalTaskName + "' timed out after " + actualTime + "ms " + 
                         "(timeout: " + timeoutSeconds + "s) - interrupting thread: " + currentThread.getName());
            // Interrupt the thread instead of killing it to allow for graceful cleanup
            currentThread.interrupt();
            // This is counted whether or not the task reacts. A task that ignores the interrupt
            // and returns normally is counted both here and as a success.
            timeoutTasks.incrementAndGet(); // Track timeout events
        }, timeoutSeconds, TimeUnit.SECONDS);
        
        // The task runs on the calling thread, and the scheduler only delivers an interrupt. The
        // finally block clears the interrupt flag on every exit. That includes an interrupt that
        // lands between call() returning and cancel(false), because cancel(false) cannot stop a
        // timer that is already running.
        try {
            // Execute the task in the current thread
            T result = task.call();
            
            // Task completed successfully, cancel timeout
            timeoutFuture.cancel(false); // Don't interrupt if currently running
            
            long executionTime = System.currentTimeMillis() - startTime;
            LOGGER.fine("Task '" + finalTaskName + "' completed successfully in " + executionTime + "ms");
            successfulTasks.incrementAndGet(); // Track successful completions
            
            return result;
            
        } catch (InterruptedException e) {
            // Task was interrupted due to timeout
            timeoutFuture.cancel(false);
            // Any InterruptedException is reported as a timeout with codes 137/408, whatever
            // interrupted the thread.
            long actualTime = System.currentTimeMillis() - startTime;
            String message = "Task '" + finalTaskName + "' timed out after " + actualTime + "ms " + 
                           "(timeout: " + timeoutSeconds + "s)";
            LOGGER.warning(message);
            throw new TransactionException(message, 137, 408);
                
        } catch (Exception e) {
            // Task failed with other exception
            timeoutFuture.cancel(false);
            long actualTime = System.currentTimeMillis() - startTime;
            
            // TransactionException and unchecked exceptions pass through unchanged. Only other
            // checked exceptions are wrapped, with codes 1/500.
            if (e instanceof TransactionException) {
                throw (TransactionException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new TransactionException(e, 
                    "Task failed: " + finalTaskName,
                    1,
                    500);
            }
        } finally {
            // Clear any interrupt status if no longer needed
            Thread.interrupted();
        }
    }
    
    /**
     * Gets the total number of tasks submitted for execution.
     * 
     * @return Number of tasks executed
     */
    public long getExecutedTasks() {
        return executedTasks.get();
    }
    
    /**
     * Gets the total number of timeout events.
     * 
     * @return Number of tasks that timed out
     */
    public long getTimeoutTasks() {
        return timeoutTasks.get();
    }
    
    /**
     * Gets the total number of successfully completed tasks.
     * 
     * @return Number of tasks that completed successfully
     */
    public long getSuccessfulTasks() {
        return successfulTasks.get();
    }
    
    /**
     * Calculates the success rate of task executions.
     * 
     * @return Success rate as a percentage (0.0 to 100.0)
     */
    public double getSuccessRate() {
        long total = getExecutedTasks();
        // Returns 0.0 before any task has run, to avoid dividing by zero. Failed tasks count as
        // executed, so the success and timeout rates need not sum to 100.
        if (total == 0) return 0.0;
        return (double) getSuccessfulTasks() / total * 100.0;
    }
    
    /**
     * Calculates the timeout rate of task executions.
     * 
     * @return Timeout rate as a percentage (0.0 to 100.0)
     */
    public double getTimeoutRate() {
        long total = getExecutedTasks();
        if (total == 0) return 0.0;
        return (double) getTimeoutTasks() / total * 100.0;
    }
    
    /**
     * Shuts down the timeout monitor gracefully.
     * This method should be called during application shutdown to ensure
     * all monitoring threads are properly terminated.
     */
    public void shutdown() {
        if (isShuttingDown || isShutdownComplete) {
            LOGGER.info("TimeoutMonitor shutdown already initiated or completed");
            return;
        }
        
        // The check is repeated under the lock so that only one concurrent caller proceeds with
        // shutdown.
        synchronized (instanceLock) {
            if (isShuttingDown || isShutdownComplete) {
                return;
            }
            isShuttingDown = true;
        }
        
        LOGGER.info("Shutting down TimeoutMonitor...");
        
        // Log final diagnostics before shutdown
        logDiagnosticsBeforeShutdown();
        
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            LOGGER.info("TimeoutMonitor scheduler shutdown initiated");
            
            // By default a ScheduledThreadPoolExecutor still runs pending delayed tasks after
            // shutdown(). In-flight calls may therefore still be interrupted during this wait, and
            // shutdownNow() then discards the remaining timers.
            try {
                // Wait up to 10 seconds for tasks to complete gracefully
                boolean terminated = scheduler.awaitTermination(10, TimeUnit.SECONDS);
                
                if (!terminated) {
                    LOGGER.warning("TimeoutMonitor tasks did not complete within 10 seconds, forcing shutdown");
                    scheduler.shutdownNow();
                    
                    // Wait a bit more for forced shutdown to complete
                    if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        LOGGER.severe("TimeoutMonitor failed to terminate completely - some threads may remain");
                    }
                }
                
                // Marked complete even when threads did not terminate in time.
                isShutdownComplete = true;
                LOGGER.info("TimeoutMonitor shutdown completed successfully");
                
            } catch (InterruptedException e) {
                LOGGER.warning("TimeoutMonitor shutdown interrupted, forcing immediate shutdown");
                scheduler.shutdownNow();
                isShutdownComplete = true;
                // Restores the interrupt flag for the thread that called shutdown().
                Thread.currentThread().interrupt();
            }
        } else {
            isShutdownComplete = true;
            LOGGER.info("TimeoutMonitor scheduler was already shut down");
        }
    }
    
    /**
     * Logs diagnostic information before shutdown for debugging.
     */
    private void logDiagnosticsBeforeShutdown() {
        try {
            LOGGER.info("TimeoutMonitor pre-shutdown diagnostics:");
            LOGGER.info(getCompactDiagnostics());
            
            // Executors.newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which
            // extends ThreadPoolExecutor, so this branch is taken.
            if (scheduler instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpe = (ThreadPoolExecutor) scheduler;
                LOGGER.info("Active threads before shutdown: " + tpe.getActiveCount());
                LOGGER.info("Queue size before shutdown: " + tpe.getQueue().size());
                LOGGER.info("Pool size before shutdown: " + tpe.getPoolSize());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error logging pre-shutdown diagnostics", e);
        }
    }
    
    /**
     * Gets comprehensive diagnostic information about the timeout monitor.
     * Provides detailed metrics for monitoring and debugging purposes.
     * 
     * @return Diagnostic information as a formatted string
     */
    public String getDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("TimeoutMonitor Diagnostics:\n");
        
        // Pool configuration and status
        sb.append("  Pool Configuration:\n");
        sb.append("    Configured pool size: ").append(configuredPoolSize).append("\n");
        
        if (scheduler instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) scheduler;
            sb.append("    Active threads: ").append(tpe.getActiveCount()).append("\n");
            sb.append("    Core pool size: ").append(tpe.getCorePoolSize()).append("\n");
            sb.append("    Maximum pool size: ").append(tpe.getMaximumPoolSize()).append("\n");
            sb.append("    Queue size: ").append(tpe.getQueue().size()).append("\n");
            sb.append("    Completed tasks: ").append(tpe.getCompletedTaskCount()).append("\n");
            
            // Calculate utilization
            double utilization = 0.0;
            if (tpe.getCorePoolSize() > 0) {
                // Example: 16 active threads with a core size of 20 gives 80.0%. That is not above
                // the threshold in isPoolUtilizationHigh.
                utilization = (double) tpe.getActiveCount() / tpe.getCorePoolSize() * 100.0;
            }
            sb.append("    Pool utilization: ").append(String.format("%.1f%%", utilization)).append("\n");
        }
        
        // Execution statistics
        sb.append("  Execution Statistics:\n");
        sb.append("    Total executed: ").append(getExecutedTasks()).append("\n");
        sb.append("    Successful: ").append(getSuccessfulTasks()).append("\n");
        sb.append("    Timeouts: ").append(getTimeoutTasks()).append("\n");
        sb.append("    Success rate: ").append(String.format("%.1f%%", getSuccessRate())).append("\n");
        sb.append("    Timeout rate: ").append(String.format("%.1f%%", getTimeoutRate())).append("\n");
        
        // Scheduling performance
        sb.append("  Scheduling Performance:\n");
        long totalTasks = getExecutedTasks();
        if (totalTasks > 0) {
            // Only tasks whose timer actually fired add to the total, but the divisor is every
            // executed task, using integer division. Example: two timeouts delayed 150ms each over
            // 10 executions show 30ms.
            long avgWait = totalScheduleWaitTime.get() / totalTasks;
            sb.append("    Average schedule wait: ").append(avgWait).append("ms\n");
        } else {
            sb.append("    Average schedule wait: 0ms\n");
        }
        sb.append("    Max schedule wait: ").append(maxScheduleWaitTime.get()).append("ms\n");
        
        return sb.toString();
    }
    
    /**
     * Gets compact diagnostic information for logging.
     * 
     * @return Compact diagnostic string
     */
    public String getCompactDiagnostics() {
        return "TimeoutMonitor{" +
               "poolSize=" + configuredPoolSize +
               ", executed=" + getExecutedTasks() +
               ", successful=" + getSuccessfulTasks() +
               ", timeouts=" + getTimeoutTasks() +
               ", successRate=" + String.format("%.1f%%", getSuccessRate()) +
               ", timeoutRate=" + String.format("%.1f%%", getTimeoutRate()) +
               "}";
    }
    
    /**
     * Gets pool utilization percentage.
     * 
     * @return Pool utilization as percentage (0.0 to 100.0)
     */
    public double getPoolUtilization() {
        if (scheduler instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) scheduler;
            // Guards against dividing by a zero core size. The core size comes from the pool size
            // calculation, which is always at least 1.
            if (tpe.getCorePoolSize() > 0) {
                return (double) tpe.getActiveCount() / tpe.getCorePoolSize() * 100.0;
            }
        }
        return 0.0;
    }
    
    /**
     * Checks if the pool utilization is high (>80%).
     * 
     * @return true if utilization is high, false otherwise
     */
    public boolean isPoolUtilizationHigh() {
        return getPoolUtilization() > 80.0;
    }
    
    /**
     * Checks if this timeout monitor is in shutting down state.
     * 
     * @return true if shutdown has been initiated, false otherwise
     */
    public boolean isShuttingDown() {
        return isShuttingDown;
    }
    
    /**
     * Checks if this timeout monitor shutdown is complete.
     * 
     * @return true if shutdown is complete, false otherwise
     */
    public boolean isShutdownComplete() {
        return isShutdownComplete;
    }
}

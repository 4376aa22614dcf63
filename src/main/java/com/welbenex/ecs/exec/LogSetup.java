package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Runtime log of the COBOL runtime and the services built on it.
 * System property {@code ecs.logging} = true turns on the detailed (finer) trace,
 * {@code ecs.logging.info} = true only the informational messages.
 */
public class LogSetup {
    /**
     * Read once when the class loads; a property set later is not seen unless the field is
     * assigned again.
     */
    public static boolean IS_LOGGING = Boolean.getBoolean("ecs.logging");
    /**
     * Detailed tracing implies the informational messages too.
     */
    public static boolean IS_LOGGING_INFO = IS_LOGGING || Boolean.getBoolean("ecs.logging.info");
    public static Logger LOGGER = Logger.getLogger("com.welbenex.ecs");

    private static boolean logSetup = false;
    private static boolean log4jBridged = false;

    public static synchronized boolean isLogSetup() {
        return logSetup;
    }

    /**
     * Writes the log to a file in the folder named by the system property {@code dirProperty}
     * (the working folder when it is not set), at the given level.
     */
    public static synchronized void setup(String dirProperty, String level) {
        // Only the first successful setup adds a file handler. A failed one leaves logSetup false,
        // so it can be tried again.
        if (logSetup) {
            return;
        }
        String dir = System.getProperty(dirProperty, System.getProperty("user.dir"));
        // An unknown level name throws IllegalArgumentException here, before any file is opened.
        Level lvl = Level.parse(level.toUpperCase());
        try {
            new File(dir).mkdirs();
            // %u is replaced by a number that makes the name unique when the file is locked by
            // another handler; true appends to an existing log.
            FileHandler handler = new FileHandler(new File(dir, "ecs%u.log").getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(lvl);
            LOGGER.addHandler(handler);
            LOGGER.setLevel(lvl);
            logSetup = true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot open the log in " + dir, e);
        }
    }

    /**
     * When log4j is on the class path and configured (its root logger has an appender),
     * the runtime log is also passed on to log4j, so both end up in the same output.
     */
    public static synchronized void checkLog4jBridge() {
        if (log4jBridged) {
            return;
        }
        try {
            // Returns before any log4j class is used below when log4j is not on the class path.
            Class.forName("org.apache.log4j.Logger");
        } catch (ClassNotFoundException e) {
            return;
        }
        // Without a root appender nothing is bridged, and a later call checks again.
        if (org.apache.log4j.LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            LOGGER.addHandler(new Log4jHandler());
            log4jBridged = true;
        }
    }

    private static class Log4jHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            int v = record.getLevel().intValue();
            // SEVERE maps to ERROR, WARNING to WARN, INFO to INFO, CONFIG and FINE to DEBUG, and
            // FINER and FINEST to TRACE.
            org.apache.log4j.Level level = v >= Level.SEVERE.intValue() ? org.apache.log4j.Level.ERROR
                : v >= Level.WARNING.intValue() ? org.apache.log4j.Level.WARN
                : v >= Level.INFO.intValue() ? org.apache.log4j.Level.INFO
                : v >= Level.FINE.intValue() ? org.apache.log4j.Level.DEBUG : org.apache.log4j.Level.TRACE;
            // The record's message is passed to log4j as it is, under the same logger name.
            org.apache.log4j.Logger.getLogger(record.getLoggerName()).log(level, record.getMessage(), record.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}

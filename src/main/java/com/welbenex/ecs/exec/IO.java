package com.welbenex.ecs.exec;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Where ACCEPT reads and DISPLAY writes for the running thread.
 */
public class IO {
    /**
     * Each thread starts on the process's standard streams until setActiveIO replaces them for
     * that thread.
     */
    private static final ThreadLocal<IO> activeIO = ThreadLocal.withInitial(IO::system);

    private final InputStream in;
    private final PrintStream out;

    public IO(InputStream in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /** The process's standard input and output. */
    public static IO system() {
        return new IO(System.in, System.out);
    }

    public static void setActiveIO(IO io) {
        activeIO.set(io);
    }

    public static IO getActiveIO() {
        return activeIO.get();
    }

    public InputStream getIn() {
        return in;
    }

    public PrintStream getOut() {
        return out;
    }
}

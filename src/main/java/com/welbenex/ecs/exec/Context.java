package com.welbenex.ecs.exec;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Run unit context of a COBOL program: its name, RETURN-CODE, the JDBC connections
 * EXEC SQL uses, and the Java package called programs are looked up in.
 * The context set up last on a thread is that thread's current context.
 */
public class Context {
    private static final ThreadLocal<Context> current = new ThreadLocal<>();

    private final Map<String, Connection> connections = new HashMap<>();
    private final Binary returnCode = new Binary();
    private String programName;
    private String packageName;

    public Context() {
        // RETURN-CODE is 2 bytes of binary holding 4 digits, so values wrap modulo 10000.
        returnCode.declare(new UnbufferedMemory(2, "RETURN-CODE"), 0, 2, "RETURN-CODE", 4, null, null, null, null, 0);
    }

    public void setupContext(Object caller, String programName, Object parent) {
        this.programName = programName;
        // Whichever context called this last is current on this thread.
        current.set(this);
    }

    public static Context getCurrent() {
        return current.get();
    }

    public String getProgramName() {
        return programName;
    }

    /** RETURN-CODE special register (PIC S9(4) BINARY). */
    public Variable getReturnCode() {
        return returnCode;
    }

    public void setJDBCConnection(String name, Connection connection) {
        // One connection per name; storing a name again replaces the earlier connection.
        connections.put(name, connection);
    }

    public Connection getJDBCConnection(String name) {
        return connections.get(name);
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getPackage() {
        return packageName;
    }

    public static void release() {
        // Drops only this thread's reference to its current context; the context's connections are
        // left as they are.
        current.remove();
    }
}

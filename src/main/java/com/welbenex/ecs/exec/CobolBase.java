package com.welbenex.ecs.exec;

import java.sql.Connection;

/**
 * State shared by the COBOL programs of one thread.
 */
public class CobolBase {
    /** The JDBC connection EXEC SQL statements of the running thread use. */
    public static final ThreadLocal<Connection> execSql = new ThreadLocal<>();
}

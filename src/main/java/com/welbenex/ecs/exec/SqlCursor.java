package com.welbenex.ecs.exec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Open EXEC SQL cursors of the running thread, by cursor name.
 */
public class SqlCursor {
    private static final ThreadLocal<Map<String, ResultSet>> cursors = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, ResultSet> getCursors() {
        return cursors.get();
    }

    /** Closes the thread's cursors that are still open. */
    public static void release() {
        // A failed close is only logged, so every other cursor still gets closed.
        for (ResultSet rs : cursors.get().values()) {
            try {
                rs.close();
            } catch (SQLException e) {
                if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Cursor close failed: " + e);
            }
        }
        // The next getCursors() on this thread starts with an empty map.
        cursors.remove();
    }
}

package cc.heirloom.cobol;

import java.sql.SQLException;
import java.sql.Statement;

import com.welbenex.ecs.exec.Context;

/**
 * Message processing program of transaction FAIL: it inserts a row through the connection of its MPS, then fails.
 */
public class fail
{
    private Context context;

    public void setup(Context context)
    {
        this.context = context;
    }

    public void call(boolean[] completion, Object[] args) throws SQLException
    {
        // The try closes the statement before the throw, but the inserted row stays with the
        // connection.
        try (Statement insert = context.getJDBCConnection("trxengine").createStatement())
        {
            insert.executeUpdate("INSERT INTO DEMOLOG (LTERM, USERID, NAME) VALUES ('FAIL', 'FAIL', 'FAIL')");
        }
        // The failure comes only after the row is written, so the caller faces a failure with a
        // pending row.
        throw new IllegalStateException("FAIL fails after its insert");
    }
}

/*
 * Tests keyed files kept in SQL tables of an H2 in-memory database in PostgreSQL mode. The first
 * test seeds the table from a script and hands the URL to the EJB environment through a proxy JNDI
 * context. It then runs the example transaction fil1 via LinkDispatcher and checks both the result
 * text in the commarea and the rows left behind. The second test drives FileControl directly: a
 * backward browse, a generic delete, and an abend that rolls the delete back.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.env.ejb.LinkDispatcher;
import com.welbenex.etp.transaction.link.CommArea;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

class FileControlJDBCTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. The
     * seeded rows are therefore still there for the transaction and for the check that follows it.
     */
    private static final String URL = "jdbc:h2:mem:files;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";

    /**
     * The naming context of the EJB environment: it gives the deploy settings that deploy.properties leaves out.
     */
    public static class Naming implements InitialContextFactory
    {
        /**
         * The map is static and shared by every context this factory makes; the test fills it
         * before the lookup happens.
         */
        static final Map<String, Object> ENTRIES = new HashMap<>();

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment)
        {
            // A lookup of a name in ENTRIES returns its value, and close does nothing. Anything
            // else throws NameNotFoundException, which includes lookups of unknown names. Calls
            // without arguments use the text "null" as the name.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
                Object name = args == null ? null : args[0];
                if (method.getName().equals("lookup") && ENTRIES.containsKey(String.valueOf(name)))
                    return ENTRIES.get(String.valueOf(name));
                if (method.getName().equals("close"))
                    return null;
                throw new NameNotFoundException(String.valueOf(name));
            });
        }
    }

    @Test
    void exampleTransactionKeepsAKeyedFileInAnSqlTable() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement())
        {
            // The script sets up the CUSTJDB table used by both tests.
            s.execute(new String(getClass().getResourceAsStream("/files/custjdb.sql").readAllBytes()));
        }
        Naming.ENTRIES.put("java:comp/env/sql.files.url", URL);
        // The property makes new JNDI contexts come from Naming. It is cleared in finally, so it
        // does not leak into other tests even when link throws.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        CommArea commArea;
        try
        {
            // fil1 starts with an empty commarea and writes its response codes and records into
            // the commarea it returns.
            commArea = new LinkDispatcher().link("fil1", null, new CommArea(new byte[0]), true);
        }
        finally
        {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
        // WRITE x3 and a duplicate, READ and a missing key, the browse to ENDFILE, ENDBR, READ UPDATE,
        // REWRITE, DELETE, WRITE then the READ after SYNCPOINT ROLLBACK
        assertEquals("0 0 0 15 00002BOB 13 0 00001ALICE 00002BOB 00003CAROL 20 0 00002BOB 0 0 0 13", commArea.toText().trim());

        StringBuilder rows = new StringBuilder();
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT CUSTNO, DATA FROM CUSTJDB ORDER BY CUSTNO"))
        {
            while (rs.next())
                rows.append(rs.getString(1)).append('=').append(new String(rs.getBytes(2))).append(' ');
        }
        // This traces the transaction: BOB was rewritten as ROBERT and CAROL was deleted. The
        // record written just before SYNCPOINT ROLLBACK is absent, which matches the final 13 in
        // the commarea.
        assertEquals("00001=00001ALICE 00002=00002ROBERT ", rows.toString());
    }

    @Test
    void readPrevGoesDownAndGenericDeleteTakesEveryMatchingKeyUntilAnAbend() throws Exception
    {
        // A separate database name keeps this test clear of the first test's rows.
        String url = "jdbc:h2:mem:files2;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            s.execute(new String(getClass().getResourceAsStream("/files/custjdb.sql").readAllBytes()));
            // Three rows with keys 00010, 00011 and 00020. The reads below expect each row's data
            // to read back as its own key.
            s.execute("INSERT INTO CUSTJDB VALUES ('00010', X'3030303130'), ('00011', X'3030303131'), ('00020', X'3030303230')");
        }
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "fc02", null);
        env.setParameter("sql.files.url", url);
        FileControl files = new FileControl();
        Variable key = TemporaryStorageControlTest.item(5);
        Variable into = TemporaryStorageControlTest.item(5);

        key.fromText("00015");
        // GTEQ from 00015 places the browse at the first key not below it, which is 00020.
        files.startBr(env, TransactionTags.valueOf(new String[] { "FILE", "GTEQ", "RIDFLD", "STARTBR" }), new Object[] { "CUSTJDB", null, key, null });
        TransactionTags readPrev = TransactionTags.valueOf(new String[] { "FILE", "INTO", "READPREV", "RIDFLD" });
        files.readPrev(env, readPrev, new Object[] { "CUSTJDB", into, null, key });
        assertEquals("00020", into.toText());
        // READPREV moves down: 00020 first, then 00011.
        files.readPrev(env, readPrev, new Object[] { "CUSTJDB", into, null, key });
        assertEquals("00011", into.toText());

        Variable numRec = TemporaryStorageControlTest.item(4);
        // A generic key of "0001" with KEYLENGTH 4 matches 00010 and 00011 but not 00020, so
        // NUMREC comes back as 2.
        key.fromText("0001");
        files.delete(env, TransactionTags.valueOf(new String[] { "DELETE", "FILE", "GENERIC", "KEYLENGTH", "NUMREC", "RIDFLD" }),
                     new Object[] { null, "CUSTJDB", null, 4, numRec, key });
        assertEquals(2, numRec.toInt());
        // The abend rolls back the uncommitted delete, so all 3 rows are back.
        env.abend();
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CUSTJDB"))
        {
            rs.next();
            assertEquals(3, rs.getInt(1));
        }
    }
}

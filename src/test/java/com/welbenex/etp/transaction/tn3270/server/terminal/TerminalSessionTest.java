/*
 * Drives the TM Server with the s3270 terminal emulator. Each test is skipped unless s3270 is
 * installed, and TN3270TestServer.start supplies the port terminals connect to. Tests log on with
 * the S3270 helper, type into screens and read the screen text back. Server state is checked
 * through IACHandler, the JMX attribute ActiveLunCount, TerminalSession, the Dispatcher,
 * MPSHandler and rows of DEMOLOG read over JDBC. Two tests send IMS Connect messages over a plain
 * socket, with the header and segments laid out byte by byte in a ByteBuffer.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringJoiner;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.tn3270.TN3270TestServer;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.server.TMServer;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsSession;

/**
 * Debian's s3270 as the terminal of the TM Server.
 */
class TerminalSessionTest
{
    /**
     * Set before each test by startServer; every terminal connect string uses it.
     */
    private int port;

    @BeforeEach
    void startServer() throws Exception
    {
        // assumeTrue aborts the test as skipped rather than failed. Because it comes first, no
        // server is started when s3270 is missing.
        assumeTrue(S3270.isInstalled(), "s3270 is not installed");
        port = TN3270TestServer.start();
    }

    @Test
    void loginDisplaySessionsAndLogoff() throws Exception
    {
        // try-with-resources closes the emulator even when an assertion fails.
        try (S3270 terminal = new S3270())
        {
            // Later checks compare against this baseline, not a fixed number, because sessions of
            // other tests may still count.
            int before = activeLunCount();
            // The part before @ asks for LU name TERM1, which the LU snapshot and the session
            // screen then show.
            terminal.cmd("Connect(TERM1@127.0.0.1:" + port + ")");
            // Waits up to 15 seconds for an input field, which means the login screen has been
            // drawn.
            terminal.cmd("Wait(15,InputField)");
            assertTrue(terminal.cmd("Ascii()").contains("Elastic Transaction Platform - Login"));
            assertEquals(before + 1, activeLunCount());
            assertTrue(IACHandler.getKnownLuSnapshot().contains("TERM1"));

            // Types the user, tabs to the password field and types the password, then enter
            // submits both.
            terminal.cmd("String(\"USER1\")");
            terminal.cmd("Tab()");
            terminal.cmd("String(\"secret\")");
            String screen = terminal.enter();
            assertTrue(screen.contains("Session status for IMSDEMO"), screen);
            assertTrue(screen.contains("Luname:  TERM1"), screen);

            terminal.cmd("String(\"/DIS SESS\")");
            screen = terminal.enter();
            assertTrue(screen.contains("TERM1     USER1"), screen);

            terminal.cmd("String(\"/NOSUCH\")");
            assertTrue(terminal.enter().contains("unsupported IMS Command: /NOSUCH"));

            // Moves to the first field and erases to its end, so /LOGOFF is not mixed with text
            // left in the field.
            terminal.cmd("Home()");
            terminal.cmd("EraseEOF()");
            terminal.cmd("String(\"/LOGOFF\")");
            assertTrue(terminal.enter().contains("Elastic Transaction Platform - Login"));

            terminal.cmd("Disconnect()");
            // Disconnect is handled asynchronously, so this polls every 50 ms for up to 10 seconds
            // until the LU count is back at the baseline.
            long end = System.currentTimeMillis() + 10000;
            while (activeLunCount() > before && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertEquals(before, activeLunCount());
            assertFalse(IACHandler.getKnownLuSnapshot().contains("TERM1"));
        }
    }

    @Test
    void answerOfATransactionFillsTheFieldsOfItsFormat() throws Exception
    {
        try (S3270 terminal = new S3270())
        {
            terminal.logon("TERM2@127.0.0.1:" + port, "USER2");

            // LL ZZ NAME(20) RESULT(60) of the output message DEMO
            ByteBuffer answer = ByteBuffer.allocate(84);
            answer.putShort((short) 84).putShort((short) 0);
            // Padding to 20 and 60 characters with ISO-8859-1, one byte per character, gives
            // exactly the 80 data bytes.
            answer.put(String.format("%-20s%-60s", "Alice", "Hello Alice").getBytes(StandardCharsets.ISO_8859_1));
            // flip sets the limit to 84 and the position to 0, so the reader sees the whole
            // message.
            answer.flip();
            // Finds the server-side session of this terminal by its LU name.
            TerminalSession session = TMServer.getInstance().getTerminalHandler()
                .getFirstOf(s -> "TERM2".equals(s.getLuName()));
            // The answer is handed to the session directly, without running a transaction, to test
            // only how it fills the format.
            session.processMpsAnswer("DEMO", "DEMO", answer, 7);
            assertEquals("DEMO", session.getCurrentOuputDescriptor());
            assertEquals("DEMOF", session.getCurrentFormatName());

            // await blocks until the text is on the screen and returns the screen.
            String screen = terminal.await("Hello Alice");
            assertTrue(screen.contains("NAME:         Alice"), screen);
            assertTrue(screen.contains("RESULT:       Hello Alice"), screen);
            // the cursor is on the input field NAME (row 5, column 16)
            assertTrue(terminal.cmd("Query(Cursor)").contains("4 15"));
        }
    }

    @Test
    void transactionCodeRunsItsProgramWhoseAnswerFillsItsFormat() throws Exception
    {
        try (S3270 terminal = new S3270())
        {
            // logon connects with LU name TERM3 and signs on as USER3, so the program later reads
            // TERM3 as its LTERM.
            terminal.logon("TERM3@127.0.0.1:" + port, "USER3");

            // the transaction code on the command line of the session page, then a name in its format DEMOF
            terminal.cmd("String(\"DEMO\")");
            terminal.enter();
            String screen = terminal.await("RESULT:");
            assertTrue(screen.contains("DEMO TRANSACTION"), screen);
            assertTrue(screen.contains("RESULT:       PLEASE ENTER A NAME"), screen);
            // the program reads the LTERM of its IO PCB and inserts a row that is committed after it
            terminal.cmd("String(\"Alice\")");
            terminal.enter();
            screen = terminal.await("HELLO");
            assertTrue(screen.contains("NAME:         ALICE"), screen);
            assertTrue(screen.contains("RESULT:       HELLO ALICE FROM TERM3"), screen);
            // Erases the field from the cursor, so no part of the earlier name remains beside the
            // shorter "Bob".
            terminal.cmd("EraseEOF()");
            terminal.cmd("String(\"Bob\")");
            terminal.enter();
            screen = terminal.await("HELLO BOB");
            assertTrue(screen.contains("RESULT:       HELLO BOB FROM TERM3"), screen);
            // names sorts by NAME, so both committed rows of TERM3 give "ALICE,BOB".
            assertEquals("ALICE,BOB", names("TERM3"));

            // each message processing session is idle again
            long end = System.currentTimeMillis() + 5000;
            while (Dispatcher.getInstance().getBusyCount() > 0 && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertEquals(ConfigurationHandler.getInstance().getMaxMps(), Dispatcher.getInstance().getIdleCount());
        }
    }

    /** A message processing session restarted while it runs a transaction gets no more messages when the transaction ends. */
    @Test
    void restartedMpsIsNotIdleAgainWhenItsTransactionEnds() throws Exception
    {
        // Takes whichever message processing session the map yields first.
        MPSHandler handler = MPSHandler.getInstance();
        String id = handler.getMpsMap().keySet().iterator().next();
        MpsSession restarted = handler.getMpsMap().get(id);
        int idle = Dispatcher.getInstance().getIdleCount();
        // After the restart, sessionIdle on the old session object stands for its transaction
        // ending. The idle count must stay as before.
        handler.restartMps(id);
        Dispatcher.getInstance().sessionIdle(restarted);
        assertEquals(idle, Dispatcher.getInstance().getIdleCount());
    }

    @Test
    void programThatFailsHasItsInsertRolledBack() throws Exception
    {
        try (S3270 terminal = new S3270())
        {
            terminal.logon("TERM4@127.0.0.1:" + port, "USER4");
            // Runs transaction FAIL, whose program fails after inserting a row.
            terminal.cmd("String(\"FAIL\")");
            terminal.enter();
            String screen = terminal.await("Error executing");
            assertTrue(screen.contains("Error executing transaction FAIL"), screen);
            // An empty result means no DEMOLOG row with LTERM FAIL was committed.
            assertEquals("", names("FAIL"));
        }
    }

    @Test
    void imsConnectMessageRunsItsProgramWithTheLtermOfItsHeader() throws Exception
    {
        // A new connection is opened for each name, and each gets its own answer.
        for (String name : new String[] { "HELGA", "OTTO" })
        {
            try (Socket socket = new Socket("127.0.0.1", TN3270TestServer.imsConnectPort()))
            {
                // IRM header of 0x50 bytes (LTERM at 52, user at 60), LL ZZ TRANCODE NAME, the end segment LL 4
                ByteBuffer msg = ByteBuffer.allocate(4 + 0x50 + 32 + 4);
                // The total length is written as an int, then the header length 0x50 as a short.
                msg.putInt(msg.capacity()).putShort((short) 0x50);
                // The absolute put writes LTERM and user, 8 bytes each, at offset 52 without
                // moving the position. The position then jumps past the header to the data
                // segment.
                msg.put(52, "LUIC01  ICUSER  ".getBytes(StandardCharsets.ISO_8859_1)).position(4 + 0x50);
                msg.putShort((short) 32).putShort((short) 0).put(String.format("%-8s%-20s", "DEMO", name).getBytes(StandardCharsets.ISO_8859_1));
                // The end segment is LL 4 and ZZ 0, with no data.
                msg.putShort((short) 4).putShort((short) 0);
                socket.getOutputStream().write(msg.array());
                // LL, return code, NAME(20) RESULT(60) of the output message, CSM
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The leading int counts itself, so the remainder is 4 bytes shorter.
                byte[] answer = new byte[in.readInt() - 4];
                in.readFully(answer);
                // Reads the 60 bytes at offset 24 of the remainder as RESULT, trimmed of padding.
                assertEquals("HELLO " + name + " FROM LUIC01", new String(answer, 24, 60, StandardCharsets.ISO_8859_1).trim());
            }
        }
        // Both rows were committed under LUIC01, the LTERM from the headers.
        assertEquals("HELGA,OTTO", names("LUIC01"));
    }

    @Test
    void imsConnectMessageWhoseLengthArrivesInTwoSegmentsIsRun() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", TN3270TestServer.imsConnectPort()))
        {
            // Disables Nagle's algorithm so the two-byte write leaves as its own segment instead
            // of being merged with the rest.
            socket.setTcpNoDelay(true);
            ByteBuffer msg = ByteBuffer.allocate(4 + 0x50 + 32 + 4);
            msg.putInt(msg.capacity()).putShort((short) 0x50);
            msg.put(52, "LUIC02  ICUSER  ".getBytes(StandardCharsets.ISO_8859_1)).position(4 + 0x50);
            msg.putShort((short) 32).putShort((short) 0).put(String.format("%-8s%-20s", "DEMO", "SPLIT").getBytes(StandardCharsets.ISO_8859_1));
            msg.putShort((short) 4).putShort((short) 0);
            // the first two bytes of the length alone, the rest after a pause
            socket.getOutputStream().write(msg.array(), 0, 2);
            socket.getOutputStream().flush();
            // The pause lets the server read the two bytes alone before the rest of the length and
            // message arrive.
            Thread.sleep(300);
            socket.getOutputStream().write(msg.array(), 2, msg.capacity() - 2);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readInt() - 4];
            in.readFully(answer);
            assertEquals("HELLO SPLIT FROM LUIC02", new String(answer, 24, 60, StandardCharsets.ISO_8859_1).trim());
        }
    }

    /** @return the names of the rows of DEMOLOG committed for the LTERM, in their order */
    private static String names(String lterm) throws Exception
    {
        // The database user and password come from the server's configuration, and the query binds
        // the LTERM as its only parameter.
        try (Connection db = DriverManager.getConnection(TN3270TestServer.DB_URL,
            ConfigurationHandler.getInstance().getDbUser(), ConfigurationHandler.getInstance().getDbPassword());
            PreparedStatement select = db.prepareStatement("SELECT NAME FROM DEMOLOG WHERE LTERM = ? ORDER BY NAME"))
        {
            select.setString(1, lterm);
            StringJoiner names = new StringJoiner(",");
            try (ResultSet rows = select.executeQuery())
            {
                while (rows.next())
                {
                    names.add(rows.getString(1));
                }
            }
            return names.toString();
        }
    }

    /**
     * Reads the attribute ActiveLunCount of the server's MBean from the platform MBean server and
     * unboxes it as an Integer.
     */
    private static int activeLunCount() throws Exception
    {
        return (Integer) ManagementFactory.getPlatformMBeanServer()
            .getAttribute(new ObjectName(TN3270TestServer.MBEAN), "ActiveLunCount");
    }
}

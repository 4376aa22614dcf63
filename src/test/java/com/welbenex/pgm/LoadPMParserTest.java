/*
 * Tests LoadPMParser.load, which reads LOAD DATA control statements and loads a fixed-record
 * dataset into a table over the given JDBC connection. It returns 0 on success and 16 on the
 * failures shown. Each test writes a two-record dataset and its DCB into a temporary directory,
 * opens its own in-memory H2 database in PostgreSQL mode and runs load. The table rows are then
 * checked.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

class LoadPMParserTest
{
    /**
     * JUnit creates a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** NAME CHAR(8), AMOUNT packed S9(5)V99, QTY binary fullword, NOTE CHAR(3), null indicator */
    private Path dataset() throws Exception
    {
        // The file and DCB name CUST.DATA is given to DCBFactory with the file's path.
        Path data = dir.resolve("CUST.DATA");
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // The first record has an 8-byte name, then 8 bytes holding the packed AMOUNT (bytes 9-12)
        // and the binary QTY (13-16). The tests expect these as 1234.56 and 42.
        records.write("ALICE   ".getBytes(StandardCharsets.US_ASCII));
        records.write(HexUtils.parseHexBinary("0123456C0000002A"));
        // "abc" fills NOTE at 17-19, and the blank at byte 20 keeps NULLIF(20)='?' false.
        records.write("abc ".getBytes(StandardCharsets.US_ASCII));
        records.write("BOB     ".getBytes(StandardCharsets.US_ASCII));
        records.write(HexUtils.parseHexBinary("0000999D00000007"));
        // The '?' at byte 20 makes the NULLIF true, so BOB's NOTE loads as null.
        records.write("xyz?".getBytes(StandardCharsets.US_ASCII));
        // Two 20-byte records give a 40-byte file with no record separators.
        Files.write(data, records.toByteArray());

        // The DCB says physical sequential, fixed blocked, record length 20, so records are cut
        // every 20 bytes. saveDCB writes it beside the data, and a data file without it fails to
        // load.
        DCB dcb = DCBFactory.getInstance("CUST.DATA", data.toString(), true, false);
        dcb.setOrganization("PS");
        dcb.setRecordFormat("FB");
        dcb.setLrecl(20);
        dcb.saveDCB();
        dcb.unlockDCB();
        return data;
    }

    /**
     * Only the QTY type varies, so the same statements load binary QTY as INTEGER or load an
     * unknown type.
     */
    private static List<String> sysin(String qtyType)
    {
        return List.of(
                "  LOAD DATA INDDN SYSREC LOG NO REPLACE",
                "   INTO TABLE CUST",
                "   ( NAME   POSITION(1:8)   CHAR(8),",
                "     AMOUNT POSITION(9:12)  DECIMAL,",
                "     QTY    POSITION(13:16) " + qtyType + ",",
                "     NOTE   POSITION(17:19) CHAR(3) NULLIF(20)='?'",
                "   )");
    }

    @Test
    void loadsAFixedDatasetIntoATable() throws Exception
    {
        Path data = dataset();
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:load;MODE=PostgreSQL");
             Statement st = conn.createStatement())
        {
            st.execute("create table CUST (NAME char(8), AMOUNT decimal(7,2), QTY integer, NOTE char(3))");
            // The old row tests REPLACE, which must remove it before loading.
            st.execute("insert into CUST values ('OLD', 1, 1, 'old')");

            assertEquals(0, LoadPMParser.load(conn, sysin("INTEGER"), data.toString()));

            // Ordering by QTY descending gives ALICE (42) before BOB (7).
            ResultSet rs = st.executeQuery("select NAME, AMOUNT, QTY, NOTE from CUST order by QTY desc");
            assertTrue(rs.next());
            assertEquals("ALICE", rs.getString(1).trim());
            assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(2));
            assertEquals(42, rs.getInt(3));
            assertEquals("abc", rs.getString(4));
            assertTrue(rs.next());
            assertEquals("BOB", rs.getString(1).trim());
            assertEquals(new BigDecimal("-9.99"), rs.getBigDecimal(2));
            assertEquals(7, rs.getInt(3));
            assertNull(rs.getString(4));
            assertFalse(rs.next());                     // REPLACE removed the old row

            // an unknown type loads the bytes as text, which the INTEGER column refuses
            assertEquals(16, LoadPMParser.load(conn, sysin("FLOAT"), data.toString()));
        }
    }

    @Test
    void startOnlyIntegerWithNullifTakesFourBytes() throws Exception
    {
        Path data = dataset();
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:loadnullif;MODE=PostgreSQL");
             Statement st = conn.createStatement())
        {
            st.execute("create table CUST (NAME char(8), QTY integer)");
            // POSITION(13) has no end, so INTEGER takes the four bytes 13-16. Without REPLACE, the
            // empty table simply gets both rows.
            assertEquals(0, LoadPMParser.load(conn, List.of(
                    "  LOAD DATA INDDN SYSREC LOG NO",
                    "   INTO TABLE CUST",
                    "   ( NAME   POSITION(1:8)   CHAR(8),",
                    "     QTY    POSITION(13)    INTEGER NULLIF(20)='?'",
                    "   )"), data.toString()));
            ResultSet rs = st.executeQuery("select NAME, QTY from CUST order by NAME");
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(2));             // ALICE: the fullword at 13-16
            assertTrue(rs.next());
            assertNull(rs.getObject(2));                // BOB: '?' at 20
            assertFalse(rs.next());
        }
    }

    @Test
    void failedLoadsEndWith16() throws Exception
    {
        Path data = dataset();
        // Only CUST.DATA got a DCB, so this copy has the same bytes but no .dcb.
        Path noDcb = dir.resolve("NODCB.DATA");
        Files.write(noDcb, Files.readAllBytes(data));
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:loadfail;MODE=PostgreSQL");
             Statement st = conn.createStatement())
        {
            st.execute("create table CUST (NAME char(8), AMOUNT decimal(7,2), QTY integer, NOTE char(3))");
            // WHEN clause and no data file
            assertEquals(16, LoadPMParser.load(conn, List.of(
                    "  LOAD DATA INDDN SYSREC LOG NO",
                    "   INTO TABLE CUST WHEN (1:1)='A' NUMRECS 1 ",
                    "   ( NAME   POSITION(1:8)   CHAR(8) )"), dir.resolve("MISSING").toString()));
            // a data file without its .dcb
            assertEquals(16, LoadPMParser.load(conn, sysin("INTEGER"), noDcb.toString()));
            // text where a DECIMAL is loaded
            assertEquals(16, LoadPMParser.load(conn, List.of(
                    "  LOAD DATA INDDN SYSREC LOG NO",
                    "   INTO TABLE CUST",
                    "   ( AMOUNT POSITION(1:8)   DECIMAL )"), data.toString()));
        }
    }
}

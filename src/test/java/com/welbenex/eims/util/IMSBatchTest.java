/*
 * Generates PSB and DMB files once from class-path sources, then checks what ReadPSB and ReadDMB
 * rebuild from them, what DBDGEN lists for bad sources, and the DL/I calls of the example program
 * against a database DFSRRC00 creates. Each DFSRRC00 run gets its own database directory through
 * the ims and db system properties. The direct CBLTDLI tests call on the PCB groups left by the
 * last DFSRRC00 run, so each of them runs dfsrrc00 first.
 */
package com.welbenex.eims.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.eims.dli.CBLTDLI;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;
import com.welbenex.eims.dli.SEGM;

/**
 * PSBGEN and DBDGEN make the PSB and DMB files, DFSRRC00 runs the example DL/I program on them.
 * PSBGEN and DFSRRC00 keep their state in statics, so each runs once in this JVM.
 */
class IMSBatchTest
{
    @TempDir
    static Path dir;

    /**
     * Kept from the single PSBGEN run so a later test can check its listing.
     */
    static String psbListing;

    @BeforeAll
    static void generate() throws Exception
    {
        // PSBGEN writes TESTPSB.PSB and the listing into dir, and the two DBDGEN runs write
        // PARTDB.DMB and CUSTDB.DMB, which later tests open by those names.
        PSBGEN.main(new String[] { "PRINT=GEN", "LISTING=" + dir.resolve("psb.lst"), "DIRECTORY=" + dir, resource("/ims/TESTPSB.psb") });
        psbListing = Files.readString(dir.resolve("psb.lst"));
        DBDGEN.main(new String[] { "PRINT=GEN", "DIRECTORY=" + dir, resource("/ims/PARTDB.dbd") });
        DBDGEN.main(new String[] { "PRINT=GEN", "DIRECTORY=" + dir, resource("/ims/CUSTDB.dbd") });
    }

    private static String resource(String name) throws URISyntaxException
    {
        // The URI is turned into a file system path, so the resources have to be plain files
        // rather than entries inside a jar.
        return Paths.get(IMSBatchTest.class.getResource(name).toURI()).toString();
    }

    @Test
    void readPsbGivesThePcbsAndSensitiveSegmentsOfTheSource()
    {
        // The listing names the created PSB by its full path in dir.
        assertTrue(psbListing.contains("PSBGEN PSB CREATED ('" + dir.resolve("TESTPSB.PSB") + "')"), psbListing);
        PSB psb = PSBGEN.ReadPSB(dir.resolve("TESTPSB.PSB").toString());
        assertEquals("TESTPSB", psb.getPsbName());
        List<PCB> pcbs = psb.getListOfPcb();
        assertEquals(2, pcbs.size());
        assertEquals("CUSTDB", pcbs.get(0).getDbdName());
        assertEquals(12, pcbs.get(0).getLengthFbKey());
        assertEquals("ORDER", pcbs.get(0).getSenSegs().get(1).getName());
        assertEquals("G", pcbs.get(0).getSenSegs().get(1).getProcOpt());
        // Sensitive segments keep their parent links, as ORDER's parent CUSTOMER shows.
        assertEquals("CUSTOMER", pcbs.get(0).getSenSegs().get(1).getParent().getName());
        PCB part = pcbs.get(1);
        assertEquals("PARTDB", part.getDbdName());
        assertEquals("G", part.getProcOpts());
        assertEquals(2, part.getNumbSensSegs());
        // Sensitive fields keep their start position and replace flag from the source.
        assertEquals(9, part.getSenSegs().get(0).getSenFlds().get(1).getStart());
        assertEquals("N", part.getSenSegs().get(0).getSenFlds().get(1).getRepl());
        // A DMB is not a PSB, so ReadPSB gives null instead of a PSB.
        assertNull(PSBGEN.ReadPSB(dir.resolve("PARTDB.DMB").toString()));
    }

    @Test
    void readDmbGivesTheSegmentsFieldsAndKeyLayoutOfTheSource() throws Exception
    {
        DBD dbd = DBDGEN.ReadDMB(dir.resolve("PARTDB.DMB").toString());
        assertEquals("PARTDB", dbd.getName());
        SEGM part = dbd.getRootSeg();
        assertEquals("PART", part.getName());
        // The child segments come back in source order, without the root.
        assertEquals(List.of("STOCK", "BACKORD", "DESCR"), dbd.getChildSegs().stream().map(SEGM::getName).toList());
        assertEquals(2, part.getFields().size());
        assertTrue(part.find("PARTNO").isSequence());
        assertFalse(part.find("DESC").isSequence());
        assertEquals(9, part.find("DESC").getStart());
        assertEquals(20, part.find("DESC").getBytes());

        // key: per level segment number + sequence field (+ 4 uniqueness bytes for SEQ,M)
        SEGM stock = dbd.find("STOCK");
        assertEquals(30, stock.getBytes());
        assertEquals(SEGM.InsertRule.FIRST, stock.getRules());
        assertEquals("P", stock.find("QTY").getType().name());
        assertTrue(stock.hasUniquenessIndicator());
        // Worked key layout: PART's key is 9 bytes, STOCK's key starts at 9 right after it and is
        // 9 bytes long, so BACKORD, at level 3, starts at 9 + 9 = 18.
        assertEquals(9, part.getKeyBytes());
        assertEquals(9, stock.getKeyOffset());
        assertEquals(9, stock.getKeyBytes());
        assertEquals(18, dbd.find("BACKORD").getKeyOffset());
        assertEquals(3, dbd.find("BACKORD").getSegLvl());
        assertEquals(1, dbd.find("DESCR").getKeyBytes());
        assertEquals(SEGM.InsertRule.LAST, dbd.find("DESCR").getRules());
        // With true the root's number compares equal to the character '0'; with false DESCR's
        // number is 3.
        assertEquals('0', part.getSegmentNumber(true));
        assertEquals(3, dbd.find("DESCR").getSegmentNumber(false));
        assertFalse(dbd.getUniqueSSA());
        assertEquals(21 + 4, dbd.getSSAKeySize());
        assertEquals(25 + 50, dbd.getMaxRecSize());

        DBD cust = DBDGEN.ReadDMB(dir.resolve("CUSTDB.DMB").toString());
        assertTrue(cust.getUniqueSSA());
        assertEquals(12, cust.getSSAKeySize());

        // ReadDMB gives null for a PSB and for DBD source text.
        assertNull(DBDGEN.ReadDMB(dir.resolve("TESTPSB.PSB").toString()));
        assertNull(DBDGEN.ReadDMB(resource("/ims/PARTDB.dbd")));
        // str2int gives null where there is no single number, as for null or "(8,4)".
        assertNull(DBDGEN.str2int(null));
        assertNull(DBDGEN.str2int("(8,4)"));
    }

    @Test
    void dbdgenReportsErrorsLikePsbgenAndWritesNoDmb() throws Exception
    {
        // Every case shares a valid head and, except the last, the DBDGEN/END tail, and breaks one
        // thing in between.
        String head = "         DBD   NAME=BADDB\n         SEGM  NAME=ROOT,BYTES=10\n";
        String tail = "         DBDGEN\n         END\n";
        String[][] cases = {
            { head + "         FELD  NAME=KEY,BYTES=2,START=1\n" + tail, "invalid DBD operation 'FELD' while in state 'SEGM'" },
            { head + "         SEGM  NAME=CHILD,PARENT=ROOT\n" + tail, "missing operand BYTES= on SEGM" },
            { head + "         FIELD NAME=KEY,BYTES=X,START=1\n" + tail, "invalid operand BYTES=X on FIELD" },
            { head + "         SEGM  NAME=CHILD,PARENT=NOSEG,BYTES=5\n" + tail, "unknown PARENT=NOSEG on SEGM CHILD" },
            { head + "         SEGM  NAME=A,PARENT=ROOT,BYTES=5\n         SEGM  NAME=B,PARENT=ROOT,BYTES=5\n"
                + "         SEGM  NAME=A1,PARENT=A,BYTES=5\n" + tail, "SEGM A1 is out of hierarchic sequence" },
            { head + "         SEGM  NAME=ROOT2,PARENT=0,BYTES=5\n" + tail, "SEGM ROOT2 is a second root segment" },
            { head + "         SEGM  NAME=C,PARENT=ROOT,BYTES=5,RULES=(,NOWHERE)\n" + tail, "invalid operand RULES=NOWHERE on SEGM" },
            { head + "         DBDGEN\n", "input file did not contain an END statement" },
        };
        // Each case rewrites BAD.dbd; every error line must come with the closing summary line and
        // leave no BADDB.DMB behind.
        for (String[] c : cases) {
            Path source = dir.resolve("BAD.dbd");
            Files.writeString(source, c[0]);
            Path listing = dir.resolve("bad.lst");
            DBDGEN.main(new String[] { "LISTING=" + listing, "DIRECTORY=" + dir, source.toString() });
            String list = Files.readString(listing);
            assertTrue(list.contains("DBDGEN ERROR: " + c[1] + "\n"), list);
            assertTrue(list.contains("DBDGEN ERROR: prior error prevents generation of DMB files"), list);
            assertFalse(Files.exists(dir.resolve("BADDB.DMB")), c[1]);
        }
    }

    @Test
    void dfsrrc00RunsTheExampleProgramThroughCbltdli() throws Exception
    {
        // Each display line shows the call, its quoted status code and the segment it returned;
        // return code 0 means the run ended normally.
        String lines = dfsrrc00("db");
        Path db = dir.resolve("db");
        assertEquals(0, DFSRRC00.getReturnCode(), lines);
        assertTrue(lines.contains("GU   'GE'"), lines);
        assertTrue(lines.contains("ISRT '  ' ORDER    02 000200007.25\n"), lines);
        // GNP ends at the last child of the customer, the next root is not under it
        assertTrue(lines.contains("GU   '  ' CUSTOMER 01 000001ACME TOOLS\n"
            + "GNP  '  ' ORDER    02 000100012.50\n"
            + "GNP  'GE' ORDER    02 000100012.50\n"), lines);
        // GN crosses from customer to customer, and after the last order of customer 000002 it
        // gives GB, the end of the database.
        assertTrue(lines.contains("GU   '  ' CUSTOMER 01 000002BETA FOODS\n"
            + "GN   '  ' ORDER    02 000100100.00\n"
            + "GN   '  ' ORDER    02 000200007.25\n"
            + "GN   'GB'"), lines);
        // GNP under the last root ends with GE, not the end of the database, and keeps the last child
        assertTrue(lines.contains("GU   '  ' CUSTOMER 01 000002BETA FOODS\n"
            + "GNP  '  ' ORDER    02 000100100.00\n"
            + "GNP  '  ' ORDER    02 000200007.25\n"
            + "GNP  'GE' ORDER    02 000200007.25\n"), lines);

        // the records are stored under the key: '0' + CUSTNO, then '1' + ORDERNO
        COBOLFile file = new COBOLFile(DCBFactory.getInstance("CUSTDB", db.toString()));
        assertTrue(file.open(COBOLFile.Mode.INPUT));
        int records = 0;
        // Five records in all: the two customers, one order of customer 000001 and two of customer
        // 000002.
        while (file.read() != null) {
            records++;
        }
        assertEquals(5, records);
        // '0' + 000001 + '1' positions at the first order of customer 000001; the record read
        // starts with the full key, order number included, followed by the segment data.
        assertTrue(file.start(0, "00000011".getBytes()));
        assertEquals("000000110001000100012.50", new String(file.read()).trim());
        file.end();
    }

    /** Runs DFSRRC00 on TESTPSB with a new database in dir/name; returns what the program displayed. */
    private static String dfsrrc00(String name) throws Exception
    {
        // createDirectory fails for a name used before, so every caller passes its own name.
        Path db = Files.createDirectory(dir.resolve(name));
        Files.copy(Paths.get(resource("/ims/CUSTDB.dcb")), db.resolve("CUSTDB.dcb"));
        // ims lists the PSB and the two DMB files joined by '+', and db points at the new
        // database; both are cleared afterwards so no later run picks them up.
        System.setProperty("ims", dir.resolve("TESTPSB.PSB") + "+" + dir.resolve("PARTDB.DMB") + "+" + dir.resolve("CUSTDB.DMB"));
        System.setProperty("db", db.resolve("CUSTDB").toString());
        PrintStream out = System.out;
        ByteArrayOutputStream display = new ByteArrayOutputStream();
        System.setOut(new PrintStream(display, true));
        try {
            // One comma-separated argument giving region type, program and PSB.
            DFSRRC00.main(new String[] { "DLI,DLIDEMO,TESTPSB" });
        } finally {
            System.setOut(out);
            System.clearProperty("ims");
            System.clearProperty("db");
        }
        return display.toString();
    }

    private static Variable area(int length, String text)
    {
        // The area has exactly length bytes, filled through fromText.
        Variable area = new Variable(new byte[length]);
        area.fromText(text);
        return area;
    }

    /** One CBLTDLI call on the first PCB of the PSB DFSRRC00 ran: its status, segment name and I/O area. */
    private static String dli(CBLTDLI dli, String function, Variable io, String... ssas)
    {
        // Takes the first PCB group of the last DFSRRC00 run, so the caller must have run dfsrrc00
        // before.
        Variable pcb = DFSRRC00.getListOfPcbGroups().get(0);
        Object[] args = new Object[3 + ssas.length];
        args[0] = area(4, function);
        args[1] = pcb;
        args[2] = io;
        for (int i = 0; i < ssas.length; i++) {
            args[3 + i] = area(ssas[i].length(), ssas[i]);
        }
        // Every argument goes by reference, so CBLTDLI can write the status into the PCB and the
        // segment into io.
        boolean[] byRef = new boolean[args.length];
        Arrays.fill(byRef, true);
        dli.call(new parameterList(args, byRef));
        String mask = pcb.toText();
        // Offsets follow the PCB mask: the status code is bytes 10 and 11 and the segment name
        // bytes 20 to 27, giving text such as "'  ' ORDER 000100012.50".
        return "'" + mask.substring(10, 12) + "' " + mask.substring(20, 28).trim() + " " + io.toText().trim();
    }

    @Test
    void gnpAfterGeStaysUnderTheSameParent() throws Exception
    {
        dfsrrc00("db-ge");
        CBLTDLI dli = new CBLTDLI();
        Variable io = area(40, "");
        // The SSA is the segment name, then in parentheses the field name padded to 8, a
        // two-character operator and the value.
        assertEquals("'  ' CUSTOMER 000001ACME TOOLS", dli(dli, "GU  ", io, "CUSTOMER(CUSTNO  = 000001)"));
        assertEquals("'  ' ORDER 000100012.50", dli(dli, "GNP ", io));
        // After GE the I/O area still holds the last order, since nothing new was read.
        assertEquals("'GE' ORDER 000100012.50", dli(dli, "GNP ", io));
        // the next root's order is not under customer 000001 either
        assertEquals("'GE' ORDER 000100012.50", dli(dli, "GNP ", io));
    }

    @Test
    void psbgenWritesThePsbWithoutPrintOrListing() throws Exception
    {
        // PSBGEN keeps its state in statics (it ran in generate()), so it runs in a JVM of its own here
        Path out = Files.createDirectory(dir.resolve("nolist"));
        // Starts a fresh java with the current class path and only DIRECTORY, no PRINT or LISTING;
        // stderr is merged so its text shows in the failure message.
        Process psbgen = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), PSBGEN.class.getName(),
            "DIRECTORY=" + out, resource("/ims/TESTPSB.psb")).redirectErrorStream(true).start();
        // The output is read before waitFor so a full pipe cannot stall the child process.
        String output = new String(psbgen.getInputStream().readAllBytes());
        assertEquals(0, psbgen.waitFor(), output);
        assertEquals("TESTPSB", PSBGEN.ReadPSB(out.resolve("TESTPSB.PSB").toString()).getPsbName(), output);
    }

    @Test
    void ghnReplLoopReadsEachOrderOnce() throws Exception
    {
        dfsrrc00("db-ghn");
        CBLTDLI dli = new CBLTDLI();
        Variable io = area(40, "");
        List<String> calls = new ArrayList<>();
        // The cap of 8 entries stops a loop that never ends; the first GHN with a non-blank status
        // ends it early.
        while (calls.size() < 8) {
            String r = dli(dli, "GHN ", io, "CUSTOMER(CUSTNO  = 000002)", "ORDER    ");
            calls.add(r);
            if (!r.startsWith("'  '")) break;
            calls.add(dli(dli, "REPL", io));
        }
        // Each GHN is followed by a REPL that leaves the same order in the area, and the third GHN
        // gives GB after the two orders of customer 000002.
        assertEquals(List.of("'  ' ORDER 000100100.00", "'  ' ORDER 000100100.00",
            "'  ' ORDER 000200007.25", "'  ' ORDER 000200007.25", "'GB' ORDER 000200007.25"), calls);
    }
}

/*
 * Exercises COBOLFile over files in a temporary directory, each described by a properties-style
 * .dcb file that DCBFactory loads. The tests write, read, start, rewrite and delete records in
 * indexed, fixed, variable-length and numbered files, and check the two-character status after
 * each call: 05 on the first open of a new file, 22 for a duplicate key, 23 for a missing record
 * and 10 at end of file. Other tests cover DCB validation rules, compaction of the record log on
 * reopen and the release of a lock after a DCB fails to load.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class COBOLFileTest
{
    @TempDir
    Path dir;

    /**
     * Writes the attributes as NAME.dcb, checks that DCB.exists finds it under a VDB: path, then
     * returns a DCB loaded from that directory.
     */
    private DCB dcb(String name, String attributes) throws IOException
    {
        Files.writeString(dir.resolve(name + ".dcb"), attributes);
        assertTrue(DCB.exists(name, "VDB:" + dir.resolve(name)));
        return DCBFactory.getInstance(name, dir.toString());
    }

    /**
     * ISO-8859-1 maps each char to exactly one byte and back, so record text and record bytes
     * convert one to one.
     */
    private static byte[] b(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String s(byte[] b)
    {
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Opens a new COBOLFile on the DCB and asserts both the boolean result and the status the open
     * leaves.
     */
    private COBOLFile open(DCB dcb, COBOLFile.Mode mode, String status)
    {
        COBOLFile f = new COBOLFile(dcb);
        assertTrue(f.open(mode));
        assertEquals(status, f.getStatus());
        return f;
    }

    @Test
    void indexedFileKeepsKeyOrderAcrossOpenAndClose() throws IOException
    {
        // The key is bytes 2 to 4 (keyoff 2, keylen 3) of records of at most 12 bytes, so
        // "xxK30third" has the key "K30".
        DCB dcb = dcb("CUST", "CUST-orientation=INDEXED\nCUST-dsorg=VS\nkeyoff=2\nkeylen=3\nlrecl=12\n");
        assertTrue(dcb.isIndexed());
        // keylen was written without a prefix but reads back under the CUST- prefixed name.
        assertEquals("3", dcb.getProperties().getProperty("CUST-keylen"));

        COBOLFile f = open(dcb, COBOLFile.Mode.READWRITE, "05");
        assertTrue(f.write(b("xxK30third")));
        assertTrue(f.write(b("xxK10first")));
        // The extra second argument does not change where an indexed record goes: it still reads
        // back in the K20 position.
        assertTrue(f.write(b("xxK20second"), b("ignored")));
        // "yyK20again" repeats the key K20, so it gets 22; "toolongK40-record" is 17 bytes against
        // lrecl 12, so it gets 44.
        assertFalse(f.write(b("yyK20again")));
        assertEquals("22", f.getStatus());
        assertFalse(f.write(b("toolongK40-record")));
        assertEquals("44", f.getStatus());
        f.end();

        // Records come back in key order K10, K20, K30 whatever order they were written in.
        f = open(DCBFactory.getInstance("CUST", dir.toString()), COBOLFile.Mode.INPUT, "00");
        assertEquals("xxK10first", s(f.read()));
        assertEquals("xxK20second", s(f.read()));
        assertEquals("xxK30third", s(f.read()));
        assertNull(f.read());
        assertEquals("10", f.getStatus());
        // A write on an input-mode file gives 48, a second open of an open file gives 41, and a
        // name with no .dcb file cannot be opened.
        assertFalse(f.write(b("xxK50")));
        assertEquals("48", f.getStatus());
        assertFalse(f.open(COBOLFile.Mode.INPUT));
        assertEquals("41", f.getStatus());
        f.end();
        assertFalse(new COBOLFile(DCBFactory.getInstance("NONE", dir.toString())).open(COBOLFile.Mode.INPUT));
    }

    @Test
    void startPositionsReadAndReadPrev() throws IOException
    {
        COBOLFile f = open(dcb("KS", "orientation=INDEXED\nkeyoff=0\nkeylen=2\n"), COBOLFile.Mode.READWRITE, "05");
        for (String r : new String[] {"A1 one", "A2 two", "B1 three"})
            assertTrue(f.write(b(r)));

        // The first argument picks the comparison; as used here, 0 finds the first key starting
        // with the bytes, 2 the first key past them, -1 the last key matching them and -2 the last
        // key before them, while 1 with an existing key lands on that key.
        assertTrue(f.start(1, b("A2")));
        assertEquals("A2 two", s(f.read()));
        assertEquals("B1 three", s(f.read()));
        assertNull(f.read());
        assertEquals("10", f.getStatus());

        assertTrue(f.start(2, b("A")));                 // generic: past every A key
        assertEquals("B1 three", s(f.read()));
        assertTrue(f.start(-1, b("A")));                // last A key, then backwards
        assertEquals("A2 two", s(f.readPrev()));
        assertEquals("A1 one", s(f.readPrev()));
        assertNull(f.readPrev());
        assertTrue(f.start(-2, b("B1")));
        assertEquals("A2 two", s(f.read()));
        assertTrue(f.start(0, b("B")));
        assertEquals("B1 three", s(f.read()));
        // No key starts with C, so start fails and leaves status 23.
        assertFalse(f.start(0, b("C")));
        assertEquals("23", f.getStatus());

        COBOLFile browse = new COBOLFile(f);            // own position on the same records
        assertTrue(browse.isOpen());
        assertEquals("A1 one", s(browse.read()));
        // A read with a key fetches that record directly; an unknown key gives null and 23.
        assertEquals("B1 three", s(f.read(b("B1"))));
        assertNull(f.read(b("C1")));
        assertEquals("23", f.getStatus());
        // Ending the browse copy leaves the original file open.
        browse.end();
        assertTrue(f.isOpen());
        f.end();
    }

    @Test
    void rewriteAndDeleteFollowTheCurrentRecord() throws IOException
    {
        DCB dcb = dcb("UPD", "orientation=INDEXED\nkeyoff=0\nkeylen=2\n");
        COBOLFile f = open(dcb, COBOLFile.Mode.READWRITE, "05");
        assertTrue(f.write(b("01old")));
        assertTrue(f.write(b("02two")));
        assertTrue(f.write(b("03three")));

        assertFalse(f.delete());                        // nothing read yet
        assertEquals("21", f.getStatus());
        assertEquals("01old", s(f.read(b("01"))));
        assertFalse(f.rewrite(b("02changed-key")));     // key no longer the one read
        assertEquals("21", f.getStatus());
        // Key 09 is in no record, and the status is 23 rather than the 21 a changed key gives.
        assertFalse(f.rewrite(b("09missing")));
        assertEquals("23", f.getStatus());
        assertTrue(f.rewrite(b("01new")));
        assertEquals("01new", s(f.read(b("01"))));
        // After a delete there is no current record, so a second delete gives 21.
        assertTrue(f.delete());
        assertFalse(f.delete());
        assertEquals("21", f.getStatus());
        assertEquals("02two", s(f.read()));             // position kept past the deleted record
        // deleteByKey needs no prior read; the second call finds no record and gives 23.
        assertTrue(f.deleteByKey(b("03")));
        assertFalse(f.deleteByKey(b("03")));
        assertEquals("23", f.getStatus());
        for (int i = 0; i < 40; i++)                    // many stale log entries
            assertTrue(f.rewrite(b("02v" + i)));
        f.end();
        // Size on disk after the 40 rewrites of one record, as the baseline for the compaction
        // check after reopening.
        long logged = Files.size(dir.resolve("UPD"));

        f = open(dcb, COBOLFile.Mode.READWRITE, "00");  // replays, then compacts the log
        assertTrue(Files.size(dir.resolve("UPD")) < logged);
        // Only the last of the 40 rewrites survives the replay, and records 01 and 03 stay
        // deleted.
        assertEquals("02v39", s(f.read()));
        assertNull(f.read());
        f.end();
        // An OUTPUT open empties the file, so the next input open reads nothing; a rewrite on an
        // input-mode file gives 49.
        f = open(dcb, COBOLFile.Mode.OUTPUT, "00");
        f.end();
        f = open(dcb, COBOLFile.Mode.INPUT, "00");
        assertNull(f.read());
        assertFalse(f.rewrite(b("02")));
        assertEquals("49", f.getStatus());
        f.end();
    }

    @Test
    void alternateKeysGiveStatus02OrRefuseDuplicates() throws IOException
    {
        // The primary key is bytes 0 and 1; the alternate keys are at offsets 2 and 4, two bytes
        // each, the first allowing duplicates and the second not.
        COBOLFile f = open(dcb("ALT", "orientation=INDEXED\nkeyoff=0\nkeylen=2\naltkeyoff=2,4\naltkeylen=2,2\naltkeydup=true,false\n"),
                COBOLFile.Mode.READWRITE, "05");
        assertTrue(f.write(b("01AAxx")));
        assertEquals("00", f.getStatus());
        // 02AAyy repeats AA in the key that allows duplicates and succeeds with 02; 03BBxx repeats
        // xx in the key that does not and is refused with 22.
        assertTrue(f.write(b("02AAyy")));
        assertEquals("02", f.getStatus());
        assertFalse(f.write(b("03BBxx")));
        assertEquals("22", f.getStatus());
        assertEquals("01AAxx", s(f.read(b("01"))));
        assertTrue(f.rewrite(b("01CCxx")));              // its own alternate keys are no duplicates
        assertEquals("00", f.getStatus());
        f.end();
    }

    @Test
    void sequentialAndNumberedFiles() throws IOException
    {
        // With fixed records of 4 bytes the short record is padded with spaces, and the file holds
        // the records back to back with no separators.
        COBOLFile f = open(dcb("SEQ", "recfm=FB\nlrecl=4\n"), COBOLFile.Mode.OUTPUT, "00");
        assertTrue(f.write(b("ab")));
        assertTrue(f.write(b("cdef")));
        f.end();
        assertEquals("ab  cdef", Files.readString(dir.resolve("SEQ")));
        f = open(DCBFactory.getInstance("SEQ", dir.toString()), COBOLFile.Mode.READWRITE, "00");
        assertEquals("ab  ", s(f.read()));
        // The rewrite replaces the record last read in place; a delete on this sequential file
        // gives 30.
        assertTrue(f.rewrite(b("AB")));
        assertFalse(f.delete());
        assertEquals("30", f.getStatus());
        assertEquals("cdef", s(f.read(b("1"))));
        f.end();
        assertEquals("AB  cdef", Files.readString(dir.resolve("SEQ")));

        // The VB .dcb is written directly, not through dcb(), so the DCB is only loaded and not
        // checked with DCB.exists.
        Files.writeString(dir.resolve("VAR.dcb"), "recfm=VB\n");
        f = open(DCBFactory.getInstance("VAR", dir.toString()), COBOLFile.Mode.OUTPUT, "00");
        assertTrue(f.write(b("xyz")));
        f.end();
        // The record gets a 4-byte prefix whose first two bytes hold the big-endian length 7,
        // counting the prefix and the three data bytes.
        assertArrayEquals(new byte[] {0, 7, 0, 0, 'x', 'y', 'z'}, Files.readAllBytes(dir.resolve("VAR")));

        // In the numbered file the key is a record number, given as text "5" or as four big-endian
        // bytes; "six" written without a key takes number 6, so writing number 6 again gives 22.
        f = open(dcb("REL", "dsorg=VS\norientation=NUMBERED\n"), COBOLFile.Mode.READWRITE, "05");
        assertTrue(f.write(b("five"), b("5")));
        assertTrue(f.write(b("six")));
        assertFalse(f.write(b("again"), new byte[] {0, 0, 0, 6}));
        assertEquals("22", f.getStatus());
        assertEquals("five", s(f.read(new byte[] {0, 0, 0, 5})));
        assertEquals("six", s(f.read()));
        f.end();
    }

    @Test
    void dcbRulesAndProtocols() throws Exception
    {
        // A DCB from getInstance() without arguments is set up only through its setters.
        DCB dcb = DCBFactory.getInstance();
        // The path splits into the protocol prefixes ending in a colon and the dataset name as its
        // last element, with the trailing ;opt left out of the name.
        dcb.setDatasetNamePath("VDB:VSQL:" + dir.resolve("IMSDB") + ";opt");
        assertEquals("IMSDB", dcb.getDatasetName());
        assertEquals("VDB:VSQL:", dcb.getProtocol());
        // The setters check combinations: a PS organization refuses INDEXED and a protocol name
        // with spaces is refused, both with InvalidDCBException, and the DCB stays non-indexed.
        dcb.setOrganization(DCB.Organization.PS);
        try
        {
            dcb.setOrientation(DCB.Orientation.INDEXED);
            throw new AssertionError("PS cannot be INDEXED");
        }
        catch (DCB.InvalidDCBException expected)
        {
        }
        try
        {
            dcb.addProtocol("V D B");
            throw new AssertionError("not a protocol name");
        }
        catch (DCB.InvalidDCBException expected)
        {
        }
        assertFalse(dcb.isIndexed());

        // An indexed VS DCB with no key offset or length cannot be opened and leaves status 39.
        DCB noKeys = DCBFactory.getInstance("IDX", dir.toString());
        noKeys.setOrganization(DCB.Organization.VS);
        noKeys.setOrientation(DCB.Orientation.INDEXED);
        COBOLFile f = new COBOLFile(noKeys);
        assertFalse(f.open(COBOLFile.Mode.READWRITE));
        assertEquals("39", f.getStatus());
    }

    @Test
    void sequentialFileTakesMoreThan48Records() throws IOException
    {
        // Sixty two-byte records are written so the output has to hold more than 48 records, all
        // in order.
        COBOLFile f = open(dcb("MANY", "recfm=FB\nlrecl=2\n"), COBOLFile.Mode.OUTPUT, "00");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 60; i++)
        {
            String r = String.format("%02d", i);
            assertTrue(f.write(b(r)), "record " + i + ": " + f.getStatus());
            all.append(r);
        }
        f.end();
        assertEquals(all.toString(), Files.readString(dir.resolve("MANY")));
    }

    @Test
    void dcbThatCannotBeReadLeavesNoLock() throws IOException
    {
        Path bad = dir.resolve("BAD.dcb");
        Files.writeString(bad, "path=C:\\users\\bad\n");   // a backslash-u without hex digits: Properties cannot read it
        // Loading with true takes a lock; the failing load has to release it, or the next load of
        // the same name would block until the timeout.
        assertThrows(RuntimeException.class, () -> new DCB("BAD", dir.toString(), true));
        Files.writeString(bad, "lrecl=80\n");
        DCB good = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DCB("BAD", dir.toString(), true));
        assertEquals(80, good.getLrecl());
        // The successful load holds the lock, so it is released here.
        good.unlock();
    }
}

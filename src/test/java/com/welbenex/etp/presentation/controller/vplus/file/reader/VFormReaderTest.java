/*
 * Builds forms-file images in memory from hand-laid records and checks what VFormReader makes of
 * them, both through the dump main prints and through its load methods. formsFile lays the records
 * out as a header block, one root key block and whole blocks for each record. The record builders
 * kRecord through wRecord give the byte layout of each record type, which the dump assertions then
 * read back. run captures main's standard output, while the unrecognized-format case runs main in
 * a child JVM.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a small compiled forms file (header, key block, one record a block) and dumps it
 * with VFormReader.main.
 */
public class VFormReaderTest
{
    /**
     * Size in bytes of one file block; the header, the key block and every record start on a
     * multiple of it.
     */
    static final int BLOCK = 256;
    /**
     * formsFile builds each key from the first 16 bytes of a record, such as its type letter and a
     * 15-byte name.
     */
    static final int KEY_LENGTH = 16;
    /**
     * The expected dump text is built with the platform line separator, the same separator main's
     * output is compared against.
     */
    static final String NL = System.lineSeparator();

    @TempDir
    Path dir;

    @Test
    void mainDumpsTheHeaderCountsAndEveryRecord() throws Exception
    {
        Path file = dir.resolve("FORMS");
        // Six records, one of each type, given in key order K, L, M, N, R, W so that the key block
        // is sorted.
        Files.write(file, formsFile(kRecord(), lRecord(), mRecord(), nRecord(), rRecord(), wRecord()));

        String dump = run(file.toString());
        assertTrue(dump.contains("Number of actual records: 6" + NL + "Number of KKA records: 1" + NL
                + "BTree depth: 1" + NL + "Number of key blocks: 1"), dump);
        // K: globals and the save field
        assertTrue(dump.contains("Head form name: MAIN"), dump);
        assertTrue(dump.contains("Version: 65538"), dump);
        // These are the values of the save-field entry kRecord writes after its counts: length 6,
        // position 0, type 5, no decimals and six ASCII zeros as the initial value.
        assertTrue(dump.contains("Save field 0: length=6, position=0, data type=5, decimal places=0, initial value='000000'"), dump);
        // L: the form, its two fields, its screen and code
        assertTrue(dump.contains("FormInfo name: MAIN           " + NL + "Terminal name: "), dump);
        assertTrue(dump.contains("Number of fields: 2"), dump);
        assertTrue(dump.contains("Field description 1:" + NL + "Name: " + NL + "Field number: 2"), dump);
        // Only the first field has an initial value, 4 bytes at position 0, which is the ACME
        // placed after the screen orders.
        assertTrue(dump.contains("Initial values buffer:" + NL + "'ACME'"), dump);
        assertTrue(dump.contains("Screen (Parsed):" + NL + "Name:" + NL + "Amount:" + NL), dump);
        // The first field's 10 columns from column 10 of row 0 show its enhancement letter B, and
        // the second field's 8 columns on row 1 show as underscores.
        assertTrue(dump.contains("Screen Enhancements:" + NL + NL + "          BBBBBBBBBB" + NL + "          ________" + NL), dump);
        // lRecord stores -1 as the INIT offset, which the dump shows as no statements.
        assertTrue(dump.contains("INIT:" + NL + "(no statements)"), dump);
        // The four code words are shown as hex pairs of the eight code bytes that end lRecord.
        assertTrue(dump.contains("FIELD:" + NL + "Code words 0 to 3 (not decoded):" + NL + "    0: 0102 0304 0506 0708"), dump);
        // M and N: field names and the save field name
        assertTrue(dump.contains("Field name 0: CUSTNAME       " + NL + "Field name 1: AMOUNT"), dump);
        assertTrue(dump.contains("Save field name 0: TOTAL"), dump);
        // R: the ARB entries; W: name and data
        assertTrue(dump.contains("ARB entry 1:" + NL + "Screen field number: 2" + NL + "Data conversion code: 7" + NL
                + "Application field length: 4" + NL + "Application buffer offset: 10"), dump);
        // The W record stores no count: its 3 data bytes are what the 19-byte record leaves after
        // its type letter and 15-byte name, printed in hex.
        assertTrue(dump.contains("Name: XYZ            " + NL + "Data (3 bytes):" + NL + "010203"), dump);
        // Each record fits in one block, so six records give six blocks displayed.
        assertTrue(dump.endsWith("Number of blocks displayed: 6" + NL), dump);

        // With the code argument, only four blocks are displayed, and neither the R entries nor
        // the W data appear.
        String code = run(file.toString(), "code");
        assertTrue(code.endsWith("Number of blocks displayed: 4" + NL), code);
        assertFalse(code.contains("ARB entry") || code.contains("Name: XYZ"), code);
    }

    @Test
    void mainReportsAFileThatIsNotAFormsFile() throws Exception
    {
        Path text = dir.resolve("NOTFORMS");
        // Twenty lines of plain ASCII text, 900 bytes in all, to be rejected as a forms file.
        Files.write(text, "This is a plain text file, not a forms file.\n".repeat(20).getBytes(StandardCharsets.US_ASCII));
        // a header whose root key block does not start with a zero word
        Path badRoot = dir.resolve("BADROOT");
        byte[] bytes = formsFile(wRecord());
        // Read big-endian, this makes the root block's first word 0x0100 instead of zero.
        bytes[BLOCK] = 1;
        Files.write(badRoot, bytes);

        for (Path file : new Path[] { text, badRoot })
        {
            // main runs in a child JVM with this test's class path, and its error stream is merged
            // into the output read here, so the message is caught whichever stream carries it.
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), VFormReader.class.getName(), file.toString())
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Even when it reports the bad format, the child JVM must exit with code 0.
            assertEquals(0, p.waitFor());
            assertTrue(out.startsWith("An exception occurred while opening file '" + file + "': "
                    + NL + "java.io.IOException: Unrecognized file format."), out);
        }
    }

    /** A forms file opened as a file: the setup record ahead of the header ends with 0xFF, found after a rewind. */
    @Test
    void aSetupRecordAheadOfTheHeaderIsSkipped() throws Exception
    {
        byte[] setup = { 0, 16, 'S', 'E', 'T', 'U', 'P', (byte) 0xFF };
        byte[] forms = formsFile(kRecord(), lRecord(), mRecord(), nRecord());
        // The forms image follows the setup record directly, so every block of it starts 8 bytes
        // past a multiple of BLOCK in the file.
        byte[] bytes = new byte[setup.length + forms.length];
        System.arraycopy(setup, 0, bytes, 0, setup.length);
        System.arraycopy(forms, 0, bytes, setup.length, forms.length);
        Path file = dir.resolve("SETUPFORMS");
        Files.write(file, bytes);

        VFormReader reader = new VFormReader(file.toString());
        assertEquals("MAIN", reader.loadKRecord().getHeadFormName().trim());
        reader.close();
    }

    /** A stored code length of -32767 is no code: the form still loads. */
    @Test
    void aFormWithCodeLengthMinus32767Loads() throws Exception
    {
        byte[] l = lRecord();
        // Offset 50 is the code-length word: the type byte, the 15-, 6- and 15-byte names, 5
        // single bytes and 4 words come first. The bytes 0x80 0x01 read big-endian give -32767.
        l[50] = (byte) 0x80;     // code length word: -32767
        l[51] = 0x01;
        Path file = dir.resolve("NOCODE");
        Files.write(file, formsFile(kRecord(), l, mRecord(), nRecord()));

        VFormReader reader = new VFormReader(file.toString());
        LVFormRecord form = reader.loadLRecord(null, "MAIN");
        // No code is loaded, although the record still ends with its 8 code bytes.
        assertEquals(0, form.getCode().length);
        reader.close();
    }

    /** The form names of one terminal's L records only. */
    @Test
    void formNamesOfOneTerminal() throws Exception
    {
        byte[] other = lRecord();
        // The name goes at offset 1 and the terminal at offset 16, as lRecord lays them out. The
        // key becomes LOTHER, which sorts after LMAIN, so this record is passed after the first L
        // record.
        System.arraycopy(pad("OTHER", 15), 0, other, 1, 15);
        System.arraycopy(pad("T2", 6), 0, other, 16, 6);
        Path file = dir.resolve("TWOTERMS");
        Files.write(file, formsFile(kRecord(), lRecord(), other, mRecord(), nRecord()));

        VFormReader reader = new VFormReader(file.toString());
        // The MAIN L record has a blank terminal, so only OTHER matches T2.
        String[] names = reader.getAllLRecordFormNames("T2");
        assertEquals(1, names.length);
        assertEquals("OTHER", names[0].trim());
        reader.close();
    }

    private static String run(String... args)
    {
        // Keeps the real standard output so that the finally block restores it even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            VFormReader.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        // ISO-8859-1 maps each printed byte to exactly one char.
        return buffer.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Block 0: the header (KA); block 1: the root key block, one key a record (its first 16 bytes,
     * records given in key order); then each record from a new block, after its length word.
     */
    public static byte[] formsFile(byte[]... records)
    {
        // Counts the header and key blocks, then for each record its bytes plus the 2-byte length
        // word rounded up to whole blocks. A 200-byte L record needs (200 + 2 + 255) / 256 = 1
        // block, and a 300-byte record would need 2.
        int blocks = 2;
        for (byte[] r : records)
            blocks += (r.length + 2 + BLOCK - 1) / BLOCK;
        ByteBuffer f = ByteBuffer.allocate(blocks * BLOCK);

        // Bytes 0 and 1 stay zero. The putShort calls below write at absolute offsets counted from
        // byte 2 and leave the position unchanged.
        f.position(2);
        f.put("KA".getBytes(StandardCharsets.US_ASCII));
        f.putShort(2 + 22, (short) 1);             // KKA records
        f.putShort(2 + 24, (short) 1);             // BTree depth
        f.putShort(2 + 30, (short) (BLOCK / 2));   // record size in words
        f.putShort(2 + 32, (short) records.length);
        f.putShort(2 + 36, (short) 1);             // key blocks
        f.putShort(2 + 38, (short) 1);             // root block
        f.putShort(2 + 44, (short) KEY_LENGTH);

        f.position(BLOCK);
        // The root key block holds a zero word, the key count and two zero words, then 22 bytes
        // for each key and a closing zero word, so eleven keys fill 252 of its 256 bytes.
        f.putShort((short) 0).putShort((short) records.length).putShort((short) 0).putShort((short) 0);
        int block = 2;
        for (byte[] r : records)
        {
            byte[] key = pad("", KEY_LENGTH);
            System.arraycopy(r, 0, key, 0, Math.min(r.length, KEY_LENGTH));
            // Each entry holds a zero word, the space-padded key, the record's first block number
            // and a zero word.
            f.putShort((short) 0).put(key).putShort((short) block).putShort((short) 0);
            // Block numbers start at 2 and advance by the blocks each record takes, using the same
            // rounding as the count above.
            block += (r.length + 2 + BLOCK - 1) / BLOCK;
        }
        f.putShort((short) 0);

        f.position(2 * BLOCK);
        for (byte[] r : records)
        {
            int start = f.position();
            // The length word counts itself, so a 48-byte K record is stored with length 50.
            f.putShort((short) (r.length + 2)).put(r);
            f.position(start + (r.length + 2 + BLOCK - 1) / BLOCK * BLOCK);
        }
        return f.array();
    }

    /**
     * Fills with spaces to the given length and copies s over the front. s must be ASCII and no
     * longer than length, or arraycopy throws.
     */
    static byte[] pad(String s, int length)
    {
        byte[] b = new byte[length];
        java.util.Arrays.fill(b, (byte) ' ');
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, 0, s.length());
        return b;
    }

    /**
     * Copies only the bytes written so far, so each record is as long as what its builder put, not
     * as long as its buffer's capacity.
     */
    static byte[] bytes(ByteBuffer b)
    {
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /**
     * K record: the type letter, head form name MAIN, a 4-byte version, then counts and one 6-byte
     * save field, 48 bytes in all.
     */
    public static byte[] kRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) 'K').put(pad("MAIN", 15)).putInt(65538);
        b.putShort((short) 1).putShort((short) 2).putShort((short) 18);   // forms, highest field, largest buffer
        b.putShort((short) 1).putShort((short) 6);                       // save fields, their buffer length
        b.put((byte) 'I').put((byte) 'H').putShort((short) 23).putShort((short) 0);
        b.putShort((short) 6).putShort((short) 0).put((byte) 5).put((byte) 0);
        b.put("000000".getBytes(StandardCharsets.US_ASCII));
        return bytes(b);
    }

    /**
     * L record for form MAIN: a fixed part, two field descriptions, screen orders, initial values,
     * screen text, then four code words, 200 bytes in all.
     */
    public static byte[] lRecord()
    {
        // The labels Name: and Amount: with a 10-column field on row 0 and an 8-column field on
        // row 1, matching the two field descriptions below.
        byte[] screen = ("\033&a0r0CName:\033&a0r10C\033&dB\033[          \033]\033&d@\r\n"
                + "Amount:\033&a1r10C\033[        \033]").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(400);
        b.put((byte) 'L').put(pad("MAIN", 15)).put(pad("", 6)).put(pad("$HEAD", 15));
        b.put((byte) 2).put((byte) 2).put((byte) 2).put((byte) 'N').put((byte) 'C');
        b.putShort((short) 18).putShort((short) 18).putShort((short) screen.length).putShort((short) 0);
        b.putShort((short) 4);                                              // code length in words
        b.putShort((short) -1).putShort((short) 0).putShort((short) 2);    // INIT, FIELD, FINISH
        b.putShort((short) 4).putShort((short) 0).putShort((short) 1);     // initial values, parent, form number
        b.putShort((short) 1).putShort((short) 0).putShort((short) 0);     // code records, ARB length, reserved
        // The first field holds 10 bytes at data position 0 and a 4-byte initial value at 0, with
        // enhancement B, row 0, column 10 and field number 1.
        field(b, 10, 0, 0, 4, 'B', 0, 10, 1);
        field(b, 8, 10, 4, 0, '@', 1, 10, 2);
        b.put((byte) 1).put((byte) 2);                                      // screen orders
        b.put("ACME".getBytes(StandardCharsets.US_ASCII));
        b.put(screen);
        // The 71-byte screen leaves the position at 191, so one pad byte puts the code words at an
        // even offset.
        if ((b.position() & 1) == 1)
            b.put((byte) 0);
        b.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        return bytes(b);
    }

    /**
     * Writes one 22-byte field description; the data position is written twice, and the trailing
     * bytes and words are zero.
     */
    static void field(ByteBuffer b, int length, int dataPos, int initPos, int initLen, char enh, int row, int col, int number)
    {
        b.putShort((short) length).putShort((short) dataPos).putShort((short) dataPos);
        b.putShort((short) initPos).putShort((short) initLen);
        b.put((byte) enh).put((byte) row).put((byte) col).put((byte) number);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).putShort((short) 0).putShort((short) 0);
    }

    public static byte[] mRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(48);
        b.put((byte) 'M').put(pad("MAIN", 15)).put(pad("CUSTNAME", 16)).put(pad("AMOUNT", 16));
        return bytes(b);
    }

    public static byte[] nRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(18);
        b.put((byte) 'N').put((byte) ' ').put(pad("TOTAL", 16));
        return bytes(b);
    }

    /**
     * R record for MAIN. After two words come two 4-word ARB entries, each holding screen field
     * number, data conversion code, application field length and buffer offset; entry 1 is 2, 7,
     * 4, 10 as the dump shows.
     */
    static byte[] rRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(36);
        b.put((byte) 'R').put(pad("MAIN", 15)).putShort((short) 2).putShort((short) 14);
        b.putShort((short) 1).putShort((short) 0).putShort((short) 10).putShort((short) 0);
        b.putShort((short) 2).putShort((short) 7).putShort((short) 4).putShort((short) 10);
        return bytes(b);
    }

    static byte[] wRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(19);
        b.put((byte) 'W').put(pad("XYZ", 15)).put(new byte[] { 1, 2, 3 });
        return bytes(b);
    }
}

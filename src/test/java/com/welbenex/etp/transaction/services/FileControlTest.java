/*
 * Tests FileControl on datasets kept on disk. Each one is described by a .dcb file of 20-byte
 * fixed records, indexed, with a 5-byte key at offset 0. Each test works in its own JUnit temp
 * directory and maps the file name CUSTFIL to a path there through the file.custfil parameter. The
 * tests cover a write and read by key with the NOTFND and DUPKEY errors, generic reads, and a
 * browse of a dataset whose name carries options.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileControlTest
{
    /**
     * The shared tag lists fix the order of the value arrays: FILE, FROM or INTO, the command
     * word, then RIDFLD.
     */
    private static final TransactionTags WRITE = TransactionTags.valueOf(new String[] { "FILE", "FROM", "RIDFLD", "WRITE" });
    private static final TransactionTags READ = TransactionTags.valueOf(new String[] { "FILE", "INTO", "READ", "RIDFLD" });

    private static Variable text(String value, int length)
    {
        Variable v = TemporaryStorageControlTest.item(length);
        v.fromText(value);
        return v;
    }

    @Test
    void writeThenReadByKeyRoundTripsARecord(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("CUSTFIL.dcb"), "lrecl=20\nrecfm=F\ndsorg=VS\norientation=INDEXED\nkeyoff=0\nkeylen=5\n");
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "fc01", null);
        // The parameter value is the dataset path without a suffix. Its description sits next to
        // it as CUSTFIL.dcb.
        env.setParameter("file.custfil", dir.resolve("CUSTFIL").toString());
        FileControl files = new FileControl();

        // Records are written in the order 00002 then 00001, and a read by key finds 00001
        // regardless.
        files.write(env, WRITE, new Object[] { "CUSTFIL", "00002BOB".getBytes(), text("00002", 5), null });
        files.write(env, WRITE, new Object[] { "CUSTFIL", "00001ALICE".getBytes(), text("00001", 5), null });
        Variable into = text("", 20);
        files.read(env, READ, new Object[] { "CUSTFIL", into, null, text("00001", 5) });
        // The record is shorter than the 20-byte item, so the text is trimmed before comparing.
        assertEquals("00001ALICE", into.toText().trim());

        TransactionException missing = assertThrows(TransactionException.class,
                () -> files.read(env, READ, new Object[] { "CUSTFIL", into, null, text("00009", 5) }));
        assertEquals(TransactionException.NOTFND, missing.getResponseCode());
        TransactionException duplicate = assertThrows(TransactionException.class,
                () -> files.write(env, WRITE, new Object[] { "CUSTFIL", "00001AGAIN".getBytes(), text("00001", 5), null }));
        assertEquals(TransactionException.DUPKEY, duplicate.getResponseCode());
    }

    @Test
    void aGenericReadWithALongerKeyReadsByThatKey(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("CUSTFIL.dcb"), "lrecl=20\nrecfm=F\ndsorg=VS\norientation=INDEXED\nkeyoff=0\nkeylen=5\n");
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "fc02", null);
        env.setParameter("file.custfil", dir.resolve("CUSTFIL").toString());
        FileControl files = new FileControl();
        for (String record : new String[] { "00001ALICE", "00002BOB", "00003CAROL" })
        {
            files.write(env, WRITE, new Object[] { "CUSTFIL", record.getBytes(), text(record.substring(0, 5), 5), null });
        }
        TransactionTags genericRead = TransactionTags.valueOf(new String[] { "FILE", "GENERIC", "INTO", "KEYLENGTH", "READ", "RIDFLD" });
        Variable into = text("", 20);
        // KEYLENGTH 4 compares only "0000", and the first matching key is 00001.
        files.read(env, genericRead, new Object[] { "CUSTFIL", null, into, 4, null, text("0000", 5) });
        assertEquals("00001ALICE", into.toText().trim());
        // KEYLENGTH 5 covers the whole key, so exactly 00003 is read.
        files.read(env, genericRead, new Object[] { "CUSTFIL", null, into, 5, null, text("00003", 5) });
        assertEquals("00003CAROL", into.toText().trim());
    }

    @Test
    void aBrowseOfADatasetNamedWithOptionsReadsItsRecords(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("CUSTFIL.dcb"), "lrecl=20\nrecfm=F\ndsorg=VS\norientation=INDEXED\nkeyoff=0\nkeylen=5\n");
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "fc03", null);
        // Options follow the path after semicolons, and the same name still serves writes and
        // browses.
        env.setParameter("file.custfil", dir.resolve("CUSTFIL") + ";recfm=F;lrecl=20");
        FileControl files = new FileControl();
        files.write(env, WRITE, new Object[] { "CUSTFIL", "00001ALICE".getBytes(), text("00001", 5), null });
        // STARTBR at 00001 makes the first READNEXT return that record itself.
        files.startBr(env, TransactionTags.valueOf(new String[] { "FILE", "RIDFLD", "STARTBR" }),
                      new Object[] { "CUSTFIL", text("00001", 5), null });
        Variable into = text("", 20);
        files.readNext(env, TransactionTags.valueOf(new String[] { "FILE", "INTO", "READNEXT", "RIDFLD" }),
                       new Object[] { "CUSTFIL", into, null, text("00001", 5) });
        assertEquals("00001ALICE", into.toText().trim());
    }
}

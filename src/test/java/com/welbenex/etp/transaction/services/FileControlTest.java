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
        env.setParameter("file.custfil", dir.resolve("CUSTFIL").toString());
        FileControl files = new FileControl();

        files.write(env, WRITE, new Object[] { "CUSTFIL", "00002BOB".getBytes(), text("00002", 5), null });
        files.write(env, WRITE, new Object[] { "CUSTFIL", "00001ALICE".getBytes(), text("00001", 5), null });
        Variable into = text("", 20);
        files.read(env, READ, new Object[] { "CUSTFIL", into, null, text("00001", 5) });
        assertEquals("00001ALICE", into.toText().trim());

        TransactionException missing = assertThrows(TransactionException.class,
                () -> files.read(env, READ, new Object[] { "CUSTFIL", into, null, text("00009", 5) }));
        assertEquals(TransactionException.NOTFND, missing.getResponseCode());
        TransactionException duplicate = assertThrows(TransactionException.class,
                () -> files.write(env, WRITE, new Object[] { "CUSTFIL", "00001AGAIN".getBytes(), text("00001", 5), null }));
        assertEquals(TransactionException.DUPKEY, duplicate.getResponseCode());
    }
}

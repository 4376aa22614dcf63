/*
 * Checks WRITEQ and READQ TD of TransientDataControl. Messages come back in the order they were
 * written, and each read removes one until the empty queue reports QZERO. A TD queue, unlike a TS
 * queue, must first be configured with a queue parameter, either locally or under a remote SYSID,
 * or the write is refused.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import org.junit.jupiter.api.Test;

class TransientDataControlTest
{
    /**
     * The value arrays hold FROM or INTO and the queue name at those tags' positions, with null
     * for the keywords.
     */
    private static final TransactionTags WRITEQ = TransactionTags.valueOf(new String[] { "FROM", "QUEUE", "TD", "WRITEQ" });
    private static final TransactionTags READQ = TransactionTags.valueOf(new String[] { "INTO", "QUEUE", "READQ", "TD" });

    private final TransientDataControl td = new TransientDataControl();

    /**
     * Reads one message into an 8-byte Variable and returns it with its padding trimmed.
     */
    private String read(TransactionEnvironment env, String queue)
    {
        Variable into = TemporaryStorageControlTest.item(8);
        td.read(env, READQ, new Object[] { into, queue, null, null });
        return into.toText().trim();
    }

    @Test
    void readTakesTheMessagesOfAConfiguredQueueInOrder() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "td01", null);
        // queue.TDQA makes TDQA a known queue; without it the write fails, as the next test shows.
        env.setParameter("queue.TDQA", "main");
        td.write(env, WRITEQ, new Object[] { "ONE", "TDQA", null, null });
        td.write(env, WRITEQ, new Object[] { "TWO", "TDQA", null, null });
        assertEquals("ONE", read(env, "TDQA"));
        assertEquals("TWO", read(env, "TDQA"));
        // The third read finds nothing left and gets QZERO.
        TransactionException empty = assertThrows(TransactionException.class, () -> read(env, "TDQA"));
        assertEquals(TransactionException.QZERO, empty.getResponseCode());
    }

    @Test
    void aQueueThatIsNotConfiguredIsAQueueIdError() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "td02", null);
        TransactionException e = assertThrows(TransactionException.class,
                () -> td.write(env, WRITEQ, new Object[] { "X", "NOSUCHQ", null, null }));
        // With no queue.NOSUCHQ parameter the write gets response code 44, whereas a TS write
        // would create the queue.
        assertEquals(44, e.getResponseCode());
    }

    @Test
    void sysidOfAnotherSystemNamesThatSystemsQueue() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "td03", null);
        env.setParameter("sysid.REM2", "remote");
        // Both parameters are needed: sysid.REM2 makes REM2 remote, and queue.REM2.TDQR configures
        // its TDQR for the write and read that use SYSID.
        env.setParameter("queue.REM2.TDQR", "main");
        td.write(env, TransactionTags.valueOf(new String[] { "FROM", "QUEUE", "SYSID", "TD", "WRITEQ" }),
                 new Object[] { "FAR", "TDQR", "REM2", null, null });
        Variable into = TemporaryStorageControlTest.item(8);
        td.read(env, TransactionTags.valueOf(new String[] { "INTO", "QUEUE", "READQ", "SYSID", "TD" }),
                new Object[] { into, "TDQR", null, "REM2", null });
        assertEquals("FAR", into.toText().trim());
    }
}

/*
 * Exercises WRITEQ, REWRITE, READQ and DELETEQ TS of TemporaryStorageControl on queues in fresh
 * environments. Variables over plain memory serve as the ITEM, NUMITEMS and INTO areas that the
 * service writes back. The write and read helpers build the tag set and the matching value array,
 * in which each value sits at its tag's index and keyword-only tags get null. Besides item
 * numbering and its errors, the tests cover a queue reached through the SYSID of a remote system
 * and a queue configured as auxiliary.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import org.junit.jupiter.api.Test;

class TemporaryStorageControlTest
{
    private final TemporaryStorageControl ts = new TemporaryStorageControl();

    /**
     * Declares a Variable over length bytes of unbuffered memory named ITEM; item(4) holds item
     * numbers and counts read with toInt, and item(8) receives the text that is read.
     */
    static Variable item(int length)
    {
        Variable v = new Variable();
        v.declare(new UnbufferedMemory(length, "item"), 0, length, "ITEM", null, null, null, null, null, 0);
        return v;
    }

    /**
     * Writes text to the queue and returns the item number the service stored into ITEM; numItems
     * receives the queue's item count.
     */
    private int write(TransactionEnvironment env, String queue, String text, Variable numItems)
    {
        Variable item = item(4);
        ts.write(env, TransactionTags.valueOf(new String[] { "FROM", "ITEM", "NUMITEMS", "QUEUE", "TS", "WRITEQ" }),
                 new Object[] { text, item, numItems, queue, null, null });
        return item.toInt();
    }

    private String read(TransactionEnvironment env, String queue, Object itemOrNext, Variable numItems)
    {
        Variable into = item(8);
        // With no item number the read uses NEXT, and the null fills the NEXT slot; otherwise the
        // number goes into the ITEM slot.
        String[] tags = itemOrNext == null ? new String[] { "INTO", "NEXT", "NUMITEMS", "QUEUE", "READQ", "TS" }
                                           : new String[] { "INTO", "ITEM", "NUMITEMS", "QUEUE", "READQ", "TS" };
        ts.read(env, TransactionTags.valueOf(tags), new Object[] { into, itemOrNext, numItems, queue, null, null });
        // trim drops the padding that follows a shorter item in the 8-byte area.
        return into.toText().trim();
    }

    @Test
    void writeRewriteReadAndDeleteByItem() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "ts01", null);
        Variable numItems = item(4);
        // Item numbers count from 1 in the order of writing, and NUMITEMS follows the count.
        assertEquals(1, write(env, "TSQA", "FIRST", numItems));
        assertEquals(2, write(env, "TSQA", "SECOND", numItems));
        assertEquals(2, numItems.toInt());

        // REWRITE with ITEM 1 replaces FIRST in place, so the queue still holds 2 items.
        ts.write(env, TransactionTags.valueOf(new String[] { "FROM", "ITEM", "QUEUE", "REWRITE", "TS", "WRITEQ" }),
                 new Object[] { "NEW", 1, "TSQA", null, null, null });
        assertEquals("NEW", read(env, "TSQA", 1, numItems));
        // NEXT after a read of item 1 returns item 2, so a read by ITEM moves the position from
        // which NEXT continues.
        assertEquals("SECOND", read(env, "TSQA", null, numItems));
        assertEquals(2, numItems.toInt());

        // Item 3 is past the 2 written, which gives ITEMERR rather than a queue error.
        TransactionException missing = assertThrows(TransactionException.class, () -> read(env, "TSQA", 3, numItems));
        assertEquals(TransactionException.ITEMERR, missing.getResponseCode());

        ts.delete(env, TransactionTags.valueOf(new String[] { "DELETEQ", "QUEUE", "TS" }), new Object[] { null, "TSQA", null });
        TransactionException deleted = assertThrows(TransactionException.class, () -> read(env, "TSQA", 1, numItems));
        // After DELETEQ the queue is gone, so a read fails with response code 44 instead of
        // ITEMERR.
        assertEquals(44, deleted.getResponseCode());
    }

    @Test
    void rewriteOfAnItemNotWrittenIsAnItemError() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "ts02", null);
        write(env, "TSQB", "ONLY", item(4));
        // A REWRITE of item 5 when only item 1 exists fails with ITEMERR and does not append.
        TransactionException e = assertThrows(TransactionException.class, () -> ts.write(env,
                TransactionTags.valueOf(new String[] { "FROM", "ITEM", "QUEUE", "REWRITE", "TS", "WRITEQ" }),
                new Object[] { "X", 5, "TSQB", null, null, null }));
        assertEquals(TransactionException.ITEMERR, e.getResponseCode());
    }

    @Test
    void sysidOfAnotherSystemNamesThatSystemsQueue() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "ts03", null);
        // sysid.REM1 marks REM1 as a remote system and queue.REM1.TSQR configures that system's
        // TSQR; the write and the read with SYSID REM1 both reach it.
        env.setParameter("sysid.REM1", "remote");
        env.setParameter("queue.REM1.TSQR", "main");
        Variable item = item(4);
        ts.write(env, TransactionTags.valueOf(new String[] { "FROM", "ITEM", "QUEUE", "SYSID", "TS", "WRITEQ" }),
                 new Object[] { "FAR", item, "TSQR", "REM1", null, null });
        Variable into = item(8);
        ts.read(env, TransactionTags.valueOf(new String[] { "INTO", "ITEM", "QUEUE", "READQ", "SYSID", "TS" }),
                new Object[] { into, 1, "TSQR", null, "REM1", null });
        assertEquals("FAR", into.toText().trim());
        // the local queue of that name was never written
        TransactionException local = assertThrows(TransactionException.class, () -> read(env, "TSQR", 1, item(4)));
        assertEquals(44, local.getResponseCode());
    }

    @Test
    void aQueueConfiguredWithAnAuxiliaryEntryIsReadAndDeleted() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "ts04", null);
        // With the auxiliary entry configured for TSQX, write numbering, reads by item and DELETEQ
        // give the same results as for an unconfigured queue.
        env.setParameter("queue.TSQX.auxiliary", "auxiliary");
        assertEquals(1, write(env, "TSQX", "KEPT", item(4)));
        assertEquals("KEPT", read(env, "TSQX", 1, item(4)));
        ts.delete(env, TransactionTags.valueOf(new String[] { "DELETEQ", "QUEUE", "TS" }), new Object[] { null, "TSQX", null });
        TransactionException deleted = assertThrows(TransactionException.class, () -> read(env, "TSQX", 1, item(4)));
        assertEquals(44, deleted.getResponseCode());
    }
}

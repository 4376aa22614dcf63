/*
 * Checks that Recovery.syncpoint commits or backs out writes made through TemporaryStorageControl.
 * A plain SYNCPOINT keeps what was written before it, and ROLLBACK removes each item written since
 * the last syncpoint or rollback. Each test has its own environment and queue names. It reads each
 * queue as the transaction queue named AUTOGEN_ plus the queue name, which is where an
 * unconfigured TS queue appears in the environment.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welbenex.etp.transaction.api.TransactionTags;

import org.junit.jupiter.api.Test;

class RecoveryTest
{
    /**
     * Tags for WRITEQ TS QUEUE FROM; the value arrays put the FROM text and the queue name at
     * those tags' positions, with null for the bare keywords TS and WRITEQ.
     */
    private static final TransactionTags WRITEQ = TransactionTags.valueOf(new String[] { "FROM", "QUEUE", "TS", "WRITEQ" });

    @Test
    void syncpointKeepsQueueItemsAndRollbackBacksOutTheLaterOnes() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "rc01", null);
        TemporaryStorageControl ts = new TemporaryStorageControl();
        Recovery recovery = new Recovery();

        ts.write(env, WRITEQ, new Object[] { "KEPT", "RCQA", null, null });
        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "SYNCPOINT" }), new Object[] { null });
        ts.write(env, WRITEQ, new Object[] { "UNDONE", "RCQA", null, null });
        // KEPT, written before the syncpoint, and UNDONE, written after it, both stay in the queue
        // until the rollback: 2 items.
        assertEquals(2, env.obtainTransactionQueue("AUTOGEN_RCQA").size());

        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "ROLLBACK", "SYNCPOINT" }), new Object[] { null, null });
        // The rollback drops only UNDONE, leaving 1.
        assertEquals(1, env.obtainTransactionQueue("AUTOGEN_RCQA").size());

        ts.write(env, WRITEQ, new Object[] { "NEVER", "RCQB", null, null });
        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "ROLLBACK", "SYNCPOINT" }), new Object[] { null, null });
        // RCQB was created after the last rollback, so backing out its only write removes the
        // queue itself, not just its item.
        assertFalse(env.exists("AUTOGEN_RCQB"));
    }

    @Test
    void aSecondRollbackBacksOutWhatWasWrittenAfterTheFirst() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "rc02", null);
        TemporaryStorageControl ts = new TemporaryStorageControl();
        Recovery recovery = new Recovery();

        ts.write(env, WRITEQ, new Object[] { "KEPT", "RCQC", null, null });
        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "SYNCPOINT" }), new Object[] { null });
        ts.write(env, WRITEQ, new Object[] { "UNDONE", "RCQC", null, null });
        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "ROLLBACK", "SYNCPOINT" }), new Object[] { null, null });
        ts.write(env, WRITEQ, new Object[] { "UNDONE2", "RCQC", null, null });
        // The first rollback also sets a new recovery point: the second rollback backs out
        // UNDONE2, written after the first, and KEPT alone remains.
        recovery.syncpoint(env, TransactionTags.valueOf(new String[] { "ROLLBACK", "SYNCPOINT" }), new Object[] { null, null });
        assertEquals(1, env.obtainTransactionQueue("AUTOGEN_RCQC").size());
    }
}

/*
 * Links to transaction tsq1 in process with a 20-byte COMMAREA, then checks the returned COMMAREA
 * and the temporary storage queue HELLO that its program writes.
 */
package com.welbenex.etp.transaction.env.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.services.TemporaryStorageControl;
import com.welbenex.etp.transaction.services.TransactionEnvironment;

import org.junit.jupiter.api.Test;

class LinkDispatcherTest
{
    @Test
    void linkRunsTheTransactionsProgramAndReturnsItsCommArea() throws Exception
    {
        CommArea commArea = new LinkDispatcher().link("tsq1", null, new CommArea(new byte[20]), true);
        assertEquals("HELLO FROM tsq1", commArea.toText());

        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("CICSUSER", "chk1", null);
        Variable into = new Variable();
        // 15 bytes hold HELLO FROM tsq1 exactly.
        into.declare(new UnbufferedMemory(15, "into"), 0, 15, "INTO", null, null, null, null, null, 0);
        // The tag names are listed alphabetically, and the values line up with them by position:
        // item 1 of queue HELLO goes into INTO.
        new TemporaryStorageControl().read(env, TransactionTags.valueOf(new String[] { "INTO", "ITEM", "QUEUE", "READQ", "TS" }),
                                           new Object[] { into, 1, "HELLO", null, null });
        assertEquals("HELLO FROM tsq1", into.toText());
    }
}

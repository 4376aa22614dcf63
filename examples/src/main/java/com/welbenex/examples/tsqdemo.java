/*
 * Example transaction program: a small Java program that stands in for a COBOL program compiled to Java.
 * It does what this COBOL does:
 *     EXEC CICS WRITEQ TS QUEUE('HELLO') FROM(MSG) END-EXEC
 *     MOVE MSG TO DFHCOMMAREA
 *     EXEC CICS RETURN END-EXEC
 * where MSG is 'HELLO FROM ' followed by the transaction id.
 */
package com.welbenex.examples;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.services.TemporaryStorageControl;

public class tsqdemo implements Linkable
{
    private static final TransactionTags WRITEQ_TS = TransactionTags.valueOf(new String[] { "FROM", "QUEUE", "TS", "WRITEQ" });

    private TransactionEnvironment environment;

    @Override
    public void _setTransactionEnvironment(TransactionEnvironment environment)
    {
        this.environment = environment;
    }

    @Override
    public byte[] link(CommArea commArea, CommChannel commChannel)
    {
        String message = "HELLO FROM " + environment.getTransactionId();
        new TemporaryStorageControl().write(environment, WRITEQ_TS, new Object[] { message, "HELLO", null, null });
        return message.getBytes();
    }

    @Override
    public void close()
    {
    }
}

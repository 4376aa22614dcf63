/*
 * Checks how DistributedProcessing treats terminal control. In an environment built with no
 * terminal, CONVERSE and SEND fail with INVREQ, and the message names the transaction. With a
 * BridgeFacility made as a dynamic proxy, SEND asks the facility for a bridge command and hands it
 * back through the facility's send.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeSendTerminalControlCommand;
import com.welbenex.etp.transaction.exception.TransactionException;

import org.junit.jupiter.api.Test;

class DistributedProcessingTest
{
    @Test
    void terminalControlInATaskWithoutTerminalIsAnInvalidRequest() throws Exception
    {
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "dp01", null);
        DistributedProcessing dp = new DistributedProcessing();

        // The option names are listed in alphabetical order, as in every TransactionTags call in
        // these tests. The value array lines up with them by position, and the command word itself
        // takes null.
        TransactionException converse = assertThrows(TransactionException.class, () -> dp.converse(env,
                TransactionTags.valueOf(new String[] { "CONVERSE", "FROM", "INTO", "TOLENGTH" }),
                new Object[] { null, "HELLO", TemporaryStorageControlTest.item(8), 8 }));
        assertEquals(TransactionException.INVREQ, converse.getResponseCode());
        // "dp01" is the transaction id given to the environment, and the message must name it.
        assertTrue(converse.getMessage().contains("dp01"), converse.getMessage());

        TransactionException send = assertThrows(TransactionException.class, () -> dp.send(env,
                TransactionTags.valueOf(new String[] { "FROM", "LENGTH", "SEND" }), new Object[] { "HELLO", 5, null }));
        assertEquals(TransactionException.INVREQ, send.getResponseCode());
    }

    @Test
    void sendWithoutLineAddressReachesTheFacility() throws Exception
    {
        BridgeSendTerminalControlCommand[] sent = new BridgeSendTerminalControlCommand[1];
        // The proxy answers only two methods. createBridgeCommand returns a new command, and send
        // stores its argument in sent[0]. Every other call returns null.
        BridgeFacility terminal = (BridgeFacility) java.lang.reflect.Proxy.newProxyInstance(
                BridgeFacility.class.getClassLoader(), new Class<?>[] { BridgeFacility.class }, (proxy, method, args) -> {
                    if (method.getName().equals("createBridgeCommand")) {
                        return new BridgeSendTerminalControlCommand();
                    }
                    if (method.getName().equals("send")) {
                        sent[0] = (BridgeSendTerminalControlCommand) args[0];
                    }
                    return null;
                });
        // The environment's first argument is this proxy, so SEND has a facility to reach.
        TransactionEnvironment env = new TransactionEnvironment(terminal, null, null, null);
        new DistributedProcessing().send(env, TransactionTags.valueOf(new String[] { "FROM", "LENGTH", "SEND" }),
                new Object[] { "HELLO", 5, null });
        // Only the fact that a command arrived is checked, not its contents.
        assertTrue(sent[0] != null, "SEND reached the terminal");
    }
}

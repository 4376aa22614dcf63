/*
 * Checks how TransactionException takes its response codes, text and abend code from COBOL-style
 * items, from an AbendException, from a Java Error and from a bare response code.
 */
package com.welbenex.etp.transaction.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

class TransactionExceptionEcsTest
{
    @Test
    void takesResponseCodesFromCobolItemsAndTheAbendCodeFromAnAbend()
    {
        // One 12-byte area holds RESP at offset 0, RESP2 at 4 and the 4-byte MSG at 8.
        UnbufferedMemory memory = new UnbufferedMemory(12, "WS");
        Binary resp = new Binary();
        Binary resp2 = new Binary();
        Variable msg = new Variable();
        resp.declare(memory, 0, 4, "RESP", 8, null, null, null, null, 0x4400000);
        resp2.declare(memory, 4, 4, "RESP2", 8, null, null, null, null, 0x4400000);
        // The QIDE given in MSG's declaration comes back as the exception text.
        msg.declare(memory, 8, 4, "MSG", null, "QIDE", null, null, null, 0);
        resp.fromInt(44);
        resp2.fromInt(1);

        TransactionException te = assertThrows(TransactionException.class, () -> TransactionException.raise(msg, resp, resp2));
        assertEquals(44, te.getResponseCode());
        assertEquals(1, te.getResponseCode2());
        assertEquals("QIDE", te.getExceptionText());

        // The abend's true argument shows up as hasDump.
        TransactionException abend = new TransactionException(new AbendException("ASRA", true, new ArithmeticException()));
        assertEquals("ASRA", abend.getAbendCode());
        assertTrue(abend.hasDump());
    }

    @Test
    void aWrappedJavaErrorKeepsItsCauseAndTakesTheAbendCodeOfItsResponseCode()
    {
        // An Error, not an Exception, still becomes a TransactionException with response code
        // JAVA_THROWABLE and abend code AJTH.
        NoClassDefFoundError error = new NoClassDefFoundError("com/example/Missing");
        TransactionException te = new TransactionException(error);
        assertEquals(TransactionException.JAVA_THROWABLE, te.getResponseCode());
        assertEquals("AJTH", te.getAbendCode());
        assertSame(error, te.getTransactionExceptionCause());
        assertEquals("AEY7", new TransactionException(TransactionException.NOTAUTH).getAbendCode());
    }
}

/*
 * Runs the example transaction svc1 with two commands and checks where the operator message lands:
 * on standard output when the command gives no route, and in the log4j logger OPERATOR when it
 * starts with ROUTE. Each test swaps in a capturing sink and restores it in a finally block before
 * it asserts.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.env.ejb.LinkDispatcher;
import com.welbenex.etp.transaction.link.CommArea;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class OperatorTest
{
    /** Runs the example transaction svc1 (com.welbenex.examples.svcdemo) on the command and returns its answer. */
    static String svc1(String command)
    {
        return new LinkDispatcher().link("svc1", null, new CommArea(command.getBytes()), true).toText().trim();
    }

    @Test
    void writeOperatorWithoutRouteGoesToStandardOutput()
    {
        // The original stream is kept so the finally block puts it back even if svc1 throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            assertEquals("NORMAL", svc1("OPERATOR PLEASE MOUNT TAPE 42"));
        }
        finally
        {
            System.setOut(out);
        }
        // The captured text is also the failure message, so a mismatch shows what the transaction
        // really printed.
        assertTrue(captured.toString().contains("(EIBTRNSID svc1) Operator, Eventual Action Required:PLEASE MOUNT TAPE 42"),
                   captured.toString());
    }

    @Test
    void writeOperatorToALog4jRouteGoesToLog4j()
    {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("OPERATOR").addAppender(appender);
        try
        {
            assertEquals("NORMAL", svc1("ROUTE 5 TAPE 42 MOUNTED"));
        }
        finally
        {
            Logger.getLogger("OPERATOR").removeAppender(appender);
        }
        // SimpleLayout writes the level, a dash and the message, so WARN - shows the level log4j
        // received; the text after the colon is the command's words that follow ROUTE 5.
        assertTrue(log.toString().startsWith("WARN - ") && log.toString().contains(":TAPE 42 MOUNTED"), log.toString());
    }
}

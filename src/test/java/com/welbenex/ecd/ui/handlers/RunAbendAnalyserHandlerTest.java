/*
 * Writes a small dump with Java serialization, then checks that
 * RunAbendAnalyserHandler.loadDumpfile takes the program name and the call stack from it.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunAbendAnalyserHandlerTest
{
    @Test
    void dumpGivesTheProgramAndItsCallStack(@TempDir Path dir) throws Exception
    {
        String dump = dir.resolve("acct01.dmp").toString();
        // The dump holds a program tag, a data item name, its length and bytes, then a stack tag
        // and the stack text; writeUTF and writeInt fix the binary layout the handler has to read.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dump))) {
            out.writeUTF("PGM:acct01");
            out.writeUTF("WS-ACCOUNT");
            out.writeInt(3);
            out.write(new byte[] { 1, 2, 3 });
            out.writeUTF("STK:");
            out.writeUTF("[acct01_Prc_main:12, driver:3, acct01_Prc_p200:40]");
        }
        RunAbendAnalyserHandler handler = new RunAbendAnalyserHandler();
        assertTrue(handler.loadDumpfile(dump));
        // innermost first, each program once: the last one is the main type launched
        assertEquals(List.of("acct01", "driver"), handler.sessionList);
        // The stored stack keeps every frame in order but loses the enclosing square brackets.
        assertEquals("acct01_Prc_main:12, driver:3, acct01_Prc_p200:40", handler.stacktrace);
    }
}

/*
 * Captures standard output while Version.main runs, restores it in finally, and checks that the
 * trimmed output is exactly the version line.
 */
package com.welbenex.etp.transaction.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void mainPrintsTheEtpVersion()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("ETP V14.1.1", buffer.toString().trim());
    }
}

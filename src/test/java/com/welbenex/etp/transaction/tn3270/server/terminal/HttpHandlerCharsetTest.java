/*
 * Checks the order in which HttpHandler.get3270CharsetEnvVariable finds the 3270 charset: the
 * global parameter 3270Charset first, then the system property of that name, and ISO-8859-1 when
 * neither is set. The finally block clears both so later tests see neither.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.RuntimeEnvironment;

class HttpHandlerCharsetTest
{
    @Test
    void readsThe3270CharsetGlobalParameter()
    {
        try
        {
            // Cp037 is an alias of the charset IBM037, so the equality shows that the name is
            // resolved through Charset.
            RuntimeEnvironment.setGlobalParameter("3270Charset", "Cp037");
            assertEquals(Charset.forName("IBM037"), HttpHandler.get3270CharsetEnvVariable());

            // not set as a global parameter: the system property is used
            RuntimeEnvironment.setGlobalParameter("3270Charset", null);
            System.setProperty("3270Charset", "UTF-8");
            assertEquals(StandardCharsets.UTF_8, HttpHandler.get3270CharsetEnvVariable());

            System.clearProperty("3270Charset");
            assertEquals(StandardCharsets.ISO_8859_1, HttpHandler.get3270CharsetEnvVariable());
        }
        finally
        {
            RuntimeEnvironment.setGlobalParameter("3270Charset", null);
            System.clearProperty("3270Charset");
        }
    }
}

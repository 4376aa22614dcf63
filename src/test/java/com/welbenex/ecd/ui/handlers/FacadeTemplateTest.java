/*
 * Runs FacadeTemplate.main with no arguments while System.out is captured into a buffer and
 * restored in finally. It then checks the printed Java source for its package, an import, the
 * class name and an equal number of opening and closing braces.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FacadeTemplateTest
{
    @Test
    void mainPrintsAFacadeClass()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The second argument turns on auto-flush, so printed text reaches the buffer without an
        // explicit flush.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            FacadeTemplate.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String source = buffer.toString();
        assertTrue(source.startsWith("package com.heirloom.demo.facade;"), source);
        assertTrue(source.contains("import com.heirloom.demo.account.acct01;"), source);
        assertTrue(source.contains("class GetAccountFacade"), source);
        // Equal counts only show that the braces balance in number, not that they nest correctly.
        assertEquals(source.chars().filter(c -> c == '{').count(), source.chars().filter(c -> c == '}').count());
    }
}

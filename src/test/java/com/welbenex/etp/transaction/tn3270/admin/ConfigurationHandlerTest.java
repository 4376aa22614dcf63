/*
 * Tests the TN3270 configuration. Each test first calls TN3270TestServer.configure, which loads
 * the sample properties with a free terminal port into ConfigurationHandler only once per JVM, so
 * every test shares that state whatever the order. The tests check values read from the sample and
 * its MFS formats, the range check on ConfigData's maximum LU sessions, the error raised for the
 * Ecobol library path, and how MFSUtil maps PFK literals to keys.
 */
package com.welbenex.etp.transaction.tn3270.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.tn3270.TN3270TestServer;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MFSUtil;
import com.welbenex.etp.transaction.tn3270.server.TMServer;

class ConfigurationHandlerTest
{
    @Test
    void readsTheSampleConfigurationAndItsMfsFolder() throws Exception
    {
        int port = TN3270TestServer.configure();
        ConfigurationHandler config = ConfigurationHandler.getInitInstance();
        // The terminal port comes from the property that configure overrides, and both the handler
        // and its ConfigData report it.
        assertEquals(port, config.getTerminalPort());
        assertEquals(port, config.getConfigData().getTerminalPort());
        assertEquals("IMSDEMO", config.getTmServerName());
        assertEquals(2, config.getMaxMps());

        FormatStore store = config.getFormatStore();
        // The store holds the formats of the configured MFS folder; the output message DEMO
        // belongs to format DEMOF, whose input message is DEMOI.
        assertTrue(store.getFormatNames().containsAll(java.util.List.of("DEMO", "STMLINOUT", "SPGTMOUT")));
        Format demo = store.getFormatByOutputMsg("DEMO");
        assertEquals("DEMOF", demo.getName());
        assertEquals("DEMOI", demo.getInputMsg().getLabel());
        DField name = demo.getFieldAt(5, 16);
        assertEquals("NAME", name.getName());
        assertEquals("ERRMSG", demo.getFieldSysMsg().getName());
        // Besides the application formats, the store keeps a login format and a start format that
        // has output SPGTMOUT and input SPGTMIN.
        assertTrue(store.getLoginFormat() instanceof LoginFormat);
        assertNotNull(store.getStartFormat().getOutputMsg("SPGTMOUT").getMField("OUT"));
        assertEquals("SPGTMIN", store.getStartFormat().getInputMsg().getLabel());
    }

    @Test
    void refusesMaxLunSessionsOfZero() throws Exception
    {
        TN3270TestServer.configure();
        ConfigData data = ConfigurationHandler.getInstance().getConfigData();
        // Zero and negative counts are refused with IllegalArgumentException, and the refused
        // calls leave the value at -1.
        assertThrows(IllegalArgumentException.class, () -> data.setMaxLunSessions(0));
        assertThrows(IllegalArgumentException.class, () -> data.setMaxLunSessions(-2));
        assertEquals(-1, data.getMaxLunSessions());
    }

    @Test
    void ecobolLinkNeedsAValidLibraryPath() throws Exception
    {
        TN3270TestServer.configure();
        // The library path named in the message is rejected, so creating the link throws
        // InitializationException.
        InitializationException e = assertThrows(InitializationException.class, TMServer::createEcobolLink);
        assertEquals("Ecobol Library path not valid: /opt/ecobol/lib/ecobol.jar", e.getMessage());
    }

    @Test
    void pfkLiteralOfASingleDigitKeyFillsThePfkField() throws Exception
    {
        TN3270TestServer.configure();
        Path mfs = Files.createTempFile("pfk", ".mfs");
        try
        {
            // A minimal MFS source: PFK=(PK,1='NEXT',03='END') maps key 1, written as one digit,
            // and key 3, written as two, to literals placed in the input field PK.
            Files.write(mfs, List.of(
                "PFKF     FMT",
                "         DEV   TYPE=(3270,2),FEAT=IGNORE,PFK=(PK,1='NEXT',03='END')",
                "         DIV   TYPE=INOUT",
                "         DPAGE CURSOR=((5,16))",
                "NAME     DFLD  POS=(5,16),LTH=20,ATTR=(MOD)",
                "         FMTEND",
                "PFKI     MSG   TYPE=INPUT,SOR=(PFKF,IGNORE),NXT=PFKO",
                "         SEG",
                "         MFLD  PK,LTH=8",
                "         MFLD  NAME,LTH=20",
                "         MSGEND",
                "PFKO     MSG   TYPE=OUTPUT,SOR=(PFKF,IGNORE),NXT=PFKI",
                "         SEG",
                "         MFLD  NAME,LTH=20",
                "         MSGEND",
                "         END"));
            // readMFSDescription parses the file directly, without going through the format store.
            Format format = MFSUtil.readMFSDescription(mfs.toFile());
            // setKey records the pressed key and fills PK with that key's literal in its 8-byte
            // field, so the value is trimmed before the comparison.
            format.setKey((byte) 0xF1); // PF1
            assertEquals("NEXT", format.getInputMsg().getMField("PK").getStringValue().trim());
            format.setKey((byte) 0xF3); // PF3
            assertEquals("END", format.getInputMsg().getMField("PK").getStringValue().trim());
        }
        finally
        {
            // The temporary MFS file is removed even when an assertion fails.
            Files.deleteIfExists(mfs);
        }
    }
}

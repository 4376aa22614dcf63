package com.welbenex.etp.transaction.tn3270.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.tn3270.TN3270TestServer;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.server.TMServer;

class ConfigurationHandlerTest
{
    @Test
    void readsTheSampleConfigurationAndItsMfsFolder() throws Exception
    {
        int port = TN3270TestServer.configure();
        ConfigurationHandler config = ConfigurationHandler.getInitInstance();
        assertEquals(port, config.getTerminalPort());
        assertEquals(port, config.getConfigData().getTerminalPort());
        assertEquals("IMSDEMO", config.getTmServerName());
        assertEquals(2, config.getMaxMps());

        FormatStore store = config.getFormatStore();
        assertTrue(store.getFormatNames().containsAll(java.util.List.of("DEMO", "STMLINOUT", "SPGTMOUT")));
        Format demo = store.getFormatByOutputMsg("DEMO");
        assertEquals("DEMOF", demo.getName());
        assertEquals("DEMOI", demo.getInputMsg().getLabel());
        DField name = demo.getFieldAt(5, 16);
        assertEquals("NAME", name.getName());
        assertEquals("ERRMSG", demo.getFieldSysMsg().getName());
        assertTrue(store.getLoginFormat() instanceof LoginFormat);
        assertNotNull(store.getStartFormat().getOutputMsg("SPGTMOUT").getMField("OUT"));
        assertEquals("SPGTMIN", store.getStartFormat().getInputMsg().getLabel());
    }

    @Test
    void refusesMaxLunSessionsOfZero() throws Exception
    {
        TN3270TestServer.configure();
        ConfigData data = ConfigurationHandler.getInstance().getConfigData();
        assertThrows(IllegalArgumentException.class, () -> data.setMaxLunSessions(0));
        assertThrows(IllegalArgumentException.class, () -> data.setMaxLunSessions(-2));
        assertEquals(-1, data.getMaxLunSessions());
    }

    @Test
    void ecobolLinkNeedsAValidLibraryPath() throws Exception
    {
        TN3270TestServer.configure();
        InitializationException e = assertThrows(InitializationException.class, TMServer::createEcobolLink);
        assertEquals("Ecobol Library path not valid: /opt/ecobol/lib/ecobol.jar", e.getMessage());
    }
}

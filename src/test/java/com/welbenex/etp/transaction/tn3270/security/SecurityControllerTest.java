/*
 * After configure loads the sample configuration, initialize sets up SecurityController, whose
 * anonymous authentication accepts any user and password, grants the groups checked here including
 * the command /DIS, and gives no admin rights; logoff then ends the session.
 */
package com.welbenex.etp.transaction.tn3270.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.tn3270.TN3270TestServer;

class SecurityControllerTest
{
    @Test
    void anonymousAuthenticationLogsEveryUserIn() throws Exception
    {
        TN3270TestServer.configure();
        SecurityController security = SecurityController.getInstance();
        security.initialize();
        assertEquals(LogonResult.SUCCESS, security.login("USER1", "any"));
        assertTrue(security.checkGroup("USER1", "DEMO"));
        assertTrue(security.checkGroup("USER1", "/DIS"));
        assertFalse(security.isUserAdmin("USER1"));
        security.logoff("USER1");
    }
}

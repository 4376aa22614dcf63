package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.Launcher;
import com.welbenex.etp.transaction.config.EnvironmentSetupServletContextListener;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The example web program (transaction web1) run by /servlet in embedded Tomcat: EXEC CICS WEB and TCPIP reach the request.
 */
class WebTest
{
    @Test
    void webProgramAnswersWithItsTextAndNotfndWithoutTheFormField() throws Exception
    {
        // the web application's start-up and shutdown run once a JVM: let them run for this Tomcat and the next
        EnvironmentSetupServletContextListener.alreadySetup = false;
        // Port 0 starts Tomcat on a free port. The real port is read from the connector and is
        // also part of the expected text.
        Tomcat tomcat = Launcher.start(0);
        try
        {
            int port = tomcat.getConnector().getLocalPort();
            // The cookie manager keeps the session between the two requests, and redirects are
            // followed to the final page.
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
            String base = "http://127.0.0.1:" + port + "/tenant/servlet";
            HttpResponse<String> hello = client.send(HttpRequest.newBuilder(URI.create(base + "/greeting?transid=web1&name=ANNA")).build(),
                                                     HttpResponse.BodyHandlers.ofString());
            // the program's text is the whole answer: no BMS screen follows it
            assertEquals("HELLO ANNA FROM web1 PATH /greeting QUERY transid=web1&amp;name=ANNA CLIENT 127.0.0.1 PORT " + port, hello.body());

            // WEB READ FORMFIELD raises NOTFND, which the program leaves unhandled: the terminal's error page shows the abend
            HttpResponse<String> noName = client.send(HttpRequest.newBuilder(URI.create(base + "?transid=web1")).build(),
                                                      HttpResponse.BodyHandlers.ofString());
            assertTrue(noName.body().contains("RESP(NOTFND=13) RESP2(1)"), noName.body());
            // The error page shows the abend as a screen: RESP2 is a field at a fixed line and
            // column. A layout change breaks this check.
            assertTrue(noName.body().contains("<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">1</pre>"), noName.body());
        }
        finally
        {
            tomcat.stop();
            tomcat.destroy();
            // Both flags are reset after shutdown, so a later Tomcat in this JVM runs start-up and
            // shutdown again.
            EnvironmentSetupServletContextListener.alreadySetup = false;
            EnvironmentSetupServletContextListener.alreadyShutdown = false;
        }
    }
}

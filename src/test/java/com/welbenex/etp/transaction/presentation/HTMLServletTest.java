/*
 * Runs the example BMS transaction bms1 through the web application's browser terminal in an
 * embedded Tomcat, the way a browser would. Tomcat and the HTTP client are static and shared by
 * the whole class. The client keeps the server's cookies, so each later request carries the
 * session the first one opened. The start and stop hooks reset the application's once-per-JVM
 * start-up flags around the server's life. The send helper issues a GET or a form POST, and the
 * message helper pulls the text of the MSG line out of a page.
 */
package com.welbenex.etp.transaction.presentation;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example BMS transaction bms1 (program bmsdemo, map MAP1 of DEMOSET.bms) at a browser terminal of the
 * web application in embedded Tomcat: its map, two inputs, PF3 ends it, an abend goes to the error page.
 */
class HTMLServletTest
{
    private static Tomcat tomcat;
    /**
     * The cookie manager carries the session cookie from request to request. The posts to
     * "servlet" carry no transid and rely on it to reach the conversation the first GET began.
     */
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    // the web application's start-up and shutdown run once a JVM: let them run for this Tomcat and the next
    private static void resetEnvironment()
    {
        EnvironmentSetupServletContextListener.alreadySetup = false;
        EnvironmentSetupServletContextListener.alreadyShutdown = false;
    }

    @BeforeAll
    static void start() throws Exception
    {
        resetEnvironment();
        // Port 0 is passed here. The port actually in use is read back from the connector in send,
        // so the test needs no fixed port.
        tomcat = Launcher.start(0);
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        // Resetting again after shutdown lets another test class that starts its own Tomcat run
        // start-up and shutdown once more.
        resetEnvironment();
    }

    private static HttpResponse<String> send(String path, String form) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/tenant/" + path));
        // A null form leaves the builder's default GET. Otherwise the form string becomes a
        // urlencoded POST body.
        if (form != null)
        {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String message(HttpResponse<String> page)
    {
        String body = page.body();
        // This finds the opening tag of the MSG element, then the first '>' after it, and starts
        // one past that. The text runs up to the next "</pre>", so the page must contain that
        // element.
        int start = body.indexOf('>', body.indexOf("<pre id=\"MSG\"")) + 1;
        return body.substring(start, body.indexOf("</pre>", start));
    }

    @Test
    void bmsTransactionInTheBrowser() throws Exception
    {
        HttpResponse<String> page = send("servlet?transid=bms1", null);
        assertEquals(200, page.statusCode());
        String body = page.body();
        assertTrue(body.contains("var termLines=24;") && body.contains("var termColumns=80;") && body.contains("var mapSetName=DEMOSET;")
                && body.contains("termId = \"A001\";"), body);
        assertTrue(body.contains("<form name=\"MAP1\" method=\"POST\""));
        assertTrue(body.contains("<input type=\"hidden\" name=\"DFH_CURSOR\" value=\"NAME\">"));
        assertTrue(body.contains("<pre class=\"line1 col2 defaultfg brt len25 attrb0x38 turquoisefg\">WELBENEX BMS DEMO - HELLO</pre>"));
        assertTrue(body.contains("<input type=\"text\" id=\"NAME\" name=\"NAME\" class=\"line5 col17 defaultfg norm len20 attrb0x01 greenfg underline\" value=\"\""));
        assertTrue(body.contains("name=\"DFH_PF24\"") && body.contains("name=\"DFH_ENTER\""));
        // The regex keeps only the value between "'nonce-" and the closing quote in the header.
        // The inline script must carry that same nonce.
        String nonce = page.headers().firstValue("Content-Security-Policy").orElse("").replaceAll(".*'nonce-([^']*)'.*", "$1");
        assertTrue(body.contains("<script type=\"text/javascript\" nonce=\"" + nonce + "\">"));
        assertEquals("TYPE A NAME AND PRESS ENTER", message(page));

        // The same session continues the conversation, and the field value typed into NAME comes
        // back in the greeting.
        assertEquals("HELLO, ada!", message(send("servlet", "DFH_CURSOR=NAME&NAME=ada&DFH_ENTER=Enter")));
        assertEquals("HELLO, grace!", message(send("servlet", "DFH_CURSOR=NAME&NAME=grace&DFH_ENTER=Enter")));
        // An empty NAME is not greeted; the program answers with a prompt instead.
        assertEquals("PLEASE TYPE A NAME", message(send("servlet", "DFH_CURSOR=NAME&NAME=&DFH_ENTER=Enter")));
        page = send("servlet", "DFH_CURSOR=NAME&NAME=x&DFH_PF3=PF3");
        // PF3 ends the transaction, and its final screen replaces the map.
        assertTrue(page.body().contains("<pre class=\"line1 col2 defaultfg norm len13 attrb0x30\">BMSDEMO ENDED</pre>"), page.body());

        // the transaction ended: the next one starts afresh; an abend goes to the terminal's error page
        send("servlet?transid=bms1", null);
        page = send("servlet", "DFH_CURSOR=NAME&NAME=ABEND&DFH_ENTER=Enter");
        // The abend is not rendered in place: the response is a 302 to the terminal's error page,
        // which is then fetched on its own.
        assertEquals(302, page.statusCode());
        assertEquals("terminal?error=yes", page.headers().firstValue("Location").orElse(null));
        body = send("terminal?error=yes", null).body();
        assertTrue(body.contains("<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">DEMO</pre>"), body);
        assertTrue(body.contains("<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">bmsdemo</pre>"));
    }
}

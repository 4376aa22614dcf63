/*
 * Starts the ETP web application through Launcher.start in embedded Tomcat under the context
 * /tenant, then checks it over HTTP and WebSocket. Before the start, HTMLServletEnvironment gets
 * the single property plt.pi.1=tsqdemo, which makes the example program run at start-up. One
 * static HttpClient with a shared CookieManager keeps a single servlet session across all
 * requests. The push test reuses that session's cookie on one WebSocket and leaves it off another.
 * The last test drives TerminalWebSocketSessionHandler directly with proxy sessions and no server.
 */
package com.welbenex.etp.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.presentation.HTMLServletEnvironment;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueBase;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketSessionHandler;
import com.welbenex.examples.LinkMessageHost;

import jakarta.jms.Connection;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ETP web application in embedded Tomcat, started as the Launcher starts it, with the example program as PLT program.
 */
class LauncherTest
{
    /**
     * Shared by all tests and set once in start. Requests read the connector's local port from it
     * instead of assuming a fixed port, because the start call passes 0.
     */
    private static Tomcat tomcat;
    /**
     * All requests share this store, so they share one servlet session. The push test also reads
     * that session's cookie from it.
     */
    private static final CookieManager cookies = new CookieManager();
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    @BeforeAll
    static void start() throws Exception
    {
        // Runs before Launcher.start so the start-up program entry plt.pi.1 is in place when the
        // application starts.
        HTMLServletEnvironment.init(new ByteArrayInputStream("plt.pi.1=tsqdemo\n".getBytes()));
        tomcat = Launcher.start(0);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Tomcat is stopped before it is destroyed, which releases its connector and contexts
        // after all tests.
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpResponse<String> get(String path) throws Exception
    {
        // Every path is resolved under the /tenant context on the port Tomcat actually bound.
        URI uri = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/tenant/" + path);
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void terminalPageHeadersAndStartupProgram() throws Exception
    {
        HttpResponse<String> page = get("terminal");
        assertEquals(200, page.statusCode());
        // The page body is the failure message, so a failing run shows what was served.
        assertTrue(page.body().contains("<title>Terminal: A001</title>"), page.body());
        assertTrue(page.body().contains("$(document).ready(init);"));
        assertEquals("SAMEORIGIN", page.headers().firstValue("X-Frame-Options").orElse(null));
        // The terminal page carries no Content-Security-Policy header, unlike the servlet response
        // checked below.
        assertFalse(page.headers().firstValue("Content-Security-Policy").isPresent());

        // The termids listing names terminal A001 with its session.
        assertTrue(get("terminal?termids=yes").body().contains("********: A001 Session: "));
        assertTrue(get("terminal?cleanup=yes").body().startsWith("Orphaned terminal ID cleanup completed."));
        HttpResponse<String> logout = get("terminal?logout=yes");
        // Logout answers 401, yet the X-Frame-Options header is still set on that response.
        assertEquals(401, logout.statusCode());
        assertEquals("SAMEORIGIN", logout.headers().firstValue("X-Frame-Options").orElse(null));

        // a request ending in servlet gets a nonce; without a transaction id it runs init, the example BMS program
        HttpResponse<String> servlet = get("servlet");
        assertTrue(servlet.body().contains("var mapSetName=DEMOSET;"), servlet.body());
        assertTrue(servlet.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self' 'nonce-"));
        assertEquals("SAMEORIGIN", servlet.headers().firstValue("X-Frame-Options").orElse(null));

        // the page's jQuery comes from its WebJar, its own scripts from the web application
        HttpResponse<String> jquery = get("scripts/jquery-2.1.3.min.js");
        assertEquals(200, jquery.statusCode());
        assertTrue(jquery.body().contains("jQuery v2.1.3"));
        assertEquals("SAMEORIGIN", jquery.headers().firstValue("X-Frame-Options").orElse(null));
        assertTrue(get("scripts/etpbms_interaction.js").body().contains("function init()"));

        // plt.pi.1 ran the example program at start-up, as transaction CPLT
        assertTrue(get("terminal?appQueues=yes").body().startsWith("Queue: HELLO"));
        // The context is looked up by path so that its servlet context attribute holding the
        // application-scoped queues can be read.
        Context context = (Context) tomcat.getHost().findChild("/tenant");
        @SuppressWarnings("unchecked")
        Map<String, TransactionQueue> queues = (Map<String, TransactionQueue>) context.getServletContext().getAttribute("appScopedTransQueues");
        // Queue elements are byte arrays. They are turned into text with the platform default
        // charset and compared with the program's message.
        assertTrue(((TransactionQueueBase) queues.get("AUTOGEN_HELLO")).getElements().stream()
                                                                        .anyMatch(item -> "HELLO FROM CPLT".equals(new String((byte[]) item))));
    }

    /** The page's socket, which carries the page's session cookie, gets the push; a socket of another session asking for the same terminal does not. */
    @Test
    void startedTransactionIsPushedToTheTerminalsWebSocket() throws Exception
    {
        // Takes the terminal id from the page title. (?s) lets .* match across line breaks, so the
        // whole body reduces to the captured id.
        String termId = get("terminal").body().replaceAll("(?s).*<title>Terminal: (\\w+)</title>.*", "$1");
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        // The first cookie in the store is the session cookie set by the terminal page. It ties
        // this socket to the page's session.
        jakarta.websocket.Session socket = terminalSocket(pushed, cookies.getCookieStore().getCookies().get(0).toString());
        // The socket's first text message is the terminal id it registers for.
        socket.getBasicRemote().sendText(termId);
        BlockingQueue<String> pushedToOther = new LinkedBlockingQueue<>();
        // A null cookie gives a socket with no session that asks for the same terminal.
        jakarta.websocket.Session other = terminalSocket(pushedToOther, null);
        other.getBasicRemote().sendText(termId);
        // Gives the server time to register both sockets before the message is sent. Without the
        // pause, the push could be sent before the page's socket is registered.
        Thread.sleep(500);

        InitialContext jndi = new InitialContext();
        // The connection returned here is closed in the finally block together with both sockets.
        Connection connection = LinkMessageHost.listen(jndi);
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage("DATA");
            message.setStringProperty("transid", "tsq1");
            message.setStringProperty("termid", termId);
            // The transaction id and the terminal id travel as string properties of a text message
            // sent to the etp.link queue.
            session.createProducer((Queue) jndi.lookup("etp.link")).send(message);
            // Waits up to 30 seconds for the URL pushed to the page's socket.
            assertEquals("/servlet?transid=tsq1&scode=SD", pushed.poll(30, TimeUnit.SECONDS));
            // poll without a timeout returns at once. After the wait above, it shows the
            // sessionless socket got nothing.
            assertNull(pushedToOther.poll());
            // the transaction's retrieve data waits for the terminal's request
            assertEquals("DATA", new String(RetrieveDataHolder.retrieveData(termId)[0].getInto()).trim());
        }
        finally
        {
            connection.close();
            socket.close();
            other.close();
        }
    }

    /**
     * Opens a client WebSocket to /tenant/terminalwebsocket and adds each whole text message it
     * receives to the given queue. When a cookie is given, the handshake carries it in a Cookie
     * header, so the server can match the socket to that session.
     */
    private jakarta.websocket.Session terminalSocket(BlockingQueue<String> pushed, String cookie) throws Exception
    {
        URI uri = URI.create("ws://localhost:" + tomcat.getConnector().getLocalPort() + "/tenant/terminalwebsocket");
        ClientEndpointConfig.Builder config = ClientEndpointConfig.Builder.create();
        if (cookie != null)
        {
            config.configurator(new ClientEndpointConfig.Configurator()
            {
                @Override
                public void beforeRequest(Map<String, List<String>> headers)
                {
                    headers.put("Cookie", List.of(cookie));
                }
            });
        }
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint()
        {
            @Override
            public void onOpen(jakarta.websocket.Session session, EndpointConfig config)
            {
                // The cast picks the whole-message overload of addMessageHandler for String
                // messages.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) pushed::add);
            }
        }, config.build(), uri);
    }

    /** A terminal page that opened a new socket for its terminal id keeps getting its pushes when its old socket closes. */
    @Test
    void theNewSocketOfATerminalStaysRegisteredWhenItsOldSocketCloses()
    {
        // The handler is built directly, so this test needs no running server or real sockets.
        TerminalWebSocketSessionHandler handler = new TerminalWebSocketSessionHandler();
        jakarta.websocket.Session older = socket();
        jakarta.websocket.Session newer = socket();
        handler.addTerminalRequest("A009", older);
        handler.addTerminalRequest("A009", newer);
        // Removing the older session must not drop the A009 entry, which now points to the newer
        // session.
        handler.removeSession(older);
        assertSame(newer, handler.findSession("A009"));
    }

    /**
     * Builds a Session proxy whose equals and hashCode go by object identity, so two proxies count
     * as different keys. Every other method returns null.
     */
    private static jakarta.websocket.Session socket()
    {
        return (jakarta.websocket.Session) Proxy.newProxyInstance(LauncherTest.class.getClassLoader(),
                new Class<?>[] { jakarta.websocket.Session.class }, (proxy, method, args) -> switch (method.getName())
                {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }
}

package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.OperatorTest.svc1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueueINTRDR;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class IntrdrTest
{
    @Test
    void writeqTdToAnIntrdrQueuePostsTheDeckAtSyncpoint() throws Exception
    {
        // The handler runs on the server's thread while the test thread reads the list, hence a
        // thread-safe list.
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jes/submit", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            // The example's queue.JOBQ names the intrdr; point it at this listener before svc1 first uses it.
            TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "sub1", null);
            env.setParameter("queue.JOBQ", "intrdr:http://127.0.0.1:" + server.getAddress().getPort() + "/jes/submit");
            env.obtainTransactionQueue("JOBQ");

            // The semicolon separates the two cards. In the post, each card is followed by CRLF,
            // after the "deck=" prefix.
            assertEquals("NORMAL", svc1("SUBMIT JOBQ //DEMO JOB;//S1 EXEC PGM=IEFBR14"));
            assertEquals(List.of("deck=//DEMO JOB\r\n//S1 EXEC PGM=IEFBR14\r\n"), posts);
        }
        finally
        {
            // stop(0) shuts the server down at once; it runs in finally so a failed assertion
            // still frees the port.
            server.stop(0);
        }
    }

    @Test
    void aJobPostedBeforeAFailedPostIsNotPostedAgain() throws Exception
    {
        List<String> posts = new CopyOnWriteArrayList<>();
        AtomicBoolean failJ2 = new AtomicBoolean(true);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jes/submit", exchange -> {
            String deck = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(deck);
            // getAndSet returns true only the first time, so only the first J2 post gets 500.
            // Every later post gets 200.
            exchange.sendResponseHeaders(deck.contains("J2") && failJ2.getAndSet(false) ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            TransactionQueueINTRDR queue = new TransactionQueueINTRDR(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/jes/submit", null);
            for (String card : List.of("//J1 JOB", "/*EOF", "//J2 JOB"))
            {
                queue.enq(new QueueMessage(card.getBytes(StandardCharsets.UTF_8)));
            }
            // The first commit posts J1, then fails on J2. The second commit posts J2 again but
            // not J1, which makes three posts in all.
            assertThrows(TransactionException.class, queue::commit);
            queue.commit();
            assertEquals(List.of("deck=//J1 JOB\r\n", "deck=//J2 JOB\r\n", "deck=//J2 JOB\r\n"), posts);
        }
        finally
        {
            server.stop(0);
        }
    }
}

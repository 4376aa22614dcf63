package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.OperatorTest.svc1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class IntrdrTest
{
    @Test
    void writeqTdToAnIntrdrQueuePostsTheDeckAtSyncpoint() throws Exception
    {
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jes/submit", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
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

            assertEquals("NORMAL", svc1("SUBMIT JOBQ //DEMO JOB;//S1 EXEC PGM=IEFBR14"));
            assertEquals(List.of("deck=//DEMO JOB\r\n//S1 EXEC PGM=IEFBR14\r\n"), posts);
        }
        finally
        {
            server.stop(0);
        }
    }
}

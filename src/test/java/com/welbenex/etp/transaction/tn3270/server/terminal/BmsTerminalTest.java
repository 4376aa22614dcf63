package com.welbenex.etp.transaction.tn3270.server.terminal;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.Launcher;
import com.welbenex.etp.transaction.config.EnvironmentSetupServletContextListener;
import com.welbenex.etp.transaction.tn3270.TN3270TestServer;
import com.welbenex.etp.transaction.tn3270.server.TMServer;

/**
 * TMServer external_tn3270 in a JVM of its own as the 3270 front end of the ETP web application, s3270 its terminal.
 */
class BmsTerminalTest
{
    @Test
    void bmsTransactionRunsThroughEtpsServlet() throws Exception
    {
        assumeTrue(S3270.isInstalled(), "s3270 is not installed");
        // the web application starts and stops its environment as in a JVM of its own
        EnvironmentSetupServletContextListener.alreadySetup = false;
        EnvironmentSetupServletContextListener.alreadyShutdown = false;
        // Port 0 makes Tomcat choose its port, and the connector's local port then goes into
        // etp-servlet-url.
        Tomcat tomcat = Launcher.start(0);
        Path log = Files.createTempFile("tn3270bms", ".log");
        Path config = Files.createTempFile("tn3270bms", ".properties");
        Process server = null;
        try
        {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(TN3270TestServer.SAMPLE))
            {
                props.load(in);
            }
            int port = TN3270TestServer.freePort();
            props.setProperty("terminal-port", String.valueOf(port));
            props.setProperty("etp-servlet-url",
                "http://localhost:" + tomcat.getConnector().getLocalPort() + "/tenant/servlet");
            try (OutputStream out = new FileOutputStream(config.toFile()))
            {
                props.store(out, null);
            }
            // The child runs with the same java and class path as this JVM. It gets the
            // configuration only through -Dtn3270.config.
            server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dtn3270.config=" + config, TMServer.class.getName(),
                "external_tn3270").redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // The log is polled for up to 400 × 50 ms = 20 seconds. The loop ends either way, and
            // the logon below then shows whether startup succeeded.
            for (int i = 0; i < 400 && !Files.readString(log).contains("startup successful"); i++)
            {
                Thread.sleep(50);
            }

            try (S3270 terminal = new S3270())
            {
                // The LU name BMS1 goes before the @ in the s3270 host string.
                terminal.logon("BMS1@127.0.0.1:" + port, "USER1");
                // the example BMS transaction typed on the session page shows its map, the cursor on NAME
                terminal.cmd("String(\"bms1\")");
                terminal.enter();
                String screen = terminal.await("TYPE A NAME AND PRESS ENTER");
                assertTrue(screen.contains("WELBENEX BMS DEMO - HELLO"), screen);
                // s3270 counts rows and columns from 0, so 4 16 means row 5, column 17.
                assertTrue(terminal.cmd("Query(Cursor)").contains("4 16"));
                for (String name : new String[] { "Alice", "Bob" })
                {
                    terminal.cmd("EraseEOF()");
                    terminal.cmd("String(\"" + name + "\")");
                    terminal.enter();
                    screen = terminal.await("HELLO, " + name + "!");
                    // The trailing space shows that the field ends after the name, with nothing
                    // left over from the longer name Alice.
                    assertTrue(screen.contains("YOUR NAME:     " + name + " "), screen);
                }
                // PF3 ends it: its text on the session page
                terminal.cmd("PF(3)");
                screen = terminal.await("BMSDEMO ENDED");
                assertTrue(screen.contains("Command ===>"), screen);

                // ETP's error text on the session page: unknown transactions (one typed with a space), an abend (its error page); bms1 runs after each
                for (String[] input : new String[][] { { "a b", "RESP(TRANSIDERR=28)" }, { "nosu", "RESP(TRANSIDERR=28)" }, { "bms1", "TYPE A NAME" },
                    { "ABEND", "ABCODE(DEMO) (ABEND DEMO" }, { "bms1", "TYPE A NAME" } })
                {
                    terminal.cmd("String(\"" + input[0] + "\")");
                    terminal.enter();
                    screen = terminal.await(input[1]);
                    assertTrue(screen.contains(input[1]), screen);
                }
            }
            // SIGTERM: the shutdown hook lets the server shut down to its end
            server.destroy();
            // The test waits for the shutdown hook to finish before it reads the last lines of the
            // log.
            server.waitFor();
            assertTrue(Files.readString(log).contains("finished"), Files.readString(log));
        }
        finally
        {
            // Destroying a process that has already ended has no effect. This call covers an
            // assertion failing before the shutdown above.
            if (server != null)
            {
                server.destroy();
                server.waitFor();
            }
            tomcat.stop();
            tomcat.destroy();
            Files.deleteIfExists(log);
            Files.deleteIfExists(config);
        }
    }
}

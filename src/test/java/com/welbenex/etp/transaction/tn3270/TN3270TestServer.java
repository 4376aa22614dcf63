package com.welbenex.etp.transaction.tn3270;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.ObjectName;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.server.TMServer;

/**
 * The README's sample configuration with a free terminal port and IMS Connect port, a program folder holding the example program DEMO in
 * a jar and an H2 database for the programs, read once for all tests, and the TM Server started from it in this JVM.
 */
public final class TN3270TestServer
{
    public static final String SAMPLE = "examples/src/main/resources/tn3270/tn3270.properties";

    /** the database of provide-db-connection, with the table of the example program */
    public static final String DB_URL = "jdbc:h2:mem:tn3270;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:tn3270/demo.sql'";

    public static final String MBEAN = "com.welbenex.etp.transaction.tn3270.admin:type=Management";

    private static int port;

    private static int imsConnectPort;

    private TN3270TestServer()
    {
    }

    /** @return the terminal port of the configuration read */
    public static synchronized int configure() throws Exception
    {
        // Only the first call in a JVM writes a configuration. Every later call returns the same
        // port, so all tests share one configuration.
        if (port == 0)
        {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(SAMPLE))
            {
                props.load(in);
            }
            // The sockets that chose these ports are closed again at once, so another process can
            // take a port before the server binds it.
            port = freePort();
            props.setProperty("terminal-port", String.valueOf(port));
            imsConnectPort = freePort();
            props.setProperty("imsconnect-port", String.valueOf(imsConnectPort));
            Path lib = Files.createTempDirectory("tn3270lib");
            lib.toFile().deleteOnExit();
            // deleteOnExit deletes in reverse order of registration, so the jar goes first and its
            // folder is empty by the time it is deleted.
            Path jar = lib.resolve("demo.jar");
            jar.toFile().deleteOnExit();
            // The compiled example program must be on the system class path. Its jar entry keeps
            // the package path of the class.
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream program = ClassLoader.getSystemResourceAsStream("cc/heirloom/cobol/demo.class"))
            {
                out.putNextEntry(new JarEntry("cc/heirloom/cobol/demo.class"));
                program.transferTo(out);
            }
            props.setProperty("cobol-path", lib.toString());
            props.setProperty("provide-db-connection", "true");
            props.setProperty("db-driver", "org.h2.Driver");
            props.setProperty("db-url", DB_URL);
            Path config = Files.createTempFile("tn3270", ".properties");
            config.toFile().deleteOnExit();
            try (OutputStream out = new FileOutputStream(config.toFile()))
            {
                props.store(out, null);
            }
            // The property names the written file, and it is set before getInitInstance is first
            // called.
            System.setProperty(ConfigurationHandler.CONFIG_FILE_PROPERTY, config.toString());
            ConfigurationHandler.getInitInstance();
        }
        return port;
    }

    /** @return a port that no server of this machine listens on now */
    public static int freePort() throws Exception
    {
        // Port 0 makes the system choose a free port, and closing the socket releases it for the
        // server.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** @return the IMS Connect port of the configuration read */
    public static int imsConnectPort()
    {
        return imsConnectPort;
    }

    /** @return the terminal port of the running server */
    public static synchronized int start() throws Exception
    {
        configure();
        // The method is synchronized, so two tests cannot both find no instance and start two
        // servers.
        if (TMServer.getInstance() == null)
        {
            // The thread is a daemon so that it does not keep the JVM running after the tests.
            Thread server = new Thread(() -> TMServer.main(new String[0]), "TMServer");
            server.setDaemon(true);
            server.start();
            ObjectName name = new ObjectName(MBEAN);
            long end = System.currentTimeMillis() + 20000;
            // The registered management MBean is taken as the sign that the server is up. It is
            // polled every 50 ms for at most 20 seconds.
            while (!ManagementFactory.getPlatformMBeanServer().isRegistered(name))
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new IllegalStateException("TMServer did not start");
                }
                Thread.sleep(50);
            }
        }
        return port;
    }
}

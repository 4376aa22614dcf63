package com.welbenex.etp.transaction.tn3270.server.terminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.tn3270.TN3270TestServer;
import com.welbenex.etp.transaction.tn3270.admin.ConfigData;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

/**
 * TN3270E device type negotiation and the LU rules of the sample configuration (free-ip-position 4,
 * make-lun-unique).
 */
class IACHandlerTest
{
    private static final int IAC = 255, SB = 250, SE = 240, TN3270E = 40;

    @Test
    void assignsLuNamesByTheConfiguredRules() throws Exception
    {
        int port = startWithoutLus();
        try (Client a = new Client(port); Client b = new Client(port); Client c = new Client(port);
            Client d = new Client(port))
        {
            // no LU asked for: LU and the last byte of 127.0.0.1; the next one is made unique
            assertEquals("LU001", a.requestDevice(null));
            assertEquals("LU00101", b.requestDevice(null));
            assertEquals("TEST1", c.requestDevice("test1"));
            // REJECT REASON INV-NAME
            assertEquals("REJECT 3", d.requestDevice("LONGNAME9"));
        }
    }

    @Test
    void refusesTerminalsOverMaxLunSessions() throws Exception
    {
        int port = startWithoutLus();
        ConfigData config = ConfigurationHandler.getInstance().getConfigData();
        try (Client a = new Client(port); Client b = new Client(port))
        {
            assertEquals("MAX1", a.requestDevice("MAX1"));
            config.setMaxLunSessions(IACHandler.getKnownLuCount());
            b.send(IAC, SB, TN3270E, 2, 7);
            b.send("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII));
            b.send(IAC, SE);
            // closed by the server (with a reset, as sessions linger 0 seconds)
            assertEquals(-1, b.readOrEnd());
            assertTrue(IACHandler.getKnownLuSnapshot().contains("MAX1"));
        }
        finally
        {
            config.setMaxLunSessions(-1);
        }
    }

    /** @return the port of the server, once the terminals of other tests are gone */
    private static int startWithoutLus() throws Exception
    {
        int port = TN3270TestServer.start();
        long end = System.currentTimeMillis() + 10000;
        while (IACHandler.getKnownLuCount() > 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(0, IACHandler.getKnownLuCount());
        return port;
    }

    /** a terminal that negotiates TN3270E byte by byte */
    private static class Client implements AutoCloseable
    {
        private final Socket socket;

        private final DataInputStream in;

        Client(int port) throws IOException
        {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            assertArrayEquals(new byte[] { (byte) IAC, (byte) 253, TN3270E }, read(3));
            send(IAC, 251, TN3270E);
            // SEND DEVICE-TYPE
            assertArrayEquals(new byte[] { (byte) IAC, (byte) SB, TN3270E, 8, 2, (byte) IAC, (byte) SE }, read(7));
        }

        /** @return the LU connected to or REJECT and the reason */
        String requestDevice(String lu) throws IOException
        {
            send(IAC, SB, TN3270E, 2, 7);
            send("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII));
            if (lu != null)
            {
                send(1);
                send(lu.getBytes(StandardCharsets.US_ASCII));
            }
            send(IAC, SE);
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int previous = 0;
            for (int b = in.read(); !(previous == IAC && b == SE); b = in.read())
            {
                sb.write(b);
                previous = b;
            }
            byte[] answer = sb.toByteArray();
            if (answer[4] == 6)
            {
                return "REJECT " + answer[6];
            }
            String is = new String(answer, 5, answer.length - 6, StandardCharsets.US_ASCII);
            return is.substring(is.indexOf('\u0001') + 1);
        }

        int readOrEnd() throws IOException
        {
            try
            {
                return in.read();
            }
            catch (SocketException e)
            {
                return -1;
            }
        }

        byte[] read(int count) throws IOException
        {
            byte[] data = new byte[count];
            in.readFully(data);
            return data;
        }

        void send(int... data) throws IOException
        {
            for (int b : data)
            {
                socket.getOutputStream().write(b);
            }
        }

        void send(byte[] data) throws IOException
        {
            socket.getOutputStream().write(data);
        }

        @Override
        public void close() throws IOException
        {
            socket.close();
        }
    }
}

/*
 * Runs ProgramManager transactions over small Linkable programs that log what they receive and set
 * up an XCTL, checking that control passes to the named program with the new COMMAREA or channel.
 * Transactions map to program names through transaction settings, and program names map to class
 * names through program settings. RUNS and CHANNELS are static logs; each is written only by the
 * programs of one test, which asserts its exact contents.
 */
package com.welbenex.etp.transaction.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProgramTest
{
    static final List<String> RUNS = new ArrayList<>();
    static final List<String> CHANNELS = new ArrayList<>();

    /** Returns its COMMAREA after an XCTL to SECOND with a new COMMAREA. */
    public static class First implements Linkable
    {
        /**
         * Set by _setTransactionEnvironment, which must run before link because link reads it to
         * set up the XCTL.
         */
        private TransactionEnvironment env;

        public void _setTransactionEnvironment(TransactionEnvironment env)
        {
            this.env = env;
        }

        public byte[] link(CommArea commArea, CommChannel commChannel)
        {
            RUNS.add("first:" + commArea.toText());
            // The XCTL target and its new COMMAREA go to the principal facility, and Second then
            // runs with TO SECOND after First returns.
            env.getPrincipalFacility().setXCTLProgram(new ProgramManager().getProgram(env.getTransactionId(), "second", env));
            env.getPrincipalFacility().setNextCommArea(new CommArea("TO SECOND".getBytes()));
            // This return value is what the caller's COMMAREA reads afterwards.
            return "FROM FIRST".getBytes();
        }

        public void close()
        {
        }
    }

    public static class Second implements Linkable
    {
        public void _setTransactionEnvironment(TransactionEnvironment env)
        {
        }

        public byte[] link(CommArea commArea, CommChannel commChannel)
        {
            RUNS.add("second:" + commArea.toText());
            // A null return leaves the caller's COMMAREA as First left it.
            return null;
        }

        public void close()
        {
        }
    }

    /** XCTLs to program channel2 with a new channel CH2. */
    public static class ToChannel implements Linkable
    {
        private TransactionEnvironment env;

        public void _setTransactionEnvironment(TransactionEnvironment env)
        {
            this.env = env;
        }

        public byte[] link(CommArea commArea, CommChannel commChannel)
        {
            env.getPrincipalFacility().setXCTLProgram(new ProgramManager().getProgram(env.getTransactionId(), "channel2", env));
            env.getPrincipalFacility().setNextCommChannel(new CommChannel("CH2"));
            return null;
        }

        public void close()
        {
        }
    }

    public static class ChannelSeen implements Linkable
    {
        public void _setTransactionEnvironment(TransactionEnvironment env)
        {
        }

        public byte[] link(CommArea commArea, CommChannel commChannel)
        {
            // Logs the channel name, or null when no channel came.
            CHANNELS.add(commChannel == null ? null : commChannel.getName());
            return null;
        }

        public void close()
        {
        }
    }

    /** Initial program launch (as the browser terminal and LinkMessage start a transaction): the XCTL's new channel goes on. */
    @Test
    void xctlPassesItsChannelToTheNextProgram() throws Exception
    {
        // A mutable copy is needed, since Map.of is immutable and the Environment's put and remove
        // would throw on it.
        Map<Object, Object> settings = new HashMap<>(Map.of("transaction.xc03", "channel1",
                "program.channel1", ToChannel.class.getName(), "program.channel2", ChannelSeen.class.getName()));
        Environment environment = new Environment()
        {
            public Object get(Object key)
            {
                return settings.get(key);
            }

            public Object put(Object key, Object value)
            {
                return settings.put(key, value);
            }

            public Object remove(Object key)
            {
                return settings.remove(key);
            }

            public String getAllEnvironmentKeyValuePairs()
            {
                return settings.toString();
            }
        };
        BridgeFacility facility = new DefaultBridgeFacility("APPL", "SYS", "U", "xc03", null, null, "S ");
        // The transaction starts with channel CH1, and ToChannel's XCTL must deliver CH2 to
        // ChannelSeen instead.
        new ProgramManager().getTransaction("xc03", environment, facility, null, null).link(null, new CommChannel("CH1"), true);
        assertEquals(List.of("CH2"), CHANNELS);
    }

    @Test
    void linkRunsTheProgramAndFollowsItsXctl() throws Exception
    {
        com.welbenex.etp.transaction.services.TransactionEnvironment env =
            com.welbenex.etp.transaction.services.TransactionEnvironment.buildSimpleTransactionEnvironment("U", "xc01", null);
        // xc01 maps to program first, and program first and program second map to the two classes
        // above.
        env.setParameter("transaction.xc01", "first");
        env.setParameter("program.first", First.class.getName());
        env.setParameter("program.second", Second.class.getName());

        CommArea commArea = new CommArea("IN".getBytes());
        new ProgramManager().getTransaction("xc01", env).link(commArea);
        assertEquals(List.of("first:IN", "second:TO SECOND"), RUNS);
        // Second got TO SECOND, yet the caller still sees First's return value.
        assertEquals("FROM FIRST", commArea.toText());
    }

    @Test
    void unknownTransactionsAndProgramsAreReported() throws Exception
    {
        com.welbenex.etp.transaction.services.TransactionEnvironment env =
            com.welbenex.etp.transaction.services.TransactionEnvironment.buildSimpleTransactionEnvironment("U", "xc02", null);
        env.setParameter("transaction.xc02", "nosuch");
        env.setParameter("program.broken", "com.welbenex.NoSuchClass");
        // zzzz has no transaction setting, which gives TRANSIDERR.
        assertEquals(TransactionException.TRANSIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getTransaction("zzzz", env)).getResponseCode());
        // xc02 names program nosuch, which has no program setting, so the result is PGMIDERR.
        assertEquals(TransactionException.PGMIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getTransaction("xc02", env)).getResponseCode());
        // A program whose class cannot be found also gives PGMIDERR.
        assertEquals(TransactionException.PGMIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getProgram("xc02", "broken", env)).getResponseCode());
    }
}

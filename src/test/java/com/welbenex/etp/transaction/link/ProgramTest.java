package com.welbenex.etp.transaction.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProgramTest
{
    static final List<String> RUNS = new ArrayList<>();

    /** Returns its COMMAREA after an XCTL to SECOND with a new COMMAREA. */
    public static class First implements Linkable
    {
        private TransactionEnvironment env;

        public void _setTransactionEnvironment(TransactionEnvironment env)
        {
            this.env = env;
        }

        public byte[] link(CommArea commArea, CommChannel commChannel)
        {
            RUNS.add("first:" + commArea.toText());
            env.getPrincipalFacility().setXCTLProgram(new ProgramManager().getProgram(env.getTransactionId(), "second", env));
            env.getPrincipalFacility().setNextCommArea(new CommArea("TO SECOND".getBytes()));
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
            return null;
        }

        public void close()
        {
        }
    }

    @Test
    void linkRunsTheProgramAndFollowsItsXctl() throws Exception
    {
        com.welbenex.etp.transaction.services.TransactionEnvironment env =
            com.welbenex.etp.transaction.services.TransactionEnvironment.buildSimpleTransactionEnvironment("U", "xc01", null);
        env.setParameter("transaction.xc01", "first");
        env.setParameter("program.first", First.class.getName());
        env.setParameter("program.second", Second.class.getName());

        CommArea commArea = new CommArea("IN".getBytes());
        new ProgramManager().getTransaction("xc01", env).link(commArea);
        assertEquals(List.of("first:IN", "second:TO SECOND"), RUNS);
        assertEquals("FROM FIRST", commArea.toText());
    }

    @Test
    void unknownTransactionsAndProgramsAreReported() throws Exception
    {
        com.welbenex.etp.transaction.services.TransactionEnvironment env =
            com.welbenex.etp.transaction.services.TransactionEnvironment.buildSimpleTransactionEnvironment("U", "xc02", null);
        env.setParameter("transaction.xc02", "nosuch");
        env.setParameter("program.broken", "com.welbenex.NoSuchClass");
        assertEquals(TransactionException.TRANSIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getTransaction("zzzz", env)).getResponseCode());
        assertEquals(TransactionException.PGMIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getTransaction("xc02", env)).getResponseCode());
        assertEquals(TransactionException.PGMIDERR, assertThrows(TransactionException.class,
                () -> new ProgramManager().getProgram("xc02", "broken", env)).getResponseCode());
    }
}

/*
 * Checks named counters through the example svc1 transaction: a counter defined with a maximum of
 * 2 hands out 1 and 2, then refuses.
 */
package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.OperatorTest.svc1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CounterTest
{
    @Test
    void getCounterHandsOutTheValuesUpToTheMaximumThenSuppresses()
    {
        assertEquals("NORMAL", svc1("DEFINE ORDERS 2"));
        assertEquals("1", svc1("GET ORDERS"));
        assertEquals("2", svc1("GET ORDERS"));
        // Past the maximum, GET answers with a RESP code instead of a value.
        assertEquals("RESP=72 RESP2=0", svc1("GET ORDERS"));
        assertEquals("RESP=14 RESP2=0", svc1("DEFINE ORDERS 5"));
        assertEquals("RESP=13 RESP2=0", svc1("GET NOSUCH"));
    }
}

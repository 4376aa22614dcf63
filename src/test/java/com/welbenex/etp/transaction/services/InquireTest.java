package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.OperatorTest.svc1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class InquireTest
{
    @Test
    void inquireProgramBrowseGivesTheProgramNames()
    {
        List<String> names = List.of(svc1("PROGRAMS").split(" "));
        assertTrue(names.containsAll(List.of("svcdemo", "tsqdemo")), names.toString());
        assertTrue(names.stream().noneMatch(name -> name.contains("=") || name.contains(".")), names.toString());
    }

    @Test
    void inquireTdQueueOfAnUnknownQueueIsAQueueIdError()
    {
        assertEquals("RESP=44 RESP2=1", svc1("TDQUEUE NOSUCHQ"));
    }
}

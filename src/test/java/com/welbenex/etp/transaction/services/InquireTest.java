/*
 * Tests INQUIRE commands. The program browse through svc1 must list svcdemo and tsqdemo as bare
 * names, none containing '=' or '.'. An unknown transient data queue gives RESP=44 RESP2=1.
 * INQUIRE FILE on a plain file on disk fills ACCESSMETHOD.
 */
package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.OperatorTest.svc1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InquireTest
{
    @Test
    void inquireProgramBrowseGivesTheProgramNames()
    {
        // svc1 returns the program names separated by single spaces.
        List<String> names = List.of(svc1("PROGRAMS").split(" "));
        assertTrue(names.containsAll(List.of("svcdemo", "tsqdemo")), names.toString());
        assertTrue(names.stream().noneMatch(name -> name.contains("=") || name.contains(".")), names.toString());
    }

    @Test
    void inquireTdQueueOfAnUnknownQueueIsAQueueIdError()
    {
        assertEquals("RESP=44 RESP2=1", svc1("TDQUEUE NOSUCHQ"));
    }

    @Test
    void inquireFileOfADatasetOnDiskFindsIt(@TempDir Path dir) throws Exception
    {
        // This file has no .dcb description beside it, unlike the files in FileControlTest.
        Files.writeString(dir.resolve("CUSTFIL"), "00001ALICE");
        TransactionEnvironment env = TransactionEnvironment.buildSimpleTransactionEnvironment("U", "iq01", null);
        env.setParameter("file.custfil", dir.resolve("CUSTFIL").toString());
        Variable accessMethod = TemporaryStorageControlTest.item(4);
        new File().inquireFile(env, TransactionTags.valueOf(new String[] { "ACCESSMETHOD", "FILE", "INQUIRE" }),
                               new Object[] { accessMethod, "CUSTFIL", null });
        // ACCESSMETHOD comes back as a number in the 4-byte item.
        assertEquals(6, accessMethod.toInt());
    }
}

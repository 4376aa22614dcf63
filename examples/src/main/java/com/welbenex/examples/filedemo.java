/*
 * Example transaction program: a small Java program that stands in for a COBOL program compiled to Java.
 * It works on the file CUSTJDB, which deploy.properties maps to an SQL table (file.custjdb=JDBC:...), and
 * does what this COBOL does, with RESP(WS-RESP) on every command:
 *     EXEC CICS WRITE FILE('CUSTJDB') FROM(REC) RIDFLD(KEY) END-EXEC  for 00003CAROL, 00001ALICE, 00002BOB, 00001AGAIN
 *     EXEC CICS READ FILE('CUSTJDB') INTO(REC) RIDFLD(KEY) END-EXEC   for 00002, then 00009
 *     EXEC CICS STARTBR FILE('CUSTJDB') RIDFLD('00000') GTEQ END-EXEC, READNEXT until ENDFILE, ENDBR
 *     EXEC CICS READ UPDATE RIDFLD('00002') then REWRITE FROM('00002ROBERT')
 *     EXEC CICS DELETE FILE('CUSTJDB') RIDFLD('00003') END-EXEC
 *     EXEC CICS SYNCPOINT END-EXEC
 *     EXEC CICS WRITE FROM('00004DAVE'), SYNCPOINT ROLLBACK, READ RIDFLD('00004')
 * and returns as its COMMAREA what each gave (the record read, or the RESP value), separated by spaces.
 */
package com.welbenex.examples;

import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.services.FileControl;
import com.welbenex.etp.transaction.services.Recovery;

/**
 * Each step appends one entry to result, so the returned COMMAREA lists the outcomes in the order
 * the commands run.
 */
public class filedemo implements Linkable
{
    /**
     * The argument array passed with each tag set lists its values in the tags' alphabetical
     * order. For example, WRITE's FILE, FROM, RIDFLD and WRITE take "CUSTJDB", the record bytes,
     * key and null.
     */
    private static final TransactionTags WRITE = TransactionTags.valueOf(new String[] { "FILE", "FROM", "RIDFLD", "WRITE" });
    private static final TransactionTags READ = TransactionTags.valueOf(new String[] { "FILE", "INTO", "READ", "RIDFLD" });
    private static final TransactionTags READ_UPDATE = TransactionTags.valueOf(new String[] { "FILE", "INTO", "READ", "RIDFLD", "UPDATE" });
    private static final TransactionTags REWRITE = TransactionTags.valueOf(new String[] { "FILE", "FROM", "REWRITE" });
    private static final TransactionTags DELETE = TransactionTags.valueOf(new String[] { "DELETE", "FILE", "RIDFLD" });
    private static final TransactionTags STARTBR = TransactionTags.valueOf(new String[] { "FILE", "GTEQ", "RIDFLD", "STARTBR" });
    private static final TransactionTags READNEXT = TransactionTags.valueOf(new String[] { "FILE", "INTO", "READNEXT", "RIDFLD" });
    private static final TransactionTags ENDBR = TransactionTags.valueOf(new String[] { "ENDBR", "FILE" });
    private static final TransactionTags SYNCPOINT = TransactionTags.valueOf(new String[] { "SYNCPOINT" });
    private static final TransactionTags ROLLBACK = TransactionTags.valueOf(new String[] { "ROLLBACK", "SYNCPOINT" });

    private final FileControl files = new FileControl();
    /**
     * key holds the five-digit record keys, and rec holds records of up to 20 bytes ("00002ROBERT"
     * is 11).
     */
    private final Variable key = field(5);
    private final Variable rec = field(20);
    private final StringBuilder result = new StringBuilder();
    private TransactionEnvironment environment;

    /**
     * Declares a Variable over its own memory of length bytes, starting at offset 0.
     */
    private static Variable field(int length)
    {
        Variable v = new Variable();
        v.declare(new UnbufferedMemory(length, "field"), 0, length, "FIELD", null, null, null, null, null, 0);
        return v;
    }

    @Override
    public void _setTransactionEnvironment(TransactionEnvironment environment)
    {
        this.environment = environment;
    }

    @Override
    public byte[] link(CommArea commArea, CommChannel commChannel)
    {
        // The writes are out of key order. The fourth repeats key 00001, so it is expected to end
        // with a duplicate-record response instead of replacing ALICE.
        for (String record : new String[] { "00003CAROL", "00001ALICE", "00002BOB", "00001AGAIN" })
        {
            // RIDFLD is set from the record's first five characters, so key and record always
            // agree.
            key.fromText(record.substring(0, 5));
            exec(() -> files.write(environment, WRITE, new Object[] { "CUSTJDB", record.getBytes(), key, null }), false);
        }
        read("00002");
        // 00009 is never written, so this entry is a not-found response code, not a record.
        read("00009");
        // With GTEQ, 00000 starts the browse at the lowest key.
        key.fromText("00000");
        exec(() -> files.startBr(environment, STARTBR, new Object[] { "CUSTJDB", null, key, null }), false);
        // Every record read is appended. The loop stops on the first nonzero RESP, which is
        // appended as well, so any error ends the browse just as end of file does.
        while (exec(() -> files.readNext(environment, READNEXT, new Object[] { "CUSTJDB", rec, null, key }), true) == 0)
            ;
        exec(() -> files.endBr(environment, ENDBR, new Object[] { null, "CUSTJDB" }), false);
        key.fromText("00002");
        // REWRITE has no RIDFLD and rewrites the record held by this READ UPDATE, so this read
        // must come first.
        exec(() -> files.read(environment, READ_UPDATE, new Object[] { "CUSTJDB", rec, null, key, null }), true);
        exec(() -> files.rewrite(environment, REWRITE, new Object[] { "CUSTJDB", "00002ROBERT".getBytes(), null }), false);
        key.fromText("00003");
        exec(() -> files.delete(environment, DELETE, new Object[] { null, "CUSTJDB", key }), false);
        // Commits everything so far, so the later ROLLBACK cannot undo it. This call is not
        // wrapped in exec, so an exception it throws leaves link and adds nothing to result.
        new Recovery().syncpoint(environment, SYNCPOINT, new Object[] { null });
        key.fromText("00004");
        exec(() -> files.write(environment, WRITE, new Object[] { "CUSTJDB", "00004DAVE".getBytes(), key, null }), false);
        // Undoes only the write of 00004 made since the syncpoint, so the read below should report
        // not found.
        new Recovery().syncpoint(environment, ROLLBACK, new Object[] { null, null });
        read("00004");
        // trim drops the space appended after the last entry.
        return result.toString().trim().getBytes();
    }

    private void read(String value)
    {
        key.fromText(value);
        exec(() -> files.read(environment, READ, new Object[] { "CUSTJDB", rec, null, key }), true);
    }

    /**
     * Runs a command and notes its RESP value, or the record read when it is NORMAL and one was read.
     */
    private int exec(Runnable command, boolean reads)
    {
        int resp = 0;
        // Cleared first, so a record left by an earlier command is never reported for this one.
        rec.fromText("");
        try
        {
            command.run();
        }
        catch (TransactionException e)
        {
            // Only a TransactionException becomes a RESP value; any other exception propagates out
            // of link.
            resp = e.getResponseCode();
        }
        // trim removes the padding of the 20-byte field, e.g. "00002BOB" rather than "00002BOB"
        // followed by 12 spaces.
        result.append(resp == 0 && reads ? rec.toText().trim() : String.valueOf(resp)).append(' ');
        return resp;
    }

    @Override
    public void close()
    {
    }
}

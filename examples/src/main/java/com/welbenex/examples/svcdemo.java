/*
 * Example transaction program: a small Java program that stands in for a COBOL program compiled to Java.
 * It runs the EXEC CICS service command that its COMMAREA names and returns the answer in the COMMAREA
 * (the value, the names, or RESP=n RESP2=m for a condition, as RESP() would give the COBOL program):
 *     OPERATOR text          WRITE OPERATOR TEXT(text)
 *     ROUTE n text           WRITE OPERATOR TEXT(text) ROUTECODES(n) NUMROUTES(1)
 *     DEFINE counter max     DEFINE COUNTER(counter) MINIMUM(1) MAXIMUM(max)
 *     GET counter            GET COUNTER(counter) VALUE(value)
 *     PROGRAMS               INQUIRE PROGRAM START, NEXT until END, END
 *     TDQUEUE queue          INQUIRE TDQUEUE(queue)
 *     SUBMIT queue a;b;...   WRITEQ TD QUEUE(queue) FROM(a), FROM(b), ...
 */
package com.welbenex.examples;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.services.Counter;
import com.welbenex.etp.transaction.services.Operator;
import com.welbenex.etp.transaction.services.Program;
import com.welbenex.etp.transaction.services.TDQueueManagement;
import com.welbenex.etp.transaction.services.TransientDataControl;

/**
 * Runs one EXEC CICS service command, chosen by the first word of the COMMAREA text, and returns a
 * short text answer. link splits the text, gets the service from the environment set by
 * _setTransactionEnvironment, and passes it a tag set plus an argument array. The programs helper
 * runs a START, NEXT, END program browse. A TransactionException from a service call becomes a
 * RESP/RESP2 answer instead of leaving link.
 */
public class svcdemo implements Linkable
{
    private TransactionEnvironment environment;

    private static TransactionTags tags(String... names)
    {
        // Callers list the names alphabetically. Each argument array they pass holds its values in
        // that same order, with null at names that take no value, e.g. COUNTER, GET, VALUE matches
        // { name, null, value }.
        return TransactionTags.valueOf(names);
    }

    @Override
    public void _setTransactionEnvironment(TransactionEnvironment environment)
    {
        this.environment = environment;
    }

    @Override
    public byte[] link(CommArea commArea, CommChannel commChannel)
    {
        // There are two splits because commands need different pieces. command keeps everything
        // after the first space as one piece, so OPERATOR text may contain spaces. words gives the
        // command, one argument and the rest, e.g. "ROUTE 2 DISK FULL" gives "ROUTE", "2" and
        // "DISK FULL".
        String[] command = commArea.toText().trim().split(" ", 2);
        String[] words = commArea.toText().trim().split(" ", 3);
        // Stays NORMAL for commands that succeed and return no value.
        String answer = "NORMAL";
        try
        {
            switch (command[0])
            {
                case "OPERATOR":
                    environment.obtainService(Operator.class).writeOperator(environment,
                            tags("OPERATOR", "TEXT", "WRITE"), new Object[] { null, command[1], null });
                    break;
                case "ROUTE":
                    environment.obtainService(Operator.class).writeOperator(environment,
                            tags("NUMROUTES", "OPERATOR", "ROUTECODES", "TEXT", "WRITE"),
                            new Object[] { 1, null, new byte[] { Byte.parseByte(words[1]) }, words[2], null });
                    break;
                case "DEFINE":
                    environment.obtainService(Counter.class).defineCounter(environment,
                            tags("COUNTER", "DEFINE", "MAXIMUM", "MINIMUM"), new Object[] { words[1], null, words[2], 1 });
                    break;
                case "GET":
                    // Eight-byte receiving field for VALUE, read back as a long.
                    Variable value = new Variable(new byte[8]);
                    environment.obtainService(Counter.class).getCounter(environment, tags("COUNTER", "GET", "VALUE"),
                            new Object[] { words[1], null, value });
                    answer = String.valueOf(value.toLong());
                    break;
                case "PROGRAMS":
                    answer = programs();
                    break;
                case "TDQUEUE":
                    environment.obtainService(TDQueueManagement.class).inquireTdQueue(environment,
                            tags("INQUIRE", "TDQUEUE"), new Object[] { null, words[1] });
                    break;
                case "SUBMIT":
                    // Each semicolon-separated piece is a separate record, so "SUBMIT JOBQ A;B"
                    // writes A and then B to queue JOBQ.
                    for (String record : words[2].split(";"))
                    {
                        environment.obtainService(TransientDataControl.class).write(environment,
                                tags("FROM", "QUEUE", "TD", "WRITEQ"), new Object[] { record, words[1], null, null });
                    }
                    break;
                default:
                    answer = "UNKNOWN COMMAND " + command[0];
            }
        }
        catch (TransactionException e)
        {
            // Also receives any condition other than END that programs rethrows.
            answer = "RESP=" + e.getResponseCode() + " RESP2=" + e.getResponseCode2();
        }
        // Encoded with the platform default charset.
        return answer.getBytes();
    }

    private String programs()
    {
        Program program = environment.obtainService(Program.class);
        // START opens the browse that the NEXT calls below read. The browse finishes by raising
        // the END condition, which lands in the catch.
        program.inquireProgram(environment, tags("INQUIRE", "PROGRAM", "START"), new Object[] { null, null, null });
        StringBuilder names = new StringBuilder();
        try
        {
            while (true)
            {
                // A fresh eight-byte field receives each program name. Trimmed names are joined by
                // single spaces, e.g. "PROGA PROGB".
                Variable name = new Variable(new byte[8]);
                program.inquireProgram(environment, tags("INQUIRE", "NEXT", "PROGRAM"), new Object[] { null, null, name });
                names.append(names.length() > 0 ? " " : "").append(name.toText().trim());
            }
        }
        catch (TransactionException e)
        {
            // Only END means the browse finished. Any other condition is rethrown, and then the
            // END browse call below is not made.
            if (e.getResponseCode() != TransactionException.END)
            {
                throw e;
            }
        }
        program.inquireProgram(environment, tags("END", "INQUIRE", "PROGRAM"), new Object[] { null, null, null });
        return names.toString();
    }

    @Override
    public void close()
    {
    }
}

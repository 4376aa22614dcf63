package com.welbenex.etp.transaction.bridge;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The task that runs a transaction: its number, start time, transaction, terminal and start code.
 */
public class DefaultTaskInfo implements TaskInfo, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Task numbers of this JVM, used when no counter is bound in the naming context.
     */
    private static final AtomicInteger TASK_COUNTER = new AtomicInteger();

    private final String transactionId;
    private final String terminalId;
    private final String startCode;
    /**
     * 0 until initializeTaskNumberUsingJNDI runs.
     */
    private int taskNumber;
    private GregorianCalendar taskStartTime;

    public DefaultTaskInfo(String transactionId, String terminalId, String startCode)
    {
        this.transactionId = transactionId;
        this.terminalId = terminalId;
        this.startCode = startCode;
    }

    /**
     * Takes the next task number from the AtomicInteger bound under counterName in the naming context,
     * shared by the application, or from this JVM's counter when none is bound.
     */
    public void initializeTaskNumberUsingJNDI(Context context, String counterName)
    {
        AtomicInteger counter = TASK_COUNTER;
        // A null context, a name that is not bound, or an object that is not an AtomicInteger all
        // fall back to this JVM's counter.
        if (context != null)
        {
            try
            {
                Object bound = context.lookup(counterName);
                if (bound instanceof AtomicInteger)
                {
                    counter = (AtomicInteger) bound;
                }
            }
            catch (NamingException e)
            {
                // no counter bound: use this JVM's
            }
        }
        // Numbers run 1 to 99999 and then wrap. For example, 99998 gives 99999 and the next call
        // gives 1; a fresh counter at 0 gives 1. updateAndGet may retry the lambda under
        // contention, so it must stay free of side effects.
        taskNumber = counter.updateAndGet(n -> n >= 99999 ? 1 : n + 1);
    }

    public void setTaskStartTime(GregorianCalendar taskStartTime)
    {
        this.taskStartTime = taskStartTime;
    }

    @Override
    public String getStartCode()
    {
        return startCode;
    }

    @Override
    public int getTaskNumber()
    {
        return taskNumber;
    }

    @Override
    public String getTerminalId()
    {
        return terminalId;
    }

    @Override
    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * @return true when the task was started from a terminal (start code TD)
     */
    @Override
    public boolean isTerminalInitiatedTask()
    {
        // Any start code beginning with T counts, for example TD; a null start code gives false.
        return startCode != null && startCode.startsWith("T");
    }
}

/*
 * Holds a fixed snapshot of one started transaction: its transaction id, the id of the thread that
 * runs it, and its start date and time. All three values are final and set once in the
 * constructor, so an instance never changes after creation.
 */
package com.welbenex.etp.transaction.services;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A transaction started by EXEC CICS START, as the terminal page lists it.
 */
public class StartedTaskInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String transId;
    private final long threadId;
    private final LocalDateTime startDateTime;

    public StartedTaskInfo(String transId, long threadId, LocalDateTime startDateTime)
    {
        this.transId = transId;
        this.threadId = threadId;
        this.startDateTime = startDateTime;
    }

    public String getTransId()
    {
        return transId;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public LocalDateTime getStartDateTime()
    {
        return startDateTime;
    }
}

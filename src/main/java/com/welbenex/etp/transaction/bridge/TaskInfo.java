package com.welbenex.etp.transaction.bridge;

/**
 * Information about the task that runs the current transaction.
 */
public interface TaskInfo
{
    /**
     * @return the CICS start code (TD terminal input, S/SD start, D/DS distributed program link, U user)
     */
    String getStartCode();

    int getTaskNumber();

    String getTerminalId();

    String getTransactionId();

    /**
     * True when the start code marks a task started from a terminal.
     */
    boolean isTerminalInitiatedTask();
}

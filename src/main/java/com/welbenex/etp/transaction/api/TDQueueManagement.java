package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the TDQueueManagement service that programs call.
 */
public interface TDQueueManagement extends TransactionService
{
    /**
     * INQUIRE, SET and DISCARD TDQUEUE; each operand sits at its tag's index.
     */
    void inquireTdQueue(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void setTdQueue(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void discardTdQueue(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
}

package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Program service that programs call.
 */
public interface Program extends TransactionService
{
    /**
     * INQUIRE, SET and DISCARD PROGRAM; params holds the operand for each tag at the same index.
     */
    void inquireProgram(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void setProgram(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void discardProgram(TransactionEnvironment environment, TransactionTags tags, Object[] params);
}

package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Transaction service that programs call.
 */
public interface Transaction extends TransactionService
{
    /**
     * INQUIRE, SET and DISCARD TRANSACTION; each operand stands at its tag's index.
     */
    void inquireTransaction(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
    void setTransaction(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
    void discardTransaction(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}

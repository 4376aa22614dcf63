package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Operator service that programs call.
 */
public interface Operator extends TransactionService
{
    /**
     * WRITE OPERATOR; operands stand in args at the index of their tag.
     */
    void writeOperator(TransactionEnvironment env, TransactionTags tags, Object[] args);
    void issueDfhwto(TransactionEnvironment env, TransactionTags tags, Object[] args);
    void transactionMessage(TransactionEnvironment env, TransactionTags tags, Object[] args);
}

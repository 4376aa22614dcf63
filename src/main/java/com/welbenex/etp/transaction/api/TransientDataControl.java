package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the TransientDataControl service that programs call.
 */
public interface TransientDataControl extends TransactionService
{
    /**
     * DELETEQ TD, READQ TD and WRITEQ TD; each operand stands at the index of its tag.
     */
    void delete(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
    void read(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
    void write(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}

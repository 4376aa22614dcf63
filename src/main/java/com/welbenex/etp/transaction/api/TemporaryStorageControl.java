package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the TemporaryStorageControl service that programs call.
 */
public interface TemporaryStorageControl extends TransactionService
{
    /**
     * DELETEQ TS, READQ TS and WRITEQ TS; each operand stands at the index of its tag.
     */
    void delete(TransactionEnvironment environment, TransactionTags parmTags, Object[] parmValues);
    void read(TransactionEnvironment environment, TransactionTags parmTags, Object[] parmValues);
    void write(TransactionEnvironment environment, TransactionTags parmTags, Object[] parmValues);
}

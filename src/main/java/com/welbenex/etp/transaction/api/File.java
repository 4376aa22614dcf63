package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the File service that programs call.
 */
public interface File extends TransactionService
{
    /**
     * INQUIRE, SET and DISCARD FILE; tagValues holds the operand for each tag at the same index.
     */
    void inquireFile( final TransactionEnvironment te, TransactionTags tags, Object[] tagValues);
    void setFile( TransactionEnvironment te, TransactionTags tags, Object[] tagValues);
    void discardFile( TransactionEnvironment te, TransactionTags tags, Object[] tagValues);
}

/*
 * Declares the temporary storage resource commands, each taking the task's environment, the
 * command's tags and their values; an implementation is a TransactionService.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the TSManagement service that programs call.
 */
public interface TSManagement extends TransactionService
{
    void inquireTsQueue(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void setTsQueue(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void inquireTsQName(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void setTSQName(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void inquireTsPool(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void inquireTsModel(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    /**
     * Only the model can be discarded here; queues and queue names have inquire and set, the pool
     * only inquire.
     */
    void discardTsModel(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
}

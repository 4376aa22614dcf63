/*
 * Declares the file control commands, each taking the calling task's environment, the command's
 * tags and their values; an implementation is a TransactionService reachable through
 * TransactionEnvironment.obtainService.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the FileControl service that programs call.
 */
public interface FileControl extends TransactionService
{
    /**
     * delete, read and write match TemporaryStorageControl's signatures exactly, so a class
     * implementing both interfaces serves both with the same three methods.
     */
    void delete(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void read(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void write(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void startBr(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void endBr(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void readNext(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void readPrev(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void resetBr(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void rewrite(TransactionEnvironment env, TransactionTags tags, Object[] params);
    void unlock(TransactionEnvironment env, TransactionTags tags, Object[] params);
}

/*
 * Declares the batch data interchange commands. An implementation is a TransactionService, so it
 * can be obtained through TransactionEnvironment.obtainService and also answers the task's
 * prepare, commit, rollback, end and abend.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the BatchDataInterchange service that programs call.
 */
public interface BatchDataInterchange extends TransactionService
{
    void abort(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void add(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void end(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void erase(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void note(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void query(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void receive(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void replace(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    void send(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    /**
     * A plain overload of Object.wait, told apart by its parameters; calling it needs no monitor
     * and leaves Object.wait untouched.
     */
    void wait(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
    /**
     * Unlike the commands, takes no task environment, tags or values.
     */
    String getDestinationId();
}

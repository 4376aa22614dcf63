package com.welbenex.etp.transaction.api;

/**
 * A service of the transaction environment: it takes part in the life cycle of each transaction that uses it.
 */
public interface TransactionService
{
    /**
     * Called once, when the environment first hands out the service, before any life-cycle call.
     */
    void initialize(TransactionEnvironment environment);

    void prepare();

    void abort();

    void commit();

    void rollback();

    void end();

    void abend();

    void dump(TransactionEnvironment environment, TransactionTags tags, Object[] parameters);
}

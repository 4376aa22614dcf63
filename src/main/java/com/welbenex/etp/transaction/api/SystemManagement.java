package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the SystemManagement service that programs call.
 */
public interface SystemManagement extends TransactionService
{
    /**
     * INQUIRE SYSTEM and SET SYSTEM; operands sit at their tags' indexes.
     */
    void inquireSystem(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
    void setSystem(TransactionEnvironment tranenv, TransactionTags tags, Object[] params);
}

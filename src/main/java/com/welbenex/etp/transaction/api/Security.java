/*
 * Declares the security commands, among them signing on and off, changing and verifying a password
 * and querying security, each taking the task's environment, the command's tags and their values.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Security service that programs call.
 */
public interface Security extends TransactionService
{
    void changePassword(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void querySecurity(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void signOff(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void signOn(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void verifyPassword(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void performSecurity(TransactionEnvironment environment, TransactionTags tags, Object[] params);
}

/*
 * Declares the distributed processing commands a program can issue, each given the calling task's
 * environment, the command's tags and their values. An implementation is a TransactionService,
 * obtainable through TransactionEnvironment.obtainService, so besides these commands it also takes
 * part in the task's prepare, commit, rollback, end and abend.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the DistributedProcessing service that programs call.
 */
public interface DistributedProcessing extends TransactionService
{
    void allocate(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void buildAttach(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void connectProcess(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void converse(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void extractAttach(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void extractAttributes(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void extractLogonMsg(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void extractProcess(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void extractTCT(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void free(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    /**
     * A command with tags and values, distinct from the no-argument abend() that every
     * TransactionService declares for the task's life cycle.
     */
    void issueAbend(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueConfirmation(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueCopy(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueDisconnect(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueEndFile(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueEndOutput(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueEods(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueEraseAup(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueError(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueLoad(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issuePass(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issuePrepare(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issuePrint(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueReset(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void issueSignal(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void point(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    /**
     * receive and send have exactly the signatures of BatchDataInterchange's, so a class
     * implementing both interfaces has a single receive and a single send serving both.
     */
    void receive(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void send(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    /**
     * The wait commands carry distinct names; unlike BatchDataInterchange.wait, none of them
     * overloads Object.wait.
     */
    void waitSignal(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void waitTerminal(TransactionEnvironment environment, TransactionTags tags, Object[] params);
    void waitConvid(TransactionEnvironment environment, TransactionTags tags, Object[] params);
}

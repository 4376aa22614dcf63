/*
 * Declares the web commands that programs issue through EXEC CICS WEB. Each takes the task's
 * environment, the command's option names and the operands that stand at the same positions as
 * those names. An implementation finds an option with TransactionTags.indexOf, which ignores case
 * and answers -1 for an option the command did not name, and then reads the operand at that index.
 */
package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Web service that programs call.
 */
public interface Web extends TransactionService
{
    /**
     * Header browse: STARTBROWSE opens the browse, READNEXT steps through the headers one at a
     * time and ENDBROWSE closes it, while READ asks for one header by name.
     */
    void startBrowseHeader(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readHeader(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readNextHeader(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void endBrowseHeader(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    /**
     * Form fields and, further down, cookies follow the same start, read, read next and end
     * sequence as headers.
     */
    void startBrowseField(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readField(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readNextField(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void endBrowseField(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void startBrowseCookie(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readCookie(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void readNextCookie(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void endBrowseCookie(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void extract(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void receive(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void retrieve(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void send(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void write(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
    void service(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params);
}

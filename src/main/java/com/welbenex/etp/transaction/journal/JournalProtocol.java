package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.services.DefaultTransactionService;

/**
 * A journal that WRITE JOURNALNAME and WRITE OPERATOR write to.
 */
public abstract class JournalProtocol extends DefaultTransactionService {

    /**
     * The number of the last request written.
     */
    protected int reqid;

    /**
     * Write the data to the journal.
     *
     * @return the request number of the write
     */
    public abstract int writeJournal(TransactionEnvironment env, String jtypeid, String data, String prefix,
                                     boolean wait, boolean noSuspend);

    /**
     * Name the journal this protocol writes to.
     */
    public abstract void setReference(String name);

    /**
     * Each protocol must implement this. Sysout ignores every call.
     */
    public abstract void service(TransactionEnvironment env, TransactionTags tags, Object[] data);

    /**
     * Wait until the request is written. Writes are synchronous unless a protocol says otherwise.
     */
    public void waitJournal(TransactionEnvironment env, int reqid) {
    }

    /**
     * @return the operator's reply, or null when the journal cannot take one (the reply has EXPIRED)
     */
    public String getReply(long timeout) {
        // With no operator to ask, the default returns null at once, whatever the timeout. Callers
        // treat that as an EXPIRED reply.
        return null;
    }
}

package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

/**
 * Implement the output of a journal ({@code sysout:<name>}) to the standard output.
 *
 */
// =======================================================================
public class Sysout extends JournalProtocol {

    /**
     * Null until setReference is called. While null, lines start with the transaction part and no
     * name.
     */
    private String name;

    /**
     * Write one line: the journal's name, the transaction, the prefix and the data.
     * An operator reply (!R) is not possible on this device; the reply is EXPIRED.
     **/
    // ------------------------------------------------------
    public int writeJournal(TransactionEnvironment env,
                            String jtypeid, String data, String prefix, boolean wait, boolean noSuspend) {
        // The shared counter goes up before the write, so the first write returns 1. The local
        // copy is the number this call reports and waits on.
        int reqid = ++this.reqid;
        // Example: name LOG, transaction T001, prefix P and data hello give "LOG (EIBTRNSID T001)
        // P:hello".
        System.out.println((name == null ? "" : name + " ") + "(EIBTRNSID " + env.getTransactionId() + ") "
                           + prefix + ':' + data);
        // The base waitJournal returns at once, so wait changes nothing here.
        if(wait) {
            waitJournal(env, reqid);
        }
        return reqid;
    }

    public void setReference(String name) {
        this.name = name;
    }

    public void service(TransactionEnvironment env, TransactionTags tags, Object[] data) {
    }
}//Sysout

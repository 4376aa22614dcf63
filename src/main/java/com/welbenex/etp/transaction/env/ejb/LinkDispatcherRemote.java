package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommStructure;

/**
 * The distributed program link bean: link to a transaction or program, then end its unit of work.
 */
public interface LinkDispatcherRemote {

    CommArea link(String transactionId, String programId, CommArea commArea, CommChannel commChannel,
                  boolean synchronizeOnReturn);

    CommArea link(String transactionId, String programId, CommArea commArea, boolean synchronizeOnReturn);

    CommStructure link(String transactionId, String programId, CommStructure commStructure,
                       boolean synchronizeOnReturn);

    /**
     * These act on the unit of work a link leaves open. The link overloads differ only in the data
     * they pass and return.
     */
    void prepare();

    void abort();

    void commit();

    void rollback();

    void end();

    void abend();
}

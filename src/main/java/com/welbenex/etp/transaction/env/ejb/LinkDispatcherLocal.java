package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

/**
 * The local view of the distributed program link bean: it also links within a caller's transaction.
 */
public interface LinkDispatcherLocal extends LinkDispatcherRemote {

    /**
     * Links programId under transactionId inside the caller's environment, passing both the
     * COMMAREA and the channel.
     */
    CommArea link(String transactionId, String programId, CommArea commArea, CommChannel commChannel,
                  TransactionEnvironment transactionEnvironment);

    /**
     * Same link for callers that pass no channel.
     */
    CommArea link(String transactionId, String programId, CommArea commArea,
                  TransactionEnvironment transactionEnvironment);
}

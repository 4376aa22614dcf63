package com.welbenex.etp.transaction.bridge;

/**
 * A conversation with a partner transaction (APPC/MRO): the distributed transaction processing commands
 * that name a conversation. The int results are the conversation state that STATE returns.
 */
public interface ConversationBridgeFacility extends BridgeFacility
{
    int connectProcess(BridgeProcessData processData);

    int extractAttributes();

    byte[] extractLogonMsg();

    BridgeProcessData extractProcess();

    /**
     * @return the system id (sysid true), terminal id (termid true) or name the net name stands for
     */
    String extractTCT(String netName, boolean sysid, boolean termid);

    int free();

    int issueAbend();

    int issueConfirmation();

    int issueError();

    int issuePrepare();

    int issueSignal();

    /**
     * POINT and WAIT TERMINAL report no conversation state, so unlike the other commands these
     * return nothing.
     */
    void point();

    int waitConvid();

    void waitTerminal();
}

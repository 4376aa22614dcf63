package com.welbenex.etp.transaction.bridge;

/**
 * The options of EXEC CICS CONVERSE: a SEND and the RECEIVE of the answer.
 */
public class BridgeConversationCommand extends BridgeSendTerminalControlCommand
{
    /**
     * These shape the RECEIVE of the answer; the SEND options come from the superclass.
     */
    private int maxLength;
    private boolean noTruncate;

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setNoTruncate(boolean noTruncate)
    {
        this.noTruncate = noTruncate;
    }
}

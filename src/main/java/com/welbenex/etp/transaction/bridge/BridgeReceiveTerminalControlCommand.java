/*
 * Collects the options of one RECEIVE: the caller sets the ones the command named and passes the
 * object to BridgeFacility.receive. As BridgeFacility documents, createBridgeCommand with type 16
 * answers one.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * The options of EXEC CICS RECEIVE on the principal facility or a conversation.
 */
public class BridgeReceiveTerminalControlCommand
{
    /**
     * Each field keeps the Java default (false, 0 or null) until its setter is called, and no
     * setter checks its value.
     */
    private boolean asis;
    private boolean buffer;
    /**
     * A conversation id or session names the conversation to receive from instead of the principal
     * facility.
     */
    private String conversationId;
    private boolean leaveKeyboardLocked;
    private int maxLength;
    private boolean noTruncate;
    private boolean passbook;
    private boolean pseudoBinary;
    private String session;

    public void setASIS(boolean asis)
    {
        this.asis = asis;
    }

    public void setBuffer(boolean buffer)
    {
        this.buffer = buffer;
    }

    public void setConversationId(String conversationId)
    {
        this.conversationId = conversationId;
    }

    public void setLeaveKeyboardLocked(boolean leaveKeyboardLocked)
    {
        this.leaveKeyboardLocked = leaveKeyboardLocked;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setNoTruncate(boolean noTruncate)
    {
        this.noTruncate = noTruncate;
    }

    public void setPassbook(boolean passbook)
    {
        this.passbook = passbook;
    }

    public void setPseudoBinary(boolean pseudoBinary)
    {
        this.pseudoBinary = pseudoBinary;
    }

    public void setSession(String session)
    {
        this.session = session;
    }
}

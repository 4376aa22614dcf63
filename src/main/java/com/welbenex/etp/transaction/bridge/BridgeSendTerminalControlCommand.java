/*
 * Collects the options of one SEND: the caller sets the ones the command named and passes the
 * object to BridgeFacility.send. The BridgeConversationCommand subclass goes to converse instead
 * and adds the maximum length and NOTRUNCATE of the answer received. As BridgeFacility documents,
 * createBridgeCommand with type 0 answers one.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * The options of EXEC CICS SEND on the principal facility or a conversation.
 */
public class BridgeSendTerminalControlCommand
{
    /**
     * The data to send is stored as given, not copied, so the caller and the command share the
     * array.
     */
    private byte[] from;
    /**
     * LENGTH and FLENGTH are kept apart as the command gave them, and neither setter checks them
     * against the length of from.
     */
    private int length;
    private int fLength;
    private boolean asis;
    /**
     * The attach id names a header built with BUILD ATTACH to send ahead of the data.
     */
    private String attachId;
    private boolean commonBuffer;
    private boolean chainNotComplete;
    private boolean confirm;
    /**
     * A conversation id or session sends on that conversation rather than on the principal
     * facility; both stay null when the command names neither.
     */
    private String conversationId;
    private char controlCharacter;
    private boolean definiteResponse;
    private String destination;
    private int erase;
    private boolean fmh;
    private boolean invite;
    private boolean last;
    private String logicalDeviceCode;
    private boolean leaveKeyboardLocked;
    private int lineAddress;
    private boolean passbook;
    private boolean pseudoBinary;
    private String session;
    private boolean structuredFields;
    private boolean wait;

    public void setFrom(byte[] from)
    {
        this.from = from;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setFLength(int fLength)
    {
        this.fLength = fLength;
    }

    public void setASIS(boolean asis)
    {
        this.asis = asis;
    }

    public void setAttachId(String attachId)
    {
        this.attachId = attachId;
    }

    public void setCommonBuffer(boolean commonBuffer)
    {
        this.commonBuffer = commonBuffer;
    }

    public void setChainNotComplete(boolean chainNotComplete)
    {
        this.chainNotComplete = chainNotComplete;
    }

    public void setConfirm(boolean confirm)
    {
        this.confirm = confirm;
    }

    public void setConversationId(String conversationId)
    {
        this.conversationId = conversationId;
    }

    public void setControlCharacter(char controlCharacter)
    {
        this.controlCharacter = controlCharacter;
    }

    public void setDefiniteResponse(boolean definiteResponse)
    {
        this.definiteResponse = definiteResponse;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public void setErase(int erase)
    {
        this.erase = erase;
    }

    public void setFMH(boolean fmh)
    {
        this.fmh = fmh;
    }

    public void setInvite(boolean invite)
    {
        this.invite = invite;
    }

    public void setLast(boolean last)
    {
        this.last = last;
    }

    public void setLogicalDeviceCode(String logicalDeviceCode)
    {
        this.logicalDeviceCode = logicalDeviceCode;
    }

    public void setLeaveKeyboardLocked(boolean leaveKeyboardLocked)
    {
        this.leaveKeyboardLocked = leaveKeyboardLocked;
    }

    public void setLineAddress(int lineAddress)
    {
        this.lineAddress = lineAddress;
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

    public void setStructuredFields(boolean structuredFields)
    {
        this.structuredFields = structuredFields;
    }

    public void setWait(boolean wait)
    {
        this.wait = wait;
    }
}

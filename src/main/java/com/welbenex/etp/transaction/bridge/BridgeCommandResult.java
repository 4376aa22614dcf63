package com.welbenex.etp.transaction.bridge;

/**
 * What a terminal control or conversation command answers: the conversation state, the conversation id,
 * the attention key and cursor position, and the data received.
 */
public class BridgeCommandResult
{
    private final int state;
    private final String conversationId;
    private final char aid;
    private final int cursorPosition;
    /**
     * data is kept and returned as given, not copied.
     */
    private final byte[] data;
    private final boolean truncated;

    /**
     * All fields are final and set only here.
     */
    public BridgeCommandResult(int state, String conversationId, char aid, int cursorPosition, byte[] data,
                               boolean truncated)
    {
        this.state = state;
        this.conversationId = conversationId;
        this.aid = aid;
        this.cursorPosition = cursorPosition;
        this.data = data;
        this.truncated = truncated;
    }

    public int getState()
    {
        return state;
    }

    public String getConversationId()
    {
        return conversationId;
    }

    public char getAID()
    {
        return aid;
    }

    public int getCursorPosition()
    {
        return cursorPosition;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * @return true when the data received was longer than the maximum length asked for
     */
    public boolean isTruncated()
    {
        return truncated;
    }
}

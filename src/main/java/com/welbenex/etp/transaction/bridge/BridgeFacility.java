package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;

/**
 * The principal facility of a transaction: the task it runs in, the program it transfers control to, and
 * the user's security.
 */
public interface BridgeFacility
{
    TaskInfo getCurrentTaskInformation();

    CommArea getNextCommArea();

    void setNextCommArea(CommArea commArea);

    CommChannel getNextCommChannel();

    void setNextCommChannel(CommChannel commChannel);

    /**
     * @return the program that XCTL transfers control to, or null
     */
    Program getXCTLProgram();

    void setXCTLProgram(Program program);

    SecurityInterface getUserSecurityInterface();

    // Terminal control and distributed transaction processing on the principal facility

    BridgeCommandResult allocate(String partner, String sysid, String profile, String session, boolean noQueue);

    void buildAttach(String attachId, BridgeAttachHeaderControlBlock attachHeader);

    /**
     * @return the conversation named by the conversation id or session, or null when there is none
     */
    ConversationBridgeFacility getConversation(String conversationId, String session);

    /**
     * @param type 0 for SEND, 16 for RECEIVE, 32 for CONVERSE
     * @return a {@link BridgeSendTerminalControlCommand}, {@link BridgeReceiveTerminalControlCommand} or
     *         {@link BridgeConversationCommand}
     */
    Object createBridgeCommand(int type);

    /**
     * The caller casts createBridgeCommand's result to the class of the type it asked for.
     */
    BridgeCommandResult converse(BridgeConversationCommand command);

    BridgeCommandResult send(BridgeSendTerminalControlCommand command);

    /**
     * exceptionHashtable is typed Object, so the compiler checks nothing about what is passed.
     */
    BridgeCommandResult receive(BridgeReceiveTerminalControlCommand command, Object exceptionHashtable);

    BridgeAttachHeaderControlBlock extractAttach(String attachId, String conversationId, String session);

    void issueCopy(String terminalId, char controlCharacter, boolean wait);

    void issueDisconnect();

    /**
     * One call covers ISSUE ENDFILE and ISSUE ENDOUTPUT, chosen by the flags.
     */
    void issueEnd(boolean endFile, boolean endOutput);

    void issueEODS();

    void issueEraseAllUnprotectedFields(TransactionEnvironment environment, boolean wait);

    void issueLoad(String program, boolean converse);

    void issuePass(String luName, byte[] from, boolean logonLogmode, String logmode, boolean noQuiesce);

    void issuePrint();

    void waitSignal();
}

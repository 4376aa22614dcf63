/*
 * Serves as the principal facility of a task that runs without a terminal. It holds the task's
 * information, the COMMAREA, channel and program set for the next transfer of control, and the
 * user's security interface. It answers every terminal control and conversation command by
 * throwing a TransactionException with the INVREQ code. DefaultTerminalBridgeFacility extends it
 * for browser terminals, overriding the user id and the task information but keeping those INVREQ
 * answers.
 */
package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;

/**
 * The principal facility of a transaction that no terminal runs: a distributed program link, a started
 * or a start-up transaction.
 */
public class DefaultBridgeFacility implements BridgeFacility
{
    private final String applicationId;
    private final String systemId;
    private final String userId;
    private final TaskRetrieveData[] retrieveData;
    private final DefaultTaskInfo taskInfo;
    /**
     * The next COMMAREA, channel and XCTL program start as null, and each setter replaces its
     * value whole; nothing in this class clears them after a transfer.
     */
    private CommArea nextCommArea;
    private CommChannel nextCommChannel;
    private Program xctlProgram;
    /**
     * This stays null until setUserSecurityInterface is called, and while it is null
     * DefaultTerminalBridgeFacility.signon answers null and signs no one on.
     */
    private SecurityInterface userSecurityInterface;

    /**
     * @param terminalOrQueueId the terminal or TD queue that started the task, or null
     * @param retrieveData the data of EXEC CICS START that RETRIEVE reads, or null
     * @param startCode the CICS start code of the task
     */
    public DefaultBridgeFacility(String applicationId, String systemId, String userId, String transactionId,
                                 String terminalOrQueueId, TaskRetrieveData[] retrieveData, String startCode)
    {
        this.applicationId = applicationId;
        this.systemId = systemId;
        this.userId = userId;
        this.retrieveData = retrieveData;
        // The terminal or queue id becomes the task's terminal id. The task number stays 0 and the
        // start time stays null until initializeTaskNumberUsingJNDI and setTaskStartTime are
        // called on this DefaultTaskInfo.
        this.taskInfo = new DefaultTaskInfo(transactionId, terminalOrQueueId, startCode);
    }

    /**
     * @return the user the task runs for
     */
    public String getUserId()
    {
        // Answers the user given at construction; DefaultTerminalBridgeFacility answers the
        // signed-on user first.
        return userId;
    }

    @Override
    public TaskInfo getCurrentTaskInformation()
    {
        // Answers the same DefaultTaskInfo for the whole life of the facility, so its task number
        // is fixed once it has been set.
        return taskInfo;
    }

    @Override
    public CommArea getNextCommArea()
    {
        return nextCommArea;
    }

    @Override
    public void setNextCommArea(CommArea commArea)
    {
        this.nextCommArea = commArea;
    }

    @Override
    public CommChannel getNextCommChannel()
    {
        return nextCommChannel;
    }

    @Override
    public void setNextCommChannel(CommChannel commChannel)
    {
        this.nextCommChannel = commChannel;
    }

    @Override
    public Program getXCTLProgram()
    {
        return xctlProgram;
    }

    @Override
    public void setXCTLProgram(Program program)
    {
        this.xctlProgram = program;
    }

    @Override
    public SecurityInterface getUserSecurityInterface()
    {
        return userSecurityInterface;
    }

    public void setUserSecurityInterface(SecurityInterface userSecurityInterface)
    {
        this.userSecurityInterface = userSecurityInterface;
    }

    /**
     * @return INVREQ: a task that no terminal runs has no terminal or conversation to serve the command
     */
    private TransactionException notServed(String command)
    {
        // Builds the exception without throwing it, so each command writes throw notServed(...)
        // and the compiler accepts methods that return a value without a return statement. For a
        // transaction ABCD and the command SEND, the message reads: SEND is not valid in
        // transaction ABCD: it has no terminal or conversation.
        return new TransactionException(command + " is not valid in transaction " + taskInfo.getTransactionId()
                                        + ": it has no terminal or conversation", TransactionException.INVREQ);
    }

    @Override
    public BridgeCommandResult allocate(String partner, String sysid, String profile, String session, boolean noQueue)
    {
        throw notServed("ALLOCATE");
    }

    @Override
    public void buildAttach(String attachId, BridgeAttachHeaderControlBlock attachHeader)
    {
        throw notServed("BUILD ATTACH");
    }

    @Override
    public ConversationBridgeFacility getConversation(String conversationId, String session)
    {
        // Throws for any conversation id or session, so no ConversationBridgeFacility can be
        // reached from this facility.
        throw notServed("a conversation command");
    }

    @Override
    public Object createBridgeCommand(int type)
    {
        // Throws for every type, including the 0, 16 and 32 that BridgeFacility documents, so no
        // command object is ever created here.
        throw notServed("a terminal control command");
    }

    @Override
    public BridgeCommandResult converse(BridgeConversationCommand command)
    {
        throw notServed("CONVERSE");
    }

    @Override
    public BridgeCommandResult send(BridgeSendTerminalControlCommand command)
    {
        throw notServed("SEND");
    }

    @Override
    public BridgeCommandResult receive(BridgeReceiveTerminalControlCommand command, Object exceptionHashtable)
    {
        throw notServed("RECEIVE");
    }

    @Override
    public BridgeAttachHeaderControlBlock extractAttach(String attachId, String conversationId, String session)
    {
        throw notServed("EXTRACT ATTACH");
    }

    @Override
    public void issueCopy(String terminalId, char controlCharacter, boolean wait)
    {
        throw notServed("ISSUE COPY");
    }

    @Override
    public void issueDisconnect()
    {
        throw notServed("ISSUE DISCONNECT");
    }

    @Override
    public void issueEnd(boolean endFile, boolean endOutput)
    {
        throw notServed("ISSUE ENDFILE/ENDOUTPUT");
    }

    @Override
    public void issueEODS()
    {
        throw notServed("ISSUE EODS");
    }

    @Override
    public void issueEraseAllUnprotectedFields(TransactionEnvironment environment, boolean wait)
    {
        throw notServed("ISSUE ERASEAUP");
    }

    @Override
    public void issueLoad(String program, boolean converse)
    {
        throw notServed("ISSUE LOAD");
    }

    @Override
    public void issuePass(String luName, byte[] from, boolean logonLogmode, String logmode, boolean noQuiesce)
    {
        throw notServed("ISSUE PASS");
    }

    @Override
    public void issuePrint()
    {
        throw notServed("ISSUE PRINT");
    }

    @Override
    public void waitSignal()
    {
        throw notServed("WAIT SIGNAL");
    }
}

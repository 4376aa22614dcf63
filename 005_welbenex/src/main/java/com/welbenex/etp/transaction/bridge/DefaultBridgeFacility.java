package com.welbenex.etp.transaction.bridge;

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
    private CommArea nextCommArea;
    private CommChannel nextCommChannel;
    private Program xctlProgram;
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
        this.taskInfo = new DefaultTaskInfo(transactionId, terminalOrQueueId, startCode);
    }

    @Override
    public TaskInfo getCurrentTaskInformation()
    {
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
}

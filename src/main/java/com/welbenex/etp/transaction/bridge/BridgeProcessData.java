package com.welbenex.etp.transaction.bridge;

/**
 * The process of CONNECT PROCESS and EXTRACT PROCESS: its name or partner, its PIP data and sync level.
 */
public class BridgeProcessData
{
    private final String processName;
    private final String partner;
    /**
     * pipList is kept and returned as given, not copied.
     */
    private final byte[] pipList;
    private final int syncLevel;

    public BridgeProcessData(String processName, String partner, byte[] pipList, int syncLevel)
    {
        this.processName = processName;
        this.partner = partner;
        this.pipList = pipList;
        this.syncLevel = syncLevel;
    }

    public String getProcessName()
    {
        return processName;
    }

    public byte[] getPIPList()
    {
        return pipList;
    }

    public int getSyncLevel()
    {
        return syncLevel;
    }
}

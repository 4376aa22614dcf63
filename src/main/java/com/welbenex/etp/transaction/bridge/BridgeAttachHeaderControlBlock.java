/*
 * Holds the fields of an attach header, which BUILD ATTACH passes along with an attach id and
 * EXTRACT ATTACH answers. It is built once and only read afterwards.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * The attach header of BUILD ATTACH and EXTRACT ATTACH.
 */
public class BridgeAttachHeaderControlBlock
{
    private final String process;
    private final String resource;
    private final String rProcess;
    private final String rResource;
    private final String queue;
    /**
     * The three byte arrays are kept and returned as given, not copied, so whoever built the
     * header shares them with every reader of it.
     */
    private final byte[] iuType;
    private final byte[] dataStr;
    private final byte[] recFM;

    public BridgeAttachHeaderControlBlock(String process, String resource, String rProcess, String rResource,
                                          String queue, byte[] iuType, byte[] dataStr, byte[] recFM)
    {
        this.process = process;
        this.resource = resource;
        this.rProcess = rProcess;
        this.rResource = rResource;
        this.queue = queue;
        this.iuType = iuType;
        this.dataStr = dataStr;
        this.recFM = recFM;
    }

    public String getProcess()
    {
        return process;
    }

    public String getResource()
    {
        return resource;
    }

    public String getRProcess()
    {
        return rProcess;
    }

    public String getRResource()
    {
        return rResource;
    }

    public String getQueue()
    {
        return queue;
    }

    public byte[] getIUType()
    {
        return iuType;
    }

    public byte[] getDataStr()
    {
        return dataStr;
    }

    public byte[] getRecFM()
    {
        return recFM;
    }
}

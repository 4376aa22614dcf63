package com.welbenex.etp.transaction.bridge;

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
}

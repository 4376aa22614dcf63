package com.welbenex.etp.transaction.link;

import java.io.Serializable;

/**
 * The COMMAREA and channel of a link, passed in and handed back together.
 */
public class CommStructure implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both parts stay null until set, and either may be left null.
     */
    private CommArea commArea;
    private CommChannel commChannel;

    public CommArea getCommArea()
    {
        return commArea;
    }

    public void setCommArea(CommArea commArea)
    {
        this.commArea = commArea;
    }

    public CommChannel getCommChannel()
    {
        return commChannel;
    }

    public void setCommChannel(CommChannel commChannel)
    {
        this.commChannel = commChannel;
    }
}

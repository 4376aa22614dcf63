/*
 * Holds one named byte array that never reads as null: contents start empty and setContents turns
 * null into an empty array.
 */
package com.welbenex.etp.transaction.link;

import java.io.Serializable;

/**
 * A named container of a channel.
 */
public class CommContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private byte[] contents = new byte[0];

    public CommContainer(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        // The array is stored and later returned without copying.
        this.contents = contents == null ? new byte[0] : contents;
    }
}

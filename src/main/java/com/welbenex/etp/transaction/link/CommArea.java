package com.welbenex.etp.transaction.link;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * The COMMAREA passed to and returned from a linked program.
 */
public class CommArea implements Serializable
{
    private static final long serialVersionUID = 1L;

    private byte[] data;

    public CommArea(byte[] data)
    {
        // Null becomes an empty array, so toByteArray never returns null.
        this.data = data == null ? new byte[0] : data;
    }

    public void fromByteArray(byte[] data)
    {
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] toByteArray()
    {
        // This is the held array itself, so changes made through it show in the COMMAREA.
        return data;
    }

    /**
     * @return the bytes as text in the default charset
     */
    public String toText()
    {
        // The same bytes can give different text on platforms with different default charsets.
        return new String(data, Charset.defaultCharset());
    }

    @Override
    public String toString()
    {
        return toText();
    }
}

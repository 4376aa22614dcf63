package com.welbenex.etp.transaction.api;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The option names of one EXEC CICS command, sorted; the operands stand in a parallel Object[].
 */
public class TransactionTags implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Held as given, not copied: changes to the array passed to valueOf show here.
     */
    private final String[] tags;

    private TransactionTags(String[] tags)
    {
        this.tags = tags;
    }

    /**
     * @param tags the option names, in the order of their operands
     * @return the tags of the command
     */
    public static TransactionTags valueOf(String[] tags)
    {
        // A null array gives no tags: getLength is 0 and indexOf always -1.
        return new TransactionTags(tags == null ? new String[0] : tags);
    }

    /**
     * @return the position of the option, or -1 when the command does not name it
     */
    public int indexOf(String tag)
    {
        // Case is ignored and null names are skipped; with duplicate names the first wins.
        for (int i = 0; i < tags.length; i++)
        {
            if (tags[i] != null && tags[i].equalsIgnoreCase(tag))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String tag)
    {
        return indexOf(tag) >= 0;
    }

    public String getTag(int index)
    {
        return tags[index];
    }

    public int getLength()
    {
        return tags.length;
    }

    @Override
    public String toString()
    {
        return Arrays.toString(tags);
    }
}

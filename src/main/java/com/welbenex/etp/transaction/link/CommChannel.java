/*
 * Keeps a channel's containers in a LinkedHashMap keyed by container name, so they stay in the
 * order first put.
 */
package com.welbenex.etp.transaction.link;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named channel of containers passed to a linked program.
 */
public class CommChannel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, CommContainer> containers = new LinkedHashMap<>();

    public CommChannel(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void put(CommContainer container)
    {
        // A container whose name is already present replaces the earlier one but keeps its place;
        // get returns null for an unknown name.
        containers.put(container.getName(), container);
    }

    public CommContainer get(String containerName)
    {
        return containers.get(containerName);
    }
}

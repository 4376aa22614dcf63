package com.welbenex.etp.transaction.link;

/**
 * Client side environment variables of a transaction.
 */
public interface Environment
{
    Object get(Object key);

    Object put(Object key, Object value);

    /**
     * Returns the removed value, in the manner of Map.remove.
     */
    Object remove(Object key);

    /**
     * @return the variables as comma separated key=value pairs
     */
    String getAllEnvironmentKeyValuePairs();
}

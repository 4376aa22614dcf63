package com.welbenex.etp.transaction.api;

/**
 * Marks the class that reports the ETP version.
 */
public interface Version
{
}

package com.welbenex.etp.common.api;

/**
 * The Transaction of the ETP management API; the INQUIRE PROGRAM command names it but does not use it yet.
 */
public interface Transaction
{
}

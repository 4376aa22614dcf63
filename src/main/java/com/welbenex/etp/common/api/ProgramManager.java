package com.welbenex.etp.common.api;

/**
 * The ProgramManager of the ETP management API; the INQUIRE PROGRAM command names it but does not use it yet.
 */
public interface ProgramManager
{
}

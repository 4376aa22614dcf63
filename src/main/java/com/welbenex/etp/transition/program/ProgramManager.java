package com.welbenex.etp.transition.program;

/**
 * The ProgramManager of the ETP management API; the INQUIRE PROGRAM command names it but does not use it yet.
 */
public interface ProgramManager
{
}

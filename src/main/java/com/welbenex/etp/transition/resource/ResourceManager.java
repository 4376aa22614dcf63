package com.welbenex.etp.transition.resource;

/**
 * The ResourceManager of the ETP management API; the INQUIRE PROGRAM command names it but does not use it yet.
 */
public interface ResourceManager
{
}

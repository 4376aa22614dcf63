/*
 * Outcome of a successful login: ordinary, or password change required.
 */
package com.welbenex.etp.transaction.tn3270.security;

public enum LogonResult { SUCCESS, CHG_PWD; }

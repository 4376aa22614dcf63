package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;

/**
 * A principal facility that is a terminal: users sign on and off at it.
 */
public interface TerminalBridgeFacility extends BridgeFacility
{
    void signoff(TransactionEnvironment environment);

    SecurityCommandResponse signon(TransactionEnvironment environment, String userid, char[] password,
                                   char[] newPassword, String groupid, String languageCode,
                                   char nationalLanguage, byte[] oidCard);
}

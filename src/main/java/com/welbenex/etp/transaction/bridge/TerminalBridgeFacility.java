package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;

/**
 * A principal facility that is a terminal: users sign on and off at it, its programs show their BMS maps
 * through its controller, and a program names the transaction the terminal runs next (RETURN TRANSID).
 */
public interface TerminalBridgeFacility extends BridgeFacility
{
    void signoff(TransactionEnvironment environment);

    /**
     * A response code of 0 signs the user on. Any other code, or no response, leaves the previous
     * user in place.
     */
    SecurityCommandResponse signon(TransactionEnvironment environment, String userid, char[] password,
                                   char[] newPassword, String groupid, String languageCode,
                                   char nationalLanguage, byte[] oidCard);

    /**
     * @return the BMS controller of the terminal's screen
     */
    BMSController getController();

    TerminalInfo getTerminalInformation();

    /**
     * @return the transaction the terminal runs next, null when none is named
     */
    String getNextTransactionId();

    /**
     * Names the transaction the terminal runs next (RETURN TRANSID), at once when immediate, else at the
     * terminal's next input.
     */
    void setNextTransactionId(String transactionId, boolean immediate);

    /**
     * Decides whether getNextTransactionId runs at once or waits for the terminal's next input.
     */
    boolean isNextTransactionImmediate();
}

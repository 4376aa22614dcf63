package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;

/**
 * The principal facility of the transactions of a browser terminal: its terminal id, its BMS controller
 * and terminal information, and the transaction and COMMAREA it runs next. Terminal-control and
 * conversation commands answer INVREQ, as for a task without a terminal.
 */
public class DefaultTerminalBridgeFacility extends DefaultBridgeFacility implements TerminalBridgeFacility
{
    private final String terminalId;
    private final String startCode;
    private final BMSController controller;
    private final DefaultTerminalInfo terminalInfo = new DefaultTerminalInfo();
    private final int facilityControlIndicator;
    private final byte[] terminalCode;
    /**
     * Shadows the superclass task. It stays null until setNextTransactionId(null, ...) starts a
     * named transaction; after that, getCurrentTaskInformation returns it instead of the first
     * task.
     */
    private DefaultTaskInfo taskInfo;
    private String nextTransactionId;
    private boolean isNextTransactionImmediate;
    private String signedOnUserId;

    /**
     * @param queueName the TD queue that started the task, or null
     * @param facilityControlIndicator EIBFCI
     * @param terminalCode the terminal type and model (ASSIGN TERMCODE)
     */
    public DefaultTerminalBridgeFacility(String applicationId, String systemId, String terminalId, String userId,
                                         String transactionId, String queueName, TaskRetrieveData[] retrieveData,
                                         String startCode, int facilityControlIndicator, byte[] terminalCode,
                                         BMSController controller)
    {
        // Only the first task takes the queue name as its terminal id; tasks created later in
        // setNextTransactionId use terminalId.
        super(applicationId, systemId, userId, transactionId, queueName != null ? queueName : terminalId, retrieveData,
              startCode);
        this.terminalId = terminalId;
        this.startCode = startCode;
        this.facilityControlIndicator = facilityControlIndicator;
        this.terminalCode = terminalCode;
        this.controller = controller;
    }

    @Override
    public BMSController getController()
    {
        return controller;
    }

    @Override
    public TerminalInfo getTerminalInformation()
    {
        return terminalInfo;
    }

    public int getFacilityControlIndicator()
    {
        return facilityControlIndicator;
    }

    public byte[] getTerminalCode()
    {
        // Returns the stored array itself, so a caller's changes to it show in this facility.
        return terminalCode;
    }

    @Override
    public String getUserId()
    {
        // A signed-on user takes precedence; signoff returns to the user given at construction.
        return signedOnUserId != null ? signedOnUserId : super.getUserId();
    }

    /**
     * @return the task of the transaction that runs now (the one named last before it started)
     */
    @Override
    public TaskInfo getCurrentTaskInformation()
    {
        return taskInfo != null ? taskInfo : super.getCurrentTaskInformation();
    }

    @Override
    public String getNextTransactionId()
    {
        return nextTransactionId;
    }

    /**
     * Naming no transaction (null) starts the task of the transaction named before.
     */
    @Override
    public void setNextTransactionId(String transactionId, boolean immediate)
    {
        // The old name must be read before it is overwritten. For example, "ABCD" followed by null
        // makes ABCD the current task and clears the name. A second null keeps that task. The new
        // task has number 0 and no start time.
        if (transactionId == null && nextTransactionId != null)
        {
            taskInfo = new DefaultTaskInfo(nextTransactionId, terminalId, startCode);
        }
        this.nextTransactionId = transactionId;
        this.isNextTransactionImmediate = immediate;
    }

    @Override
    public boolean isNextTransactionImmediate()
    {
        return isNextTransactionImmediate;
    }

    /**
     * Hands the terminal's input to its controller before a transaction runs.
     */
    public void updateValuesBeforeTransaction(FormRequest formRequest)
    {
        controller.getFormPresenter().updateFormRequest(formRequest);
    }

    @Override
    public void signoff(TransactionEnvironment environment)
    {
        signedOnUserId = null;
    }

    /**
     * Verifies the password (or changes it to the new one) with the user security interface; the user is
     * signed on when that answers 0.
     */
    @Override
    public SecurityCommandResponse signon(TransactionEnvironment environment, String userid, char[] password,
                                          char[] newPassword, String groupid, String languageCode,
                                          char nationalLanguage, byte[] oidCard)
    {
        if (getUserSecurityInterface() == null)
        {
            // With no security interface the user is left as it was, and callers get null rather
            // than a response.
            return null;
        }
        // A non-null newPassword selects the change; otherwise the password is only checked.
        SecurityCommandResponse response = newPassword != null
                ? getUserSecurityInterface().changePassword(userid, password, newPassword)
                : getUserSecurityInterface().verifyPassword(userid, password);
        // A null response counts as failure, and the signed-on user, language and national
        // language stay unchanged.
        if (response != null && response.getResponseCode() == 0)
        {
            signedOnUserId = userid;
            if (languageCode != null)
            {
                terminalInfo.setLanguageInUse(languageCode);
            }
            // The char 0 means no national language was given, so the current one stays.
            if (nationalLanguage != 0)
            {
                terminalInfo.setNationalLanguageInUse(nationalLanguage);
            }
        }
        return response;
    }
}

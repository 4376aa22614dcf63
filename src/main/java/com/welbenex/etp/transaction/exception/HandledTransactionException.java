/*
 * Carries the details of an abend the program already handled, all fixed at construction. The
 * abend code, message and response code go to TransactionException. The class also keeps its own
 * copy of the message, with the failing program, user, application, terminal and transaction ids
 * and the time the object was made.
 */
package com.welbenex.etp.transaction.exception;

import java.util.Date;

/**
 * An abend that the program has already handled: it carries what the terminal's error page shows.
 */
public class HandledTransactionException extends TransactionException
{
    private static final long serialVersionUID = 1L;

    private final String errmsg;
    /**
     * Set when the object is constructed, not when it is thrown; the getter returns this same Date
     * instance.
     */
    private final Date dateTimeErr = new Date();
    private final String programErr;
    private final String userid;
    private final String applid;
    private final String termid;
    private final String tranidErr;

    public HandledTransactionException(String abendCode, String errmsg, int responseCode, String programErr,
                                       String userid, String applid, String termid, String tranidErr)
    {
        super(abendCode, errmsg, responseCode);
        this.errmsg = errmsg;
        this.programErr = programErr;
        this.userid = userid;
        this.applid = applid;
        this.termid = termid;
        this.tranidErr = tranidErr;
    }

    public String getErrmsg()
    {
        return errmsg;
    }

    public Date getDateTimeErr()
    {
        return dateTimeErr;
    }

    public String getProgramErr()
    {
        return programErr;
    }

    public String getUserid()
    {
        return userid;
    }

    public String getApplid()
    {
        return applid;
    }

    public String getTermid()
    {
        return termid;
    }

    public String getTranidErr()
    {
        return tranidErr;
    }
}

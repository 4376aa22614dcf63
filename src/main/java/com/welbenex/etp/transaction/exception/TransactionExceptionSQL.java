/*
 * Adds the failing statement and the SQL code, state and message to a handled abend, all kept as
 * strings and set once by the constructor; the first eight arguments go unchanged to
 * HandledTransactionException.
 */
package com.welbenex.etp.transaction.exception;

/**
 * A handled abend caused by an SQL statement: it adds the statement and the SQL code, state and message.
 */
public class TransactionExceptionSQL extends HandledTransactionException
{
    private static final long serialVersionUID = 1L;

    private final String statementErr;
    /**
     * A String rather than a number, so it holds the code in whatever form the caller formatted
     * it.
     */
    private final String sqlCode;
    private final String sqlState;
    private final String sqlErr;

    public TransactionExceptionSQL(String abendCode, String errmsg, int responseCode, String programErr,
                                   String userid, String applid, String termid, String tranidErr,
                                   String statementErr, String sqlCode, String sqlState, String sqlErr)
    {
        super(abendCode, errmsg, responseCode, programErr, userid, applid, termid, tranidErr);
        this.statementErr = statementErr;
        this.sqlCode = sqlCode;
        this.sqlState = sqlState;
        this.sqlErr = sqlErr;
    }

    public String getStatementErr()
    {
        return statementErr;
    }

    public String getSqlCode()
    {
        return sqlCode;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public String getSqlErr()
    {
        return sqlErr;
    }
}

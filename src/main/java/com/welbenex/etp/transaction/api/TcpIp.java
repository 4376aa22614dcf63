package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the TcpIp service that programs call.
 */
public interface TcpIp extends TransactionService
{
    /**
     * EXTRACT TCPIP and EXTRACT CERTIFICATE; parmValues[i] is the operand of tag i.
     */
    void extractTcpIp(TransactionEnvironment environment, TransactionTags parmTags, Object[] parmValues);
    void extractCertificate(TransactionEnvironment environment, TransactionTags parmTags, Object[] parmValues);
}

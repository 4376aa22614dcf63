package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Recovery service that programs call.
 */
public interface Recovery extends TransactionService
{
}

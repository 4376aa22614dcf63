package com.welbenex.etp.transaction.api;

/**
 * The EXEC CICS commands of the Counter service that programs call.
 */
public interface Counter extends TransactionService
{
}

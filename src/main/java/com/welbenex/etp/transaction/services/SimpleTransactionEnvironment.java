/*
 * Builds a transaction environment through the static factory with a fixed user id, init code and
 * terminal id; the factory may throw NamingException.
 */
package com.welbenex.etp.transaction.services;

import javax.naming.NamingException;

//This class is deprecated. Use TransactionEnvironment.buildSimpleTransactionEnvironment(userid, initCode, terminalId);
@Deprecated
public class SimpleTransactionEnvironment {
	
	public TransactionEnvironment buildTransactionEnvironment() throws NamingException {
		return TransactionEnvironment.buildSimpleTransactionEnvironment("CICSUSER", "INIT", "ZZZ1");
	}
}

package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;

/**
 * A transaction service with nothing to do at each step of the transaction; services override what they need.
 */
public class DefaultTransactionService implements TransactionService {

	public void initialize(TransactionEnvironment environment) {
	}

	public void prepare() {
	}

	public void abort() {
	}

	public void commit() {
	}

	public void rollback() {
	}

	public void end() {
	}

	public void abend() {
	}

	/**
	 * Records only the class name, so a service without state of its own need not override this.
	 */
	public void dump(TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		environment.dump(this.getClass().getName(), "Service Active");
	}
}

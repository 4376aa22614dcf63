/*
 * Carries out syncpoint requests by committing or rolling back through the transaction
 * environment. The commit and rollback steps are protected hooks that a subclass can override.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;

import java.sql.PreparedStatement;
import java.util.HashMap;

public class Recovery extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Recovery {
	
	public void syncpoint(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params, HashMap<String, PreparedStatement> namedPreparedStatements) {
		// With a user transaction present, the named prepared statements are dropped before the
		// commit or rollback runs; otherwise they stay cached.
		if (environment.getUserTransaction() != null) {
			namedPreparedStatements.clear();
		}
		syncpoint(environment, tags, params);
	}

	public void syncpoint(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		// Any syncpoint without the ROLLBACK tag commits.
		if (tags.contains("ROLLBACK")) {
			syncpointRollback(environment, tags, params);
		} else {
			syncpointCommit(environment, tags, params);
		}
	}
	
	protected void syncpointRollback(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		environment.rollback();
	}
	
	protected void syncpointCommit(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		environment.commit();
	}

	/**
	 * Accepts the request and does nothing.
	 */
	public void resyncEntryName(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
	}

}

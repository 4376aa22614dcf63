/*
 * Predicate that SessionHandler.getFirstOf and getAll use to pick sessions.
 */
package com.welbenex.etp.transaction.tn3270.server;

public interface SessionMatcher<S extends Session> {
	public boolean match(S session);
}

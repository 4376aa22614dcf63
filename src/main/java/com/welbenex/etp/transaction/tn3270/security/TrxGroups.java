/*
 * Pairs a set of group names with the time it was stored, so checkLastUpdate can report when the
 * configured refresh interval has passed.
 */
package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.Date;
import java.util.Set;

public class TrxGroups {
	private Set<String> groups;
	private Date lastCheck;
	
	public TrxGroups(Set<String> groups) {
		this.groups = groups;
		lastCheck = new Date();
	}
	
	public Set<String> getGroups() {
		return groups;
	}

	/**
	 * Returns true when a refresh is due: always if the interval is -1. Otherwise compares elapsed
	 * minutes, e.g. with an interval of 5, after 3.5 minutes it returns false and after 5.0 it
	 * returns true.
	 */
	public boolean checkLastUpdate() {
		Date now = new Date();
		long ms;
		double time_min_diff;
		
		if (lastCheck != null) {
			if (ConfigurationHandler.getInstance().getLdapCheckTrxGroupsInterval() != -1) {
				ms = now.getTime() - lastCheck.getTime();
				time_min_diff = ms / 60000.0;
				if (time_min_diff < ConfigurationHandler.getInstance().getLdapCheckTrxGroupsInterval()) {
					return false;
				}
			}
		}
		return true;
	}
}

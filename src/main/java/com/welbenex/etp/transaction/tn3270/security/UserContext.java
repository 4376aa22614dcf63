/*
 * Keeps one user's directory name, cached roles, login count and an optional LDAP connection bound
 * with that user's password. login opens the connection and closeContext releases it. changePwd
 * reuses an open connection or binds with the old password, replaces the userpassword value, and
 * closes the connection after a successful change. setRoles stamps the time that checkLastUpdate
 * compares with the configured user-group interval.
 */
package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

public class UserContext {
	private String nameInNamespace = "";
	private Set<String> roles;
	private Date lastCheck;
	/**
	 * Atomic so concurrent logins and logoffs for the same user can adjust the count without a
	 * lock.
	 */
	private AtomicInteger countLogins = new AtomicInteger();
	private DirContext ctx;

	public UserContext(String nameInNamespace) {
		this.nameInNamespace = nameInNamespace;
		roles = new HashSet<String>();

	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
		lastCheck = new Date();
	}

	/**
	 * lastCheck stays null until setRoles is called, so a new context reports true. An interval of
	 * -1 also gives true. Otherwise, e.g. with an interval of 10, it returns true after 12
	 * minutes.
	 */
	public boolean checkLastUpdate() {
		Date now = new Date();
		long ms;
		double time_min_diff;

		if (lastCheck != null) {
			if (ConfigurationHandler.getInstance().getLdapCheckUserGroupsInterval() != -1) {
				ms = now.getTime() - lastCheck.getTime();
				time_min_diff = ms / 60000.0;
				if (time_min_diff < ConfigurationHandler.getInstance().getLdapCheckUserGroupsInterval()) {
					return false;
				}
			}
		}
		return true;
	}

	public String getNameInNamespace() {
		return nameInNamespace;
	}

	public void addCountLogins() {
		countLogins.addAndGet(1);
	}

	public void subCountLogins() {
		countLogins.addAndGet(-1);
	}

	public int getCountLogins() {
		return countLogins.get();
	}

	public void login(String password) throws NamingException {
		// Binding happens in the InitialDirContext constructor, so a wrong password surfaces here
		// as a NamingException.
		ctx = new InitialDirContext(getLoginEnvironment(password));
	}

	public void closeContext() throws NamingException {
		if (ctx != null) {
			// The field is cleared before close, so even if close throws, the context counts as
			// gone and changePwd will bind again.
			DirContext getAndClear = ctx;
			ctx = null;
			getAndClear.close();
		}
	}

	public void changePwd(String oldPwd, String newPwd) throws NamingException {
		
		if (ctx == null) {
			ctx = new InitialDirContext(getLoginEnvironment(oldPwd));
		}
		ModificationItem[] mods = new ModificationItem[2];
		mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("userpassword", oldPwd));
		mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("userpassword", newPwd));

		ctx.modifyAttributes(getNameInNamespace(), mods);

		// The connection is released after the change, so any later operation that needs ctx must
		// bind again.
		ctx.close();
		ctx = null;
	}

	private Hashtable<String, String> getLoginEnvironment(String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		ConfigurationHandler conf = ConfigurationHandler.getInstance();
		String ldapUrl = String.format("ldap://%s:%d", conf.getLdapServer(), conf.getLdapPort());

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, nameInNamespace);
		env.put(Context.SECURITY_CREDENTIALS, password);

		return env;
	}
}

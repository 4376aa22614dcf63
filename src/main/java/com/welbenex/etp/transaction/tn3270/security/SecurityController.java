/*
 * Holds one shared SecurityController that picks an authentication backend from the configured
 * AuthMethod and forwards each user operation to it. initialize must run before the forwarding
 * methods: it reads the method from ConfigurationHandler and builds the anonymous or LDAP handler.
 * login is the only forwarding method that checks whether a handler exists.
 */
package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.security.InvalidParameterException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityController {
	/**
	 * Each constant maps to exactly one handler class in createAuthenticationHandler.
	 */
	public enum AuthMethod {
		ANONYMOUS, LDAP
	}

	/**
	 * Created lazily by getInstance and then returned to every caller.
	 */
	private static SecurityController securityController = null;
	private AuthMethod authMethod = null;
	private AuthenticationHandler authHandler = null;
	private Logger logger = null;

	/**
	 * Created on first use and named after this class's package, so Logger.getLogger hands back
	 * the same logger to any code asking for that name.
	 */
	public Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(getClass().getPackage().getName());
		}
		return logger;
	}

	/**
	 * Calling it again re-reads the configuration and replaces the current handler with a new one.
	 */
	public void initialize() throws TrxSecurityException {
		authMethod = ConfigurationHandler.getInstance().getAuthMethod();
		createAuthenticationHandler();
		getLogger().log(Level.FINE, "SecurityController created, AuthMethod=" + this.authMethod);
	}

	private void createAuthenticationHandler() throws TrxSecurityException {
		// A null method from the configuration fails in the switch itself with a
		// NullPointerException, so the default branch is reached only by an enum constant that has
		// no case here.
		switch (authMethod) {
		case ANONYMOUS:
			authHandler = new AnonymousAuthentication();
			break;
		case LDAP:
			authHandler = new LDAPAdapter();
			break;
		default:
			throw new InvalidParameterException("Please set parameter AuthMethod.");
		}
	}

	public static SecurityController getInstance() {
		if (securityController == null) {
			securityController = new SecurityController();
		}
		return securityController;
	}

	/**
	 * If initialize never ran, the handler is null and a TrxSecurityException is thrown instead of
	 * a result.
	 */
	public LogonResult login(String tupel, String password) throws TrxSecurityException {
		getLogger().log(Level.FINE, "login for user '" + tupel + "'");
		if (authHandler != null) {
			return authHandler.login(tupel, password);
		} else {
			getLogger().log(Level.WARNING, "check if LDAP is running and accessible.");
			throw new TrxSecurityException("LDAP authentication not available");
		}
	}

	public void logoff(String tupel) {
		getLogger().log(Level.FINE, "logoff for user '" + tupel + "'");
		authHandler.logoff(tupel);
	}

	public boolean checkGroup(String tupel, String role) throws TrxSecurityException {
		getLogger().log(Level.FINE, "check group for user '" + tupel + "' group '" + role + "'");
		return authHandler.checkGroup(tupel, role);
	}

	public boolean isUserRegistered(String tupel) {
		return authHandler.isUserRegistered(tupel);
	}

	public boolean isUserAdmin(String tupel) throws TrxSecurityException {
		return authHandler.isUserAdmin(tupel);
	}

	public boolean isUserSessionAdmin(String tupel) throws TrxSecurityException {
		return authHandler.isUserSessionAdmin(tupel);
	}

	public void chngPassword(String tupel, String curPwd, String newPwd, String rptPwd) throws TrxSecurityException {
		authHandler.chngPassword(tupel, curPwd, newPwd, rptPwd);
	}

	public void resetPassword(String tupel, String newPassword) throws TrxSecurityException {
		authHandler.resetPassword(tupel, newPassword);
	}

	public void createUser(String tupel, String password, String title, String firstName, String lastName, String role)
			throws TrxSecurityException {
		authHandler.createUser(tupel, password, title, firstName, lastName, role);
	}

	public void changeUser(String tupel, String firstName, String lastName) throws TrxSecurityException {
		// Title and role are passed as empty strings, so only the name fields come from the
		// caller; the handler decides what empty values mean.
		authHandler.changeUser(tupel, "" /* title */, "" /* role */, firstName, lastName);
	}

	public void deleteUser(String tupel) throws TrxSecurityException {
		authHandler.deleteUser(tupel);
	}
}

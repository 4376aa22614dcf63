/*
 * Defines what an authentication method must provide: logon, logoff, the right to run a
 * transaction, and the upkeep of users and passwords. The protected members can be reached only
 * from subclasses and this package, while the public ones can be reached from anywhere. Every
 * member except logoff and isUserRegistered may throw TrxSecurityException.
 */
package com.welbenex.etp.transaction.tn3270.security;

/**
 * Base of the authentication methods the SecurityController can use (see
 * {@link SecurityController.AuthMethod}).
 */
public abstract class AuthenticationHandler {

	/**
	 * AnonymousAuthentication returns SUCCESS here for any uid and password, null included.
	 */
	protected abstract LogonResult login(String uid, String pwd) throws TrxSecurityException;

	protected abstract void logoff(String uid);

	/**
	 * @return true if the user may run the transaction or IMS command
	 */
	protected abstract boolean checkGroup(String uid, String trx) throws TrxSecurityException;

	protected abstract boolean isUserRegistered(String uid);

	public abstract boolean isUserAdmin(String uid) throws TrxSecurityException;

	public abstract boolean isUserSessionAdmin(String uid) throws TrxSecurityException;

	/**
	 * The new password is passed twice, and AnonymousAuthentication ignores all four arguments.
	 */
	public abstract void chngPassword(String uid, String oldPassword, String newPassword, String reenterNewPassword)
			throws TrxSecurityException;

	public abstract void resetPassword(String uid, String newPassword) throws TrxSecurityException;

	public abstract void createUser(String uid, String password, String cn, String departmentNumber,
			String emailAddress, String description) throws TrxSecurityException;

	public abstract void changeUser(String uid, String cn, String departmentNumber, String emailAddress,
			String description) throws TrxSecurityException;

	public abstract void deleteUser(String uid) throws TrxSecurityException;
}

package com.welbenex.etp.transaction.tn3270.security;

/**
 * Authentication without a user directory: every user and password is accepted and may run every transaction and IMS
 * command. Nobody is administrator, there are no passwords or users to maintain.
 */
public class AnonymousAuthentication extends AuthenticationHandler {

	/**
	 * Accepts any uid and password, including null or empty ones.
	 */
	@Override
	protected LogonResult login(String uid, String pwd) {
		return LogonResult.SUCCESS;
	}

	@Override
	protected void logoff(String uid) {
	}

	/**
	 * Every uid may run every transaction and IMS command, so callers' access checks always pass.
	 */
	@Override
	protected boolean checkGroup(String uid, String trx) {
		return true;
	}

	/**
	 * Always true, so checks for a logged-in user pass even without a prior login.
	 */
	@Override
	protected boolean isUserRegistered(String uid) {
		return true;
	}

	@Override
	public boolean isUserAdmin(String uid) {
		return false;
	}

	@Override
	public boolean isUserSessionAdmin(String uid) {
		return false;
	}

	/**
	 * The user maintenance calls do nothing and never throw.
	 */
	@Override
	public void chngPassword(String uid, String oldPassword, String newPassword, String reenterNewPassword) {
	}

	@Override
	public void resetPassword(String uid, String newPassword) {
	}

	@Override
	public void createUser(String uid, String password, String cn, String departmentNumber, String emailAddress,
			String description) {
	}

	@Override
	public void changeUser(String uid, String cn, String departmentNumber, String emailAddress, String description) {
	}

	@Override
	public void deleteUser(String uid) {
	}
}

/*
 * Authenticates users and checks their transaction rights against an LDAP directory, and creates,
 * changes, resets and deletes users there. All searches, policy reads and admin writes go through
 * one technical-user connection that reconnects once on a communication failure, while user
 * passwords are checked through UserContext.login. A successful login registers the uid with a
 * login count and loads the user's group DNs as roles; each logoff lowers the count until the last
 * one closes the user context. checkGroup and the admin checks need a registered user and compare
 * its roles with the member lists of transaction or IMS entries, which are cached per transaction
 * key under soft references.
 */
package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

class LDAPAdapter extends AuthenticationHandler {

	/**
	 * Registered users by uid; each context carries a login count, so several sessions of one uid
	 * share a single context.
	 */
	private ConcurrentHashMap<String, UserContext> registeredUsers = new ConcurrentHashMap<String, UserContext>();
	
	/**
	 * Member lists of transaction and IMS entries keyed by transaction key; soft references let
	 * the garbage collector drop entries under memory pressure, and checkGroup then reloads them.
	 */
	private ConcurrentHashMap<String, SoftReference<TrxGroups>> trxCache = new ConcurrentHashMap<String, SoftReference<TrxGroups>>();
	

	/**
	 * Wraps the technical-user DirContext: each operation runs on the current connection and, on
	 * CommunicationException, closes it, reconnects and retries once; a second failure propagates
	 * to the caller.
	 */
	private class ReconnectDirContext {
		private DirContext ctx = null;

		private Hashtable<String, String> env;

		/**
		 * True while one thread builds a new connection; other callers then fail at once with
		 * "LDAP not available" instead of waiting.
		 */
		private boolean reconnectActive = false;

		/**
		 * Returns the shared context, creating it when none exists or when closeExisting discards
		 * the old one. The flag is set inside the lock but the connect runs outside it, and only
		 * the thread that set the flag clears it in the finally block.
		 */
		private DirContext getCtx(boolean closeExisting) throws TrxSecurityException {
			boolean connectNeeded = false;
			try {
				synchronized (this) {
					if (reconnectActive) {
						throw new TrxSecurityException("LDAP not available.\n");
					}

					// A close error on a broken connection is ignored so it cannot stop the
					// reconnect.
					if (closeExisting && ctx != null) {
						try {
							ctx.close();
						} catch (NamingException e) {
						}
						ctx = null;
					}
					connectNeeded = (ctx == null);
					reconnectActive = connectNeeded;
				}

				if (connectNeeded) {
					LOG.log(Level.FINE, "trying ldap connect");
					ctx = new InitialDirContext(env);
					LOG.log(Level.FINE, "ldap connect successful");
				}
				return ctx;
			} catch (CommunicationException e) {
				ctx = null;
				String str = "LDAP not available.";
				LOG.log(Level.WARNING, str, e);
				throw new TrxSecurityException(str, e);
			} catch (NamingException e) {
				ctx = null;
				String str = "Unable to login technical user on LDAP.";
				LOG.log(Level.WARNING, str, e);
				throw new TrxSecurityException(str, e);
			} finally {
				if (connectNeeded) {
					reconnectActive = false;
				}
			}
		}

		public ReconnectDirContext() throws TrxSecurityException {
			super();

			// LDAP connection
			env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			String ldapUrl = "ldap://"
					+ ConfigurationHandler.getInstance().getLdapServer() + ":"
					+ ConfigurationHandler.getInstance().getLdapPort();
			env.put(Context.PROVIDER_URL, ldapUrl);

			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ConfigurationHandler
					.getInstance().getLdapTechnicalUserDN());
			env.put(Context.SECURITY_CREDENTIALS, ConfigurationHandler
					.getInstance().getLdapTechnicalPwd());
		}

		/**
		 * The first try uses the current connection; a CommunicationException makes getCtx(true)
		 * reconnect, and the call is repeated once. The wrappers below follow the same pattern.
		 */
		NamingEnumeration<SearchResult> search(String name, String filter,
				Object[] filterArgs, SearchControls cons)
				throws NamingException, TrxSecurityException {
			try {
				return getCtx(false).search(name, filter, filterArgs, cons);
			} catch (CommunicationException e) {
				return getCtx(true).search(name, filter, filterArgs, cons);
			}
		}

		public Attributes getAttributes(String name)
				throws TrxSecurityException, NamingException {
			try {
				return getCtx(false).getAttributes(name);
			} catch (CommunicationException e) {
				return getCtx(true).getAttributes(name);
			}
		}

		public Attribute getAttribute(String name, String attributeName)
				throws NamingException, TrxSecurityException {
			try {
				// Asks for only the one attribute; get returns null when the entry lacks it.
				return getCtx(false).getAttributes(name,
						new String[] { attributeName }).get(attributeName);
			} catch (CommunicationException e) {
				return getCtx(true).getAttributes(name,
						new String[] { attributeName }).get(attributeName);
			}
		}

		public void modifyAttributes(String name, ModificationItem[] items)
				throws TrxSecurityException, NamingException {
			try {
				getCtx(false).modifyAttributes(name, items);
			} catch (CommunicationException e) {
				getCtx(true).modifyAttributes(name, items);
			}
		}

		public void createSubcontext(String name, Attributes attrs)
				throws TrxSecurityException, NamingException {
			try {
				getCtx(false).createSubcontext(name, attrs);
			} catch (CommunicationException e) {
				getCtx(true).createSubcontext(name, attrs);
			}
		}

		public void unbind(String name) throws TrxSecurityException,
				NamingException {
			try {
				getCtx(false).unbind(name);
			} catch (CommunicationException e) {
				getCtx(true).unbind(name);
			}
		}
		
		public Object lookup (String name) throws TrxSecurityException,
				NamingException {
			try {
				return getCtx(false).lookup(name);
			} catch (CommunicationException e) {
				return getCtx(true).lookup(name);
			}
		}
	}

	/**
	 * Technical-user connection used for every search, policy read and admin write in this
	 * adapter.
	 */
	private ReconnectDirContext managerContext = null;

	/**
	 * Lock that makes the check-then-register in login and the count change in logoff atomic per
	 * call.
	 */
	private Object synch = new Object();

	private static final Logger LOG = Logger.getLogger(LDAPAdapter.class
			.getPackage().getName());
	
	/**
	 * Commands whose arguments are dropped for the rights check, so "/dis xyz" is checked as
	 * "/DIS".
	 */
	private static final String[] cmdsWithArgs = { "/DIS", "/FOR", "/KILL", "/TRACE", };

	protected LDAPAdapter() throws TrxSecurityException {
		super();

		// Building the wrapper does not contact the server; directory errors surface on first use.
		managerContext = new ReconnectDirContext();
	}

	/**
	 * Each pwdGraceUseTime value records one grace login. With a limit of 3, two values mean a
	 * change is required and three mean the account is locked, so an exception is thrown. With no
	 * grace logins, a pwdReset attribute alone requires a change.
	 */
	private boolean isPwdChangeRequired(SearchResult sr, String uid) throws NamingException, TrxSecurityException {
		/* Grace logins used up to the limit mean the account is locked */ 
		Attribute pwdGraceUseTime = managerContext.getAttribute(sr.getNameInNamespace(), "pwdGraceUseTime");
		int countGraceLogins = pwdGraceUseTime == null ? 0 : pwdGraceUseTime.size();
		if (countGraceLogins > 0) {
			if (countGraceLogins >= getGraceAuthNLimit()) {
				String txt = String.format("account '%s' is locked", uid);
				LOG.log(Level.WARNING, txt);
				throw new TrxSecurityException(txt);
			} else {
				return true;
			}
		}
		
		if(sr.getAttributes().get("pwdReset") != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Validates input, finds the entry by uid, checks the password via UserContext, and returns
	 * CHG_PWD when the policy demands a new password. On success the uid is registered or its
	 * login count is raised, and its group roles are reloaded.
	 */
	protected LogonResult login(String uid, String pwd)
			throws TrxSecurityException {
		if (uid == null || "".equals(uid)) {
			throw new TrxSecurityException("username missing");
		}

		if (pwd == null || "".equals(pwd)) {
			throw new TrxSecurityException("password missing");
		}

		UserContext ctx = null;
		SearchResult sr = null;
		LogonResult logonResult = LogonResult.SUCCESS; 
		try {
			// getUserRDN itself throws TrxSecurityException when no entry matches; naming errors
			// are wrapped here.
			sr = getUserRDN(uid);
		} catch (NamingException e) {
			throw new TrxSecurityException("getUserRDN", e);
		}
		try {
			if (sr == null) {
				throw new TrxSecurityException("User not found: " + uid);
			}

			ctx = new UserContext(sr.getNameInNamespace());
			ctx.login(pwd);
			// With CHG_PWD the user context stays open; chngPassword later calls changePwd on the
			// registered context.
			if (isPwdChangeRequired(sr, uid)) {
				logonResult = LogonResult.CHG_PWD;
			}
			else {
				ctx.closeContext();
			}

			synchronized (synch) {
				// A repeated login keeps the context already registered and discards the new one,
				// only raising its count; doing this under synch keeps two concurrent first logins
				// from both registering.
				if (!isUserRegistered(uid)) {
					ctx.addCountLogins();
					registeredUsers.put(uid, ctx); 
				} else {
					ctx = registeredUsers.get(uid);
					ctx.addCountLogins();
				}
			}
			// Roles are reloaded on every login, always on the registered context.
			readGroups(ctx);
		} catch (AuthenticationException e) {
			String txt = "invalid credentials";
			String txtlocked = String.format("account '%s' is locked", uid);
			if (sr.getAttributes().get("pwdAccountLockedTime") != null) {
				txt = txtlocked;
			} 
			else {
				Attribute pwdGraceUseTime = sr.getAttributes().get("pwdGraceUseTime");
				if (pwdGraceUseTime != null && pwdGraceUseTime.size() >= getGraceAuthNLimit()) {
					txt = txtlocked;
				}
			}
			LOG.log(Level.WARNING, txt, e);
			throw new TrxSecurityException(txt);
		} catch (NamingException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new TrxSecurityException(e.getMessage(), e);
		}

		return logonResult;
	}

	/**
	 * Finds every entry under the configured group DN, at any depth, whose member attribute equals
	 * the user's DN, and replaces the user's roles with those DNs. JNDI escapes the {0} argument
	 * when it substitutes it into the filter.
	 */
	private void readGroups(UserContext ctx) throws TrxSecurityException {
		SearchControls cons = new SearchControls();

		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String filter = "(member={0})";

		Object[] filterArgs = new Object[] { ctx.getNameInNamespace() };

		Set<String> memberof = new HashSet<String>();

		try {
			NamingEnumeration<SearchResult> se = managerContext.search(
					ConfigurationHandler.getInstance().getLdapGroupDN(), filter,
					filterArgs, cons);
			while (se.hasMore()) {
				SearchResult sr = se.next();
				String group = sr.getNameInNamespace();
				if (!"".equalsIgnoreCase(group.trim())) {
					memberof.add(group);
				}
			}

			ctx.setRoles(memberof);
		} catch (NamingException e) {
			String txt = String.format("LDAP %s not found.", ConfigurationHandler
					.getInstance().getLdapGroupDN());
			LOG.log(Level.WARNING, txt);
			throw new TrxSecurityException(txt,e);
		}
	}

	/**
	 * Releases one login of uid: the last one removes the registration and closes the user
	 * context, earlier ones only lower the count. Unknown uids are ignored, and close errors are
	 * only logged.
	 */
	protected void logoff(String uid) {
		synchronized (synch) {
			UserContext uc = registeredUsers.get(uid);
			if (uc != null) {
				if (uc.getCountLogins() == 1) {
					registeredUsers.remove(uid);
					try {
						uc.closeContext();
					} catch (NamingException e) {
						LOG.log(Level.WARNING,
								String.format("logoff: %s ", e.getMessage()));
					}
				} else {
					uc.subCountLogins();
				}
			}
		}
	}
	
	/**
	 * Returns true when any of the user's group DNs is a member value of the transaction's entry.
	 * For example "/FOR X1" becomes key "/FOR" and is read as cn=FOR under the IMS DN, while "ABC"
	 * is read as cn=ABC under the transaction DN. An empty transaction gives false; unregistered
	 * users and unreadable entries throw.
	 */
	protected boolean checkGroup(String uid, String trx) throws TrxSecurityException {
		String trxkey = trx;
		if (!isUserRegistered(uid)) {
			throw new TrxSecurityException("user "+uid+" not authenticated");
		}
		// cmdend > 0 means a leading space leaves the key unchanged; for commands not in
		// cmdsWithArgs the whole text, arguments included, is the key.
		int cmdend = trx.indexOf(' ');
		if (cmdend > 0) {
			String trxprefix = trx.substring(0, cmdend).toUpperCase();
			for (String cmd: cmdsWithArgs) {
				if (cmd.equals(trxprefix)) {
					trxkey = cmd;
				}
			}
		}
		UserContext uc = registeredUsers.get(uid);
		// Roles are reread when UserContext.checkLastUpdate reports true.
		if (uc.checkLastUpdate()) {
			readGroups(uc);
		}
		SoftReference<TrxGroups> ref = trxCache.get(trxkey);
		TrxGroups trxGroups = (ref != null?ref.get():null);
		// Reload when the key was never cached, its entry was collected, or
		// TrxGroups.checkLastUpdate reports true.
		if (ref == null || trxGroups == null || trxGroups.checkLastUpdate()) {
			String name;
			if (trxkey != null && trxkey.length() > 0) {
				if (trxkey.trim().startsWith("/")) {
					// Check IMS group
					name = "cn="
							+ trxkey.replaceFirst("/", "")
							+ ","
							+ ConfigurationHandler.getInstance()
									.getLdapImsDN();
				} else {
					// Check Access groups
					name = "cn=" + trxkey + ","
							+ ConfigurationHandler.getInstance().getLdapTrxDN();
				}
				Set<String> memberof = uc.getRoles();
				try {
					Set<String> caccessgroups = new HashSet<String>();
					Attributes memberattributes = managerContext
							.getAttributes(name);
					// Collects every value of the member attribute, matched case-insensitively;
					// other attributes are ignored.
					for (NamingEnumeration<?> ids = memberattributes.getIDs(); ids.hasMore();) {
						final String attid = (String) ids.next();
						Attribute att = memberattributes.get(attid);
						for (int i=0; i < att.size(); i++) {
							if ("member".equalsIgnoreCase(attid))
								caccessgroups.add((String)att.get(i));
						}
					}
					TrxGroups val = new TrxGroups(caccessgroups);
					// The cache is replaced before the membership test, so the fresh list is
					// stored even when the result is false.
					trxCache.put(trxkey, new SoftReference<TrxGroups>(val));

					for (String cag : caccessgroups) {
						if (memberof.contains(cag)) {
							return true;
						}
					}
				} catch (NamingException e) {
					String txt = String.format("LDAP %s not found.", name);
					LOG.log(Level.WARNING, txt);
					throw new TrxSecurityException(txt,e);
				}
			}
		} else {
			// Cached path: the same membership test, without directory access.
			Set<String> memberof = uc.getRoles();
			for (String cag: trxGroups.getGroups()) {
				if (memberof.contains(cag)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when roles contain cn=Admin under the group DN; an admin also gets cn=SessionAdmin
	 * added to the set returned by getRoles.
	 */
	public boolean isUserAdmin(String uid) throws TrxSecurityException {
		if (!isUserRegistered(uid)) {
			throw new TrxSecurityException("user "+uid+" not authenticated");
		}
		// The result is ignored; the call lets roles be reread when UserContext reports them due.
		checkGroup(uid, "/DIS");
		UserContext uc = registeredUsers.get(uid);
		if (uc != null) {
			Set<String> memberof = uc.getRoles();
			if (memberof != null
					&& memberof
							.contains("cn=Admin,"
									+ ConfigurationHandler.getInstance()
											.getLdapGroupDN())) {
				memberof.add(
					"cn=SessionAdmin,"
					+ ConfigurationHandler.getInstance()
					.getLdapGroupDN());
				return true;
			}
		}
		return false;
	}

	/**
	 * True when roles contain cn=SessionAdmin under the group DN, after the same refresh as in
	 * isUserAdmin.
	 */
	public boolean isUserSessionAdmin(String uid) throws TrxSecurityException {
		if (!isUserRegistered(uid)) {
			throw new TrxSecurityException("user "+uid+" not authenticated");
		}
		checkGroup(uid, "/DIS");
		UserContext uc = registeredUsers.get(uid);
		if (uc != null) {
			Set<String> memberof = uc.getRoles();
			if (memberof != null)
				return memberof
							.contains("cn=SessionAdmin,"
									+ ConfigurationHandler.getInstance()
											.getLdapGroupDN());
		}
		return false;
	}

	protected boolean isUserRegistered(String uid) {
		return registeredUsers.containsKey(uid);
	}

	/**
	 * Adds the user's DN as a member value of the configured default group, which is given as an
	 * RDN such as cn=Users and completed with the group DN. Does nothing when no default group is
	 * configured.
	 */
	private void addUserToDefaultGroup(String uid) throws TrxSecurityException {
		String defaultGroupDN = ConfigurationHandler.getInstance()
				.getLdapDefaultGroup();
		if (defaultGroupDN != null) {
			try {
				SearchResult sr = getUserRDN(uid);
				if (sr == null) {
					throw new TrxSecurityException("can't add user to default group");
				}

				defaultGroupDN = defaultGroupDN + ","
						+ ConfigurationHandler.getInstance().getLdapGroupDN();
				managerContext.modifyAttributes(defaultGroupDN,
						new ModificationItem[] { new ModificationItem(
								DirContext.ADD_ATTRIBUTE, new BasicAttribute(
										"member", sr.getNameInNamespace())) });
			} catch (NamingException e) {
				LOG.log(Level.WARNING, "can't add user to default group", e);
				throw new TrxSecurityException("can't add user to default group", e);
			}
		}
	}

	/**
	 * Needs both new-password fields non-empty and equal, then changes the password on the
	 * registered user context, checked against the old password. An InvalidAttributeValueException
	 * becomes PwdChngFailedException; other errors become TrxSecurityException carrying the
	 * server's explanation.
	 */
	public void chngPassword(String uid, String oldPassword, String newPassword,
			String reenterNewPassword) throws PwdChngFailedException, TrxSecurityException {

		UserContext ctx = registeredUsers.get(uid);

		if (newPassword != null && !"".equals(newPassword)
				&& reenterNewPassword != null && !"".equals(reenterNewPassword)) {
			if (newPassword.equals(reenterNewPassword)) {
				try {
					ctx.changePwd(oldPassword, newPassword);
				} catch (NamingException e) {
					LOG.log(Level.WARNING, "Unable to change password.", e);
					if (e instanceof InvalidAttributeValueException) {
						throw new PwdChngFailedException(e.getExplanation(), e);
					}
					throw new TrxSecurityException(e.getExplanation(), e);
				}
			} else {
				throw new PwdChngFailedException("New and reentered password are different.");
			}

		} else {
			throw new PwdChngFailedException("Please fill new password and reenter password.");
		}

	}

	/**
	 * Writes userpassword as the technical user, without the old password. The extra pwdReset=TRUE
	 * makes the next login return CHG_PWD through isPwdChangeRequired.
	 */
	public void resetPassword(String uid, String newPassword) throws TrxSecurityException {
		try {
			SearchResult sr = getUserRDN(uid);
			if (sr != null) {
				/* 
				 * When the policy demands a change after reset, pwdReset is set as well.
				 */
				if (userMustChngPwdAfterResetPolicyActive()) {
					managerContext.modifyAttributes(
						sr.getNameInNamespace(),
						new ModificationItem[] {
							new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword", newPassword)),
							new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pwdReset", "TRUE")),
						});
				} else {
					managerContext.modifyAttributes(
						sr.getNameInNamespace(),
						new ModificationItem[] {
							new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword", newPassword)),
						});
				}
			} else {
				throw new TrxSecurityException("Unknown user " + uid);
			}
		} catch (NamingException e) {
			LOG.log(Level.WARNING, "Unable to change password.", e);
			throw new TrxSecurityException("Unable to change password.", e);
		}
	}

	/**
	 * Creates an inetOrgPerson entry named cn=<escaped uid> under the user DN, then adds it to the
	 * default group. uid fills both cn and uid, and the cn parameter becomes displayName. Optional
	 * values are written only when non-empty; pwdReset=TRUE under the must-change policy makes the
	 * first login require a new password.
	 */
	public void createUser(String uid, String password, String cn,
			String departmentNumber, String emailAddress, String description) throws TrxSecurityException {
		if (uid != null && !"".equals(uid) && password != null
				&& !"".equals(password)) {

			Attributes userAttributes = new BasicAttributes();
			// add objectClass attribute
			Attribute objectClass = new BasicAttribute("objectClass");
			objectClass.add("inetOrgPerson");
			userAttributes.put(objectClass);

			// add other required attributes:
			userAttributes.put("cn", uid);
			// inetOrgPerson requires sn, so a fixed value is used.
			userAttributes.put("sn", "unknown");
			userAttributes.put("uid", uid);
			userAttributes.put("userPassword", password);
			if (emailAddress != null && !emailAddress.isEmpty())
				userAttributes.put("mail", emailAddress);
			if (description != null && !description.isEmpty())
				userAttributes.put("description", description);
			if (userMustChngPwdAfterResetPolicyActive()) {
				userAttributes.put("pwdReset", "TRUE");
			}
			// add optional attributes:
			if (departmentNumber != null && !departmentNumber.isEmpty()) {
				userAttributes.put("departmentNumber", departmentNumber);
			}
			if (cn != null && !cn.isEmpty()) {
				userAttributes.put("displayName", cn);
			}

			if (managerContext != null) {
				try {
					// Rdn.escapeValue escapes DN special characters in uid, such as a comma.
					managerContext
							.createSubcontext(
									"cn=" + Rdn.escapeValue(uid) + ","
											+ ConfigurationHandler
													.getInstance()
													.getLdapUserDN(),
									userAttributes);
					addUserToDefaultGroup(uid);
				} catch (NamingException e) {
					LOG.log(Level.WARNING, "Unable to create new user.", e);
					throw new TrxSecurityException("Unable to create new user.", e);
				}
			} else {
				throw new TrxSecurityException("No technical user available.");
			}

		} else {
			throw new TrxSecurityException("Please enter username and password.");
		}
	}

	/**
	 * Replaces mail and description every time with the given values; an empty displayName or
	 * departmentNumber leaves the stored value. Errors map as in chngPassword, with
	 * PwdChngFailedException for invalid values.
	 */
	public void changeUser(String uid, String cn, String departmentNumber,
			String emailAddress, String description) throws TrxSecurityException {
		SearchResult sr;
		try {
			sr = getUserRDN(uid);
			if (sr == null) {
				throw new TrxSecurityException("User not found: " + uid);
			}

			List<ModificationItem> mods = new ArrayList<ModificationItem>();
			mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("mail", emailAddress)));
			mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", description)));
			// as createUser: only when given (SecurityController.changeUser passes "" for both)
			if (cn != null && !cn.isEmpty()) {
				mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("displayName", cn)));
			}
			if (departmentNumber != null && !departmentNumber.isEmpty()) {
				mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						new BasicAttribute("departmentNumber", departmentNumber)));
			}
			managerContext.modifyAttributes(sr.getNameInNamespace(), mods.toArray(new ModificationItem[0]));
		} catch (NamingException e) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, String.format("Unable to change user %s.", uid));
			}
			if (e instanceof InvalidAttributeValueException) {
				throw new PwdChngFailedException(e.getExplanation(), e);
			}
			throw new TrxSecurityException(e.getExplanation(), e);
		}
	}
	
	/**
	 * Round-trip check of changeUser: creates user ChgUser, sets mail and description to a random
	 * number string, reads the entry back, deletes the user and compares. The attributes are read
	 * before deleteUser, so the comparison works after the entry is gone.
	 */
	public boolean testChangeUser() throws TrxSecurityException, NamingException {
		String testuid = "ChgUser";
		createUser(testuid, "PASSWORD_PLACEHOLDER", "ChgUser", "IT", "testuser@mail.example", "You shouldnt see this");
		SearchResult sr = getUserRDN(testuid);
		if (sr == null) {
			throw new NamingException("User not found: " + testuid+"! createUser() failed, it seems.");
		}
		String randomValue = Double.toString(Math.random());
		// Empty cn and department keep the values createUser wrote.
		changeUser(testuid, "", "", randomValue, randomValue);
		Attributes attrs = managerContext.getAttributes(sr.getNameInNamespace());
		deleteUser(testuid);
		String email = (String) attrs.get("mail").get();
		String description = (String) attrs.get("description").get();
		if (email.equals(randomValue) && description.equals(randomValue)) {
			return (true);
		}
		else {
			return(false);
		}
	}

	/**
	 * Releases one login if the uid is registered, removes the user's DN from every group that
	 * readGroups finds, and then unbinds the entry. Memberships go first, while the entry still
	 * exists to find them.
	 */
	public void deleteUser(String uid) throws TrxSecurityException {
		try {
			if (isUserRegistered(uid)) {
				logoff(uid);
			}

			SearchResult sr = getUserRDN(uid);
			if (sr == null) {
				throw new TrxSecurityException("Unknown user: " + uid);
			} 
			
			// A fresh UserContext only carries the DN for the member search, so the registered
			// context's roles stay unchanged.
			UserContext uc = new UserContext(sr.getNameInNamespace());		
			readGroups(uc);
			for (String groupdn: uc.getRoles()) {
				managerContext
				.modifyAttributes(
					groupdn,
					new ModificationItem[] { new ModificationItem(
							DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(
									"member", sr.getNameInNamespace())) });
			}
			
			managerContext.unbind(sr.getNameInNamespace());

		} catch (NamingException e) {
			LOG.log(Level.WARNING, "Unable to delete user.", e);
			throw new TrxSecurityException("Unable to delete user.", e);
		}
	}

	/**
	 * Searches the user base at any depth for an inetOrgPerson with the given uid and returns the
	 * first match. Only the three password-policy attributes come back, the ones login and
	 * isPwdChangeRequired inspect. Throws TrxSecurityException when nothing matches.
	 */
	private SearchResult getUserRDN(String uid) throws TrxSecurityException, NamingException {

		SearchControls cons = new SearchControls();

		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

		cons.setReturningAttributes(new String[] { "pwdAccountLockedTime", "pwdReset", "pwdGraceUseTime", });

		String filter = "(&(objectClass=inetOrgPerson)(uid={0}))";

		Object[] filterArgs = new Object[] { uid };

		NamingEnumeration<SearchResult> se = managerContext.search(
				ConfigurationHandler.getInstance().getLdapUserDN(), filter,
				filterArgs, cons);

		if (se != null && se.hasMore()) {
			SearchResult sr = se.next();
			return sr;
		}

		throw new TrxSecurityException("User not found: " + uid);
	}
	
	/**
	 * Reads pwdGraceAuthNLimit from the policy entry, looked up relative to the base entry.
	 * Missing attributes give Integer.MAX_VALUE, which no grace count reaches, so grace logins
	 * then never lock an account.
	 */
	private int getGraceAuthNLimit() throws TrxSecurityException {
		try {
			DirContext ctxDIT = (DirContext) managerContext.lookup(
				ConfigurationHandler.getInstance().getLdapBaseName());
			Attributes attributes = ctxDIT.getAttributes(ConfigurationHandler.getInstance().getLdapPolicy());
			
			if (attributes == null) return (Integer.MAX_VALUE);
			Attribute pwdGraceAuthNLimit = attributes.get("pwdGraceAuthNLimit");
			if (pwdGraceAuthNLimit == null) return (Integer.MAX_VALUE);
			return(Integer.parseInt((String)pwdGraceAuthNLimit.get()));

		} catch (NamingException e) {
			String txt = "can't get grace time limit"; 
			LOG.log(Level.WARNING, txt, e);
			throw new TrxSecurityException(txt,e);
		}
	}
	
	/* 
	 * Reads pwdMustChange from the password policy entry; a missing entry
	 * or attribute means the policy is not active.
	 */
	private boolean userMustChngPwdAfterResetPolicyActive() throws TrxSecurityException {
		try {
			Attribute validator = managerContext.getAttribute(
					ConfigurationHandler.getInstance().getLdapPolicy()
					+ "," + ConfigurationHandler.getInstance().getLdapBaseName(),
					"pwdMustChange");
			if (validator == null) return false;
			// Only the exact string TRUE counts; any other value means the policy is inactive.
			return ((String)validator.get()).equals("TRUE");
		} catch (NameNotFoundException e) {
			return false;
		} catch (NamingException e) {
			String txt = "pwdMustChange"; 
			LOG.log(Level.WARNING, txt, e);
			throw new TrxSecurityException(txt,e);
		}
	}
}

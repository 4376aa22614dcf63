/*
 * Checks sign-on and resource access by delegating to an IRAC implementation loaded from rac.*
 * environment settings. isRACon loads and sets up that implementation on first use and caches
 * whether it is active. verifyPassword authenticates a user and keeps the user and group list,
 * which both querySecurity overloads pass to the IRAC, so a successful verifyPassword must come
 * first for any query to grant access. The interface's boolean checks answer false without
 * consulting the IRAC.
 */
package com.welbenex.etp.transaction.security;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SecurityJAAS implements SecurityInterface {

    /**
     * Static, so shared by all instances; each instance's first completed isRACon setup replaces
     * it.
     */
    public static IRAC OurRAC = null;
    /**
     * 0 means not yet resolved, 1 means the IRAC is active, 2 means unavailable or inactive;
     * isRACon moves it off 0 at most once per instance.
     */
    private int RACState = 0;
	private TransactionEnvironment env = null;
	/**
	 * Set only by a successful verifyPassword; while it is null, every query reports no access.
	 */
	private String		authenticatedUser = null;
	private List<String>groupMembership = null;
	private java.util.Properties props = null;

	public
	SecurityJAAS(TransactionEnvironment env) {
		this.env = env;
	}
	
	@Override
	public boolean authenticate(String userId, char[] password) throws IllegalArgumentException, SecurityException {
		// Answers false for every input; password checks in this class go through verifyPassword.
		return false;
	}

	@Override
	public boolean canAlter(String userId, String securityClass, String entityName) throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canControl(String userId, String securityClass, String entityName) throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canRead(String userId, String securityClass, String entityName) throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canUpdate(String userId, String securityClass, String entityName) throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean isMemberOfGroup(String userId, String group) throws IllegalArgumentException {
		return false;
	}

	/**
	 * Takes the current time in whole seconds and the same instant one calendar year later. A span
	 * containing a leap day is 366 × 86,400 = 31,622,400 s apart, otherwise 31,536,000 s, though
	 * 365 is passed unchanged.
	 */
	private SecurityCommandResponse good() {
		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		long nowSecs = now.getTimeInMillis() / 1000;
		now.add(Calendar.YEAR, 1);   //  Add a year to now
		long yearFromNowSecs = now.getTimeInMillis() / 1000;
		return new SecurityCommandResponse(nowSecs, 365, yearFromNowSecs, 0, nowSecs, 0, 0);
	}
	
	private SecurityCommandResponse queryResponse(boolean read, boolean update, boolean control, boolean alter) {
		return new SecurityCommandResponse(read, update, control, alter, 0, 0);
	}

	/**
	 * Splits the environment's pairs on ", " and keeps only rac.* keys. A value of default in any
	 * case is stored as empty, other values are trimmed, and a key without = maps to itself.
	 * Example: "rac.class=X, other=1, rac.classpath=default" keeps rac.class=X and
	 * rac.classpath="".
	 */
	private boolean isRACon() {
	    if (RACState == 0) {
	    	props = new java.util.Properties();
	        com.welbenex.etp.transaction.link.Environment tenv = env.getEnvironment();
	        String str = null;
			if (tenv != null) {
				str = tenv.getAllEnvironmentKeyValuePairs();
			}
	        if (str != null) {
	            for (String one : str.split(", ")) {
	                if (one.startsWith("rac.")) {
	                    String[] pair = one.split("=", 2);
	                    if (pair.length == 2) {
	                        if ("default".equalsIgnoreCase(pair[1])) {
	                            props.put(pair[0], "");
	                        } else {
	                            props.put(pair[0], pair[1].trim());
	                        }
	                    } else {
	                        props.put(pair[0].trim(), pair[0].trim());
	                    }
	                }
	            }
	        }

	        // Throwing here leaves RACState at 0, so the next call parses the environment again.
	        if (props.isEmpty()) {
	            throw new TransactionException("You must configure RAC settings before using EXEC CICS SIGNON",
	                    16, 18);
	        }

	        OurRAC = RACFactory.getRAC(props.getProperty("rac.class"), props.getProperty("rac.classpath"));

	        // A missing IRAC, a failed Setup, or IsRACon returning false all settle on state 2,
	        // and later calls return false without retrying.
	        if ((OurRAC == null) || (!OurRAC.Setup(props))) {
	            RACState = 2;
	        } else {
	            if (OurRAC.IsRACon()) {
	                RACState = 1;
	            } else {
	                RACState = 2;
	            }
	        }
	    }

	    return (RACState == 1);
	}

	/**
	 * Compares the type name ignoring case; unknown names give -1 here and null from
	 * resType2RACAccessRight.
	 */
	private int resType2RACResourceType(String resType) {
		if (resType.equalsIgnoreCase("FILE")) {
			return 0;
		} else if (resType.equalsIgnoreCase("TRANSACTION")) {
			return 3;
		} else if (resType.equalsIgnoreCase("JOBCLASS")) {
			return 1;
		} else if (resType.equalsIgnoreCase("SYSOUTCLASS")) {
			return 2;
		}
		return -1;
	}

	private String resType2RACAccessRight(String resType) {
		if (resType.equalsIgnoreCase("FILE")) {
			return "all";
		} else if (resType.equalsIgnoreCase("TRANSACTION")) {
			return "execute";
		} else if (resType.equalsIgnoreCase("JOBCLASS")) {
			return "submit";
		} else if (resType.equalsIgnoreCase("SYSOUTCLASS")) {
			return "view";
		}
		return null;
	}

	@Override
	public SecurityCommandResponse changePassword(String userId, char[] currentPassword, char[] newPassword) {
		throw new TransactionException("Cannot change LDAP passwords through ETP - See your security administrator",
				16, 2);
	}

	@Override
	public SecurityCommandResponse verifyPassword(String userId, char[] password) {

		if (isRACon()) {
			// The password is trimmed before checking; a non-null group list marks success and is
			// kept for later authorization calls.
			groupMembership = OurRAC.Authenticate(userId, (new String(password)).trim());
			if (groupMembership != null) {
				authenticatedUser = userId;
				return good();
			}
		}
		// Reached both when the IRAC is inactive and when authentication fails, with the same
		// message and codes either way.
		throw new TransactionException("The supplied password or password phrase is wrong",
				70, 2);
	}

	@Override
	public SecurityCommandResponse querySecurity(String resId, String resType, int logmessage) {

		if (isRACon() && authenticatedUser != null) {
			// The access right depends on the type: for example, FILE asks for all and TRANSACTION
			// asks for execute.
			if (OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resType), resId, resType2RACAccessRight(resType))) {
				return good();
			}
		}
		return queryResponse(false, false, false, false);
	}

	@Override
	public SecurityCommandResponse querySecurity(String resId, String resClass, int resIDLengthOrAccessRights, int logmessage) {
		// if resIDLength < 0, its really the access specification in resIDLengthOrAccessRights

		if (isRACon() && authenticatedUser != null) {
			// A negative value carries requested rights as a mask rather than a length. Each right
			// selected by its test is checked with the IRAC under its own name, and all four
			// answers are returned together.
			if (resIDLengthOrAccessRights < 0) {
				boolean read = false;
				boolean update = false;
				boolean control = false;
				boolean alter = false;
				if ((resIDLengthOrAccessRights & ~0xfe) != 0) {
					read = OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resClass), resId, "read");
				}
				if ((resIDLengthOrAccessRights & ~0xfd) != 0) {
					update = OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resClass), resId, "update");
				}
				if ((resIDLengthOrAccessRights & ~0xfb) != 0) {
					control = OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resClass), resId, "control");
				}
				if ((resIDLengthOrAccessRights & ~0xf7) != 0) {
					alter = OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resClass), resId, "alter");
				}

				return queryResponse(read, update, control, alter);
			}

			// Without a mask, the type's default right is checked, and a grant is reported as read
			// access only.
			if (OurRAC.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resClass), resId, resType2RACAccessRight(resClass))) {
				return queryResponse(true, false, false, false);
			}
		}
		return queryResponse(false, false, false, false);
	}

	@Override
	public SecurityCommandResponse performSecurityRebuild() {
		return good();
	}

	@Override
	public byte[] getACEE() {
		// Returns whatever the environment holds; this class neither builds nor caches it.
		return env.getACEE();
	}
}

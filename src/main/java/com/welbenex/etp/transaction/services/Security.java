/*
 * Runs security commands for the task's principal facility. Each method reads its inputs from the
 * parameters at the positions the tags give. It passes them to the facility's security interface
 * or, for sign-on and sign-off, to the terminal bridge facility. It then writes response values
 * back into the parameters whose tags are present. A missing facility, security interface or
 * response raises a TransactionException whose codes differ per command, and sign-on and sign-off
 * also require a terminal-initiated task.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;
import com.welbenex.etp.transaction.security.SecurityInterface;

public class Security extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Security {

	@Override
	public void changePassword(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
			TransactionTags tags, Object[] params) {
		// Every command here needs the principal facility; without one it fails before reading any
		// parameter.
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
		String userid = null;
		char password[] = null;
		char newpassword[] = null;
		
		int idx;
		// Absent tags leave the inputs null, and null is passed on to the security interface as it
		// stands.
		if ((idx = tags.indexOf("USERID")) >= 0) {
			userid = ParameterParser.toString(params[idx]);
		}
		if ((idx = tags.indexOf("PASSWORD")) >= 0) {
			password = ParameterParser.toString(params[idx]).toCharArray();
		}
		if ((idx = tags.indexOf("NEWPASSWORD")) >= 0) {
			newpassword = ParameterParser.toString(params[idx]).toCharArray();
		}
		SecurityInterface securityManager = facility.getUserSecurityInterface();
		if (securityManager == null) {
			throw new TransactionException("No External Security Manager", 16, 18);
		}
		SecurityCommandResponse response = securityManager.changePassword(userid, password, newpassword);
		String passChars = null;
		String newpassChars = null;
		
		if (response == null) {
			throw new TransactionException("No External Security Manager Response", 16, 29);
		}
		// Response and reason codes are written only into the parameters whose tags the caller
		// supplied.
		if ((idx = tags.indexOf("ESMRESP")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getResponseCode());
		}
		if ((idx = tags.indexOf("ESMREASON")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getReasonCode());
		}
	}

	
	@Override
	public void querySecurity(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
		String resourceClass = null,  resid = null;
		String restype = null;
		// Defaults: -1 when no RESIDLENGTH is given, and 54, the value the LOG tag also selects,
		// when no logging choice is given.
		int residlength = -1;
		int logmessage = 54;
		
		int idx;
		if ((idx = tags.indexOf("RESID")) >= 0) {
			resid = ParameterParser.toString(params[idx]);
		}
		// RESTYPE takes precedence: when it is present, RESCLASS and RESIDLENGTH are not read.
		if ((idx = tags.indexOf("RESTYPE")) >= 0) {
			restype = ParameterParser.toString(params[idx]);
		} else {
			if ((idx = tags.indexOf("RESCLASS")) >= 0) {
				resourceClass = ParameterParser.toString(params[idx]);
			}
			if ((idx = tags.indexOf("RESIDLENGTH")) >= 0) {
				residlength = ParameterParser.toInt(params[idx]);
			}
		}

		// An explicit LOGMESSAGE must be 54 or 55 and wins over the LOG and NOLOG tags; any other
		// value throws.
		if ((idx = tags.indexOf("LOGMESSAGE")) >= 0) {
			logmessage = ParameterParser.toInt(params[idx]);
			 switch (logmessage) {
			 case 54:
			 case 55:
				 break;
			 default:
				throw new TransactionException("Invalid value for LOGMESSAGE",
					16, 7);
			 }			
		} else if (tags.contains("LOG")) {
			logmessage = 54;
		} else if (tags.contains("NOLOG")) {
			logmessage = 55;
		}

		SecurityInterface securityManager = facility.getUserSecurityInterface();
		if (securityManager == null) {
			throw new TransactionException("No External Security Manager", 16, 10);
		}
		// Each access tag present ORs its own mask into methodIndicator, so it stays 0 only when
		// none of READ, UPDATE, CONTROL and ALTER is given.
		int methodIndicator = 0;
		if (tags.indexOf("READ") >= 0) {
			methodIndicator |= 0xffffff01;
		}
		if (tags.indexOf("UPDATE") >= 0) {
			methodIndicator |= 0xffffff02;
		}
		if (tags.indexOf("CONTROL") >= 0) {
			methodIndicator |= 0xffffff04;
		}
		if (tags.indexOf("ALTER") >= 0) {
			methodIndicator |= 0xffffff08;
		}

		SecurityCommandResponse response = null;
		// Chooses among three queries: RESTYPE with no access tags; any access tags, using RESTYPE
		// if given or else RESCLASS as the class; otherwise RESCLASS with RESIDLENGTH. For
		// example, RESCLASS with READ takes the second branch and passes resourceClass.
		if ((restype != null) && methodIndicator == 0) {
			response =  securityManager.querySecurity(resid, restype, logmessage);
		} else if ( methodIndicator != 0) {
			response =  securityManager.querySecurity(resid, (restype != null) ? restype : resourceClass, methodIndicator, logmessage);
		} else {
			response =  securityManager.querySecurity(resid, resourceClass, residlength, logmessage);			
		}
		
		if (response == null) {
			throw new TransactionException("No External Security Manager Response", 16, 10);
		}
		if ((idx = tags.indexOf("ESMRESP")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getResponseCode());
		}
		if ((idx = tags.indexOf("ESMREASON")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getReasonCode());
		}
		
		// The access tags serve as both request and answer: the parameter that selected an access
		// level receives the result for that level.
		if ((idx = tags.indexOf("READ")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getRead());
		}
		if ((idx = tags.indexOf("UPDATE")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getUpdate());
		}
		if ((idx = tags.indexOf("CONTROL")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getControl());
		}
		if ((idx = tags.indexOf("ALTER")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getAlter());
		}
	}

	@Override
	public void signOff(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
		// Only a terminal-initiated task can sign off; otherwise a start code beginning with "D"
		// in either case gives code 200, and anything else, null included, gives code 2.
		if (!facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
			String startCode = facility.getCurrentTaskInformation().getStartCode();
			if (startCode != null && startCode.toUpperCase().startsWith("D")) {
				throw new TransactionException("The command is not allowed for a DPL program", 16, 200);
			} else {
				throw new TransactionException("No terminal associated with this task", 16, 2);					
			}
		}
		// The cast relies on a terminal-initiated task's facility being a TerminalBridgeFacility;
		// any other facility type raises ClassCastException.
		TerminalBridgeFacility terminalFacility = (TerminalBridgeFacility)facility;
		terminalFacility.signoff(environment);
	}

	@Override
	public void signOn(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
		if (!facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
			String startCode = facility.getCurrentTaskInformation().getStartCode();
			if (startCode != null && startCode.toUpperCase().startsWith("D")) {
				throw new TransactionException("The command is not allowed for a DPL program", 16, 200);
			} else {
				// Same check as sign-off, but the no-terminal case carries code 10 here.
				throw new TransactionException("No terminal associated with this task", 16, 10);					
			}
		}

		String userid = null;
		char password[] = null;
		char newpassword[] = null;
		String groupid = null;
		String langcode = null;
		// NATLANG defaults to the zero character and the other inputs to null when their tags are
		// absent; all are passed to signon as they stand.
		char natlang = 0x00;
		byte oidcard[] = null; 
		
		int idx;
		if ((idx = tags.indexOf("USERID")) >= 0) {
			userid = ParameterParser.toString(params[idx]);
		}
		if ((idx = tags.indexOf("GROUPID")) >= 0) {
			groupid = ParameterParser.toString(params[idx]);
		}
		if ((idx = tags.indexOf("LANGCODE")) >= 0) {
			langcode = ParameterParser.toString(params[idx]);
		}
		if ((idx = tags.indexOf("NATLANG")) >= 0) {
			natlang = ParameterParser.toChar(params[idx]);
		}
		if ((idx = tags.indexOf("PASSWORD")) >= 0) {
			password = ParameterParser.toString(params[idx]).toCharArray();
		}
		if ((idx = tags.indexOf("NEWPASSWORD")) >= 0) {
			newpassword = ParameterParser.toString(params[idx]).toCharArray();
		}
		if ((idx = tags.indexOf("OIDCARD")) >= 0) {
			oidcard = ParameterParser.toByteArray(params[idx]);
		}
		TerminalBridgeFacility terminalFacility = (TerminalBridgeFacility)facility;
		// Sign-on goes through the terminal facility rather than the security interface, and the
		// environment is passed along.
		SecurityCommandResponse response = terminalFacility.signon(environment, userid, 
				password, newpassword, groupid, langcode, natlang, oidcard);
		char chars[] = null;
		String passChars = null;
		String newpassChars = null;
		
		if (response == null) {
			throw new TransactionException("No External Security Manager Response", 16, 12);
		}
		if ((idx = tags.indexOf("ESMRESP")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getResponseCode());
		}
		if ((idx = tags.indexOf("ESMREASON")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getReasonCode());
		}
		// Besides the codes, sign-on reports the language in use as text and the national language
		// as a single character.
		if ((idx = tags.indexOf("LANGINUSE")) >= 0) {
			((IDatatype)params[idx]).fromText(response.getLanguageInUse());
		}
		if ((idx = tags.indexOf("NATLANGINUSE")) >= 0) {
			((IDatatype)params[idx]).fromChar(response.getNationalLanguageInUse());
		}
	}

	@Override
	public void verifyPassword(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
			TransactionTags tags, Object[] params) {
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
		String userid = null;
		char password[] = null;
		
		int idx;
		if ((idx = tags.indexOf("USERID")) >= 0) {
			userid = ParameterParser.toString(params[idx]);
		}
		if ((idx = tags.indexOf("PASSWORD")) >= 0) {
			password = ParameterParser.toString(params[idx]).toCharArray();
		}
		SecurityInterface securityManager = facility.getUserSecurityInterface();
		if (securityManager == null) {
			throw new TransactionException("No External Security Manager", 16, 18);
		}
		// Only the user id and password are sent; the account details written out below all come
		// from this one response.
		SecurityCommandResponse response = securityManager.verifyPassword(userid, password);
		String passChars = null;
		
		if (response == null) {
			throw new TransactionException("No External Security Manager Response", 16, 29);
		}
		if ((idx = tags.indexOf("ESMRESP")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getResponseCode());
		}
		if ((idx = tags.indexOf("ESMREASON")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getReasonCode());
		}
		// Times are written with fromLong and counts with fromInt, each only when its tag is
		// present.
		if ((idx = tags.indexOf("CHANGETIME")) >= 0) {
			((IDatatype)params[idx]).fromLong(response.getChangeTime());
		}
		if ((idx = tags.indexOf("DAYSLEFT")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getDaysLeft());
		}
		if ((idx = tags.indexOf("EXPIRYTIME")) >= 0) {
			((IDatatype)params[idx]).fromLong(response.getExpiryTime());
		}
		if ((idx = tags.indexOf("INVALIDCOUNT")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getInvalidCount());
		}
		if ((idx = tags.indexOf("LASTUSETIME")) >= 0) {
			((IDatatype)params[idx]).fromLong(response.getLastUseTime());
		}
	}
	
	@Override
	public void performSecurity(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		BridgeFacility facility = environment.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(16);	
		}
	
		// The security interface is checked before the rebuild, and both failures in this method
		// carry 16 and 1.
		SecurityInterface securityManager = facility.getUserSecurityInterface();
		if (securityManager == null) {
			throw new TransactionException("No External Security Manager", 16, 1);
		}
		// The rebuild takes no inputs from the parameters, and only ESMRESP is reported back.
		SecurityCommandResponse response = securityManager.performSecurityRebuild();			
		
		if (response == null) {
			throw new TransactionException("No External Security Manager Response", 16, 1);
		}
		int idx;
		if ((idx = tags.indexOf("ESMRESP")) >= 0) {
			((IDatatype)params[idx]).fromInt(response.getResponseCode());
		}
	}
}

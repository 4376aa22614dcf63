/*
 * Answers INQUIRE SYSTEM requests by finding option names in the request tags and writing into the
 * params slot at the same index as each tag. A request must name SYSTEM. CICSSTATUS and SHUTSTATUS
 * receive fixed text values, and any option from the long unsupported list raises an exception
 * that names it. SET SYSTEM is always rejected, and no state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Implements System Management ETP transaction services
 */
public class SystemManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.SystemManagement {

	public SystemManagement() {
		super();
	}

	/**
	 * tranenv is never read here; only tags and params decide the outcome.
	 */
	@Override
    @SuppressWarnings({ "AccessStaticViaInstance", "ClassWithoutLogger" })
	public void inquireSystem(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, 
			Object[] params) {
		@SuppressWarnings("unused")
		Object param;
		@SuppressWarnings("unused")
		Object param2;
		int i;
		param = null;
		param2 = null;
		// Every request must carry SYSTEM; without it the call stops with code 21 before any
		// output slot is touched.
		i = tags.indexOf("SYSTEM");
		if (i < 0) {
			// TODO: magic number
			throw new TransactionException("INQUIRE SYSTEM data-value not specified", 21, 1);
		}
		// The two supported options are written before the unsupported-option check below, so a
		// request that also names JOBNAME already has these slots filled when the exception is
		// thrown.
		i = tags.indexOf("CICSSTATUS");
		if (i >= 0) {
			// The cast requires the slot at the tag's index to be an IDatatype; any other object
			// fails with ClassCastException, and the fixed text replaces whatever the caller
			// passed in.
			param = params[i];
			((IDatatype)param).fromText("181");
		}
		// The next statement reuses i, and its short-circuit chain stops at the first listed
		// option present, so a request naming both DUMPING and TIME gets an exception that names
		// DUMPING.
		i = tags.indexOf("SHUTSTATUS");
		if (i >= 0) {
			param = params[i];
			((IDatatype)param).fromText("1");
		}
		// TODO: magic number
		if ((i = tags.indexOf("APIST")) >= 0
				|| (i = tags.indexOf("ACTOPENTCBS")) >= 0
				|| (i = tags.indexOf("AKP")) >= 0
				|| (i = tags.indexOf("CDSASIZE")) >= 0
				|| (i = tags.indexOf("CICSSYS")) >= 0
				|| (i = tags.indexOf("CICSTSLEVEL")) >= 0
				|| (i = tags.indexOf("CMDPROTECT")) >= 0
				|| (i = tags.indexOf("COLDSTATUS")) >= 0
				|| (i = tags.indexOf("DB2CONN")) >= 0
				|| (i = tags.indexOf("DEBUGTOOL")) >= 0
				|| (i = tags.indexOf("DFLTUSER")) >= 0
				|| (i = tags.indexOf("DSALIMIT")) >= 0
				|| (i = tags.indexOf("DSRTPROGRAM")) >= 0
				|| (i = tags.indexOf("DTRPROGRAM")) >= 0
				|| (i = tags.indexOf("DUMPING")) >= 0
				|| (i = tags.indexOf("ECDSASIZE")) >= 0
				|| (i = tags.indexOf("EDSALIMIT")) >= 0
				|| (i = tags.indexOf("ERDSASIZE")) >= 0
				|| (i = tags.indexOf("ESDSASIZE")) >= 0
				|| (i = tags.indexOf("EUDSASIZE")) >= 0
				|| (i = tags.indexOf("FORCEQR")) >= 0
				|| (i = tags.indexOf("GMMTEXT")) >= 0
				|| (i = tags.indexOf("GMMLENGTH")) >= 0
				|| (i = tags.indexOf("GMMTRANID")) >= 0
				|| (i = tags.indexOf("INITSTATUS")) >= 0
				|| (i = tags.indexOf("JOBNAME")) >= 0
				|| (i = tags.indexOf("LOGDEFER")) >= 0
				|| (i = tags.indexOf("UDSASIZE")) >= 0
				|| (i = tags.indexOf("MAXOPENTCBS")) >= 0
				|| (i = tags.indexOf("MAXTASKS")) >= 0
				|| (i = tags.indexOf("MROBATCH")) >= 0
				|| (i = tags.indexOf("OPREL")) >= 0
				|| (i = tags.indexOf("OPSYS")) >= 0
				|| (i = tags.indexOf("OSLEVEL")) >= 0
				|| (i = tags.indexOf("PROGAUTOCTLG")) >= 0
				|| (i = tags.indexOf("PROGAUTOEXIT")) >= 0
				|| (i = tags.indexOf("PROGAUTOINST")) >= 0
				|| (i = tags.indexOf("PRTYAGING")) >= 0
				|| (i = tags.indexOf("RDSASIZE")) >= 0
				|| (i = tags.indexOf("REENTPROTECT")) >= 0
				|| (i = tags.indexOf("RELEASE")) >= 0
				|| (i = tags.indexOf("RLSSTATUS")) >= 0
				|| (i = tags.indexOf("RUNAWAY")) >= 0
				|| (i = tags.indexOf("SCANDELAY")) >= 0
				|| (i = tags.indexOf("SDSASIZE")) >= 0
				|| (i = tags.indexOf("SDTRAN")) >= 0
				|| (i = tags.indexOf("SECURITYMGR")) >= 0
				|| (i = tags.indexOf("SOSSTATUS")) >= 0
				|| (i = tags.indexOf("STARTUP")) >= 0
				|| (i = tags.indexOf("STARTUPDATE")) >= 0
				|| (i = tags.indexOf("STOREPROTECT")) >= 0
				|| (i = tags.indexOf("TIME")) >= 0
				|| (i = tags.indexOf("TRANISOLATE")) >= 0
				|| (i = tags.indexOf("XRFSTATUS")) >= 0) {
			// TODO: magic number
			throw new TransactionException("INQUIRE SYSTEM '" + tags.getTag(i) + "' not impl", 131, 1);
		}
	}
	
	/**
	 * SET SYSTEM changes nothing; every call throws code 131 whatever the tags hold.
	 */
	@Override
	public void setSystem(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("SET SYSTEM not impl", 131, 1);
	}

}

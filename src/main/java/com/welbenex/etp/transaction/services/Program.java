/*
 * Serves INQUIRE PROGRAM requests from the environment's key-value pairs whose keys begin with
 * "program.". The text between that prefix and the next dot or equals sign is taken as a program
 * name. A START call gathers the distinct names into a sorted list kept in the instance. Each NEXT
 * call returns the next name and advances the index, and END does nothing, so START must run on
 * the same instance before NEXT. A single inquiry takes the name from the PROGRAM parameter, reads
 * TRANSID and REMOTESYSTEM from "program.<name>.transid" and ".sysid", and fills the other
 * supported fields with fixed constants.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Program extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Program {
	private static final String ZERO_LENGTH = "0";
	private static final String JVM_PROGRAM = "-1";
	private static final String CVDA_COBOL = "151";
	private static final String CVDA_PROGRAM = "154";
	private static final String CVDA_ENABLED = "23";
	
	/**
	 * Browse state shared across calls: the sorted, duplicate-free names from the last START, and
	 * the position of the name the next NEXT will return.
	 */
	private List<String> pgmList;
	private int pgmListIdx = 0;

	@Override
	public void inquireProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment,
			TransactionTags tags, Object[] params) {
		com.welbenex.etp.common.api.Configuration configuration = null;
		com.welbenex.etp.common.api.Datastore datastore = null;
		com.welbenex.etp.common.api.Transaction transaction = null;
		com.welbenex.etp.common.api.ProgramManager programManager = null;

		com.welbenex.etp.transition.program.ProgramManager pgmManager = null;
		com.welbenex.etp.transition.resource.ResourceManager resManager = null;

		int idx;
		if ((idx = tags.indexOf("PROGRAM")) < 0)
			throw new TransactionException("INQUIRE PROGRAM data-value not specified", 27, 1);
		if (tags.indexOf("END") >= 0)
			return;
		if (tags.indexOf("START") >= 0) {
			String[] parts = environment.getAllEnvironmentKeyValuePairs().split(",\\s*");
			int partsCount = parts.length;
			if (partsCount > 0) {
				pgmList = new ArrayList<String>();
				for (int i = 0; i < partsCount; i++) {
					if (!parts[i].startsWith("program."))
						continue;
					// 8 is the length of "program.", so both searches start just past the prefix.
					// For "program.pay.transid=T1", epos is 11 and eq is 19, so the name is
					// substring(8, 11), "pay". For "program.pay=X" there is no dot, so epos falls
					// back to the equals sign at 11 and the name is again "pay".
					int epos = parts[i].indexOf(".", 8);
					int eq = parts[i].indexOf("=", 8);
					// An equals sign before the dot means the dot belongs to the value, as in
					// "program.a=b.c", so the name ends at the equals sign and is "a".
					if (epos <= 0 || (eq > 0 && eq < epos)) {
						epos = parts[i].indexOf("=", 8);
					}
					// A program with several keys yields its name once per key, so a name already
					// in the list is skipped.
					if (pgmList.contains(parts[i].substring(8, epos))) {
					} else {
						pgmList.add(parts[i].substring(8, epos));
					}
				}
				// Sorting gives NEXT a fixed natural string order, whatever the order of the
				// pairs.
				Collections.sort(pgmList);
			}
			// START with AT keeps the current browse position over the rebuilt list; without AT
			// the browse restarts at the first name.
			if (tags.indexOf("AT") < 0) {
				pgmListIdx = 0;
			}
			return;
		}
		String pgm = null;
		if (tags.indexOf("NEXT") >= 0) {
			// Past the last name the browse ends: with two names, the third NEXT sees index 2 > 1
			// and throws.
			if (pgmListIdx > pgmList.size() - 1) {
				throw new TransactionException("INQUIRE PROGRAM END OF BROWSE", 83, 1);
			}
			pgm = pgmList.get(pgmListIdx);
			((IDatatype) params[idx]).fromText(pgm);
			pgmListIdx++;
		} else {
			pgm = ParameterParser.toString(params[idx]);
			// The lookups below use the trimmed, lowercased name, so "PAY " looks up keys under
			// "program.pay"; browsed names are used as they appear in the keys.
			pgm = pgm.trim().toLowerCase();
		}
		if ((idx = tags.indexOf("TRANSID")) >= 0) {
			String value = environment.getParameter("program." + pgm + ".transid");
			// A missing transid is the only check that the program exists, and it is made only
			// when TRANSID is requested.
			if (value != null) {
				((IDatatype) params[idx]).fromText(value);
			} else {
				throw new TransactionException("INQUIRE PROGRAM '" + pgm + "' not found", 27, 1);
			}
		}
		// LANGUAGE, PROGTYPE, STATUS, LENGTH, RESCOUNT and USECOUNT get the same constants for
		// every program.
		if ((idx = tags.indexOf("LANGUAGE")) >= 0) {
			((IDatatype) params[idx]).fromText(CVDA_COBOL);
		}

		if ((idx = tags.indexOf("PROGTYPE")) >= 0) {
			((IDatatype) params[idx]).fromText(CVDA_PROGRAM);
		}

		if ((idx = tags.indexOf("STATUS")) >= 0) {
			((IDatatype) params[idx]).fromText(CVDA_ENABLED);
		}
		if ((idx = tags.indexOf("LENGTH")) >= 0) {
			((IDatatype) params[idx]).fromText(ZERO_LENGTH);
		}
		if ((idx = tags.indexOf("RESCOUNT")) >= 0) {
			((IDatatype) params[idx]).fromText(JVM_PROGRAM);
		}

		if ((idx = tags.indexOf("USECOUNT")) >= 0) {
			((IDatatype) params[idx]).fromText(JVM_PROGRAM);
		}

		if ((idx = tags.indexOf("REMOTESYSTEM")) >= 0) {
			String value = environment.getParameter("program." + pgm + ".sysid");
			// Without a sysid the field is set to four spaces.
			if (value == null)
				value = "    ";
			((IDatatype) params[idx]).fromText(value);
		}

		// Not Supported
		if ((idx = tags.indexOf("APIST")) >= 0)
			;
		else if ((idx = tags.indexOf("CEDFSTATUS")) >= 0)
			;
		else if ((idx = tags.indexOf("COBOLTYPE")) >= 0)
			;
		else if ((idx = tags.indexOf("COPY")) >= 0)
			;
		else if ((idx = tags.indexOf("CONCURRENCY")) >= 0)
			;
		else if ((idx = tags.indexOf("DATALOCATION")) >= 0)
			;
		else if ((idx = tags.indexOf("DYNAMSTATUS")) >= 0)
			;
		else if ((idx = tags.indexOf("ENTRYPOINT")) >= 0)
			;
		else if ((idx = tags.indexOf("EXECKEY")) >= 0)
			;
		else if ((idx = tags.indexOf("EXECUTIONSET")) >= 0)
			;
		else if ((idx = tags.indexOf("HOLDSTATUS")) >= 0)
			;
		else if ((idx = tags.indexOf("JVMCLASS")) >= 0)
			;
		else if ((idx = tags.indexOf("JVMDEBUG")) >= 0)
			;
		else if ((idx = tags.indexOf("JVMPROFILE")) >= 0)
			;
		else if ((idx = tags.indexOf("LANGDEDUCED")) >= 0)
			;
		else if ((idx = tags.indexOf("LOADPOINT")) >= 0)
			;
		else if ((idx = tags.indexOf("LPASTATUS")) >= 0)
			;
		else if ((idx = tags.indexOf("REMOTENAME")) >= 0)
			;
		else if ((idx = tags.indexOf("RUNTIME")) >= 0)
			;
		else if ((idx = tags.indexOf("SHARESTATUS")) >= 0)
			;
		else
			return;

		// Reached only when one of the listed tags is present; idx then holds the first one found
		// in the chain's order, so the message names it, and fields already set above keep their
		// values.
		throw new TransactionException("INQUIRE PROGRAM '" + tags.getTag(idx) + "' not impl", 21, 1);
	}

	@Override
	public void setProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		// SET PROGRAM and DISCARD PROGRAM are not available and always throw.
		throw new TransactionException("SET PROGRAM not impl", 21, 1);
	}

	@Override
	public void discardProgram(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] params) {
		throw new TransactionException("DISCARD PROGRAM not impl", 21, 1);
	}
}

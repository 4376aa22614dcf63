/*
 * Turns tagged file commands into calls on a file protocol implementation. Each tag-level method
 * finds its options by name in the tags, reads the value at the same position in the params array,
 * and resolves the file name through environment parameters. It writes the resolved name back into
 * the EIBDS and EIBRSRCE slots if present, then calls the typed overload of the same name. That
 * overload picks a FileControlProtocol from the prefix before ':' in the resolved name and
 * forwards the arguments unchanged. Protocol instances are created by reflection on first use and
 * kept in a per-instance cache shared by every command, so later calls with the same prefix reuse
 * one object.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Implementation of commands for a file.
 *
 */
public class FileControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.FileControl {
	// Read modes
	/** Read mode for the UNCOMMITTED option.
	 */
	public final static int READ_MODE_UNCOMMITTED = 1;
	
	/** Read mode for the CONSISTENT option.
	 */
	public final static int READ_MODE_CONSISTENT = 2;
	
	/** Read mode for the REPEATABLE option.
	 */
	public final static int READ_MODE_REPEATABLE = 3;
	
	/**
	 Read mode for the UPDATE option.
	 */
	public final static int READ_MODE_UPDATE = 4;

	
	/** Read mode used when no read option is given.
	 */
	public final static int READ_MODE_UNSPECIFIED = 1;

	
	// Key relationship
	/**
	 This constant indicates that the key is a relative byte address (RBA).
	 */
	public final static int KEY_RELATIVE_BYTE_ADDRESS = 1;

	
	/**
	 This constant indicates that the key is a relative record number (RRN).
	 */
	public final static int KEY_RELATIVE_RECORD_NUMBER = 2;

	
	/**
	 This constant indicates deblocking by key (DEBKEY).
	 */
	public final static int KEY_DEBLOCK_BY_KEY = 3;

	
	/**
	 This constant indicates deblocking by record (DEBREC).
	 */
	public final static int KEY_DEBLOCK_BY_RECORD = 4;

	/**
	 This constant indicates that no particular key type was indicated.
	 */
	public final static int KEY_UNSPECIFIED = 0;

	/**
	 This constant indicates that the comparison is Less Than.
	 */
	public final static int COMPARE_LT = -2;

	/**
	 This constant indicates that the comparison is Less Than or Equal
	 */
	public final static int COMPARE_LE = -1;

	/**
	 This constant indicates that the comparison is Equal
	 */
	public final static int COMPARE_EQ = 0;

	/**
	 This constant indicates that the comparison is Greater Than or Equal
	 */
	public final static int COMPARE_GE = 1;

	/**
	 This constant indicates that the comparison is Greater Than
	 */
	public final static int COMPARE_GT = 2;

	/**
	 This constant indicates that no specific comparison was specified.
	 Use Greater Than or Equal for STARTBR; use Equal for READ.
	 */
	public final static int COMPARE_UNSPECIFIED_STARTBR = 1;
	/**
	 * Its value is 0, the same as COMPARE_EQ, while COMPARE_UNSPECIFIED_STARTBR is 1, the same as
	 * COMPARE_GE. A command with no comparison option therefore passes an ordinary compare code,
	 * and the protocol cannot tell it apart from an explicit EQUAL or GTEQ.
	 */
	public final static int COMPARE_UNSPECIFIED_READ = 0;

	/**
	 * Cache of protocol implementations keyed by the upper-cased prefix, for example "FILE" or
	 * "DB2". An unknown prefix whose class cannot be loaded is stored against the FILE
	 * implementation. Because the key stays the unknown prefix, later lookups for it skip class
	 * loading.
	 */
	private Hashtable<String, FileControlProtocol> protocolImplementors = new Hashtable<String, FileControlProtocol>();
	/**
	 * Maps a program file name to the name actually used. The name is trimmed, then looked up as
	 * the environment parameter "file.<name>", then as "file.<lowercase name>". If neither is set,
	 * the trimmed name is returned. Example: " CUSTF " becomes "CUSTF"; if "file.CUSTF" is unset
	 * but "file.custf" is "DB2:CUSTOMER", the result is "DB2:CUSTOMER". The exact-case key is
	 * checked first, so it wins when both are set.
	 */
	private String getFilename(TransactionEnvironment env, String filename) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Hello. filename="+ filename + ". ");
		}
		// A null name stays null. Callers then skip the EIB update but still pass null on to the
		// typed overload.
		if(filename == null) {
			return null;
		}
		// Trimming lets names padded with trailing blanks, as fixed-length fields often are, match
		// their parameter keys.
		filename = filename.trim();
		String redirectFilename = env.getParameter("file."+filename);
		if(redirectFilename != null) {
			return redirectFilename; // Return if mapped to something
		}
		// Try lower-case
		redirectFilename = env.getParameter("file."+filename.toLowerCase() );
		if(redirectFilename != null) {
			return redirectFilename; // Return if mapped to something
		}
		return filename;
	}

	/**
	 * Handles DELETE. Nothing happens unless FILE or DATASET is present. The key options are
	 * collected only when RIDFLD is given. The protocol's record count is stored into NUMREC when
	 * that option is present.
	 */
	@Override
	public void delete(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		// Tag positions line up with params, so the index found here is used directly as the
		// params subscript. FILE takes precedence over DATASET when both appear.
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);

			// Writing the resolved name, not the one the program passed, into EIBDS and EIBRSRCE
			// lets the program see which file was used after redirection.
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			IDatatype token = null;
			// Any Throwable during the TOKEN lookup is caught, so a TOKEN value that is not an
			// IDatatype leaves token null and the delete goes ahead.
			try {
				index = tags.indexOf("TOKEN");
				if(index >= 0) {
					token = (IDatatype)params[index];
				}
			}
			catch(Throwable e) {
			}

			String sysId = null;
			// A keyLength of -1 means no KEYLENGTH was given. GENERIC is only honoured when
			// KEYLENGTH is also present, so GENERIC alone leaves generic false.
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			// KEYLENGTH and SYSID are looked at only inside the RIDFLD branch. A SYSID given
			// without RIDFLD is ignored for DELETE.
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					// The raw SYSID text is passed through the environment's own getSysId mapping
					// before it reaches the protocol.
					sysId = env.getSysId(sysId);
				}
			}
			// RBA is tested before RRN, so if both tags appear the key is treated as a relative
			// byte address. DELETE accepts neither DEBKEY nor DEBREC.
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			
			// The returned count is written out only when NUMREC is present; otherwise it is
			// discarded.
			int numRec = delete(env, filename, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
			
			// Set output from command parameters
			index = tags.indexOf("NUMREC");
			if(index >= 0) {
				((IDatatype)params[index]).fromInt(numRec);
			}
		}
	}

	/**
	 * Handles READ. It chooses a read mode, a key mode and a comparison from the tags and works
	 * out the buffer length. It then delivers the returned bytes through INTO or SET. A
	 * duplicate-key signal from the protocol is raised only after the data has been delivered.
	 */
	@Override
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. Hello.");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String coreFilename = ParameterParser.toString(params[index]);
			
			String filename = getFilename(env, coreFilename);
			if(LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. coreFilename="+ coreFilename + ". filename=." + filename + ". ");
			}

			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			IDatatype token = null;

			// The default and the UNCOMMITTED tag give the same mode. The tests run in the order
			// UNCOMMITTED, CONSISTENT, REPEATABLE, UPDATE, and the first tag found wins. TOKEN is
			// picked up only in the UPDATE branch, so a TOKEN on any other read is ignored.
			int readMode = READ_MODE_UNCOMMITTED;
			if(tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if(tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if(tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if(tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				try {
					index = tags.indexOf("TOKEN");
					if(index >= 0) {
						token = (IDatatype)params[index];
					}
				}
				catch(Throwable e) {
				}
			}
			byte[] readData = null;
			
			// length stays -1 when neither LENGTH nor INTO supplies a value, for example a READ
			// with SET and no LENGTH.
			int length = -1;
			index = tags.indexOf("LENGTH");
			if(index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			
			// Default the length to that of the INTO field
			try {
				// An explicit LENGTH wins; the INTO field's length is used only when LENGTH is
				// absent. Any failure while reading that length is swallowed and leaves length at
				// -1.
				if(length < 0) {
					if(intoIndex >= 0) {
						length = ((IDatatype)params[intoIndex]).getLength();
					}
				}
			}
			catch(Throwable e) {
				
			}

			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
			}
			// READ accepts all four key modes. The precedence order is RBA, RRN, DEBKEY, DEBREC.
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			else if(tags.contains("DEBKEY")) {
				keyMode = KEY_DEBLOCK_BY_KEY;
			}
			else if(tags.contains("DEBREC")) {
				keyMode = KEY_DEBLOCK_BY_RECORD;
			}
			// GTEQ and LTEQ are tested before GT and LT. A command carrying both EQUAL and GT ends
			// up as COMPARE_EQ because EQUAL is tested first.
			int compareMode = COMPARE_UNSPECIFIED_READ;
			if(tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if(tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if(tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if(tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if(tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}

			boolean noSuspend = tags.contains("NOSUSPEND");
			
			// A one-element array serves as an output flag. The protocol can set element 0 to true
			// while still returning record data.
			boolean[] dupcheck = new boolean[1];
			readData = read(env, filename, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
			
			// INTO takes precedence. The bytes are copied into the target field with
			// fromByteArray. With only SET, the params slot itself is replaced by the byte array,
			// so the caller must read it back from params. With neither, the data is dropped.
			if(intoIndex >= 0) {
				((IDatatype)params[intoIndex]).fromByteArray(readData);
			}
			else if(setIndex >= 0) {
				params[setIndex] = readData;
			}
			// Code 15 is thrown after the record has been stored, so the program still holds the
			// data when the exception arrives.
			if(dupcheck[0]) {
				throw new TransactionException(15);
			}
		}
	}

	/**
	 * Handles WRITE. The record comes from FROM, an optional LENGTH and a RIDFLD key. GENERIC,
	 * DEBKEY and DEBREC are not read. MASSINSERT is passed through as a flag.
	 */
	@Override
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			boolean massInsert = tags.contains("MASSINSERT");
			byte[] from = null;

			index = tags.indexOf("FROM");
			if(index >= 0) {
				// FROM may be an IDatatype, which is serialised with toByteArray, or a raw byte
				// array used as is. Any other type leaves from null for the protocol to handle.
				if(params[index] instanceof IDatatype) {
					from = ((IDatatype)params[index]).toByteArray();
				}
				else if(params[index] instanceof byte[]) {
					from = (byte[])params[index];
				}
			}
			// Unlike READ, there is no fallback to the FROM field's length, so length is -1 unless
			// LENGTH is given.
			int length = -1;
			index = tags.indexOf("LENGTH");
			if(index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}

			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			
			boolean noSuspend = tags.contains("NOSUSPEND");
			
			write(env, filename, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);
		}
	}
	/**
	 * Handles STARTBR. It is the only command here that checks its options first. The tags are
	 * copied into a list, every allowed name is removed, and any tag left over, such as NOSUSPEND
	 * or INTO, makes the command fail with code 16 before any file lookup.
	 */
	@Override
	public void startBr(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		ArrayList<String> al = new ArrayList<String>();
		int tagsLength = tags.getLength();
		for(int i = 0; i < tagsLength; i++) {
			al.add(tags.getTag(i));
		}
		if(LogSetup.IS_LOGGING) {
			// getTag(0) is evaluated only when logging is on.
			LogSetup.LOGGER.finer("0.5 parm TransactionEnvironment, TransactionTags. All tags are al="+ al + ". tagsLength=" + tagsLength + ". tags.getTag(0)=" + tags.getTag(0) + ". ");
		}
		// Reject options that STARTBR does not support.
		ArrayList<String> validTags = new ArrayList<String>();
		validTags.add("RESP");
		validTags.add("RESP2");
		validTags.add("STARTBR");
		validTags.add("FILE");
		validTags.add("DATASET");

		validTags.add("EIBDS");
		validTags.add("EIBRSRCE");
		validTags.add("RIDFLD");
		validTags.add("KEYLENGTH");
		validTags.add("GENERIC");
		validTags.add("SYSID");
		validTags.add("REQID");
		validTags.add("RBA");
		validTags.add("RRN");
		validTags.add("DEBKEY");
		validTags.add("DEBREC");
		validTags.add("EQUAL");
		validTags.add("GTEQ");
		validTags.add("LTEQ");
		validTags.add("GT");
		validTags.add("LT");
		// removeAll drops every occurrence of each allowed name, so repeated allowed tags do not
		// count as invalid.
		al.removeAll(validTags);
		if(al.size() > 0) {
			// The warning is logged even when IS_LOGGING is off. The tag list is printed so the
			// rejected options can be seen.
			LogSetup.LOGGER.warning("parm TransactionEnvironment, TransactionTags. CICS command may have invalid options: "+ al + ". All options are " + tags.toString());
			throw new TransactionException(16);		
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			if(LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("2 parm TransactionEnvironment, TransactionTags. filename="+ filename + ". ");
			}
			
			filename = getFilename(env, filename);
			if(LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("3 parm TransactionEnvironment, TransactionTags. filename="+ filename + ". ");
			}

			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			// REQID, like KEYLENGTH and SYSID, is read only when RIDFLD is present. Without RIDFLD
			// the browse starts with a null request id.
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if(index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			else if(tags.contains("DEBKEY")) {
				keyMode = KEY_DEBLOCK_BY_KEY;
			}
			else if(tags.contains("DEBREC")) {
				keyMode = KEY_DEBLOCK_BY_RECORD;
			}
			// Defaults to COMPARE_UNSPECIFIED_STARTBR, which equals COMPARE_GE, so a browse with
			// no comparison option starts at the first key not less than RIDFLD. The tag
			// precedence is the same as in READ.
			int compareMode = COMPARE_UNSPECIFIED_STARTBR;
			if(tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if(tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if(tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if(tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if(tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}

			// The key mode comes from the same RBA/RRN/DEBKEY/DEBREC chain as READ.
			startBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
		}
	}

	/**
	 * Handles ENDBR. Unlike the other commands, SYSID and REQID are read on their own here, since
	 * ENDBR takes no RIDFLD.
	 */
	@Override
	public void endBr(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			String sysId = null;
			String reqId = null;
			index = tags.indexOf("SYSID");
			if(index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			index = tags.indexOf("REQID");
			if(index >= 0) {
				reqId = ParameterParser.toString(params[index]);
			}
			
			endBr(env, filename, reqId, sysId);
		}
	}

	/**
	 * Handles READNEXT. The read mode, length, INTO/SET delivery and duplicate-key handling follow
	 * READ. No comparison is derived, and only RBA and RRN affect the key mode.
	 */
	@Override
	public void readNext(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			
			filename = getFilename(env, filename);
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			IDatatype token = null;

			// Same precedence as in READ. TOKEN is taken only with UPDATE.
			int readMode = READ_MODE_UNCOMMITTED;
			if(tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if(tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if(tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if(tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				try {
					index = tags.indexOf("TOKEN");
					if(index >= 0) {
						token = (IDatatype)params[index];
					}
				}
				catch(Throwable e) {
				}
			}
			byte[] readData = null;
			
			int length = -1;
			index = tags.indexOf("LENGTH");
			if(index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			
			// Default the length to that of the INTO field
			try {
				// As in READ, the INTO field's length is used only when LENGTH is absent, and
				// failures leave -1.
				if(length < 0) {
					if(intoIndex >= 0) {
						length = ((IDatatype)params[intoIndex]).getLength();
					}
				}
			}
			catch(Throwable e) {
				
			}

			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			// REQID is read only inside the RIDFLD branch. A READNEXT without RIDFLD passes a null
			// reqId even if REQID is given.
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if(index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}

			boolean noSuspend = tags.contains("NOSUSPEND");
			
			boolean[] dupcheck = new boolean[1];
			// The returned bytes are delivered before the duplicate-key flag is checked, as in
			// READ.
			readData = readNext(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
			
			if(intoIndex >= 0) {
				((IDatatype)params[intoIndex]).fromByteArray(readData);
			}
			else if(setIndex >= 0) {
				params[setIndex] = readData;
			}
			if(dupcheck[0]) {
				throw new TransactionException(15);
			}
		}
	}

	/**
	 * Handles READPREV. It parses options exactly as READNEXT does and forwards them to the
	 * protocol's readPrev.
	 */
	@Override
	public void readPrev(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);

			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			IDatatype token = null;

			int readMode = READ_MODE_UNCOMMITTED;
			if(tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if(tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if(tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if(tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				try {
					index = tags.indexOf("TOKEN");
					if(index >= 0) {
						token = (IDatatype)params[index];
					}
				}
				catch(Throwable e) {
				}
			}
			byte[] readData = null;
			
			int length = -1;
			index = tags.indexOf("LENGTH");
			if(index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			
			// Default the length to that of the INTO field
			try {
				if(length < 0) {
					if(intoIndex >= 0) {
						length = ((IDatatype)params[intoIndex]).getLength();
					}
				}
			}
			catch(Throwable e) {
				
			}

			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			// REQID and SYSID depend on RIDFLD here as well.
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if(index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}

			boolean noSuspend = tags.contains("NOSUSPEND");
			
			// Code 15 is raised after delivery when the protocol flags a duplicate key.
			boolean[] dupcheck = new boolean[1];
			readData = readPrev(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
			
			if(intoIndex >= 0) {
				((IDatatype)params[intoIndex]).fromByteArray(readData);
			}
			else if(setIndex >= 0) {
				params[setIndex] = readData;
			}
			if(dupcheck[0]) {
				throw new TransactionException(15);
			}
		}
	}

	/**
	 * Handles RESETBR. It repositions a browse with the same key, GENERIC and comparison parsing
	 * as STARTBR, including the GTEQ default. It does no option check, and only RBA and RRN set
	 * the key mode.
	 */
	@Override
	public void resetBr(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}

			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if(index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if(index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if(index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if(index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if(tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if(tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			// COMPARE_UNSPECIFIED_STARTBR (1) is the default, matching STARTBR rather than READ.
			int compareMode = COMPARE_UNSPECIFIED_STARTBR;
			if(tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if(tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if(tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if(tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if(tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}
			
			resetBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
		}
	}

	/**
	 * Handles REWRITE. It passes the TOKEN, the FROM data with its LENGTH, and SYSID, with no key,
	 * to the protocol.
	 */
	@Override
	public void rewrite(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			
			IDatatype token = null;
			// The TOKEN cast here is not inside a try block. A TOKEN value of another type raises
			// ClassCastException out of this method.
			index = tags.indexOf("TOKEN");
			if(index >= 0) {
				token = (IDatatype)params[index];
			}

			byte[] from = null;
			int length = -1; 
			index = tags.indexOf("FROM");
			if(index >= 0) {
				// FROM is either an IDatatype object or a byte array
				if(params[index] instanceof IDatatype) {
					from = ((IDatatype)params[index]).toByteArray();
				}
				else if(params[index] instanceof byte[]) {
					from = (byte[])params[index];
				}
				// LENGTH is read only when FROM is present. Without FROM, both from and length
				// stay at null and -1.
				index = tags.indexOf("LENGTH");
				if(index >= 0) {
					length = ParameterParser.toInt(params[index]);
				}

			}

			String sysId = null;
			index = tags.indexOf("SYSID");
			if(index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			
			boolean noSuspend = tags.contains("NOSUSPEND");
			
			rewrite(env, filename, token, from, length, sysId, noSuspend);
		}
	}

	/**
	 * Handles UNLOCK. It passes the resolved file name, the optional TOKEN and the mapped SYSID to
	 * the protocol.
	 */
	@Override
	public void unlock(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if(index < 0) {
			index = tags.indexOf("DATASET");
		}
		if(index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if(filename != null) {
				// Update the EIB field with the resolved filename
				int eib = tags.indexOf("EIBDS");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				// Also support EIBRSRCE
				eib = tags.indexOf("EIBRSRCE");
				if(eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			
			IDatatype token = null;
			String sysId = null;
			index = tags.indexOf("TOKEN");
			if(index >= 0) {
				token = (IDatatype)params[index];
			}

			index = tags.indexOf("SYSID");
			if(index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			
			unlock(env, filename, token, sysId);
		}
	}

	
	/**
	 * Chooses the protocol implementation for a resolved file name. A prefix of at least two
	 * characters before the first ':' names the protocol; otherwise FILE is used. A cached
	 * instance is returned if present. If not, the class
	 * com.welbenex.etp.transaction.services.FileControlProtocol<PREFIX> is loaded and
	 * instantiated. A missing class for any prefix other than FILE falls back to the FILE class.
	 */
	private FileControlProtocol getFileControlProtocol(String filename) {
		if(filename == null) {
			return null;
		}
		// A prefix of two or more characters before ':' selects the protocol implementation
		int index = filename.indexOf(':');
		// Examples: "db2:CUST" has ':' at index 3, giving protocol "DB2". "C:\data\cust" has ':'
		// at index 1, which is below 2, so it uses "FILE". "CUSTF" has no ':' (index -1) and also
		// uses "FILE". Upper-casing makes "db2" and "DB2" share one cache entry.
		String protocol = (index >= 2 ? filename.substring(0, index).toUpperCase() : "FILE");
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1 filename="+ filename + ". protocol=" + protocol + ". ");
		}

		FileControlProtocol instance = protocolImplementors.get(protocol);
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("2 filename="+ filename + ". protocol=" + protocol + ". instance=" + instance + ". ");
			if(instance != null) {
				LogSetup.LOGGER.finer("3 instance.getClass().getName()=" + instance.getClass().getName());
			}
		}
		if(instance != null) {
			return instance;
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("com.welbenex.etp.transaction.services.");
			sb.append("FileControlProtocol").append(protocol);
			String className = sb.toString();
			// Passing false means the class is loaded without running its static initialiser yet.
			// It is looked up through the class loader that loaded this class.
			Class<?> c = Class.forName(className, false, this.getClass().getClassLoader());
			
			// newInstance calls the public no-argument constructor, so every protocol class needs
			// one.
			instance = (FileControlProtocol) c.newInstance();
			protocolImplementors.put(protocol, instance);
			if(LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("4 filename="+ filename + ". protocol=" + protocol + ". instance.getClass().getName()=" + instance.getClass().getName());
			}
			return instance;

		} catch (ClassNotFoundException e) {
			// When the FILE class itself cannot be found, there is nothing to fall back to, and
			// the lookup fails with code 16.
			if("FILE".equals(protocol)) {
				throw new TransactionException(e, 16);
			}
			else {
				// Fall back to the FILE protocol
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("com.welbenex.etp.transaction.services.");
					sb.append("FileControlProtocol").append("FILE");
					String className = sb.toString();
					Class<?> c = Class.forName(className, false, this.getClass().getClassLoader());
					
					instance = (FileControlProtocol) c.newInstance();
					// The FILE instance is cached under the original prefix. It is a separate
					// object from any instance cached under "FILE".
					protocolImplementors.put(protocol, instance);
					if(LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer("4 filename="+ filename + ". protocol=" + protocol + ". instance.getClass().getName()=" + instance.getClass().getName());
					}
					return instance;
				} catch (ClassNotFoundException f) {
					throw new TransactionException(f, 16);
				}
				catch (InstantiationException f) {
					throw new TransactionException(f, 16);
				}
				catch (IllegalAccessException f) {
					throw new TransactionException(f, 16);
				}
			}
		} catch (InstantiationException e) {
			throw new TransactionException(e, 16);
		} catch (IllegalAccessException e) {
			throw new TransactionException(e, 16);
		}
	}

	/**
	 * Each typed overload looks up the protocol on every call, using the resolved name with its
	 * prefix, and passes that full name on unchanged.
	 */
	public void unlock(TransactionEnvironment env, String filename, IDatatype token, String sysId) {
		getFileControlProtocol(filename).unlock(env, filename, token, sysId);
	}

	public void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		getFileControlProtocol(filename).resetBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);		
	}

	/**
	 * Both browse positioning methods forward compareMode and keyMode in the same order as their
	 * parameters, after reqId and sysId.
	 */
	public void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		if(LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, String. ");
		}
		getFileControlProtocol(filename).startBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);		
	}

	public void endBr(TransactionEnvironment env, String filename, String reqId, String sysId) {
		getFileControlProtocol(filename).endBr(env, filename, reqId, sysId);		
	}

	public void write(TransactionEnvironment env, String filename, boolean massInsert, byte[] from, int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		getFileControlProtocol(filename).write(env, filename, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);		
	}

	public void rewrite(TransactionEnvironment env, String filename, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		getFileControlProtocol(filename).rewrite(env, filename, token, from, length, sysId, noSuspend);
	}

	/**
	 * The protocol's byte array is returned unchanged. It also owns setting dupcheck[0], which the
	 * tag-level caller turns into code 15.
	 */
	public byte[] read(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).read(env, filename, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
	}

	/**
	 * READNEXT and READPREV take a reqId instead of generic and compareMode. These values come
	 * from the browse that STARTBR or RESETBR set up in the protocol.
	 */
	public byte[] readNext(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).readNext(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
		
	}

	public byte[] readPrev(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).readPrev(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
		
	}

	/**
	 * The count comes straight from the protocol; the tag-level delete writes it into NUMREC.
	 */
	public int delete(TransactionEnvironment env, String filename, IDatatype token, IDatatype keyField, int keyLength, boolean generic, String sysId, boolean noSuspend, int keyMode) {
		return getFileControlProtocol(filename).delete(env, filename, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
	}

}

/*
 * Answers file inquiries by checking whether a named resource can be opened, then reporting
 * attribute values that depend only on that yes-or-no result. inquireFile finds the file name
 * among the tagged parameters and passes it through getFilename, which can redirect it by
 * environment parameters. It then strips a scheme prefix and trailing parameters, probes the class
 * path and then the file system, and writes each requested attribute in place through IDatatype.
 * The update, discard and transaction lifecycle methods do nothing, so no state is kept between
 * calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Has no fields, so every result is worked out within the call that asks for it.
 */
public class File extends com.welbenex.etp.transaction.services.DefaultTransactionService implements com.welbenex.etp.transaction.api.File {

    /**
     * Looks up environment parameter file.<name>, first with the trimmed name as given and then
     * lower-cased, and falls back to the trimmed name; a null name gives null. Example: " Data.txt
     * " tries file.Data.txt, then file.data.txt, and otherwise returns Data.txt.
     */
    private String getFilename(com.welbenex.etp.transaction.api.TransactionEnvironment env, String filename) {

		// The guard avoids building the message string when logging is off.
		if (com.welbenex.ecs.exec.LogSetup.IS_LOGGING) com.welbenex.ecs.exec.LogSetup.LOGGER.finer("Hello. filename="+filename+". ");

    	if (filename == null) {
    		return null;
    	}

    	filename = filename.trim();  // trim both leading and trailing spaces

        String redirectFilename = env.getParameter("file."+filename);

        if (redirectFilename != null) {
            return redirectFilename;
        }

        // Now try lower-case

        redirectFilename = env.getParameter("file."+filename.toLowerCase());
        if (redirectFilename != null) {
            return redirectFilename;
        }
        else {
            return filename;
        }
    }

    
	@Override
	public void inquireFile(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {

		// DATASET is consulted only when there is no FILE tag; with neither tag the method writes
		// no outputs.
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");  // synonym for FILE
		}

		if (index >= 0) {

			String filename = ParameterParser.toString(params[index]);

			String fileparm = filename; // we need the original file name parm

			filename = getFilename(env, filename);  // redirect it if directives available

			// A null or empty name ends the call here, leaving every output parameter as the
			// caller passed it.
			if (filename == null || filename.isEmpty()) {
				return;
			}

			// Example: file:data/a.txt;x=1 becomes data/a.txt after this step and the next; only
			// the first colon and the last semicolon count.
			int i = filename.indexOf(':');  // Get rid of any URL prefix like file://path
			if (i >= 0) {
				filename = filename.substring(i+1);
			}

			i = filename.lastIndexOf(';');  // Get rid of any parameters tacked on at the end of the URI
			if (i >= 0) {
				filename = filename.substring(0, i);
			}

			InputStream is = null;

			// Three lookups in order: this class's loader, the system loader, then a plain path.
			// Runtime errors from the loaders count as not found, and the first stream opened
			// wins.
			try {
				is = getClass().getClassLoader().getResourceAsStream(filename);
			} catch (RuntimeException e) {
			}
			if (is == null) {
				try {
					is = ClassLoader.getSystemResourceAsStream(filename);
				} catch (RuntimeException f) {
				}
			}
			if (is == null) {
				try {
					is = new FileInputStream(filename);
				} catch (FileNotFoundException e1) {
					// Not found; is stays null
				}
			}

			// From here on, outputs depend only on whether a stream was opened and never on the
			// file's contents. Each tag is written only when the caller supplied it, and its
			// parameter must be an IDatatype.
			index = tags.indexOf("ACCESSMETHOD");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(6);
				} else {
					((IDatatype) params[index]).fromInt(1);
				}
			}

			index = tags.indexOf("ADD");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(41); // DFHVALUE(ADDABLE)
				} else {
					((IDatatype) params[index]).fromInt(42); // DFHVALUE(NOTADDABLE)
				}
			}

			index = tags.indexOf("BASENAME");
			if (index >= 0) {
				// BASENAME and DSNAME receive the name as passed in, before trimming and
				// redirection. Like DISPOSITION, EMPTYSTATUS and RECORDFORMAT, they are written
				// only when the resource was found.
				if (is != null) {
					((IDatatype) params[index]).fromText(fileparm);
				}
			}

			index = tags.indexOf("BLOCKFORMAT");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(16);
				} else {
					((IDatatype) params[index]).fromInt(17);
				}
			}

			// These tags get the same constant whether or not the resource was found.
			index = tags.indexOf("BLOCKKEYLEN");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("BLOCKSIZE");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("BROWSE");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(39); // DFHVALUE(BROWSABLE)
				} else {
					((IDatatype) params[index]).fromInt(40); // DFHVALUE(NOTBROWSABLE)
				}
			}

			index = tags.indexOf("DELETE");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(43); // DFHVALUE(DELETABLE)
				} else {
					((IDatatype) params[index]).fromInt(44); // DFHVALUE(NOTDELETABLE)
				}
			}

			index = tags.indexOf("DISPOSITION");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(27); // DFHVALUE(SHARE)
				}
			}

			index = tags.indexOf("DSNAME");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromText(fileparm);
				}
			}

			index = tags.indexOf("EMPTYSTATUS");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(32);
				}
			}

			index = tags.indexOf("ENABLEDSTATUS");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(23); // DFHVALUE(ENABLED)
				} else {
					((IDatatype) params[index]).fromInt(24); // DFHVALUE(DISABLED)
				}
			}
			
			index = tags.indexOf("EXCLUSIVE");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(1);
			}
			
			index = tags.indexOf("FWDRECSTATUS");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(361);
			}
			
			index = tags.indexOf("JOURNALNUM");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}
			
			index = tags.indexOf("KEYLENGTH");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(1);
				} else {
					((IDatatype) params[index]).fromInt(0);
				}
			}
			
			index = tags.indexOf("KEYPOSITION");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(2);
				} else {
					((IDatatype) params[index]).fromInt(0);
				}
			}
			
			index = tags.indexOf("LSRPOOLID");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("MAXNUMRECS");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("OBJECT");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(10);
			}

			index = tags.indexOf("OPENSTATUS");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(18); // DFHVALUE(OPEN)
				} else {
					((IDatatype) params[index]).fromInt(19); // DFHVALUE(CLOSED)
				}
			}
			
			index = tags.indexOf("READ");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(35); // DFHVALUE(READABLE)
				} else {
					((IDatatype) params[index]).fromInt(36); // DFHVALUE(NOTREADABLE)
				}
			}

			index = tags.indexOf("RECORDFORMAT");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(13); 
				}
			}

			index = tags.indexOf("RECORDSIZE");
			if (index >= 0) {
				if (is != null) {  
					((IDatatype) params[index]).fromInt(2000); 
				} else {
					((IDatatype) params[index]).fromInt(0); 
				}
			}

			index = tags.indexOf("RECOVSTATUS");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(29); // DFHVALUE(RECOVERABLE) 
				} else {
					((IDatatype) params[index]).fromInt(30); // DFHVALUE(NOTRECOVERABLE) 
				}
			}

			index = tags.indexOf("RELTYPE");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(1);
			}

			index = tags.indexOf("REMOTENAME");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("REMOTESYSTEM");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(0);
			}

			index = tags.indexOf("STRINGS");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(1);
			}

			index = tags.indexOf("TABLE");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(100);
			}

			index = tags.indexOf("TYPE");
			if (index >= 0) {
				((IDatatype) params[index]).fromInt(8);
			}

			index = tags.indexOf("UPDATE");
			if (index >= 0) {
				if (is != null) {
					((IDatatype) params[index]).fromInt(37); // DFHVALUE(UPDATABLE)
				} else {
					((IDatatype) params[index]).fromInt(38); // DFHVALUE(NOTUPDATABLE)
				}
			}

			// The stream served only as an existence test and is closed unread; a close failure is
			// ignored since all outputs are already written.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Changes nothing, so later inquiries are unaffected by it.
	 */
	@Override
	public void setFile(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
	 // Do nothing, and pretend to be successful
	}

	@Override
	public void discardFile(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
	}

	/**
	 * The lifecycle hooks are empty because there is no per-transaction state to prepare, commit
	 * or undo.
	 */
	@Override
	public void prepare() throws TransactionException {
	}

	@Override
	public void abort() throws TransactionException {
	}

	@Override
	public void commit() throws TransactionException {
	}

	@Override
	public void rollback() throws TransactionException {
	}

	@Override
	public void end() {
	}

	@Override
	public void abend() {
	}

	@Override
	public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Appends one line naming the concrete class after the base dump output.
		super.dump(env, tags, params);
		String module = getClass().getName();
		env.dump(module, "INQUIRE FILE - no state'");
	}
}

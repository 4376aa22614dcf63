package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Record access to one dataset through a COBOLFile built from its DCB. The shared file serves
 * keyed reads, writes and deletes. Each browse gets its own copy, kept by request id.
 */
public class FileControlFILE implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private DCB dcb;
	private COBOLFile cobolFile;
	/**
	 * Generic key of the last generic read that matched, so a following read with the same bytes
	 * continues sequentially instead of reading by key. Null after any other read.
	 */
	private byte[] lastSubKey;
	private String[] possibleConnectionNames;
	private HashMap<Integer, BrowseRequest> browseRequests;
	
	/**
	 * Creates an instance to accessing this dataset using file io.
	 * 
	 * @param dcb is the datasets DCB information
	 * @param possibleConnectionNames is the list of connection names to attempt to associate with the opened file
	 */
	public FileControlFILE(DCB dcb, String[] possibleConnectionNames) {
		this.dcb = dcb;
		this.possibleConnectionNames = possibleConnectionNames;
		this.cobolFile = new COBOLFile(dcb);
		this.browseRequests = new HashMap<Integer, FileControlFILE.BrowseRequest>();
	}

	/**
	 * The BrowseRequest model is used to maintain information about each initialized browse request, 
	 * so that concurrent browse requests can be supported.
	 */
	class BrowseRequest {
		COBOLFile cobolFile;
		IDatatype keyField;
		int keyLength;
		boolean generic;
		String sysId;
		int compareMode;
		int keyMode;
		boolean readForward;
		int duplicateCount;
		int maxDuplicateCount;
		byte[] priorKeyValue;
		public byte[] keyData;

		/**
		 * Checks is the key of the ISAM record and this request instances are equal.
		 * 
		 * @param record the ISAM record to compare
		 * @return true if the request instance key equals the ISAM records key
		 */
		public boolean equalKeyWithinRecord(byte[] record) {
			// Only Variable key fields are compared; any other type never matches. A generic
			// request with a positive length compares that many bytes, otherwise the full field
			// size, starting at the field's position within the record.
			if (this.keyField != null && this.keyField instanceof Variable) {
				Variable kf = (Variable) this.keyField;
				int compareLen;
				if (this.generic && this.keyLength > 0) {
					compareLen = this.keyLength;
				} else {
					compareLen = kf.getSize();
				}
				return isEqualKey(record, kf.getRecordPosition(), this.keyData, 0, compareLen);
			}
			return false;
		}
	};
	
	/**
	 * Opens the shared file on first use. The first candidate connection that is non-null and not
	 * closed is attached. An SQLException on one candidate moves on to the next. With no
	 * candidates, or none open, the file is opened without a connection.
	 */
	private void CheckOpen(TransactionEnvironment env) {
		boolean isOpen;
		if (!this.cobolFile.isOpen()) {
			if (this.possibleConnectionNames != null) {
				/*
				 * Associate the first open connection found among the candidate names
				 */
				Connection con = null;
				for (String aConnName : this.possibleConnectionNames) {
					try {
						con = env.getSqlConnection(aConnName);
						if (con != null && !con.isClosed()) { 
							this.cobolFile.setConnection(con);
							break;
						}
					} catch (SQLException e) {
					}
				}
			}
			/*
			 * Dataset is not yet open, so attempt to open the dataset.
			 */
			isOpen = false;
			try {
				isOpen = this.cobolFile.open(COBOLFile.Mode.READWRITE);
			} catch (RuntimeException e) {
				// An exception from open gives code 12; a plain false gives 16 with the file
				// status.
				throw new TransactionException("Could not open file '" + this.dcb.getDatasetName() + "', " + e.getMessage(), 12);
			}
			if (!isOpen) {
				throw new TransactionException("Could not open file '" + this.dcb.getDatasetName() + "', file status:" + this.cobolFile.getStatus(), 16);
			}
		}
	}
	
	private void CheckStatus(COBOLFile cf) {
		String status = cf.getStatus();
		int st = 0;
		/*
		 * The file status is negated before matching the cases below.
		 */
		try {
			// So "00" maps to 0, "02" to -2 and "35" to -35. Any unparsable status becomes 99 and
			// falls to the generic I/O error, code 17.
			st = - Integer.parseInt(status);
		} catch (NumberFormatException e) {
			st = 99;
		}
		switch(st) {
		case   0:	// operation completed successfully
		case  -2:	// operation completed successfully, duplicate key
			break;
		case  -5:	// dataset not found
		case -35:	// dataset not found
			throw new TransactionException("Dataset Not Found for '" + dcb.getDatasetName() + "', file status: " + status + ". ", 12);
		case -23:	// random key not found
			throw new TransactionException("Random Key Not Found, Record Missing on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ", 13);
		case -22:	// duplicate record key not allowed
			// A duplicate key is reported by dataset orientation: 15 for indexed, 14 for numbered,
			// 17 otherwise.
			if (this.dcb.getOrientation() == DCB.Orientation.INDEXED) {
				throw new TransactionException("Duplicate Indexed Key During Write Not Allowed on dataset '" + dcb.getDatasetName() + "', file status=" + status + ". ", 15);
			} else if (this.dcb.getOrientation() == DCB.Orientation.NUMBERED) {
				throw new TransactionException("Duplicate Relative Record During Write Not Allowed on dataset '" + dcb.getDatasetName() + "', file status=" + status + ". ", 14);
			} else {
				throw new TransactionException("I/O error on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ", 17);
			}
		case -10:	// end of file reached
			throw new TransactionException("End Of File on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ", 20);
		default:
			throw new TransactionException("I/O error on dataset '" + dcb.getDatasetName() + "', file status: " + status + ". ", 17);
		}
	}
	
	private BrowseRequest CheckReqID(String reqId) {
		Integer reqIdI = normalizeReqID(reqId);
		BrowseRequest browseFile = this.browseRequests.get(reqIdI);
		if (browseFile == null) {
			// Unknown or already ended request ids give code 16.
			throw new TransactionException("No browse reqid '" + reqIdI + "'", 16);
		}
		return browseFile;
	}
    /*
     * Normalize a null reqId into 0, otherwise a normal integer equivalent of its text representation will be returned.
     */
    private Integer normalizeReqID(String x) {
        // A non-numeric id, including one with spaces such as " 1", also becomes 0, so it shares
        // the browse of a null id.
        if (x == null) {
            return new Integer(0);
        } else {
            try {
                return Integer.parseInt(x);
            } catch (NumberFormatException nfe) {
                // that's OK...
            }
        }
        return new Integer(0);
    }
	/*
	 * Uses the data associated with the given keyField object from only the 'keyLength' byte positions, not the entire key.
	 */
	private byte[] SubKey(IDatatype keyField, int keyLength, boolean generic) {
		// A negative key length, or one equal to the field size, means the whole field. A longer
		// length is cut to the field size. A shorter one copies that many leading bytes. Generic
		// requests get an array of just those bytes; others keep the full field size with the tail
		// left zero. For an 8-byte field and length 3, generic gives 3 bytes and non-generic gives
		// 8.
		int kfLen = keyField.getSize();
		if (keyLength < 0 || kfLen == keyLength) {
			return keyField.toByteArray();
		}
		
		if (keyLength > kfLen) {
			keyLength = kfLen;
		}
		byte[] kfBytes = keyField.toByteArray();
		byte[] newKeyData = new byte[generic ? keyLength : kfLen];
		System.arraycopy(kfBytes, 0, newKeyData, 0, keyLength);
		
		return newKeyData;
	}
	
	
	public void startBr(TransactionEnvironment env, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		CheckOpen(env);
		BrowseRequest browseRequest = new BrowseRequest();
		try {
			// Each browse reads through its own copy of the file, so concurrent browses keep
			// separate positions.
			browseRequest.cobolFile = new COBOLFile(this.cobolFile);
		} catch (RuntimeException e) {
			/*
			 * Some file channel protocols may not allow or be able to support the constructor for this clone.
			 */
			throw new TransactionException("This file protocol '" + this.dcb.getProtocol() + "'" +
					" may not be used within ETP as it does not support multi-session concurrency" +
					" (RuntimeException: " +e.toString()+ ")", 17);
		}
		browseRequest.generic = generic;
		browseRequest.keyField = keyField;
		browseRequest.keyData = SubKey(keyField, keyLength, generic);
		browseRequest.keyLength = keyLength;
		browseRequest.keyMode = keyMode;
		browseRequest.sysId = sysId;
		browseRequest.readForward = true;
		browseRequest.duplicateCount = 0;
		browseRequest.maxDuplicateCount = 0;
		browseRequest.priorKeyValue = null;

		// The browse is registered only when start succeeds. A failed start is reported through
		// its file status.
		if (browseRequest.cobolFile.start(compareMode, browseRequest.keyData)) {
			browseRequests.put(normalizeReqID(reqId), browseRequest);
		} else {
			this.CheckStatus(browseRequest.cobolFile);
		}
	}

	public void endBr(TransactionEnvironment env, String reqId, String sysId) {
		CheckOpen(env);
		// An unknown id throws here, before anything is ended or removed.
		BrowseRequest browseRequest = CheckReqID(reqId);
		browseRequest.cobolFile.end();
		browseRequests.remove(normalizeReqID(reqId));
	}

	public byte[] readBrowse(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, int direction, boolean[] dupcheck) {
		CheckOpen(env);
		byte[] record = null;	
		BrowseRequest browseRequest = CheckReqID(reqId);
		// Arguments left at their defaults take the values saved at start. Here a key length of 0
		// or less counts as unset.
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength <= 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId == null) {
			sysId = browseRequest.sysId;
		}
		if (keyField == null) {
			record = browseRequest.cobolFile.read();
		} else {
			record = browseRequest.cobolFile.read(SubKey(keyField, keyLength, browseRequest.generic));
		}
		// An empty read gives code 20 before the status is checked.
		if (record == null) {
			throw new TransactionException("Browsing READ is out of rows. ", 20);	
		}
		// Status "02" marks a duplicate key. It is recorded for the caller before CheckStatus,
		// which accepts it.
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		return record;
	}

	/*
	 * Reads the next record forward within the browse.
	 */
	public byte[] readNext(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		CheckOpen(env);
		byte[] record = null;	
		BrowseRequest browseRequest = CheckReqID(reqId);
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		// Only a negative key length counts as unset here. The key is not used: the read always
		// continues forward.
		if (keyLength < 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId == null) {
			sysId = browseRequest.sysId;
		}

		browseRequest.readForward = true;
		record = browseRequest.cobolFile.read();
		
		if (record == null) {
			throw new TransactionException("Browsing READ is out of rows.", 20, 90);	
		}
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		
		return record;
	}

	public byte[] readPrev(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		CheckOpen(env);
		byte[] record = null;	
		BrowseRequest browseRequest = CheckReqID(reqId);
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength <= 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId == null) {
			sysId = browseRequest.sysId;
		}

		browseRequest.readForward = false;
		record = browseRequest.cobolFile.readPrev();
		
		if (record == null) {
			throw new TransactionException("Browsing READ is out of rows. ", 20, 90);	
		}
		dupcheck[0] = browseRequest.cobolFile.getStatus().equals("02");
		CheckStatus(browseRequest.cobolFile);
		
		return record;
	}

	public void write(TransactionEnvironment env, boolean massInsert, byte[] from, int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		CheckOpen(env);
		
		byte[] key;
		switch(keyMode) {
		case 1:
			/*
			 * keyMode=1;	byte address, converted to a record number
			 */
			if (keyField != null) {
				// The byte address is divided by the record length into a record number sent as
				// decimal text. With length 80, address 240 gives "3", and so does 250.
				key = ("" + (keyField.toLong()/dcb.getLrecl().intValue())).getBytes();
			} else {
				key = null;
			}
			break;
		case 2: 
			/*
			 * keyMode=2;	key taken as text
			 */
			if (keyField != null) {
				key = keyField.toText().getBytes();
			} else {
				key = null;
			}
			break;
		default:
			/*
			 * keyMode=0;	key field itself
			 */
			if (keyField != null) {
				key = SubKey(keyField, keyLength, false);
			} else {
				key = null;
			}
			break;
		}

		// A successful write returns without a status check.
		if (this.cobolFile.write(from, key)) {
			return;
		}
		
		CheckStatus(this.cobolFile);
	}

	public void rewrite(TransactionEnvironment env, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		CheckOpen(env);

		if (this.cobolFile.rewrite(from)) {
			return;
		}
		
		CheckStatus(this.cobolFile);
	}

	/**
	 * Read an indexed record from an ISAM dataset.
	 * 
	 * @param keyField is the key to read the record using, or null for a sequential read
	 * @param keyLength is the length of the portion of the keyField to use
	 * @param generic indicates if the keyField should be treated as a partial or generic length key
	 * @return the indexed record
	 */
	/**
	 * Read with the RBA option: the file keeps no byte addresses, so the key field is read as the key.
	 */
	public byte[] read(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck, boolean rba) {
		// The rba flag is not used, so reads go through the keyed path.
		return read(env, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
	}

	public byte[] read(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		CheckOpen(env);
		byte[] record = null;
		byte[] subKey = null;
		boolean seqRead = false;
		// With no key field the read is sequential and its status is not checked; only a null
		// record is reported.
		if (keyField == null) {
			record = this.cobolFile.read();
			seqRead = true;
		} else {
			subKey = SubKey(keyField, keyLength, generic);
			/*
			 * Continue reading sequentially if the key equals the previous generic key,
			 * otherwise read by the key.
			 */
			if (this.lastSubKey != null && subKey.length == this.lastSubKey.length
					&& isEqualKey(subKey, 0, this.lastSubKey, 0, keyLength)) {
				record = this.cobolFile.read();
				seqRead = true;
			} else {
				record = this.cobolFile.read(subKey);
				seqRead = false;
			}
			// Cleared before the status check, so any failure below leaves the next read keyed.
			this.lastSubKey = null;

			/*
			 * Check the file status, then that the record read carries the requested key.
			 */
			CheckStatus(this.cobolFile);
			DCB dcb = this.cobolFile.getDCB();
			if (dcb != null) {
				int off = dcb.getKeyOffset()[0];
				if (!isEqualKey(subKey, 0, record, off, keyLength)) {
					/*
					 * Not the same key as specified by the program reading, so return an error
					 */
					record = null;
					this.lastSubKey = null;
				} else if (generic) {
					this.lastSubKey = subKey;
				} else {
					this.lastSubKey = null;
				}
			} else {
				// Without a DCB the key is kept whether or not the read was generic.
				this.lastSubKey = subKey;
			}
		}
		/*
		 * No matching record was read.
		 */
		if (record == null) {
			// Non-generic misses give 13. Generic sequential reads past the last match give 20,
			// and a generic keyed miss gives 13.
			if (!generic) {
				throw new TransactionException("Exact Key Not Found or reached End of Duplicate Keys on dataset '" + this.dcb.getDatasetName() + "'.", 13);
			} else if (seqRead) {
				throw new TransactionException("GENERIC Key end of matching keys on dataset '" + this.dcb.getDatasetName() + "'.", 20);
			} else {
				throw new TransactionException("GENERIC Key Not Found, Record Missing on dataset '" + this.dcb.getDatasetName() + "'.", 13);
			}
		}
		return record;
	}
	
	private boolean isEqualKey(byte[] key1, int off1, byte[] key2, int off2, int len) {
		
		// Length is clamped to what remains in both arrays, and a negative length means the rest
		// of key1, so a shorter range can compare equal. For key1 of 5 bytes, key2 of 12 bytes at
		// offset 10 and len 8, only 2 bytes are compared.
		if (key1 == null || key2 == null) {
			return false;
		}
		if (len < 0) {
			len = key1.length - off1;
		} else if (len > (key1.length - off1)) {
			len = (key1.length - off1);
		}
		if (len > (key2.length - off2)) {
			len = (key2.length - off2);
		}
		
		while (len-- > 0) {
			if (key1[off1++] != key2[off2++]) {
				return false;
			}
		}
		return true;
	}
	
	public int delete(TransactionEnvironment env, IDatatype token, IDatatype keyField, int keyLength, boolean generic, String sysId, boolean noSuspend, int keyMode) {
		CheckOpen(env);
		int recordsDeleted = 0;
		// With no key field nothing is deleted and 0 is returned. Otherwise one record is deleted
		// by key, and 1 is returned after the status check passes.
		if (keyField != null) {
			byte[] key;
			switch(keyMode) {
			case 1:
				/*
				 * keyMode=1;	byte address, converted to a record number
				 */
				key = ("" + (keyField.toLong()/dcb.getLrecl().intValue())).getBytes();
				break;
			case 2: 
				/*
				 * keyMode=2;	key taken as text
				 */
				key = keyField.toText().getBytes();
				break;
			default:
				/*
				 * keyMode=0;	key field itself
				 */
				key = SubKey(keyField, keyLength, generic);
				break;
			}
			
			this.cobolFile.deleteByKey(key);
			CheckStatus(this.cobolFile);

			recordsDeleted = 1;
		}
		
		return recordsDeleted;
	}

	
}

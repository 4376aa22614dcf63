/*
 * Declares the operations file control calls on one kind of dataset. Each call takes the
 * transaction environment and the dataset name. The operations cover browse start, reset and end,
 * keyed or RBA reads and writes, rewrite, browse reads forward and backward, delete and unlock.
 * Records pass as byte arrays with an explicit length. Reads also report extra outcomes through a
 * boolean status array that the caller supplies. Implementations must provide every method except
 * the shorter read overload, which is a default.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * How file control reaches the datasets of one kind (files, JDBC tables).
 */
public interface FileControlProtocol {

	void unlock(TransactionEnvironment env, String filename, IDatatype keyField, String locked_by_id);

	/**
	 * This call and startBr take the same arguments, including the gteq flag that chooses between
	 * equal and greater-or-equal positioning.
	 */
	void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId);

	void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean gteq, String requestId, String terminalId, int updateFlag, int formatId);

	void endBr(TransactionEnvironment env, String filename, String requestId, String terminalId);

	void write(TransactionEnvironment env, String filename, boolean rba, byte[] record, int recordLength, IDatatype keyField, int keyLength, String requestId, int requestExt, boolean bypassTransactionBuffer);

	void rewrite(TransactionEnvironment env, String filename, IDatatype keyField, byte[] record, int recordLength, String requestId, boolean bypassTransactionBuffer);

	/**
	 * The final RBA flag chooses between reading by relative byte address and reading by key.
	 */
	byte[] read(TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, boolean useTransactionBuffer, String requestId, int requestExt, int relativeByteAddress, boolean forceRefresh, boolean[] status, boolean RBA);

	/**
	 * Read by key rather than by relative byte address.
	 */
	default byte[] read(TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, boolean useTransactionBuffer, String requestId, int requestExt, int relativeByteAddress, boolean forceRefresh, boolean[] status) {
		// Forwards every argument unchanged, including relativeByteAddress, and only fixes the RBA
		// flag to false.
		return read(env, filename, keyLength, keyField, keyMode, data, dataLength, useTransactionBuffer, requestId, requestExt, relativeByteAddress, forceRefresh, status, false);
	}

	/**
	 * The leaveBrowseOpen flag is passed through to the implementation, and the read record comes
	 * back as bytes.
	 */
	byte[] readNext(TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status);

	byte[] readPrev(TransactionEnvironment env, String filename, int keyLength, IDatatype keyField, int keyMode, IDatatype data, int dataLength, String requestId, String terminalId, int updateFlag, boolean leaveBrowseOpen, boolean[] status);

	int delete(TransactionEnvironment env, String filename, IDatatype keyField, IDatatype data, int keyLength, boolean keepCompleteFlag, String requestId, boolean rba, int flags);
}

/*
 * Handles INQUIRE TDQUEUE by checking that the named queue exists in the transaction environment
 * and then rejecting any attribute option it does not support, so a successful call writes nothing
 * into params. SET and DISCARD always throw code 21. The service keeps no state between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Implements TD Queue Management ETP transaction services
 */
public class TDQueueManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TDQueueManagement {
	
	public TDQueueManagement() {
		super();
	}
	
    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void inquireTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		int i;
		
		// TDQUEUE is required; when it is absent, the final else raises code 44, the same code
		// used for an unknown queue.
		i = tags.indexOf("TDQUEUE");
		if (i >= 0) {
			// The value is trimmed, so "Q1  " is looked up as "Q1", and that trimmed name, not the
			// resolved one, becomes the exception message.
			String fullname = ParameterParser.toString(params[i]).trim();
			String qname = tranenv.getBaseSysidName("queue.", null, fullname);
			// A null queue raises code 44. Attribute options are examined only when the queue is
			// found.
			if (tranenv.obtainTransactionQueue(qname) == null) {
				throw new TransactionException(fullname, 44, 1);
			} else {
				// The chain stops at the first listed attribute present and leaves i at its index,
				// so getTag(i) names it in the code 21 exception; with none present the method
				// returns normally.
				if ((i = tags.indexOf("ATIFACILITY")) >= 0 
						|| (i = tags.indexOf("ATITERMID")) >= 0 
						|| (i = tags.indexOf("ATITRANID")) >= 0 
						|| (i = tags.indexOf("ATIUSERID")) >= 0 
						|| (i = tags.indexOf("BLOCKFORMAT")) >= 0 
						|| (i = tags.indexOf("BLOCKSIZE")) >= 0 
						|| (i = tags.indexOf("DATABUFFERS")) >= 0 
						|| (i = tags.indexOf("DDNAME")) >= 0 
						|| (i = tags.indexOf("DISPOSITION")) >= 0 
						|| (i = tags.indexOf("DSNAME")) >= 0 
						|| (i = tags.indexOf("EMPTYSTATUS")) >= 0 
						|| (i = tags.indexOf("ENABLESTATUS")) >= 0 
						|| (i = tags.indexOf("ERROROPTION")) >= 0 
						|| (i = tags.indexOf("INDIRECTNAME")) >= 0 
						|| (i = tags.indexOf("INDOUBT")) >= 0 
						|| (i = tags.indexOf("INDOUBTWAIT")) >= 0 
						|| (i = tags.indexOf("OTYPE")) >= 0 
						|| (i = tags.indexOf("MEMBER")) >= 0 
						|| (i = tags.indexOf("NUMITEMS")) >= 0 
						|| (i = tags.indexOf("OPENSTATUS")) >= 0 
						|| (i = tags.indexOf("PRINTCONTROL")) >= 0 
						|| (i = tags.indexOf("RECORDFORMAT")) >= 0 
						|| (i = tags.indexOf("RECORDLENGTH")) >= 0 
						|| (i = tags.indexOf("RECOVSTATUS")) >= 0 
						|| (i = tags.indexOf("REMOTENAME")) >= 0 
						|| (i = tags.indexOf("REMOTESYSTEM")) >= 0 
						|| (i = tags.indexOf("REWIND")) >= 0 
						|| (i = tags.indexOf("SYSOUTCLASS")) >= 0 
						|| (i = tags.indexOf("TRIGGERLEVEL")) >= 0 
						|| (i = tags.indexOf("TYPE")) >= 0) {
					// TODO: magic number
					throw new TransactionException("INQUIRE TDQUEUE '" + tags.getTag(i) + "' not impl", 21, 1);
				}
			}
		} else {
			// TODO: magic number
			throw new TransactionException("INQUIRE TDQUEUE data-value not specified", 44, 1);
		}
	}

	/**
	 * Always throws code 21; no queue is looked up or changed.
	 */
	@Override
	public void setTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("SET TDQNAME not impl", 21, 1);
	}
	
	@Override
	public void discardTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("DISCARD TDQNAME not impl", 21, 1);
	}

}

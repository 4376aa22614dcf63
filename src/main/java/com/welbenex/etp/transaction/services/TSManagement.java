/*
 * Serves temporary-storage queue inquiries. INQUIRE TSQUEUE only checks that a named queue exists
 * and rejects attribute options. INQUIRE TSQNAME runs a browse: START takes a sorted snapshot of
 * the application queue names, each NEXT fills in one queue's name and requested statistics, and
 * END discards the browse. The cursor lives in a TSBrowser stored per environment in
 * inquiryBrowseObjects, so START must precede NEXT for that environment. The SET, TSPOOL, TSMODEL
 * and DISCARD entry points always throw code 21.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements TS Management ETP transaction services
 */
public class TSManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TSManagement {
	/**
	 * Holds one browse per TransactionEnvironment instance; a new START for an environment
	 * replaces its earlier browse.
	 */
	private ConcurrentHashMap<Object, TSBrowser> inquiryBrowseObjects = new ConcurrentHashMap<>();

	public TSManagement() {
		super();
	}

	@Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void inquireTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		String sysid;
		String tsqname;
		int i;
		i = tags.indexOf("TSQUEUE");
		if (i >= 0) {
			String fullname = ParameterParser.toString(params[i]).trim();
			sysid = null;
			i = tags.indexOf("SYSID");
			// When SYSID is named, a null from getSysId raises code 53 before any queue lookup.
			if (i >= 0) {
				sysid = tranenv.getSysId(sysid);
				if (sysid == null) {
					throw new TransactionException(53);
				}
			}
			// A failed existence check gives code 44 with 1 as the last argument, and a null queue
			// object gives code 44 with 2, so the two failures can be told apart.
			tsqname = TemporaryStorageControl.fullQueueName(tranenv, sysid, fullname);
			if (!tranenv.exists(tsqname)) {
				// TODO: magic number
				throw new TransactionException(fullname, 44, 1);
			}
			if (tranenv.obtainTransactionQueue(tsqname) == null) {
				throw new TransactionException(fullname, 44, 2);
			}
			// SYSID is also in this list, so a request naming SYSID that passes the lookups still
			// ends in code 21; a found queue with no listed option returns without writing to
			// params.
			if ((i = tags.indexOf("FLENGTH")) >= 0
					|| (i = tags.indexOf("LASTUSEDINT")) >= 0
					|| (i = tags.indexOf("LOCATION")) >= 0
					|| (i = tags.indexOf("MAXITEMLEN")) >= 0
					|| (i = tags.indexOf("MINITEMLEN")) >= 0
					|| (i = tags.indexOf("NUMITEMS")) >= 0
					|| (i = tags.indexOf("POOLNAME")) >= 0
					|| (i = tags.indexOf("RECOVSTATUS")) >= 0
					|| (i = tags.indexOf("SYSID")) >= 0
					|| (i = tags.indexOf("TRANSID")) >= 0) {
				// TODO: magic number
				throw new TransactionException("INQUIRE TSQUEUE '" + tags.getTag(i) + "' not impl", 21, 1);
			}
		} else {
			// TODO: magic number
			throw new TransactionException("INQUIRE TSQUEUE data-value not specified", 44, 1);
		}
	}

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void setTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("SET TSQUEUE not impl", 21, 1);
	}

	@Override
    @SuppressWarnings({ "AccessStaticViaInstance", "unchecked" })
	public void inquireTsQName(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		String tsqname;
		String transid;
		int i;

		i = -1;
		// i keeps this TSQNAME index through the START and NEXT checks, which call indexOf without
		// assigning it, and the name is written through it further down.
		i = tags.indexOf("TSQNAME");
		if (i >= 0) {
			if (tags.indexOf("START") >= 0) {
				// START copies the current key set and sorts it in natural String order, so queues
				// created after START are not seen by this browse.
				ConcurrentHashMap<String, TransactionQueue> queues = tranenv.getAppTransactionQueues();
				List<String> qlist = new ArrayList<>(queues.keySet());
				Collections.sort(qlist);
				TSBrowser browse = new TSBrowser();
				browse.setInquiryQueueList(qlist);
				browse.setCurrentPosition(0);
				inquiryBrowseObjects.put(tranenv, browse);
			} else {
				if (tags.indexOf("NEXT") >= 0) {
					// The position advances only at the end, so once it reaches the list size
					// every further NEXT throws code 83 until a new START.
					TSBrowser browse = inquiryBrowseObjects.get(tranenv);
					List<String> qlist = browse.getInquiryQueueList();
					int nextQLocation = browse.getCurrentPosition();
					if (nextQLocation >= qlist.size()) {
						// TODO: magic number
						throw new TransactionException("No more items found", 83, 1);
					}
					tsqname = qlist.get(nextQLocation);
					// The queue is fetched with the stored key before the prefix is stripped,
					// because the map is keyed by the full name; "AUTOGEN_Q1" is looked up as is
					// and returned as "Q1".
					TransactionQueue queue2 = (TransactionQueue) tranenv.getAppTransactionQueues().get(tsqname);
					if (tsqname.startsWith("AUTOGEN_")) {
						tsqname = tsqname.replaceFirst("AUTOGEN_", "");
					}
					if (i >= 0 && tsqname != null) {
						((IDatatype)params[i]).fromText(tsqname);
					}
					if ((i = tags.indexOf("TRANSID")) >= 0) {
						transid = queue2.getTransId();
						((IDatatype)params[i]).fromText(transid);
					}
					// Lengths are gathered only when FLENGTH, MAXITEMLEN or MINITEMLEN is
					// requested, which sets dotots; a parameter index of -1 means that output was
					// not asked for.
					int totalitemlen = 0;
					int maxitemlen = 0;
					// negative until the first item has been seen
					int minitemlen = -1;
					int dotots = 0;
					int flengthParam = -1;
					int maxitemlenParam = -1;
					int minitemlenParam = -1;
					if ((i = tags.indexOf("FLENGTH")) >= 0) {
						dotots = 1;
						flengthParam = i;
					}
					if ((i = tags.indexOf("MAXITEMLEN")) >= 0) {
						dotots = 1;
						maxitemlenParam = i;
					}
					if ((i = tags.indexOf("MINITEMLEN")) >= 0) {
						dotots = 1;
						minitemlenParam = i;
					}
					// Statistics come only from a TransactionQueueBase; for other queue types the
					// three length slots keep what the caller passed in.
					if (dotots != 0 && queue2 instanceof TransactionQueueBase) {
						Vector<Object> v = ((TransactionQueueBase)queue2).getElements();
						if (v != null) {
							// A byte[] counts its byte length and anything else counts the length
							// of its toString text; items of 3 bytes, "hello" and 2 bytes give
							// FLENGTH 10, MAXITEMLEN 5 and MINITEMLEN 2.
							for (Object o : v) {
								if (o instanceof byte[]) {
									int curItemLen = ((byte[])o).length;
									if (curItemLen > maxitemlen) {
										maxitemlen = curItemLen;
									}
									if (minitemlen < 0 || curItemLen < minitemlen) {
										minitemlen = curItemLen;
									}
									totalitemlen += curItemLen;
								} else {
									int curItemLen = o.toString().length();
									if (curItemLen > maxitemlen) {
										maxitemlen = curItemLen;
									}
									if (minitemlen < 0 || curItemLen < minitemlen) {
										minitemlen = curItemLen;
									}
									totalitemlen += curItemLen;
								}
							}
						}
						if (flengthParam >= 0) {
							((IDatatype)params[flengthParam]).fromInt(totalitemlen);
						}
						if (maxitemlenParam >= 0) {
							((IDatatype)params[maxitemlenParam]).fromInt(maxitemlen);
						}
						// An empty queue leaves minitemlen at -1, which is reported as 0.
						if (minitemlenParam >= 0) {
							((IDatatype)params[minitemlenParam]).fromInt(minitemlen < 0 ? 0 : minitemlen);
						}
					}
					if ((i = tags.indexOf("LASTUSEDINT")) >= 0) {
						int lui = queue2.getLastusedint();
						((IDatatype)params[i]).fromInt(lui);
					}
					if ((i = tags.indexOf("LOCATION")) >= 0) {
						String location = queue2.getLocation();
						((IDatatype)params[i]).fromText(location);
					}
					if ((i = tags.indexOf("NUMITEMS")) >= 0) {
						int sz = queue2.size();
						((IDatatype)params[i]).fromInt(sz);
					}
					// Advancing last means a request that throws earlier, such as the code 83
					// case, leaves the cursor where it was.
					browse.setCurrentPosition(nextQLocation + 1);
				} else {
					// END drops this environment's browse. With none of START, NEXT or END named,
					// the option list below is checked, and any listed option raises code 21.
					if (tags.indexOf("END") >= 0) {
						inquiryBrowseObjects.remove(tranenv);
					} else {
						if ((i = tags.indexOf("FLENGTH")) >= 0
								|| (i = tags.indexOf("LASTUSEDINT")) >= 0
								|| (i = tags.indexOf("LOCATION")) >= 0
								|| (i = tags.indexOf("MAXITEMLEN")) >= 0
								|| (i = tags.indexOf("MINITEMLEN")) >= 0
								|| (i = tags.indexOf("NUMITEMS")) >= 0
								|| (i = tags.indexOf("POOLNAME")) >= 0
								|| (i = tags.indexOf("RECOVSTATUS")) >= 0
								|| (i = tags.indexOf("SYSID")) >= 0
								|| (i = tags.indexOf("TRANSID")) >= 0) {
							// TODO: magic number
							throw new TransactionException("INQUIRE TSQNAME '" + tags.getTag(i) + "' not impl", 21, 1);
						}
					}
				}
			}
		} else {
			// TODO: magic number
			throw new TransactionException("INQUIRE TSQNAME data-value not specified", 44, 1);
		}
	}

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void setTSQName(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("SET TSQNAME not impl", 21, 1);
	}

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void inquireTsPool(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("INQUIRE TSPOOL not impl", 21, 1);
	}

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void inquireTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("INQUIRE TSMODEL not impl", 21, 1);
	}
	
    @Override
    @SuppressWarnings("AccessStaticViaInstance")
	public void discardTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment tranenv, TransactionTags tags, Object[] params) {
		// TODO: magic number
		throw new TransactionException("DISCARD TSMODEL not impl", 21, 1);
	}
}

/*
 * Keeps the active records of one named subfile in a list, along with paging, dirty and scroll
 * position values that callers set and read. Lookup by subfile record number scans the list from
 * the start.
 */
package com.welbenex.etp.presentation.controller.dds;

import java.util.ArrayList;
import java.util.List;

class SubfileActiveRecordTable {

	private String                 name;
	private int                    subfilePage;
	private int                    subfileSize;
	private List<ActiveRecord>     recordsInChronologicalOrder;
	private boolean                isDirty;
	private int                    currentStartLine;
	private int                    currentVisibleTopRecord;

	/**
	 * Only name is kept from the arguments; the numeric fields start at -1, meaning not yet set.
	 */
	SubfileActiveRecordTable(String name, int beg, int end) {
		subfilePage = -1;
		subfileSize = -1;
		recordsInChronologicalOrder = new ArrayList<ActiveRecord>();
		currentStartLine = -1;
		currentVisibleTopRecord = -1;

		this.name = name;

		if (end < beg) {
			beg = beg + 1;
		}
	}

	String getName() {
		return name;
	}

	int getSubfileSize() {
		return subfileSize;
	}

	int getSubfilePage() {
		return subfilePage;
	}

	/**
	 * While both values hold their -1 start values this returns false.
	 */
	boolean isPageable() {
		return subfilePage < subfileSize;
	}

	boolean isDirty() {
		return isDirty;
	}

	void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	int getCurrentVisibleTopRecord() {
		return currentVisibleTopRecord;
	}

	void setCurrentVisibleTopRecord(int currentVisibleTopRecord) {
		this.currentVisibleTopRecord = currentVisibleTopRecord;
	}

	int getCurrentStartLine() {
		return currentStartLine;
	}

	void setCurrentStartLine(int currentStartLine) {
		this.currentStartLine = currentStartLine;
	}

	List<ActiveRecord> getRecords() {
		return recordsInChronologicalOrder;
	}

	/**
	 * The early break assumes ascending record numbers: searching for 5 in 2, 4, 7 stops at 7 and
	 * returns null.
	 */
	ActiveRecord getRecord(long recordNumber) {
		for (int i = 0; i < recordsInChronologicalOrder.size(); ++i) {
			ActiveRecord record = recordsInChronologicalOrder.get(i);

			long recnum = record.getSubfileRecordNumber();

			if (recordNumber > recnum)
				continue;
			else if (recordNumber == recnum)
				return record;
			else
				break;
		}

		return null;
	}

	/**
	 * The list itself is dropped as well, so getRecords returns null afterwards.
	 */
	void clearRecords() {
		if (recordsInChronologicalOrder != null) {
			recordsInChronologicalOrder.clear();
			recordsInChronologicalOrder = null;
		}
	}
}

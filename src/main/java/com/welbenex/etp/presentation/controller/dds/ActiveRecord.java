package com.welbenex.etp.presentation.controller.dds;

/**
 * A record written to a subfile, known by its relative record number.
 */
class ActiveRecord {

	/**
	 * Set only by the constructor. There is no setter.
	 */
	private long subfileRecordNumber;

	ActiveRecord(long subfileRecordNumber) {
		this.subfileRecordNumber = subfileRecordNumber;
	}

	long getSubfileRecordNumber() {
		return subfileRecordNumber;
	}
}

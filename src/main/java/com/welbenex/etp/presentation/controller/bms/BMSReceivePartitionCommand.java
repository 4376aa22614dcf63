/*
 * Holds the partition name and ASIS flag of a receive-partition command, set together by init or
 * one at a time by the setters. The type code is fixed.
 */
package com.welbenex.etp.presentation.controller.bms;

public class BMSReceivePartitionCommand implements
		BMSReceiveCommand {

	private String name;
	private boolean asis;

	public void init(String name, boolean asis) {
		this.name = name;
		this.asis = asis;
	}

	// Command type code for RECEIVE PARTITION.
	@Override
	public int getType() {
		return 19;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String partitionName) {
		this.name = partitionName;
	}
	public boolean isASIS() {
		return this.asis;
	}

	public void setASIS(boolean asis) {
		this.asis = asis;
	}

}

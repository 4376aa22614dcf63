/*
 * Tracks the ordered active partitions of one partition set, the index of the current partition,
 * and the last abend code and response codes. A set without a name is the base set: its
 * constructor adds one default partition and makes it current. Partitions are found by name
 * without regard to case. getCurrentActivePartition falls back to the first partition while no
 * current index has been chosen.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivePartitionSet {
	
	static final int DEFAULT_COLUMNS = 80;
	static final int DEFAULT_ROWS = 24;

	private String name;
	private PartitionSetInfo partitionSetInfo;
	
	/**
	 * -1 means no partition has been chosen yet.
	 */
	private int curActivePartitionIndex = -1;
	private List<ActivePartition> activePartitionList = new ArrayList<ActivePartition>();

	private boolean isTrace;
	
	private String abendCode;
	private int resp, resp2;
	
	ActivePartitionSet() {
		this(null, null, false, false);
	}

	ActivePartitionSet(boolean isTerminalBase, boolean isTrace) {
		this(null, null, isTerminalBase, isTrace);
	}
	
	ActivePartitionSet(String name, PartitionSetInfo partitionSetInfo, boolean isTerminalBase) {
		this(name, partitionSetInfo, isTerminalBase, false);
	}
	
	ActivePartitionSet(String name, PartitionSetInfo partitionSetInfo, boolean isTerminalBase, boolean isTrace) {
		this.name = name;
		this.partitionSetInfo = partitionSetInfo;
		this.isTrace = isTrace;
		if (name == null) {
			// The list is empty at this point, so the base set's default partition lands at index
			// 0 and becomes current.
			this.curActivePartitionIndex = this.addActivePartition(new ActivePartition(isTerminalBase, isTrace));
		}
	}

	String getName() {
		return this.name;
	}
	
	boolean isBasePartitionSet() {
		return this.name == null;
	}
	
	PartitionSetInfo getPartitionSetInfo() {
		return this.partitionSetInfo;
	}
		
	/**
	 * Stores the values that getAbendCode, getResponseCode and getResponseCode2 return.
	 */
	private void updateStatus(String abendCode, int resp, int resp2) {
		this.abendCode = abendCode;
		this.resp = resp;
		this.resp2 = resp2;		
	}

	// A negative index means the partition is appended at the end.
	private int findInsertionIndex(ActivePartition activePartition)  {
		// Returns -1 for every partition, so addActivePartition appends each one.
		return -1;
	}
	
	int addActivePartition(ActivePartition partition) {
		// The returned index is the partition's position in the list; for example, the third
		// partition added returns 2.
		int index = findInsertionIndex(partition);
		if (index < 0) {
			this.activePartitionList.add(partition);
			index = this.activePartitionList.size() - 1;
		} else {
			this.activePartitionList.add(index, partition);
		}
		return index;
	}
	
	ActivePartition[] getActivePartitions() {
		// The list is copied into a new array, so changing the array does not change the set.
		return activePartitionList.toArray(new ActivePartition[0]);
	}
	
	ActivePartition getCurrentActivePartition()  {
		if (this.curActivePartitionIndex < 0) {
			if (this.activePartitionList.size() > 0) {
				return this.activePartitionList.get(0);
			}
			return null;
		}
		return this.activePartitionList.get(this.curActivePartitionIndex);
	}
	
	boolean setCurrentActivePartition(String name) {
		int index = this.getActivePartitionIndex(name);
		if (index < 0) {
			return false;
		}
		this.curActivePartitionIndex = index;
		return true;
	}
	
	int getActivePartitionIndex(String name) {
		// A null name never matches. With duplicate names the first match in list order wins.
		if (name == null) {
			return -1;
		}
		int len = this.activePartitionList.size();
		for (int i = 0; i < len; i++) {
			if (name.equalsIgnoreCase(this.activePartitionList.get(i).getName())) {
				return i;
			}
		}	
		return -1;
	}
	
	ActivePartition getActivePartition(String name)  {
		int index = this.getActivePartitionIndex(name);
		if (index < 0) {
			return null;
		}
		return this.activePartitionList.get(index);
	}
		
	ActivePartition createActivePartition(String name, boolean isTerminalBase)  {
		// The new partition inherits this set's trace flag but is not added; callers must pass it
		// to addActivePartition before it can be found or made current.
		return new ActivePartition(name, isTerminalBase, this.isTrace);	
	}

	String getAbendCode() {
		return this.abendCode;
	}

	int getResponseCode() {
		return this.resp;
	}
	
	int getResponseCode2() {
		return this.resp2;
	}

}

package com.welbenex.etp.presentation.controller.bms;

/**
 * A partition of the terminal's active partition set; the base partition (the whole screen) has no name.
 */
class ActivePartition {

	/**
	 * Null for the base partition.
	 */
	private final String name;
	private final boolean isTerminalBase;

	ActivePartition(boolean isTerminalBase, boolean isTrace) {
		this(null, isTerminalBase, isTrace);
	}

	/**
	 * The trace flag is accepted here but not kept.
	 */
	ActivePartition(String name, boolean isTerminalBase, boolean isTrace) {
		this.name = name;
		this.isTerminalBase = isTerminalBase;
	}

	String getName() {
		return this.name;
	}

	boolean isTerminalBase() {
		return this.isTerminalBase;
	}

}

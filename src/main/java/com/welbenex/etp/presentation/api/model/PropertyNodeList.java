package com.welbenex.etp.presentation.api.model;

/**
 * An ordered list of property nodes.
 */
public interface PropertyNodeList {

	/**
	 * The number of nodes; valid ordinals run from 0 to length - 1.
	 */
	int getLength();

	/** @return the node at the ordinal, null if out of range */
	PropertyNode item(int ordinal);

}

package com.welbenex.etp.presentation.api.model;

/**
 * An element of the property model; attribute and tag names are not case sensitive.
 */
public interface PropertyElementNode extends PropertyNode {

	String getTagName();

	boolean hasAttribute(String name);

	/** @return the value of the attribute, null if the element has no such attribute */
	String getAttribute(String name);

	PropertyAttributeNode getAttributeNode(String name);

	PropertyNodeList getElementsByTagName(String tagName);

	PropertyElementNode getElementByTagName(String tagName);

	/**
	 * Null when the ordinal is outside 0 to count - 1.
	 */
	PropertyElementNode getElementByTagName(String tagName, int ordinal);

	int getIntAttribute(String name, int defaultValue);

	char getCharAttribute(String name, char defaultValue);

	boolean getBooleanAttribute(String name, boolean defaultValue);

	/** Sets the attribute; a null value removes it. */
	void setAttribute(String name, String value);

	/**
	 * Returns false and sets nothing if either array is null or their lengths differ.
	 */
	boolean setAttributes(String[] names, String[] values);

	void removeAttribute(String name);

}

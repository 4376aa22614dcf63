package com.welbenex.etp.presentation.api.model;

/**
 * A node of the property model (forms, fields, partitions and their properties).
 */
public interface PropertyNode {

	String getNodeName();

	String getNodeValue();

	boolean hasAttributes();

	NamedPropertyNodeMap getAttributes();

	PropertyNode getNextSibling();

	boolean hasChildNodes();

	PropertyNodeList getChildNodes();

	/**
	 * The default is returned when the value is missing or does not parse.
	 */
	int getIntNodeValue(int defaultValue);

	char getCharNodeValue(char defaultValue);

	boolean getBooleanNodeValue(boolean defaultValue);

	/**
	 * The child must come from the same document; copy it in first otherwise.
	 */
	void appendChild(PropertyNode child);

	void appendChildren(PropertyNode[] children);

	void removeChild(PropertyNode child);

}

package com.welbenex.etp.presentation.api.model;

/**
 * A named document of the property model; its children are appended to its document element.
 */
public interface PropertyDocument extends PropertyNode {

	/**
	 * The name the part was read or created under; a root name attribute in the read document
	 * takes precedence.
	 */
	String getName();

	/**
	 * The element new children go under; for a part of a bundle, it is the part's own element.
	 */
	PropertyElementNode getDocumentElement();

	void setDocumentElement(PropertyElementNode documentElement);

	/** Creates an element (lower-case tag name) of this document, to be appended by the caller. */
	PropertyElementNode createElement(String tagName);

}

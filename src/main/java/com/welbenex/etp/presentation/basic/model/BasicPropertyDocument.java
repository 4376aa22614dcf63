/*
 * Wraps a W3C DOM Document as a property document whose name is stored as the "name" attribute of
 * its root element, not in a field. The root wrapper is either passed in or built from the DOM
 * root the first time it is asked for. createElement makes elements from the same DOM document
 * with lowercased tags.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyDocument;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicPropertyDocument extends BasicPropertyNode implements
		PropertyDocument {
	
	private static final String ATTR_NAME = "name";
	
	private Document document;
	private PropertyElementNode documentElement;
	
	BasicPropertyDocument(Document document, PropertyElementNode documentElement, String documentName) {
		super(document);
		this.document = document;
		this.documentElement = documentElement;
		// The constructor needs a root it can reach, either passed in or already in the DOM,
		// because getName later reads this attribute back.
		this.getDocumentElement().setAttribute(ATTR_NAME, documentName);
	}

	public String getName() {
		return this.getDocumentElement().getAttribute(ATTR_NAME);
	}
	
	Document getDocument() {
		return this.document;
	}

	public PropertyElementNode getDocumentElement() {
		// A wrapper set through the constructor or setDocumentElement takes precedence. Otherwise
		// the DOM root is wrapped once and cached, and null is returned while the DOM document has
		// no root.
		if (documentElement == null) {
			Element root = this.document.getDocumentElement();
			if (root == null) {
				return null;
			} else {
				documentElement =  new BasicPropertyElementNode(root);				
			}
		}
		return documentElement;
	}

	public void setDocumentElement(PropertyElementNode documentElement) {
		this.documentElement = documentElement;
	}

	public PropertyElementNode createElement(String tagName) {
		if (tagName != null) {
			// Lowercased so that tags match the lowercased lookups in BasicPropertyElementNode;
			// for example "Form" becomes "form".
			tagName = tagName.toLowerCase();
		}
		return new BasicPropertyElementNode(document.createElement(tagName));
	}

}

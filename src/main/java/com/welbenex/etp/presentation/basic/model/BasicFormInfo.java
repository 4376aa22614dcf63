/*
 * Wraps a form element of a bundle's DOM document as a FormInfo, and copies nodes from any
 * document into that document.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class BasicFormInfo extends BasicInfoDocument implements FormInfo {

	BasicFormInfo(Document document, Element form, String name) {
		super(document, form, name);
	}

	public PropertyNode copyNode(PropertyNode node) {
		// importNode with deep set to true copies the node and its whole subtree into this form's
		// document and leaves the source in place. The cast means the argument must be a
		// BasicPropertyNode, or a ClassCastException follows.
		Node copy = getDocument().importNode(((BasicPropertyNode) node).getNode(), true);
		// Elements get the element wrapper so their attributes stay reachable; any other node type
		// gets the plain node wrapper.
		if (copy instanceof Element) {
			return new BasicPropertyElementNode((Element) copy);
		} else {
			return new BasicPropertyNode(copy);
		}
	}

}

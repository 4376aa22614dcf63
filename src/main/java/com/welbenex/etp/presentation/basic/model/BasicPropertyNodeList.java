/*
 * Adapts a DOM NodeList to the property-node API and builds a new wrapper for each item on every
 * call.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class BasicPropertyNodeList implements PropertyNodeList {
	
	private NodeList nodeList;

	BasicPropertyNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	public int getLength() {
		return nodeList.getLength();
	}

	public PropertyNode item(int ordinal) {
		
		Node item = nodeList.item(ordinal);
		// Out-of-range ordinals come back from DOM as null.
		if (item == null) {
			return null;
		}
		
		// Elements get the element wrapper so that callers can cast them to PropertyElementNode.
		if (item instanceof Element) {
			return new BasicPropertyElementNode((Element) item);
		} else {
			return new BasicPropertyNode(item);
		}
		
	}

}

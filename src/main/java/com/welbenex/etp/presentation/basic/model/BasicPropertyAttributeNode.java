/*
 * Wraps a DOM attribute as a property node, handing the Attr to the BasicPropertyNode base class.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyAttributeNode;

import org.w3c.dom.Attr;

class BasicPropertyAttributeNode extends BasicPropertyNode implements
		PropertyAttributeNode {

	BasicPropertyAttributeNode(Attr attr) {
		super(attr);
	}

}

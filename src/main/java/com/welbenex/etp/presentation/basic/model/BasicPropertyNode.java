/*
 * Base wrapper that links a DOM Node to the property-node API. Navigation, value reads and child
 * edits delegate to the wrapped node. Printing serializes the node as indented XML through a
 * transformer that is created on the first print and reused by later prints of the same wrapper.
 * The child methods unwrap their arguments by casting to this class, so they accept only wrappers
 * from this package.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.NamedPropertyNodeMap;
import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

class BasicPropertyNode implements PropertyNode {

	/**
	 * Created lazily by printNode and owned by this wrapper alone; each wrapper builds its own.
	 */
	private Transformer transformer;
	private Node node;

	BasicPropertyNode(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return this.node;
	}
	
	public void printNode(Writer writer) throws TransformerException  {
		if (transformer == null) {
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		// Writes the whole subtree under the node to the writer. A TransformerException reaches
		// the caller.
		transformer.transform(new DOMSource(this.node), new StreamResult(writer));
	}
	
	public String toString() {
		// With no node this falls back to Object's text. A transform error is ignored, and
		// whatever text was written before it is returned.
		if (node == null) {
			return super.toString();
		}
		StringWriter writer = new StringWriter();
		try {
			printNode(writer);
		} catch (TransformerException e) {
			;
		}
		return writer.toString();
	}

	public String getNodeName() {
		return node.getNodeName();
	}

	public String getNodeValue() {
		return node.getNodeValue();
	}

	public boolean hasAttributes() {
		return node.hasAttributes();
	}

	public NamedPropertyNodeMap getAttributes() {
		return new BasicNamedPropertyNodeMap(node.getAttributes());
	}

	public PropertyNode getNextSibling() {
		Node sibling = node.getNextSibling();
		// The sibling is wrapped as a plain node even when it is an element, unlike
		// BasicPropertyNodeList.item.
		return sibling == null ? null : new BasicPropertyNode(sibling);
	}
	
	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}
	
	public PropertyNodeList getChildNodes() {
		return new BasicPropertyNodeList(node.getChildNodes());
	}
	
	public int getIntNodeValue(int defaultValue) {
		String value = this.getNodeValue();
		try {
			// DOM returns a null node value for elements, and parseInt(null) throws
			// NumberFormatException, so an element node yields the default. For example, a text
			// node "7" gives 7.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public char getCharNodeValue(char defaultValue) {
		String value = this.getNodeValue();
		if (value == null || value.length() != 1) {
			return defaultValue;		
		}
		return value.charAt(0);
	}

	public boolean getBooleanNodeValue(boolean defaultValue) {
		String value = this.getNodeValue();
		if (value == null) {
			return defaultValue;
		}
		// Follows the same rules as getBooleanAttribute: the value is trimmed, a single character
		// is checked against fixed codes, and longer text is matched to true/yes or false/no
		// without regard to case.
		value = value.trim();
		if (value.length() == 1) {
			char c = value.charAt(0);
			switch(c) {
				case 0x31 :
				case 0x54 :
				case 0x74 :
				case 0x59 :
				case 0x79 :
					return true;
				case 0x30 :
				case 0x4e :
				case 0x6e :
				case 0x46 :
				case 0x66 :
					return false;				
				default :
					break;
			}
		} else {
			try {			
				if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
					return true;
				}
				if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
					return false;
				}
			} catch (Exception e) {
				;
			}
		}
		return defaultValue;		
	}

	public void appendChild(PropertyNode child) {
		// The cast requires a wrapper from this package. DOM appendChild moves a node that already
		// has a parent instead of copying it.
		this.node.appendChild(((BasicPropertyNode)child).node);
	}

	public void appendChildren(PropertyNode[] children) {
		// A null array is a no-op. Children are appended in array order.
		if (children == null) {
			return;
		}
		final int len = children.length;
		for (int i = 0; i < len; i++) {
			this.node.appendChild(((BasicPropertyNode)children[i]).node);
		}
	}

	public void removeChild(PropertyNode child) {
		// DOM removeChild throws a DOMException when the node is not a child of this node.
		this.node.removeChild(((BasicPropertyNode)child).node);
	}
	
}

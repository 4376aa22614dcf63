package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyNode;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A part of a bundle document (the bundle itself, a form set, a form, a partition set): all
 * parts share the DOM document of the bundle, the document element of a part is its element.
 */
abstract class BasicInfoDocument extends BasicPropertyDocument {

	/**
	 * Stored as DOM user data on the element, so every wrapper of the same element sees the same
	 * object.
	 */
	private static final String KEY_CONTROLLER_OBJECT = "controllerSpecificObject";

	private Element element;

	BasicInfoDocument(Document document, Element element, String name) {
		super(document, new BasicPropertyElementNode(element), name);
		// This element is both the part's DOM element and, wrapped, its document element.
		this.element = element;
	}

	Element getElement() {
		return this.element;
	}

	/**
	 * Appends to the document element, as the document already has its root.
	 */
	public void appendChild(PropertyNode child) {
		this.getDocumentElement().appendChild(child);
	}

	public Object getControllerSpecificObject() {
		return this.element.getUserData(KEY_CONTROLLER_OBJECT);
	}

	public void setControllerSpecificObject(Object object) {
		// With no user data handler, the object is not carried over when the element is imported
		// or cloned.
		this.element.setUserData(KEY_CONTROLLER_OBJECT, object, null);
	}

	/**
	 * Finds a part in the container element of this part's element.
	 * @param name the part's name (not case sensitive, blanks around it ignored), null to find by ordinal
	 * @return the element, null if not found
	 */
	Element findPart(String containerTag, String partTag, String name, int ordinal) {
		Element container = findChild(this.element, containerTag);
		if (container == null) {
			return null;
		}
		int i = 0;
		for (Node node = container.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Other children of the container are skipped and do not count toward the ordinal.
			if (node instanceof Element && partTag.equals(node.getNodeName())) {
				Element part = (Element) node;
				if (name == null) {
					if (i++ == ordinal) {
						return part;
					}
				} else if (name.trim().equalsIgnoreCase(part.getAttribute(BMSControllerConstants.ATTR_NAME).trim())) {
					return part;
				}
			}
		}
		return null;
	}

	/**
	 * Appends a part to the container element of this part's element, creating the container if need be.
	 * @return the new element, its name set by the new part's constructor
	 */
	Element addPart(String containerTag, String partTag) {
		// Only the first child container with this tag is used.
		Element container = findChild(this.element, containerTag);
		if (container == null) {
			container = (Element) this.element.appendChild(getDocument().createElement(containerTag));
		}
		return (Element) container.appendChild(getDocument().createElement(partTag));
	}

	private static Element findChild(Element parent, String tagName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tagName.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

}

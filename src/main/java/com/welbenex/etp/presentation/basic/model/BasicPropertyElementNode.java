/*
 * Wraps a DOM Element so callers can read and write attributes and find descendant elements
 * without regard to case, because every name passed in is lowercased before it reaches the DOM.
 * The typed getters are built on getAttribute, which returns null for an absent attribute, and
 * they fall back to the caller's default when the text is missing or does not fit. Child lookups
 * go through BasicPropertyNodeList, whose element items come back as element wrappers, so the
 * casts to PropertyElementNode hold.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PropertyAttributeNode;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;

class BasicPropertyElementNode extends BasicPropertyNode implements
		PropertyElementNode {
	
	private Element element;
	
	BasicPropertyElementNode(Element element) {
		super(element);
		this.element = element;
	}

	public String getTagName() {
		return this.element.getTagName();
	}

	public boolean hasAttribute(String name) {
		if (name != null) {
			name = name.toLowerCase();
		}
		return element.hasAttribute(name);
	}

	public String getAttribute(String name) {
		if (name != null) {
			name = name.toLowerCase();
		}
		// DOM getAttribute returns an empty string for a missing attribute, so this check lets
		// callers tell an absent attribute from an empty one.
		if (!element.hasAttribute(name)) {
			return null;
		}
		return element.getAttribute(name);
	}

	public PropertyAttributeNode getAttributeNode(String name) {
		if (name != null) {
			name = name.toLowerCase();
		}
		return new BasicPropertyAttributeNode(element.getAttributeNode(name));
	}

	public PropertyNodeList getElementsByTagName(String tagName) {
		if (tagName != null) {
			tagName = tagName.toLowerCase();
		}
		return new BasicPropertyNodeList(element.getElementsByTagName(tagName));
	}

	public PropertyElementNode getElementByTagName(String tagName) {
		PropertyNodeList nodeList = this.getElementsByTagName(tagName);
		// getElementsByTagName always returns a list wrapper. When there is no match, item(0)
		// yields null, so the result is null.
		if (nodeList == null) {
			return null;
		}
		return (PropertyElementNode) nodeList.item(0);
	}

	public PropertyElementNode getElementByTagName(String tagName, int ordinal) {
		PropertyNodeList nodeList = this.getElementsByTagName(tagName);
		if (nodeList == null) {
			return null;
		}
		// Ordinals are zero-based within the document-order match list; for example, with 3
		// matches only 0 to 2 return an element and 3 returns null.
		if (ordinal < 0 || ordinal >= nodeList.getLength()) {		
			return null;
		}
		return (PropertyElementNode) nodeList.item(ordinal);
	}

	public int getIntAttribute(String name, int defaultValue) {
		String value = this.getAttribute(name);
		try {
			// Integer.parseInt also throws NumberFormatException for null, so a missing attribute
			// yields the default. For example, "42" gives 42, while " 42" or "4x" gives the
			// default because the text is not trimmed.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public char getCharAttribute(String name, char defaultValue) {
		String value = this.getAttribute(name);
		// Only text of exactly one character counts; "" or "ab" both give the default.
		if (value == null || value.length() != 1) {
			return defaultValue;		
		}
		return value.charAt(0);
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		String value = this.getAttribute(name);
		if (value == null) {
			return defaultValue;
		}
		// Trimming lets " yes " or " 1 " count as their bare forms.
		value = value.trim();
		// A single character is matched against two fixed sets of codes, one for true and one for
		// false; any other single character falls through to the default.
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
				// Longer text is matched without regard to case, so "YES" gives true, "No" gives
				// false and "maybe" gives the default.
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
					return true;
				}
				if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
					return false;
				}
			} catch (Exception e) {
				;
			}
		}
		return defaultValue;		
	}

	public void setAttribute(String name, String value) {
		if (name != null) {
			name = name.toLowerCase();
		}
		// A null value removes the attribute instead of storing it.
		if (value == null) {
			removeAttribute(name);
		} else {
			element.setAttribute(name, value);
		}
	}

	public boolean setAttributes(String[] names, String[] values) {
		// All checks run before any write, so a null array or unequal lengths leaves the element
		// untouched and returns false. Otherwise the pairs are applied in order, and a null value
		// removes its attribute.
		if (names == null || values == null || names.length != values.length) {
			return false;
		}
		int len = names.length;
		for (int i = 0; i < len; i++) {
			setAttribute(names[i], values[i]);
		}
		return true;
	}

	public void removeAttribute(String name) {
		if (name != null) {
			name = name.toLowerCase();
		}
		element.removeAttribute(name);
	}

}

/*
 * Adapts a DOM NamedNodeMap to the NamedPropertyNodeMap interface, keeping the map given at
 * construction in a field.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.NamedPropertyNodeMap;

import org.w3c.dom.NamedNodeMap;

class BasicNamedPropertyNodeMap implements NamedPropertyNodeMap {

	private NamedNodeMap namedNodeMap;

	BasicNamedPropertyNodeMap(NamedNodeMap namedNodeMap) {
		this.namedNodeMap = namedNodeMap;
	}

}

package com.welbenex.etp.presentation.api.model;

/**
 * An attribute of a property element.
 */
public interface PropertyAttributeNode extends PropertyNode {

}

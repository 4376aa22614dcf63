package com.welbenex.etp.presentation.api.model;

/**
 * The attributes of a property node.
 */
public interface NamedPropertyNodeMap {

}

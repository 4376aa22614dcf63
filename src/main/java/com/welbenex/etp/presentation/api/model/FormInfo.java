package com.welbenex.etp.presentation.api.model;

/**
 * A form of a form set (form/fields/field). Its child nodes are those of the whole bundle
 * document: formsetbundle/formsets/formset/forms/form.
 */
public interface FormInfo extends PropertyDocument {

	/** @return the object the controller attached to this form (e.g. the BMS map) */
	Object getControllerSpecificObject();

	/**
	 * Attaches the controller's own object to the form; getControllerSpecificObject returns it.
	 */
	void setControllerSpecificObject(Object object);

	/** @return a deep copy of the node (of any document) that belongs to this form's document */
	PropertyNode copyNode(PropertyNode node);

}

package com.welbenex.etp.presentation.api.model;

/**
 * A form set of a bundle (formset/forms/form).
 */
public interface FormSetInfo extends PropertyDocument {

	/** @return the form at the 0-based position in the form set, null if out of range */
	FormInfo getFormInfo(int index);

	/** @return the form of that name (not case sensitive), null if there is none */
	FormInfo getFormInfo(String name);

	/** Adds an empty form to the form set. */
	FormInfo createFormInfo(String name);

	/** @return the object the controller attached to this form set (e.g. the BMS map set) */
	Object getControllerSpecificObject();

	/**
	 * Attaches the controller's own object to the form set; getControllerSpecificObject returns
	 * it.
	 */
	void setControllerSpecificObject(Object object);

}

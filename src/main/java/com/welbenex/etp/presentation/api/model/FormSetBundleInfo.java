package com.welbenex.etp.presentation.api.model;

/**
 * A bundle of form sets (formsetbundle/formsets/formset), e.g. one BMS map set, DDS display
 * file or VPlus forms file.
 */
public interface FormSetBundleInfo extends PropertyDocument {

	/**
	 * @param name the form set name (not case sensitive); null for the first form set
	 * @return the form set, null if there is none of that name
	 */
	FormSetInfo getFormSetInfo(String name);

	/** Adds an empty form set to the bundle. */
	FormSetInfo createFormSetInfo(String name);

}

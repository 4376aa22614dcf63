package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;

/**
 * Makes the presentable forms of a FormPresenter out of the property model.
 */
public interface FormProducer {

	void updatePostAction(String postAction);

	/**
	 * Returns the source of the bundles the forms are made from.
	 */
	FormSetBundleInfoProducer getFormSetBundleInfoProducer();

	/**
	 * Builds a presentable form from the property model of the bundle, form set and form.
	 */
	Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo);

	/** @return a ready-made form for the form set and form, null if there is none */
	Form getForm(FormSetInfo formSetInfo, FormInfo formInfo);

	/**
	 * Merges two shown forms, each {bundle, form set, form, field values map}.
	 * @return the merged form in the same layout
	 */
	Object[] mergeInfo(Object[] first, Object[] second);

	String mergeText(String text, String context);

}

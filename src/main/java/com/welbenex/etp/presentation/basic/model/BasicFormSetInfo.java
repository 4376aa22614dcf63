/*
 * Wraps a form set element of a bundle document and finds or adds the form elements under its
 * forms container, each wrapped as a BasicFormInfo over the same document.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BasicFormSetInfo extends BasicInfoDocument implements FormSetInfo {

	BasicFormSetInfo(Document document, Element formSet, String name) {
		super(document, formSet, name);
	}

	public FormInfo getFormInfo(int index) {
		// Lookup by position passes a null name; per the interface, an index outside the forms
		// yields null, which toFormInfo passes on.
		return toFormInfo(findPart(BMSControllerConstants.ELEMENT_FORMS, BMSControllerConstants.ELEMENT_FORM, null, index));
	}

	public FormInfo getFormInfo(String name) {
		// A null name returns null at once, since a null name is how findPart is asked for lookup
		// by position.
		if (name == null) {
			return null;
		}
		return toFormInfo(findPart(BMSControllerConstants.ELEMENT_FORMS, BMSControllerConstants.ELEMENT_FORM, name, 0));
	}

	private FormInfo toFormInfo(Element form) {
		if (form == null) {
			return null;
		}
		// As with form sets, the wrapper takes its name from the element's name attribute.
		return new BasicFormInfo(getDocument(), form, form.getAttribute(BMSControllerConstants.ATTR_NAME));
	}

	public FormInfo createFormInfo(String name) {
		// The name goes only to the wrapper, not onto the new form element.
		return new BasicFormInfo(getDocument(), addPart(BMSControllerConstants.ELEMENT_FORMS, BMSControllerConstants.ELEMENT_FORM), name);
	}

}

/*
 * Gives access to the form sets held in a bundle's DOM document, whose root element is the bundle.
 * Each form set found or added is wrapped as a BasicFormSetInfo over the same document, so changes
 * made through it land in the bundle.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.bms.BMSControllerConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BasicFormSetBundleInfo extends BasicInfoDocument implements
		FormSetBundleInfo {

	BasicFormSetBundleInfo(Document document, String name) {
		super(document, document.getDocumentElement(), name);
	}

	public FormSetInfo getFormSetInfo(String name) {
		// Lookup is by name, so the position argument is 0. Per the interface, a null name yields
		// the first form set.
		Element formSet = findPart(BMSControllerConstants.ELEMENT_FORMSETS, BMSControllerConstants.ELEMENT_FORMSET, name, 0);
		if (formSet == null) {
			return null;
		}
		// The wrapper takes its name from the element's name attribute, not from the argument, so
		// the stored spelling wins over a request that differs only in case.
		return new BasicFormSetInfo(getDocument(), formSet, formSet.getAttribute(BMSControllerConstants.ATTR_NAME));
	}

	public FormSetInfo createFormSetInfo(String name) {
		Element formSet = addPart(BMSControllerConstants.ELEMENT_FORMSETS, BMSControllerConstants.ELEMENT_FORMSET);
		// forms comes first, so that formset/item(0) stays the forms whatever is appended later
		formSet.appendChild(getDocument().createElement(BMSControllerConstants.ELEMENT_FORMS));
		// The name reaches only the wrapper; this method writes no name attribute onto the new
		// formset element.
		return new BasicFormSetInfo(getDocument(), formSet, name);
	}

}

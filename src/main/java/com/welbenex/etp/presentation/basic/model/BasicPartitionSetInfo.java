/*
 * Models a partition set as a part whose element is the DOM document's root element, so its parts
 * are found and added under that root.
 */
package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import org.w3c.dom.Document;

class BasicPartitionSetInfo extends BasicInfoDocument implements
		PartitionSetInfo {

	BasicPartitionSetInfo(Document document, String name) {
		super(document, document.getDocumentElement(), name);
	}

}

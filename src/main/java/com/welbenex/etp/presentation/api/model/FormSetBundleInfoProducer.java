package com.welbenex.etp.presentation.api.model;

import java.io.IOException;

/**
 * Reads and creates form set bundles.
 */
public interface FormSetBundleInfoProducer {

	/**
	 * Reads the bundle XML document name.xml.
	 * @param name the bundle name, without extension
	 * @throws IOException if the document is not found or cannot be read
	 */
	FormSetBundleInfo readFormSetBundleInfo(String name) throws IOException;

	/** Creates an empty bundle. */
	FormSetBundleInfo createFormSetBundleInfo(String name);

}

package com.welbenex.etp.presentation.api.io;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

import java.io.IOException;

/**
 * A legacy presentation source (BMS macros, DDS, VPlus forms file) converted on demand into
 * the property model: form sets and forms are added to the bundle when first asked for.
 */
public interface PresentationFile {

	/**
	 * Converts the source into a bundle made by the given producer. Its form sets and forms are
	 * added when first asked for.
	 */
	FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetProducer);

	/**
	 * Returns a form set by position, converting it into the bundle on first request.
	 */
	FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int index);

	FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String name);

	/**
	 * Returns a form of the form set by position, converting it on first request.
	 */
	FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int index);

	FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String name);

	/**
	 * Converts the source's partition set using the given producer.
	 */
	PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetProducer);

	/** Releases resources such as (file) streams. */
	void close() throws IOException;

}

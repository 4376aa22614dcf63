package com.welbenex.etp.presentation.api.model;

import java.io.IOException;

/**
 * Reads and creates partition sets.
 */
public interface PartitionSetInfoProducer {

	/**
	 * Reads the partition set XML document name.xml.
	 * @throws IOException if the document is not found or cannot be read
	 */
	PartitionSetInfo readPartitionSetInfo(String name) throws IOException;

	/** Creates an empty partition set. */
	PartitionSetInfo createPartitionSetInfo(String name);

}

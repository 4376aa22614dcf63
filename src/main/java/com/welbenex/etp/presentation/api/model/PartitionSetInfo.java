package com.welbenex.etp.presentation.api.model;

/**
 * A partition set (partitionset/partitions/partition).
 */
public interface PartitionSetInfo extends PropertyDocument {

}

package com.welbenex.jcl;

/**
 * Gives the DCB of a dataset for JCL and the catalog.
 */
public class DCBFactory extends com.welbenex.ecs.isamsql.DCBFactory {

	/**
	 * @param path the dataset file, or the directory holding it
	 * @param lock true to lock the DCB until unlockDCB()
	 * @param isTape whether the dataset is on tape, or null to keep what its .dcb file says
	 * @return the DCB, loaded from the dataset's .dcb file when there is one
	 */
	public static DCB getInstance(String datasetName, String path, boolean lock, Boolean isTape) {
		// Each call makes a new DCB; one made with lock true stays locked until its unlockDCB() is
		// called.
		return new DCB(datasetName, path, lock, isTape);
	}
}

package com.welbenex.ecs.isamsql;

/**
 * Gives the DCB of a dataset. DCBs are kept in .dcb files beside the data.
 */
public class DCBFactory {

	/**
	 * @return an empty DCB, to be named with setDatasetNamePath
	 */
	public static DCB getInstance() {
		return new DCB();
	}

	/**
	 * @return the DCB of the dataset, loaded from its .dcb file when there is one
	 */
	public static DCB getInstance(String datasetName, String path) {
		// No lock is taken. Use the three-argument form to lock.
		return new DCB(datasetName, path);
	}

	/**
	 * @return the DCB of the dataset, loaded from its .dcb file when there is one, and locked when asked
	 */
	public static DCB getInstance(String datasetName, String path, boolean lock) {
		return new DCB(datasetName, path, lock);
	}

	/**
	 * @return whether DCBs live in the database: never in this build, where they are .dcb files
	 */
	public static boolean isModeDcbDB() {
		// Callers may rely on .dcb files beside the data.
		return false;
	}
}

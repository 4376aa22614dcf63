package com.welbenex.ecs.isamsql;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A data control block: describes a dataset (name, path, organization, orientation, record format
 * and length, keys, protocol). It is kept beside the data as a properties file named
 * <code>&lt;dataset file&gt;.dcb</code> holding one attribute a line (lrecl, recfm, dsorg, orientation,
 * keylen, keyoff, altkeylen, altkeyoff, altkeydup, protocol, charset, recmin, recmax, recavg, ...).
 * Attributes given as <code>&lt;DATASET&gt;-&lt;attr&gt;</code> (deploy.properties style) are taken too.
 */
public class DCB implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Dataset organization (DSORG). */
	public enum Organization { PS, PO, VS, DA, GDG }

	/** How records are reached: in arrival order, by key, or by relative record number. */
	public enum Orientation { SEQUENTIAL, INDEXED, NUMBERED }

	/** Raised when an attribute is given a value that is not valid for a DCB. */
	public static class InvalidDCBException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidDCBException(String message) {
			super(message);
		}
	}

	/** DCB files locked by this JVM (see loadDCB) */
	private static final Set<Path> LOCKED = new HashSet<>();

	protected String datasetName;
	protected String path;
	protected Properties attributes = new Properties();
	/**
	 * Not serialized, so a deserialized copy holds no lock.
	 */
	private transient Path lockedDcb;

	public DCB() {
	}

	/**
	 * Describes a dataset, loading its .dcb file when there is one.
	 *
	 * @param datasetName the dataset name
	 * @param path the dataset file, or the directory holding it, optionally preceded by protocols ("VDB:...")
	 */
	public DCB(String datasetName, String path) {
		this(datasetName, path, false);
	}

	/**
	 * As {@link #DCB(String, String)}; when lock is true the DCB is locked until unlocked.
	 */
	public DCB(String datasetName, String path, boolean lock) {
		this.datasetName = datasetName;
		this.path = dataPath(datasetName, path, this).toString();
		loadDCB(lock);
	}

	/**
	 * Tells whether the dataset has a .dcb file.
	 */
	public static boolean exists(String datasetName, String path) {
		return Files.isRegularFile(dcbPath(dataPath(datasetName, path, null)));
	}

	/**
	 * Sets the dataset path and takes the dataset name from its last element.
	 *
	 * @param path the dataset path, optionally preceded by protocols ("VDB:...") and followed by ";options"
	 */
	public void setDatasetNamePath(String path) {
		Path p = dataPath(null, path, this);
		this.path = p.toString();
		// A root path has no file name, so the whole path is used as the name.
		this.datasetName = p.getFileName() == null ? this.path : p.getFileName().toString();
	}

	public String getDatasetName() {
		return datasetName;
	}

	/**
	 * Reads the .dcb file of the dataset, if there is one, over the attributes held.
	 *
	 * @param lock true to lock the DCB against other lockers in this JVM until unlockDCB()
	 */
	public void loadDCB(boolean lock) {
		if (path == null)
			return;
		Path dcb = dcbPath(Paths.get(path));
		boolean locked = false;
		// A DCB that already holds its lock must not wait again, or it would wait on its own entry
		// forever.
		if (lock && lockedDcb == null) {
			synchronized (LOCKED) {
				// Waits until no other DCB in this JVM holds the same .dcb path. Set.add is false
				// while the path is held, and wait() frees the monitor so unlock() can remove the
				// path and notifyAll().
				while (!LOCKED.add(dcb)) {
					try {
						LOCKED.wait();
					} catch (InterruptedException e) {
						// The interrupt flag is restored. Nothing has been added to LOCKED yet, so
						// there is nothing to release.
						Thread.currentThread().interrupt();
						throw new IllegalStateException("Interrupted waiting for the lock of " + dcb);
					}
				}
			}
			lockedDcb = dcb;
			locked = true;
		}
		if (Files.isRegularFile(dcb)) {
			Properties props = new Properties();
			try (Reader r = Files.newBufferedReader(dcb, java.nio.charset.StandardCharsets.ISO_8859_1)) {
				props.load(r);
			} catch (IOException | IllegalArgumentException e) {   // unreadable, or a malformed unicode escape
				// Releases only a lock this call took, so a failed read does not leave the path
				// blocked for other lockers.
				if (locked)
					unlock();
				throw new IllegalStateException("Cannot read " + dcb + ": " + e.getMessage(), e);
			}
			// Values from the file overwrite those held. Attributes the file lacks are kept.
			merge(props);
		}
	}

	/**
	 * Releases the lock taken by loadDCB(true), if any.
	 */
	protected void unlock() {
		if (lockedDcb != null) {
			synchronized (LOCKED) {
				LOCKED.remove(lockedDcb);
				LOCKED.notifyAll();
			}
			lockedDcb = null;
		}
	}

	/**
	 * Takes over the attributes given; a key may carry a "&lt;DATASET&gt;-" prefix.
	 */
	public void merge(Properties props) {
		for (String key : props.stringPropertyNames()) {
			// Keeps the text after the last '-', lower-cased, so "PAYROLL-LRECL" and "lrecl" both
			// give "lrecl". A key ending in '-' gives "" and is skipped.
			String attr = key.substring(key.lastIndexOf('-') + 1).trim().toLowerCase();
			if (!attr.isEmpty())
				attributes.setProperty(attr, props.getProperty(key).trim());
		}
	}

	/**
	 * @return the attributes, keyed "&lt;dataset name&gt;-&lt;attr&gt;"
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		// The reverse of merge: merging this result back gives the same attributes.
		attributes.forEach((k, v) -> props.setProperty(datasetName + "-" + k, (String) v));
		return props;
	}

	/**
	 * @return the protocols in use, each followed by ':' ("VDB:"), or "" for plain files
	 */
	public String getProtocol() {
		return attributes.getProperty("protocol", "");
	}

	public void addProtocol(String protocol) throws InvalidDCBException {
		if (protocol == null || !protocol.matches("[A-Za-z][A-Za-z0-9]*"))
			throw new InvalidDCBException("Invalid protocol '" + protocol + "'");
		String protocols = getProtocol();
		// Compared with a leading ':', so "DB" is not found inside "VDB:". With protocols "VDB:",
		// adding "db" gives "VDB:DB:", while "vdb" is not added twice.
		if (!(":" + protocols).toUpperCase().contains(":" + protocol.toUpperCase() + ":"))
			attributes.setProperty("protocol", protocols + protocol.toUpperCase() + ":");
	}

	public void setOrganization(Organization organization) throws InvalidDCBException {
		Orientation o = getOrientation();
		// Only VS may hold a non-sequential orientation. setOrientation checks the same rule the
		// other way round.
		if (organization != Organization.VS && o != Orientation.SEQUENTIAL)
			throw new InvalidDCBException("Organization " + organization + " cannot be " + o);
		attributes.setProperty("dsorg", organization.name());
	}

	/**
	 * @return the orientation; SEQUENTIAL when none is given
	 */
	public Orientation getOrientation() {
		String o = attributes.getProperty("orientation");
		// An unknown value throws IllegalArgumentException.
		return o == null ? Orientation.SEQUENTIAL : Orientation.valueOf(o.toUpperCase());
	}

	public void setOrientation(Orientation orientation) throws InvalidDCBException {
		String org = attributes.getProperty("dsorg");
		if (orientation != Orientation.SEQUENTIAL && org != null && !org.equalsIgnoreCase(Organization.VS.name()))
			throw new InvalidDCBException("Organization " + org + " cannot be " + orientation);
		attributes.setProperty("orientation", orientation.name());
	}

	public boolean isIndexed() {
		return getOrientation() == Orientation.INDEXED;
	}

	public Integer getLrecl() {
		Integer[] v = getIntegers("lrecl");
		return v == null ? null : v[0];
	}

	/**
	 * @return the offsets of the key's parts (split keys), or null when there is no key
	 */
	public Integer[] getKeyOffset() {
		return getIntegers("keyoff");
	}

	/**
	 * @return the comma separated numbers of an attribute, or null when it is not set
	 */
	protected Integer[] getIntegers(String attr) {
		String v = attributes.getProperty(attr);
		if (v == null || v.isEmpty())
			return null;
		String[] parts = v.split(",");
		Integer[] ret = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++)
			ret[i] = Integer.valueOf(parts[i].trim());
		return ret;
	}

	/**
	 * The dataset file: path without its protocols and options; a directory not named after the
	 * dataset holds it (a GDG generation "BASE.G0001V00" sits in "BASE" as "G0001V00").
	 * Protocols found are added to the DCB given.
	 */
	private static Path dataPath(String datasetName, String spec, DCB dcb) {
		String s = spec == null ? "" : spec;
		int semi = s.indexOf(';');
		if (semi >= 0)
			s = s.substring(0, semi);
		int colon;
		// Requiring the colon past index 1 keeps a drive letter such as "C:" in the path.
		// "VDB:/data/X" gives protocol VDB and path "/data/X".
		while ((colon = s.indexOf(':')) > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9]*")) {
			if (dcb != null) {
				try {
					dcb.addProtocol(s.substring(0, colon));
				} catch (InvalidDCBException e) {
					// cannot happen: the name was matched above
				}
			}
			s = s.substring(colon + 1);
		}
		Path p = Paths.get(s);
		if (datasetName != null && Files.isDirectory(p) && p.getFileName() != null) {
			String dir = p.getFileName().toString();
			if (!dir.equalsIgnoreCase(datasetName)) {
				String name = datasetName;
				// A directory "BASE" with the dataset "BASE.G0001V00" gives "BASE/G0001V00", and
				// "OTHER" gives "BASE/OTHER". The length test leaves at least one character after
				// the dot.
				if (name.length() > dir.length() + 1 && name.regionMatches(true, 0, dir + ".", 0, dir.length() + 1))
					name = name.substring(dir.length() + 1);
				p = p.resolve(name);
			}
		}
		return p;
	}

	protected static Path dcbPath(Path dataPath) {
		// Appends to the whole file name: "X.dat" gives "X.dat.dcb".
		return Paths.get(dataPath + ".dcb");
	}
}

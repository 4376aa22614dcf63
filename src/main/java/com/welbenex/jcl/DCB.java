package com.welbenex.jcl;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The DCB of a dataset as JCL and the catalog see it: the ECS DCB plus record format, lengths,
 * keys, charset and tape flag, saved to and deleted from its .dcb file.
 */
public class DCB extends com.welbenex.ecs.isamsql.DCB {

	private static final long serialVersionUID = 1L;

	/** Record format (RECFM). */
	public enum RecordFormat { F, FB, V, VB, U }

	/**
	 * @param isTape whether the dataset is on tape, or null to keep what its .dcb file says
	 */
	public DCB(String datasetName, String path, boolean lock, Boolean isTape) {
		// Set after super() so that a given tape flag replaces the one loaded there.
		super(datasetName, path, lock);
		if (isTape != null)
			set("tape", isTape);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCharset(String charset) {
		set("charset", charset);
	}

	public void setLrecl(Integer lrecl) {
		set("lrecl", lrecl);
	}

	public void setRecordMinimum(Integer length) {
		set("recmin", length);
	}

	public void setRecordMaximum(Integer length) {
		set("recmax", length);
	}

	public Integer getRecordMaximum() {
		Integer[] v = getIntegers("recmax");
		return v == null ? null : v[0];
	}

	public void setRecordAverage(Integer length) {
		set("recavg", length);
	}

	/**
	 * The cast passes the array itself as the values, one per key part, so {8, 4} is stored as
	 * "8,4".
	 */
	public void setKeyLength(Integer[] lengths) {
		set("keylen", (Object[]) lengths);
	}

	public void setKeyOffset(Integer[] offsets) {
		set("keyoff", (Object[]) offsets);
	}

	public void setAltKeyLengths(Integer[] lengths) {
		set("altkeylen", (Object[]) lengths);
	}

	public void setAltKeyOffsets(Integer[] offsets) {
		set("altkeyoff", (Object[]) offsets);
	}

	public void setAltKeyDuplicates(Boolean[] duplicates) {
		set("altkeydup", (Object[]) duplicates);
	}

	public void setOrientation(String orientation) throws InvalidDCBException {
		setOrientation(parse(Orientation.class, orientation));
	}

	public void setOrganization(String organization) throws InvalidDCBException {
		setOrganization(parse(Organization.class, organization));
	}

	public Organization getOrganization() {
		// A stored text that is no Organization name throws IllegalArgumentException.
		String org = attributes.getProperty("dsorg");
		return org == null ? null : Organization.valueOf(org.toUpperCase());
	}

	public void setRecordFormat(String recordFormat) throws InvalidDCBException {
		set("recfm", parse(RecordFormat.class, recordFormat));
	}

	public RecordFormat getRecordFormat() {
		String recfm = attributes.getProperty("recfm");
		return recfm == null ? null : RecordFormat.valueOf(recfm.toUpperCase());
	}

	public boolean isTapeDCB() {
		// Unset, or any text other than "true" in any case, reads as false.
		return Boolean.parseBoolean(attributes.getProperty("tape"));
	}

	/**
	 * Writes the attributes to the dataset's .dcb file, and to the job store's catalog when the DB object store
	 * is enabled.
	 */
	public void saveDCB() throws IOException {
		// The stream truncates an existing file, so each save replaces the whole .dcb file.
		try (OutputStream out = Files.newOutputStream(dcbPath(Paths.get(path)))) {
			attributes.store(out, "DCB " + datasetName);
		}
		// The file is written before the catalog, so a catalog failure leaves the new file in
		// place.
		if (EBPConfig.isDBObjectStoreEnabled())
			JobPersistenceDB.getInstance().storeDCB(datasetName, isTapeDCB(), attributes);
	}

	public void unlockDCB() {
		unlock();
	}

	public void deleteDCB() throws IOException {
		// A missing file is no error; the tape flag still in the attributes picks the catalog row
		// to delete.
		Files.deleteIfExists(dcbPath(Paths.get(path)));
		if (EBPConfig.isDBObjectStoreEnabled())
			JobPersistenceDB.getInstance().deleteDCB(datasetName, isTapeDCB());
	}

	/**
	 * Sets an attribute to the values given, comma separated; removes it when there are none.
	 */
	private void set(String attr, Object... values) {
		// All-null values remove the attribute instead of storing "null"; a mix such as {8, null}
		// is stored as "8,null".
		if (values == null || Arrays.stream(values).allMatch(Objects::isNull))
			attributes.remove(attr);
		else
			attributes.setProperty(attr, Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(",")));
	}

	private static <E extends Enum<E>> E parse(Class<E> type, String value) throws InvalidDCBException {
		try {
			// " fb " parses as FB; a null or unknown value ends as InvalidDCBException.
			return Enum.valueOf(type, value.trim().toUpperCase());
		} catch (RuntimeException e) {
			throw new InvalidDCBException("Invalid " + type.getSimpleName() + " '" + value + "'");
		}
	}
}

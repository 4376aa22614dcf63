package com.welbenex.ecs.isamsql;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A dataset opened with COBOL file semantics. After each operation getStatus() gives the COBOL
 * file status: "00" done, "02" done with a duplicate alternate key, "05" optional file created on open,
 * "10" end of file, "21" sequence error (no current record, or its key changed), "22" duplicate key,
 * "23" record not found, "30" not possible on this organization, "35" file not found,
 * "39" attributes missing from the DCB, "41" already open, "44" record length out of bounds,
 * "47"/"48"/"49" read/write/rewrite or delete not allowed by the open mode.
 * <p>
 * SEQUENTIAL datasets are plain record files (fixed LRECL records, or RDW-prefixed variable ones when
 * RECFM starts with V); their record numbers (from 0) serve as keys. INDEXED and NUMBERED datasets are
 * kept as a log of put/delete entries that is replayed into key order on open and compacted when
 * mostly stale. Handles opened on the same file in this JVM share its records.
 */
public class COBOLFile {

	/** Open modes: INPUT, OUTPUT (empties the file), READWRITE (I-O), EXTEND. */
	public enum Mode { INPUT, OUTPUT, READWRITE, EXTEND }

	/**
	 * Keyed by absolute, normalized path, so different spellings of one file share a store. Access
	 * is guarded by synchronizing on STORES.
	 */
	private static final Map<Path, Store> STORES = new HashMap<>();

	private final DCB dcb;
	private Store store;
	private Mode mode;
	private String status = "00";
	private byte[] position;
	private boolean positioned;
	private byte[] current;
	private Connection connection;

	public COBOLFile(DCB dcb) {
		this.dcb = dcb;
	}

	/**
	 * A further handle on the same dataset with its own position, open when the other one is.
	 */
	public COBOLFile(COBOLFile other) {
		this.dcb = other.dcb;
		this.connection = other.connection;
		if (other.store != null) {
			synchronized (STORES) {
				// Counted as a user so the store stays open until this handle ends too. The new
				// handle starts without a position.
				other.store.users++;
			}
			this.store = other.store;
			this.mode = other.mode;
		}
	}

	public DCB getDCB() {
		return dcb;
	}

	public String getStatus() {
		return status;
	}

	public boolean isOpen() {
		return store != null;
	}

	/**
	 * Keeps the connection of an SQL protocol; plain files do not use it.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Opens the dataset; false with the status set when it cannot.
	 */
	public boolean open(Mode mode) {
		if (store != null)
			return fail("41");
		if (dcb.path == null || dcb.path.isEmpty())
			return fail("35");
		Path file = Paths.get(dcb.path).toAbsolutePath().normalize();
		DCB.Orientation orientation = dcb.getOrientation();
		// INDEXED needs the key offset and length, and fixed SEQUENTIAL needs LRECL. Variable
		// SEQUENTIAL and NUMBERED need neither.
		if (orientation == DCB.Orientation.INDEXED ? dcb.getKeyOffset() == null || dcb.getIntegers("keylen") == null
				: orientation == DCB.Orientation.SEQUENTIAL && !isVariable() && dcb.getLrecl() == null)
			return fail("39");
		boolean exists = Files.isRegularFile(file);
		// A missing file is created only for modes other than INPUT, and only when nothing else,
		// such as a folder, has that path.
		if (!exists && (mode == Mode.INPUT || Files.exists(file)))
			return fail("35");
		try {
			synchronized (STORES) {
				Store s = STORES.get(file);
				if (s == null) {
					Integer lrecl = dcb.getLrecl();
					// Everything except SEQUENTIAL (INDEXED, NUMBERED) is kept in the log format.
					s = new Store(file, orientation != DCB.Orientation.SEQUENTIAL);
					// A store already open keeps the format and records it was loaded with; this
					// handle's DCB is not applied to it.
					s.load(isVariable(), lrecl == null ? 0 : lrecl);
					STORES.put(file, s);
				}
				s.users++;
				store = s;
			}
			synchronized (store) {
				// OUTPUT empties the records for every handle sharing the store; truncate also
				// creates a missing file.
				if (mode == Mode.OUTPUT || !exists)
					store.truncate();
			}
		} catch (IOException e) {
			// Gives back the user count taken above, if the store was reached.
			end();
			return fail("30");
		}
		this.mode = mode;
		position = null;
		positioned = false;
		current = null;
		// "05" only when a missing optional file was created by a mode other than OUTPUT.
		status = exists || mode == Mode.OUTPUT ? "00" : "05";
		return true;
	}

	/**
	 * Closes this handle; the file is closed with its last handle.
	 */
	public void end() {
		if (store != null) {
			synchronized (STORES) {
				// The last handle removes the store, so the next open reloads from disk.
				if (--store.users <= 0) {
					STORES.remove(store.file);
					store.close();
				}
			}
		}
		store = null;
		status = "00";
	}

	/**
	 * Positions for the next read() or readPrev() at the first (or for LT/LE the last) record whose key,
	 * compared over the length of the key given, is
	 * -2 lower than, -1 lower or equal to, 0 equal to, 1 greater or equal to, 2 greater than the key.
	 */
	public boolean start(int compareMode, byte[] key) {
		if (!allowed(mode == Mode.INPUT || mode == Mode.READWRITE, "47"))
			return false;
		synchronized (store) {
			byte[] k = toKey(key);
			// Successor example: 41 gives 42, 41 FF gives 42, and all FF gives null (no key
			// above).
			byte[] next = k == null ? null : successor(k);
			byte[] found;
			switch (compareMode) {
			case -2:
				found = k == null ? null : store.records.lowerKey(k);
				break;
			case -1:
				// LE takes the last key below the successor, i.e. not above k or starting with k.
				// With no successor, every key qualifies.
				found = k == null || store.records.isEmpty() ? null : next == null ? store.records.lastKey() : store.records.lowerKey(next);
				break;
			case 0:
				found = k == null ? null : store.records.ceilingKey(k);
				// EQ needs a key that starts with k, so a generic key matches.
				if (found != null && !hasPrefix(found, k))
					found = null;
				break;
			case 2:
				found = next == null ? null : store.records.ceilingKey(next);
				break;
			// GE (1) and any other mode value.
			default:
				found = k == null ? null : store.records.ceilingKey(k);
				break;
			}
			if (found == null)
				return fail("23");
			position = found;
			// positioned makes the next read return the found record itself, not the one after it.
			positioned = true;
			// START clears the current record, so REWRITE or DELETE needs a read first.
			current = null;
		}
		status = "00";
		return true;
	}

	/**
	 * @return the next record, or null at the end ("10")
	 */
	public byte[] read() {
		return readNext(true);
	}

	/**
	 * @return the previous record, or null at the beginning ("10")
	 */
	public byte[] readPrev() {
		return readNext(false);
	}

	private byte[] readNext(boolean forward) {
		if (!allowed(mode == Mode.INPUT || mode == Mode.READWRITE, "47"))
			return null;
		synchronized (store) {
			TreeMap<byte[], byte[]> r = store.records;
			byte[] k;
			// Three states: after START the inclusive key. Before any read, forward gives the
			// first record and backward gives the end. After a read, the strictly next or previous
			// key.
			if (positioned)
				k = forward ? r.ceilingKey(position) : r.floorKey(position);
			else if (position == null)
				k = forward && !r.isEmpty() ? r.firstKey() : null;
			else
				k = forward ? r.higherKey(position) : r.lowerKey(position);
			if (k == null) {
				// The position is kept, so reading again gives "10" until records are added beyond
				// it.
				fail("10");
				return null;
			}
			return found(k);
		}
	}

	/**
	 * Reads the first record whose key starts with the key given (the whole key, or a generic part).
	 *
	 * @return the record, or null when there is none ("23")
	 */
	public byte[] read(byte[] key) {
		if (!allowed(mode == Mode.INPUT || mode == Mode.READWRITE, "47"))
			return null;
		synchronized (store) {
			byte[] k = find(key);
			if (k == null) {
				// A failed keyed read also forgets the current record, so a later DELETE gets
				// "21".
				current = null;
				fail("23");
				return null;
			}
			return found(k);
		}
	}

	private byte[] found(byte[] k) {
		position = k;
		// Later reads move strictly past this key.
		positioned = false;
		current = k;
		status = "00";
		// A copy, so changes the caller makes do not reach the stored record.
		return store.records.get(k).clone();
	}

	public boolean write(byte[] record) {
		return write(record, null);
	}

	/**
	 * Adds a record: INDEXED takes its key from the record, NUMBERED from the key given
	 * (digits or a binary number; the next number when null), SEQUENTIAL appends it.
	 */
	public boolean write(byte[] record, byte[] key) {
		// A handle never opened has no mode, and a closed one has no store; both fail.
		if (!allowed(mode != null && mode != Mode.INPUT, "48"))
			return false;
		synchronized (store) {
			byte[] rec = fit(record);
			if (rec == null)
				return fail("44");
			byte[] k;
			if (dcb.isIndexed())
				k = keyOf(rec);
			else if (key != null && dcb.getOrientation() == DCB.Orientation.NUMBERED)
				k = toKey(key);
			else
				k = numberKey(store.records.isEmpty() ? (store.keyed ? 1 : 0) : ByteBuffer.wrap(store.records.lastKey()).getLong() + 1);
			// A record too short for its key fails with "44".
			if (k == null)
				return fail("44");
			// A repeated primary key writes nothing.
			if (store.records.containsKey(k))
				return fail("22");
			return put(k, rec, null);
		}
	}

	/**
	 * Replaces a record: INDEXED the one with the record's key, others the current record.
	 */
	public boolean rewrite(byte[] record) {
		if (!allowed(mode == Mode.READWRITE, "49"))
			return false;
		synchronized (store) {
			byte[] rec = fit(record);
			if (rec == null)
				return fail("44");
			// INDEXED finds the record by the key in it; the others replace the record last read.
			byte[] k = dcb.isIndexed() ? keyOf(rec) : current;
			if (k == null)
				return fail(dcb.isIndexed() ? "44" : "21");
			byte[] old = store.records.get(k);
			if (old == null)
				return fail("23");
			// A record whose key differs from the one last read is a changed key.
			if (current != null && !Arrays.equals(current, k))
				return fail("21");
			// SEQUENTIAL records are overwritten in place, so the length must not change.
			if (!store.keyed && old.length != rec.length)
				return fail("44");
			// Passing the key as self keeps the replaced record from counting as a duplicate of
			// itself.
			return put(k, rec, k);
		}
	}

	/**
	 * Stores the record unless an alternate key not allowing duplicates repeats (self: the key it replaces).
	 */
	private boolean put(byte[] k, byte[] rec, byte[] self) {
		// Alternate keys are checked before anything is stored, so a "22" leaves the file
		// unchanged.
		String st = checkAlternateKeys(rec, self);
		if (st.equals("22"))
			return fail(st);
		if (!store.put(k, rec))
			return fail("30");
		// A successful put reports "02" when an alternate key allowing duplicates repeats.
		status = st;
		return true;
	}

	/**
	 * Deletes the current record (the one last read).
	 */
	public boolean delete() {
		if (!allowed(mode == Mode.READWRITE, "49"))
			return false;
		synchronized (store) {
			if (current == null)
				return fail("21");
			return remove(current);
		}
	}

	/**
	 * Deletes the first record whose key starts with the key given.
	 */
	public boolean deleteByKey(byte[] key) {
		if (!allowed(mode == Mode.READWRITE, "49"))
			return false;
		synchronized (store) {
			byte[] k = find(key);
			return k == null ? fail("23") : remove(k);
		}
	}

	private boolean remove(byte[] k) {
		// SEQUENTIAL records cannot be deleted.
		if (!store.keyed)
			return fail("30");
		if (!store.records.containsKey(k))
			return fail("23");
		if (!store.put(k, null))
			return fail("30");
		// Deleting the record last read clears it; the read position stays, so reading continues
		// after the deleted key.
		if (Arrays.equals(k, current))
			current = null;
		status = "00";
		return true;
	}

	private boolean allowed(boolean ok, String failStatus) {
		// A closed handle fails with the same status as a mode that does not allow the operation.
		return store != null && ok ? true : fail(failStatus);
	}

	private boolean fail(String st) {
		status = st;
		return false;
	}

	private boolean isVariable() {
		String recfm = dcb.attributes.getProperty("recfm");
		return recfm != null && recfm.toUpperCase().startsWith("V");
	}

	/**
	 * @return the record as stored (fixed sequential records padded with spaces), or null when too long
	 */
	private byte[] fit(byte[] record) {
		Integer lrecl = dcb.getLrecl();
		Integer[] max = dcb.getIntegers("recmax");
		// The limit is the larger of LRECL and the first RECMAX; 0 means no limit.
		int limit = Math.max(lrecl == null ? 0 : lrecl, max == null ? 0 : max[0]);
		if (record == null || (limit > 0 && record.length > limit))
			return null;
		// Only fixed sequential records are padded: a 50-byte record with LRECL 80 gets 30 spaces.
		if (!store.keyed && !isVariable() && record.length < lrecl) {
			byte[] rec = Arrays.copyOf(record, lrecl);
			Arrays.fill(rec, record.length, lrecl, (byte) ' ');
			return rec;
		}
		// A copy, so later changes by the caller do not reach the store.
		return record.clone();
	}

	private byte[] keyOf(byte[] rec) {
		return fields(rec, dcb.getKeyOffset(), dcb.getIntegers("keylen"));
	}

	/**
	 * @return the bytes of the fields (the parts of a split key) one after the other,
	 *         or null when the record is too short
	 */
	private static byte[] fields(byte[] rec, Integer[] offs, Integer[] lens) {
		int total = 0;
		// offs and lens are paired by index; the key length is the sum of the parts.
		for (Integer l : lens)
			total += l;
		byte[] k = new byte[total];
		int at = 0;
		for (int j = 0; j < lens.length; j++) {
			if (offs[j] + lens[j] > rec.length)
				return null;
			System.arraycopy(rec, offs[j], k, at, lens[j]);
			at += lens[j];
		}
		return k;
	}

	/**
	 * @return "00", "02" when an alternate key allowing duplicates repeats, "22" when one not allowing them does
	 */
	private String checkAlternateKeys(byte[] rec, byte[] self) {
		Integer[] offs = dcb.getIntegers("altkeyoff");
		Integer[] lens = dcb.getIntegers("altkeylen");
		if (offs == null || lens == null)
			return "00";
		// altkeydup is a comma-separated list, one entry per alternate key. A missing entry means
		// duplicates are not allowed.
		String[] dups = dcb.attributes.getProperty("altkeydup", "").split(",");
		String st = "00";
		for (int i = 0; i < offs.length && i < lens.length; i++) {
			// Each alternate key is a single field.
			Integer[] o = { offs[i] }, l = { lens[i] };
			byte[] alt = fields(rec, o, l);
			// Every record is scanned for each alternate key, so a write costs time in proportion
			// to the file's size.
			for (Map.Entry<byte[], byte[]> e : store.records.entrySet()) {
				if (alt != null && !Arrays.equals(e.getKey(), self) && Arrays.equals(alt, fields(e.getValue(), o, l))) {
					if (i >= dups.length || !Boolean.parseBoolean(dups[i].trim()))
						return "22";
					st = "02";
					// The first repeat settles this key, but a later key can still give "22".
					break;
				}
			}
		}
		return st;
	}

	/**
	 * @return the first key starting with the key given, or null
	 */
	private byte[] find(byte[] key) {
		byte[] k = toKey(key);
		byte[] found = k == null ? null : store.records.ceilingKey(k);
		// A prefix match: 41 42 finds 41 42 43 when that is the lowest key not below 41 42.
		return found != null && hasPrefix(found, k) ? found : null;
	}

	/**
	 * @return the key as stored: at most the key length for INDEXED, a record number otherwise
	 */
	private byte[] toKey(byte[] key) {
		if (key == null)
			return null;
		if (!dcb.isIndexed())
			return numberKey(number(key));
		int length = 0;
		for (Integer l : dcb.getIntegers("keylen"))
			length += l;
		// A longer key is cut to the full key length; a shorter one stays a generic prefix.
		return key.length > length ? Arrays.copyOf(key, length) : key;
	}

	/**
	 * @return the record number in a key: digits (spaces and NULs around them ignored), else big-endian binary
	 */
	private static long number(byte[] key) {
		String text = new String(key, java.nio.charset.StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
		// "  42" with trailing NULs gives 42. Other bytes are read as binary: 00 2A also gives 42.
		// More than 19 digits throws NumberFormatException.
		if (!text.isEmpty() && text.chars().allMatch(Character::isDigit))
			return Long.parseLong(text);
		long n = 0;
		for (byte b : key)
			n = (n << 8) | (b & 0xFF);
		return n;
	}

	private static byte[] numberKey(long n) {
		// Big-endian 8 bytes, so unsigned byte order matches numeric order for non-negative
		// numbers.
		return ByteBuffer.allocate(8).putLong(n).array();
	}

	private static boolean hasPrefix(byte[] key, byte[] prefix) {
		return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
	}

	/**
	 * @return the lowest byte string above all that start with k, or null when there is none
	 */
	private static byte[] successor(byte[] k) {
		byte[] s = k.clone();
		for (int i = s.length - 1; i >= 0; i--) {
			if (s[i] != (byte) 0xFF) {
				s[i]++;
				return Arrays.copyOf(s, i + 1);
			}
		}
		return null;
	}

	/**
	 * The records of one file, in key order, and their storage.
	 */
	private static final class Store {
		final Path file;
		final boolean keyed;
		/**
		 * Keys compare by content as unsigned bytes 0-255, so 80-FF sort above 00-7F.
		 */
		final TreeMap<byte[], byte[]> records = new TreeMap<>(Arrays::compareUnsigned);
		/**
		 * Maps record number to file position, so SEQUENTIAL records are rewritten in place.
		 */
		final Map<Long, Long> offsets = new HashMap<>();
		int users;
		/**
		 * Counts log entries, including ones later overridden or deleted.
		 */
		long entries;
		boolean variable;
		RandomAccessFile raf;

		Store(Path file, boolean keyed) {
			this.file = file;
			this.keyed = keyed;
		}

		void load(boolean variableRecords, int lrecl) throws IOException {
			variable = variableRecords;
			records.clear();
			offsets.clear();
			entries = 0;
			if (!Files.isRegularFile(file))
				return;
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
			if (keyed) {
				// An entry is 'P' or 'D', a 2-byte key length and the key; a 'P' adds a 4-byte
				// length and the record. Fewer than 3 bytes left ends the log.
				while (b.remaining() >= 3) {
					byte op = b.get();
					byte[] k = new byte[b.getShort() & 0xFFFF];
					b.get(k);
					entries++;
					// Replay in file order: later entries override earlier ones.
					if (op == 'D') {
						records.remove(k);
					} else {
						byte[] rec = new byte[b.getInt()];
						b.get(rec);
						records.put(k, rec);
					}
				}
				// Compacts when entries exceed twice the live records plus 16: 10 records with 37
				// entries compacts.
				if (entries > 2L * records.size() + 16)
					compact();
			} else {
				for (long n = 0; b.remaining() > 0; n++) {
					offsets.put(n, (long) b.position());
					// Variable records start with a 4-byte RDW whose first 2 bytes are the length
					// including the RDW (0054 gives 80 data bytes). A final fixed record may be
					// short.
					int len = variable ? (b.getShort() & 0xFFFF) - 4 : Math.min(lrecl, b.remaining());
					if (variable)
						b.getShort();
					byte[] rec = new byte[len];
					b.get(rec);
					records.put(numberKey(n), rec);
				}
			}
		}

		void truncate() throws IOException {
			close();
			// Creates the file, or empties an existing one.
			Files.write(file, new byte[0]);
			records.clear();
			offsets.clear();
			entries = 0;
		}

		/**
		 * Stores a record under its key (null record: deletes the key).
		 */
		boolean put(byte[] key, byte[] rec) {
			try {
				// The file is opened on the first write.
				if (raf == null)
					raf = new RandomAccessFile(file.toFile(), "rw");
				if (keyed) {
					// Between compactions the log is only ever appended to.
					raf.seek(raf.length());
					raf.write(entry(key, rec));
					entries++;
				} else {
					long n = ByteBuffer.wrap(key).getLong();
					Long at = offsets.get(n);
					// A new record number goes at the end of the file; an existing one is
					// overwritten where it is.
					if (at == null) {
						at = raf.length();
						offsets.put(n, at);
					}
					raf.seek(at);
					if (variable)
						raf.write(ByteBuffer.allocate(4).putShort((short) (rec.length + 4)).array());
					raf.write(rec);
				}
			} catch (IOException e) {
				return false;
			}
			// Memory changes only after the file write succeeded.
			if (rec == null)
				records.remove(key);
			else
				records.put(key.clone(), rec);
			return true;
		}

		private static byte[] entry(byte[] key, byte[] rec) {
			ByteBuffer b = ByteBuffer.allocate(3 + key.length + (rec == null ? 0 : 4 + rec.length));
			b.put((byte) (rec == null ? 'D' : 'P')).putShort((short) key.length).put(key);
			if (rec != null)
				b.putInt(rec.length).put(rec);
			return b.array();
		}

		/**
		 * Rewrites the log with one entry per record, in key order.
		 */
		private void compact() throws IOException {
			// Written beside the log and moved over it atomically, so the file on disk is either
			// the old log or the new one.
			Path tmp = Paths.get(file + ".tmp");
			try (java.io.OutputStream out = new java.io.BufferedOutputStream(Files.newOutputStream(tmp))) {
				for (Map.Entry<byte[], byte[]> e : records.entrySet())
					out.write(entry(e.getKey(), e.getValue()));
			}
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			// After compaction there is exactly one entry per live record.
			entries = records.size();
		}

		void close() {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
				// nothing more to release
			}
			raf = null;
		}
	}
}

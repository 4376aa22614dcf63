package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A keyed (KSDS-like) dataset kept in one SQL table, reached through the transaction's JDBC connection
 * ({@code sql.<connection>.*} deploy properties), so that SYNCPOINT and ROLLBACK apply to it. The
 * descriptor names the table, the key column(s) with the offset and length of each part of the key in
 * the record, and the column that holds the whole record:
 * <pre>
 * &lt;file table="CUSTJDB" connection="files"&gt;
 *   &lt;key column="CUSTNO" offset="0" length="5"/&gt;
 *   &lt;record column="DATA"/&gt;
 * &lt;/file&gt;
 * </pre>
 * Key columns hold the text of their part of the key (ISO-8859-1); records are kept in key column order.
 */
public class FileControlJDBC {

	/**
	 * Key columns in the order of the descriptor's key elements; every key comparison and ORDER BY
	 * follows this order.
	 */
	private final String table;
	private final String connectionName;
	private final String recordColumn;
	private final String[] keyColumns;
	private final int[] keyOffsets;
	private final int[] keyLengths;
	private final HashMap<String, BrowseRequest> browseRequests = new HashMap<>();
	/**
	 * Shared by read and every browse on this dataset: the key of whichever one returned a row
	 * last.
	 */
	private String[] lastKey;

	/**
	 * The position of one browse: the key values of the record last read, or of the start key.
	 */
	private static class BrowseRequest {
		String[] position;
		/**
		 * True until the first read, whose comparison then includes the start position itself.
		 */
		boolean positioned = true;
	}

	/**
	 * @param is the XML descriptor of the dataset
	 * @param protocol the name of the descriptor's element that describes it
	 */
	public FileControlJDBC(InputStream is, String protocol) throws ParserConfigurationException, SAXException, IOException {
		Element file = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName(protocol).item(0);
		Element record = file == null ? null : (Element) file.getElementsByTagName("record").item(0);
		NodeList keys = file == null ? null : file.getElementsByTagName("key");
		// record is null whenever file is, so keys is only read when the element exists.
		if (record == null || keys.getLength() == 0) {
			throw new SAXException("The descriptor has no <" + protocol + "> element with <key> and <record>");
		}
		table = file.getAttribute("table");
		connectionName = file.hasAttribute("connection") ? file.getAttribute("connection") : null;
		recordColumn = record.getAttribute("column");
		keyColumns = new String[keys.getLength()];
		keyOffsets = new int[keyColumns.length];
		keyLengths = new int[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			Element key = (Element) keys.item(i);
			keyColumns[i] = key.getAttribute("column");
			// A missing offset or length reads as an empty string and fails with
			// NumberFormatException.
			keyOffsets[i] = Integer.parseInt(key.getAttribute("offset"));
			keyLengths[i] = Integer.parseInt(key.getAttribute("length"));
		}
	}

	public void startBr(TransactionEnvironment env, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {
		byte[] key = subKey(keyField, keyLength);
		// GT, LT and LE map to their operators. EQ and any other mode search with >=, and EQ is
		// then checked by key prefix.
		Object[] row = first(env, compareMode == FileControl.COMPARE_GT ? ">" : compareMode == FileControl.COMPARE_LT ? "<"
				: compareMode == FileControl.COMPARE_LE ? "<=" : ">=", split(key));
		// For EQ the nearest row at or above the key must start with the key bytes, so a short
		// generic key matches any row beginning with it.
		if (row == null || (compareMode == FileControl.COMPARE_EQ && !hasPrefix((String[]) row[0], key))) {
			throw new TransactionException("No record for the browse start key on table " + table, TransactionException.NOTFND);
		}
		BrowseRequest browseRequest = new BrowseRequest();
		browseRequest.position = (String[]) row[0];
		// A startBr with a reqId already in use replaces that browse.
		browseRequests.put(reqId(reqId), browseRequest);
	}

	public void endBr(TransactionEnvironment env, String reqId, String sysId) {
		if (browseRequests.remove(reqId(reqId)) == null) {
			throw new TransactionException("No browse reqid '" + reqId(reqId) + "'", TransactionException.INVREQ);
		}
	}

	public byte[] readNext(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		return browse(env, reqId, true);
	}

	public byte[] readPrev(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		return browse(env, reqId, false);
	}

	private byte[] browse(TransactionEnvironment env, String reqId, boolean forward) {
		BrowseRequest browseRequest = browseRequests.get(reqId(reqId));
		if (browseRequest == null) {
			throw new TransactionException("No browse reqid '" + reqId(reqId) + "'", TransactionException.INVREQ);
		}
		// The first read after startBr includes the start row (>= or <=). Later reads use a strict
		// > or < from the row last returned, so no row comes back twice. Starting on 00005,
		// readNext returns 00005 and then the next higher key.
		Object[] row = first(env, (forward ? ">" : "<") + (browseRequest.positioned ? "=" : ""), browseRequest.position);
		if (row == null) {
			throw new TransactionException("Browsing READ is out of rows.", TransactionException.ENDFILE, 90);
		}
		browseRequest.position = lastKey = (String[]) row[0];
		browseRequest.positioned = false;
		return (byte[]) row[1];
	}

	public void write(TransactionEnvironment env, boolean massInsert, byte[] from, int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		// A length only shortens the record; a negative length, or one at least the array length,
		// keeps all of it.
		byte[] record = length >= 0 && length < from.length ? Arrays.copyOf(from, length) : from;
		String[] key = split(keyOf(record));
		// A duplicate key is reported as DUPKEY before the insert. A constraint violation during
		// the insert also becomes DUPKEY in update.
		if (first(env, "=", key) != null) {
			throw new TransactionException("Duplicate Indexed Key During Write Not Allowed on table " + table, TransactionException.DUPKEY);
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(recordColumn).append(", ")
				.append(String.join(", ", keyColumns)).append(") VALUES (?");
		for (int i = 0; i < keyColumns.length; i++) {
			sql.append(", ?");
		}
		update(env, sql.append(')').toString(), record, key);
	}

	public void rewrite(TransactionEnvironment env, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		byte[] record = length >= 0 && length < from.length ? Arrays.copyOf(from, length) : from;
		String[] key = split(keyOf(record));
		// The key is taken from the record itself, so a rewrite cannot move a record to another
		// key. No matching row gives NOTFND.
		if (update(env, "UPDATE " + table + " SET " + recordColumn + " = ? WHERE " + where("=", key.length), record, key) == 0) {
			throw new TransactionException("Record Missing on table " + table, TransactionException.NOTFND);
		}
	}

	public byte[] read(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		byte[] key = subKey(keyField, keyLength);
		Object[] row = first(env, ">=", split(key));
		// Only GE accepts a following row whose key does not begin with the given key. Every other
		// mode needs the prefix.
		if (row == null || (compareMode != FileControl.COMPARE_GE && !hasPrefix((String[]) row[0], key))) {
			throw new TransactionException("Key Not Found, Record Missing on table " + table, TransactionException.NOTFND);
		}
		lastKey = (String[]) row[0];
		return (byte[]) row[1];
	}

	/**
	 * Deletes the record of the key (GENERIC: every record whose key starts with it), or without a key the
	 * record last read.
	 *
	 * @return the number of records deleted
	 */
	public int delete(TransactionEnvironment env, IDatatype token, IDatatype keyField, int keyLength, boolean generic, String sysId, boolean noSuspend, int keyMode) {
		// Without a key field, the record last returned by read or a browse is deleted. If none
		// was returned, lastKey is null and NOTFND follows.
		byte[] key = keyField == null ? null : subKey(keyField, keyLength);
		String[] found = keyField == null ? lastKey : null;
		int deleted = 0;
		// A generic delete searches again on each pass and deletes the first row starting with the
		// key, until none is left. Any other delete makes one pass.
		do {
			if (key != null) {
				Object[] row = first(env, ">=", split(key));
				found = row != null && hasPrefix((String[]) row[0], key) ? (String[]) row[0] : null;
			}
			if (found == null) {
				break;
			}
			deleted += update(env, "DELETE FROM " + table + " WHERE " + where("=", found.length), null, found);
		} while (generic && key != null);
		if (deleted == 0) {
			throw new TransactionException("Record Missing on table " + table, TransactionException.NOTFND);
		}
		return deleted;
	}

	/**
	 * @return the key values and the record of the first row, in key order (descending for {@code <} and
	 *         {@code <=}), whose key compares so to the key values given, or null when there is none
	 */
	private Object[] first(TransactionEnvironment env, String operator, String[] key) {
		// For < and <= the rows are sorted descending, so the one fetched row is the nearest key
		// below, not the lowest in the table.
		String order = operator.startsWith("<") ? " DESC" : "";
		// Compares the leading key columns as one row value, ordered with the direction repeated
		// on each column. For columns A and B with DESC this gives "A DESC, B DESC". The database
		// has to support row values and FETCH FIRST.
		String sql = "SELECT " + String.join(", ", keyColumns) + ", " + recordColumn + " FROM " + table + " WHERE "
				+ where(operator, key.length) + " ORDER BY " + String.join(order + ", ", keyColumns) + order + " FETCH FIRST 1 ROWS ONLY";
		try (PreparedStatement statement = connection(env).prepareStatement(sql)) {
			for (int i = 0; i < key.length; i++) {
				statement.setString(i + 1, key[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String[] found = new String[keyColumns.length];
				for (int i = 0; i < found.length; i++) {
					found[i] = rs.getString(i + 1);
				}
				return new Object[] { found, rs.getBytes(found.length + 1) };
			}
		} catch (SQLException e) {
			throw new TransactionException(e, "SQL error on table " + table + ": " + e.getMessage(), TransactionException.IOERR);
		}
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE whose parameters are the record (unless null), then the key values.
	 */
	private int update(TransactionEnvironment env, String sql, byte[] record, String[] key) {
		try (PreparedStatement statement = connection(env).prepareStatement(sql)) {
			int index = 1;
			if (record != null) {
				statement.setBytes(index++, record);
			}
			for (String part : key) {
				statement.setString(index++, part);
			}
			return statement.executeUpdate();
		} catch (SQLException e) {
			// SQLState class 23 is an integrity constraint violation; it is reported as a
			// duplicate key.
			if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
				throw new TransactionException(e, "Duplicate key on table " + table, TransactionException.DUPKEY);
			}
			throw new TransactionException(e, "SQL error on table " + table + ": " + e.getMessage(), TransactionException.IOERR);
		}
	}

	private Connection connection(TransactionEnvironment env) {
		Connection connection = env.getSqlConnection(connectionName);
		if (connection == null) {
			throw new TransactionException("No SQL connection for table " + table, TransactionException.NOTOPEN);
		}
		return connection;
	}

	/**
	 * @return {@code (k1, ..., kn) <operator> (?, ..., ?)} over the first n key columns
	 */
	private String where(String operator, int n) {
		String[] marks = new String[n];
		Arrays.fill(marks, "?");
		return "(" + String.join(", ", Arrays.copyOf(keyColumns, n)) + ") " + operator + " (" + String.join(", ", marks) + ")";
	}

	/**
	 * @return the values of the key columns for the key (a generic key gives fewer, the last one partial)
	 */
	private String[] split(byte[] key) {
		String[] parts = new String[keyColumns.length];
		int at = 0, n = 0;
		// Cuts the key at the part lengths: lengths 3 and 5 with key "ABCD" give "ABC" and "D".
		// Parts the key does not reach are left out.
		while (n < parts.length && at < key.length) {
			int end = Math.min(at + keyLengths[n], key.length);
			parts[n++] = new String(key, at, end - at, Variable.CHARSET);
			at = end;
		}
		return Arrays.copyOf(parts, n);
	}

	private byte[] keyOf(byte[] record) {
		byte[] key = new byte[Arrays.stream(keyLengths).sum()];
		// Parts are copied from their record offsets into consecutive key positions. Offsets 10
		// and 0 with lengths 3 and 2 give record bytes 10 to 12, then 0 to 1.
		for (int i = 0, at = 0; i < keyLengths.length; at += keyLengths[i++]) {
			if (keyOffsets[i] + keyLengths[i] > record.length) {
				throw new TransactionException("The record is shorter than its key on table " + table, TransactionException.LENGERR);
			}
			System.arraycopy(record, keyOffsets[i], key, at, keyLengths[i]);
		}
		return key;
	}

	/**
	 * @return the key field's bytes, cut to the key length given and to the length of the dataset's key
	 */
	private byte[] subKey(IDatatype keyField, int keyLength) {
		byte[] key = keyField.toByteArray();
		int length = Math.min(key.length, Arrays.stream(keyLengths).sum());
		// A 10-byte field with a dataset key of 8 bytes gives 4 bytes for keyLength 4, and 8 bytes
		// for keyLength -1 or 9.
		return Arrays.copyOf(key, keyLength >= 0 && keyLength < length ? keyLength : length);
	}

	private static boolean hasPrefix(String[] found, byte[] key) {
		// Correct only when each stored key value has its full part length; a shorter value shifts
		// every part after it.
		byte[] foundKey = String.join("", found).getBytes(Variable.CHARSET);
		return foundKey.length >= key.length && Arrays.equals(foundKey, 0, key.length, key, 0, key.length);
	}

	private static String reqId(String reqId) {
		// A null reqId and a blank one name the same browse.
		return reqId == null ? "" : reqId.trim();
	}
}

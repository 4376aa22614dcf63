/*
 * Loads a file of fixed-length or variable-length records into a database table, driven by load
 * control cards. load joins the cards, extracts the table name and the parenthesized column list,
 * then getColumnList turns each column spec into a LoadColumn holding its byte range, type and
 * optional null indicator. parseOffsets builds the INSERT text, and processLoadData prepares that
 * first entry. processLoadData then finds the record format and length through DCBFactory, deletes
 * existing rows when REPLACE appears, converts each record's column slices by type and runs one
 * insert per record. The remaining helpers decode big-endian binary, packed decimal and ASCII
 * zoned decimal fields.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Every method is static, and the only state shared between calls is the set of compiled patterns
 * below.
 */
public class LoadPMParser {
	
	/**
	 * Eighty spaces appended to each card so that substring(0, 72) in load never fails on a short
	 * or empty line.
	 */
	private static final String PAD_STR = " ".repeat(80);

	/**
	 * Used when the statement has a WHEN clause between the table name and the column list. Group
	 * 2 holds the text from TABLE up to WHEN, and group 5 holds everything from the parenthesis
	 * that follows NUMRECS and its count.
	 */
	private static final Pattern YES_WHEN = Pattern.compile("(^.*)(TABLE .*)(WHEN.*)(NUMRECS\\s+[0-9]+ )(\\(.*)");
	/**
	 * Group 2 is TABLE plus a name made of letters, digits, underscores and dots. Group 3 runs
	 * from the next opening parenthesis to the end of the statement.
	 */
	private static final Pattern NO_WHEN = Pattern.compile("(^.*)(TABLE\\s+[A-Za-z0-9_.]+\\s+)(\\(.*)");
	/**
	 * Matched against each raw card. Because the surrounding whitespace is optional, REPLACE is
	 * found anywhere in a card.
	 */
	private static final Pattern PATTERN_REPLACE = Pattern.compile("\\s*REPLACE\\s*");

	
	/**
	 * Captures both numbers of POSITION(start:end).
	 */
	static Pattern posPatt = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*:\\s*([0-9]+)\\s*\\)");
	/**
	 * Captures the single start number of POSITION(start), which parsePosition completes with a
	 * length taken from the type.
	 */
	static Pattern posPatt2 = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*\\)");
	/**
	 * Captures the length inside a type such as CHAR(10). The leading class also matches spaces,
	 * so it can swallow words like NULLIF, which parsePosition then rejects.
	 */
	static Pattern typePatt = Pattern.compile("[A-Z ]+\\s*\\(\\s*([0-9]+)\\s*\\)");

	
	/**
	 * Group 1 is the column name before POSITION, group 2 is the POSITION clause up to its first
	 * closing parenthesis, and group 3 is the type text that follows.
	 */
	static Pattern tokPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");
	
	/**
	 * Identical to tokPattern. getColumnList uses this one, and parseOffsets uses tokPattern.
	 */
	static Pattern colPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");

	/**
	 * @param conn: DB Connection
	 * @param sysinList: scpecification of how data is loaded in sysin
	 * @param dataFile: file containing data to be loaded
	 * @return exit code
	 */
	public static int load(Connection conn, List<String> sysinList,String dataFile) {
		// Stays 0 on success and also when the statement cannot be parsed or yields no columns. It
		// becomes 16 only when processLoadData throws.
		int exitRC = 0;
		// Each card is cut to its first 72 characters, trimmed, dropped if blank, and joined with
		// single spaces. For example, the cards "LOAD DATA" and "  INTO TABLE X (" become "LOAD
		// DATA INTO TABLE X (".
		String content = sysinList.stream()
				.map(s -> (s + PAD_STR).substring(0, 72).trim())
				.filter(s -> !s.isEmpty())
				.collect(Collectors.joining(" "));

		// The WHEN form is tried first because NO_WHEN needs the opening parenthesis right after
		// the table name, and a WHEN clause sits between them.
		Pattern pattern = YES_WHEN;
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {

			String tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
			// Removes one outer pair of parentheses, leaving the comma-separated column specs that
			// getColumnList and parseOffsets split.
			String offset = matcher.group(5).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");

			List<LoadColumn> cols = getColumnList(offset);
			// With no parsable column, nothing is read or inserted and 0 is returned.
			if (cols.size() > 0) {
				List<String> cmds = parseOffsets(offset, tableName, cols);
				try {
					processLoadData(conn,dataFile,cmds,cols,sysinList,tableName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					exitRC = 16;
				} catch (SQLException e) {
					e.printStackTrace();
					exitRC = 16;
				}
			}
		} else {
			pattern = NO_WHEN;
			matcher = pattern.matcher(content);

			if (matcher.find()) {
				String tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
				String offset = matcher.group(3).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");

				List<LoadColumn> cols = getColumnList(offset);
				if (cols.size() > 0) {
					List<String> cmds = parseOffsets(offset, tableName,cols);
					try {
						processLoadData(conn,dataFile,cmds,cols,sysinList,tableName);
					} catch (FileNotFoundException e) {
						System.err.println(e.getMessage());
						e.printStackTrace();
						exitRC = 16;
					} catch (SQLException e) {
						System.err.println(e.getMessage());
						e.printStackTrace();
						exitRC = 16;
					}
				}
			} else {
					// No match for either form only prints diagnostics, so the method still
					// returns 0.
					System.err.println("Error parsing load card");
					System.err.println("pattern" + pattern.toString());
					System.err.println("matcher" + matcher.toString());
			}

		}
		return exitRC;
	}
	
	/**
	 * Returns lines of Java-like text. The first is an assignment wrapping the INSERT statement,
	 * and the rest name one setter per column token. processLoadData strips the wrapper from the
	 * first entry and reads no other entry.
	 */
	public static List<String> parseOffsets(String offsetString,String tableName,List<LoadColumn> cols) {

		List<String> cmdList = new ArrayList<String>();
		
		// INSERT INTO [database_name.][schema_name.]table_name(column_list)
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(tableName);
		sb.append(" (");
		for (LoadColumn lc: cols) {
			sb.append(lc.getName());
			sb.append(",");
		}
		// load calls this only with a non-empty column list, so a trailing comma is present to
		// remove.
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")"); // values (?, ?)
		
		sb.append(" values (");
		// Only commas with a non-digit on both sides become separators, so the comma inside
		// DECIMAL(7,2) survives. For example, "A POSITION(1:5) CHAR(5), B POSITION(6:9)
		// DECIMAL(7,2)" splits into two tokens.
		String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001c$2");
		String[] toks = offsetStringMod.split("\u001c");
		// Builds one placeholder per token. Three tokens give "?,?,?".
		sb.append(String.join("", Collections.nCopies(toks.length, "?,")).replaceAll(",$", ""));
		sb.append(")");

		cmdList.add("String sqlQuery = \"" + sb.toString() + "\";");
		
		Matcher matcher = null;
		int i = 0;
		for (String s: toks) {
			i++;
			matcher = tokPattern.matcher(s);
			if (matcher.find()) {
				matcher.group(1).trim().replaceAll("\"", "");
				matcher.group(2).trim().replaceAll("\\(\\s+", "(");
				String type = matcher.group(3);
				// TIMESTAMP is tested before TIME because "TIMESTAMP" also contains "TIME". A
				// VARCHAR type falls into the CHAR branch here.
				if (type.contains("CHAR")) {
					cmdList.add("pstmt.setString(" + i + ",strValue);");
				}
				else if (type.contains("DECIMAL")) {
					cmdList.add("pstmt.setBigDecimal(" + i + ",decValue);");
				}
				else if (type.contains("SMALLINT")) {
					cmdList.add("pstmt.setShort(" + i + ",shortValue);");
				}
				else if (type.contains("INTEGER")) {
					cmdList.add("pstmt.setInt(" + i + ",intValue);");
				}
				else if (type.contains("DATE")) {
					cmdList.add("pstmt.setDate(" + i + ",dateValue);");
				}
				else if (type.contains("TIMESTAMP")) {
					cmdList.add("pstmt.setTimestamp(" + i + ",timestampValue);");
				}
				else if (type.contains("TIME")) {
					cmdList.add("pstmt.setTime(" + i + ",timeValue);");
				}
				else {
					cmdList.add("pstmt.setBytes(" + i + ",bytesValue);");
				}
			}
			else {
				System.err.println("Error parsing offsets" + s);
			}
		}
		return cmdList;
	}
	
	/**
	 * Uses the same separator trick as parseOffsets, so the tokens and their order match the
	 * INSERT column list that parseOffsets builds from this result.
	 */
	public static List<LoadColumn> getColumnList(String offsetString) {

		List<LoadColumn> colList = new ArrayList<LoadColumn>();
		String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001c$2");
		String[] toks = offsetStringMod.split("\u001c");
		
		Matcher matcher = null;
		int i = 0;
		for (String s: toks) {
			i++;
			matcher=colPattern.matcher(s);
			if (matcher.find()) {
				String colName = matcher.group(1).trim().replaceAll("\"", "");
				String position = matcher.group(2).trim().replaceAll("\\(\\s+", "(");
				String type = matcher.group(3);
				String colType = null;;
				// VARCHAR must be tested before CHAR, and TIMESTAMP before TIME, because the
				// shorter names are substrings of the longer ones. An unrecognized type becomes
				// UNKNOWN, which processLoadData loads as raw text.
				if (type.contains("VARCHAR")) {
					colType = "VARCHAR";
				} 
				else if (type.contains("CHAR")) {
					colType = "CHAR";
				}					
				else if (type.contains("DECIMAL")) {
					colType = "DECIMAL";
				} 
				else if (type.contains("SMALLINT")) {
					colType = "SMALLINT";
				} 
				else if (type.contains("INTEGER")) {
					colType = "INTEGER";
				} 
				else if (type.contains("DATE")) {
					colType = "DATE";
				} 
				else if (type.contains("TIMESTAMP")) {
					colType = "TIMESTAMP";
				}
				else if (type.contains("TIME")) {
					colType = "TIME";
				}
				else {
					colType = "UNKNOWN";
				}					
				// The type is passed so that a POSITION with only a start can derive its end from
				// the declared or implied length.
				int[] retVals = parsePosition(position,type);
				int startPos = retVals[0]; 
				int endPos = retVals[1];
				int len = retVals[2];
				// NULLIF(n)=value names a 1-based byte position n in the record and the byte that
				// marks the column as null there. A position of -1 means the column has no
				// indicator.
				int nullIndPos = parseNullInd(type);
				Byte nullIndChar = (nullIndPos == -1) ? null : parseNullIndChar(type);
				colList.add(new LoadColumn(colName, startPos, endPos, colType,nullIndPos,nullIndChar));
			}
			else {
				// A token that cannot be parsed is skipped after a message, so the list can be
				// shorter than the token count.
				System.err.println("Error parsing " + s);
			}
		}
		return colList;

	}

	
	public static int[] parsePosition(String posStr) {
		return parsePosition(posStr,null);
	}
	/**
	 * Returns {start, end, length} as 1-based inclusive positions, or all -1 when nothing parses.
	 * For example, POSITION(5:12) gives {5,12,8}, and POSITION(5) with CHAR(3) gives {5,7,3}.
	 */
	public static int[] parsePosition(String posStr,String type) {
		int[] retVals = { -1, -1, -1 };
		int nullIndPos = -1;

		Matcher matcher = null;
		matcher = posPatt.matcher(posStr);
		if (matcher.find()) {
			String startStr = matcher.group(1).trim();
			String endStr = matcher.group(2).trim();
			if (type != null && type.contains("NULLIF")) {
				nullIndPos = parseNullInd(type);
			}
			retVals[0] = Integer.parseInt(startStr);
			retVals[1] = Integer.parseInt(endStr);
			retVals[2] = retVals[1] - retVals[0] + 1;
		} 
		else {
			matcher = posPatt2.matcher(posStr);
			if (matcher.find() && type != null) {
				String typeSize = null;
				String startStr = matcher.group(1).trim();
				Matcher m2 = typePatt.matcher(type);
				// A match that reaches into NULLIF is rejected. For "INTEGER NULLIF(3)='?'",
				// typePatt matches "INTEGER NULLIF(3)", so no size is taken and the INTEGER
				// default of 4 applies.
				if (m2.find() && !m2.group().contains("NULLIF")) {
					typeSize = m2.group(1).trim();
				}
				retVals[0] = Integer.parseInt(startStr);
				if (typeSize == null) {
					if (type.trim().toUpperCase().startsWith("SMALLINT")) {
						typeSize = "2";
					} else if (type.trim().toUpperCase().startsWith("INTEGER")) {
						typeSize = "4";
					}
				}
				// If no size was found and the type is neither SMALLINT nor INTEGER, typeSize is
				// still null and Integer.parseInt throws NumberFormatException.
				int typeSizeLen = Integer.parseInt(typeSize);
				retVals[1] = retVals[0] + typeSizeLen - 1;
				retVals[2] = retVals[1] - retVals[0] + 1;
			} 
			else {
				System.err.println("Error parsing " + posStr);
			}
		}
		return retVals;
	}
	
	/**
	 * Returns n from "NULLIF(n)=...", or -1 when absent. No space is allowed between NULLIF and
	 * its parenthesis.
	 */
	public static int parseNullInd(String typeStr) {
		
		int nullIndPos = -1;

		Pattern posPattern = Pattern.compile("NULLIF\\(\\s*([0-9]+)\\s*\\)\\s*=\\s*(.*)");
		Matcher matcher = null;

		matcher=posPattern.matcher(typeStr);
		if (matcher.find()) {
			String nullIndPosStr = matcher.group(1).trim();
			nullIndPos = Integer.parseInt(nullIndPosStr);
		}
		return nullIndPos;
	}

	/**
	 * A hex form X'hh' yields the byte parsed from its two hex digits. Any other value yields the
	 * byte of its second character, so '?' gives '?', encoded with the platform default charset.
	 * getColumnList calls this only after parseNullInd matched the same NULLIF form.
	 */
	public static byte parseNullIndChar(String typeStr) {
		
		String nullIndChar = null;
		Byte nullIndByte = null;

		Pattern posPattern = Pattern.compile("NULLIF\\(\\s*[0-9]+\\s*\\)\\s*=\\s*(.*)");
		Matcher matcher = null;
		matcher=posPattern.matcher(typeStr);
		if (matcher.find()) {
			nullIndChar = matcher.group(1).trim();
			if (nullIndChar.toUpperCase().startsWith("X'")) {
				String hexDigit = nullIndChar.substring(2,4);
				byte [] hexbytes = HexUtils.parseHexBinary(hexDigit);
				nullIndChar = new String(hexbytes);
				nullIndByte = hexbytes[0];
			}
			else {
				String charVal = nullIndChar.substring(1,2);
				nullIndChar = charVal;
				nullIndByte = charVal.getBytes()[0];
			}
		}
		return nullIndByte;
	}
	
	/**
	 * Scans system properties whose key contains "tapevolser". It returns true when a value of the
	 * G####V## form is a suffix of dsname, or when a value ends with dsname. Any exception makes
	 * it return false.
	 */
	private static boolean checkVolSer(String dsname) {
		    try {
		        for (Map.Entry<Object, Object> entrySet : System.getProperties().entrySet()) {
		        	if (entrySet.getKey().toString().contains("tapevolser")) {
		            	if (entrySet.getValue().toString().matches("G([0-9]{4})V([0-9]{2})")) {
		            		if (dsname.endsWith(entrySet.getValue().toString())) {
		            			return true;
		            		}
		            	}
		            	if (entrySet.getValue().toString().endsWith(dsname)) {
		            		return true;
		            	}
		        	}
		        }
		    }
		    catch (Exception e) {
		    }
		    return false;
	}
	
	/**
	 * Returns the first property value whose key contains "tapedcbname" and which ends with
	 * dsname, or dsname unchanged. Which match comes first follows the iteration order of the
	 * system properties.
	 */
	private static String getTapeDSName(String dsname) {
	    try {
	        for (Map.Entry<Object, Object> entrySet : System.getProperties().entrySet()) {
	        	if (entrySet.getKey().toString().contains("tapedcbname")) {
	            	if (entrySet.getValue().toString().endsWith(dsname)) {
	            		return entrySet.getValue().toString();
	            	}
	        	}
	        }
	    }
	    catch (Exception e) {
	    }
	    return dsname;
	}

	public static void processLoadData(Connection conn, String inputFile, List<String> cmds,List<LoadColumn> cols,List<String> sysinList,String tableName) throws FileNotFoundException, SQLException  {

		
		File f = new File(inputFile);
		if (!f.exists() || f.isDirectory()) {
			throw new FileNotFoundException(inputFile + "not found or is a directory");
		}
		
		boolean isFixedFormat = true;
		
	    // A file named like G0003V00 is qualified with its parent directory name. For example,
	    // .../PAY.HIST/G0003V00 gives "PAY.HIST.G0003V00", which is the name used for the DCB
	    // lookup.
	    Path path = Paths.get(inputFile);
	    Path fileName = path.getFileName();
	    String dsname = fileName.toString();
	    Path parentDir = path.getParent();
	    boolean isgdg = false;
	    if (dsname.matches("G([0-9]{4})V([0-9]{2})")) {
	    	dsname = parentDir.getFileName() + "." + dsname;
	    	isgdg = true;
	    }
		String dcbDsname = dsname;
		boolean isTape = false;
		if (checkVolSer(dsname)) {
			isTape = true;
			if (!isgdg) {
				dcbDsname = getTapeDSName(dsname);
			}
		}
	    // The record format and LRECL both come from this description, and the load cannot proceed
	    // without them. Any format other than FB is read as records prefixed by a 4-byte
	    // descriptor.
	    DCB dcb = DCBFactory.getInstance(dcbDsname,parentDir.toString(),false,isTape);
	    int lrecl = 0;
	    if (dcb.getRecordFormat() != null && dcb.getLrecl() != null) {
	    	if (!dcb.getRecordFormat().equals(DCB.RecordFormat.FB)) {
	    		isFixedFormat = false;
	    	}
	    	lrecl = dcb.getLrecl();
	    }
	    else {
	    	throw new FileNotFoundException("No data set description found for " + dcbDsname);
	    }
	    
	    if (conn == null) {
			throw new SQLException("Connection is null");

	    }
	    
	    // Recovers the bare INSERT text from the first entry that parseOffsets produced.
	    String cmdStr = cmds.get(0);
	    String sqlstmt = cmdStr.replaceAll("String sqlQuery = \"","").replaceAll("\";","");
		Pattern replacePattern = PATTERN_REPLACE;
	    boolean isReplace = false;
		for (String s : sysinList) {
			Matcher matcher = replacePattern.matcher(s);
			if (matcher.find()) {
				isReplace = true;
				break;
			}
		}	 
		// The delete runs before any insert. With auto-commit off, it is committed only together
		// with the inserts at the end.
		if (isReplace) {
		    Utils.log(true, "HCI285I", new Object[] {"PROCESSING REPLACE"});
			String deleteSql = "DELETE FROM " + tableName;
			PreparedStatement delStmt  = conn.prepareStatement(deleteSql);
			int rowsDeleted = delStmt.executeUpdate();
		    Utils.log(true, "HCI285I", new Object[] {"REPLACED ROWS " + rowsDeleted});

		}
	    
		PreparedStatement ps = conn.prepareStatement(sqlstmt);
		// Prepared only to read column metadata, which the DECIMAL case needs for each column's
		// scale.
		PreparedStatement mdps  = conn.prepareStatement("SELECT * FROM " + tableName);
		ResultSetMetaData rsmd = mdps.getMetaData();
		// Caches lower-cased column names to their metadata index, so each DECIMAL column is
		// searched for only once.
		Map<String,Integer> colIdxMap = new HashMap<String,Integer>();
		
		String dbDriverName = conn.getMetaData().getDriverName();
		// PostgreSQL text values cannot contain NUL characters, so for that driver NUL bytes in
		// character fields are replaced with spaces.
		boolean isPostgres =  (dbDriverName == null) ? false : dbDriverName.toLowerCase().contains("postgres");

		int rowsInserted = 0;
		int recordsRead = 0;
	    boolean abendOccurred = false;
		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
	    	int bytesRead = 0;
	    	boolean hasBytesToRead = true;
	    	byte rdwBytes[] = new byte[4];
	    	byte recBytes[] = null;
	    	while (hasBytesToRead && !abendOccurred) {
	    		if (isFixedFormat) {
	    			// A fresh buffer per record keeps rows apart, because column slices are copied
	    			// out of recBytes.
	    			recBytes = new byte[lrecl];
	    		}
	    		else {
			    	bytesRead = inputStream.read(rdwBytes);
			    	if (bytesRead > 0) {
			    		// The first two descriptor bytes are a big-endian length that includes the
			    		// descriptor itself. For example, 0x00 0x54 is 84, which gives an 80-byte
			    		// record. A length of 4 gives an empty buffer whose read returns 0 and
			    		// ends the loop, and a smaller length makes the allocation throw.
			    		short rdw = getShort(rdwBytes,0);
			    		if (rdw-4 <= 0) {
			    			System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
			    		}
			    		recBytes = new byte[rdw-4];
			    	}
			    	else {
			    		break;
			    	}
	    		}
	    		// A single read can return fewer bytes than requested. For fixed records this is
	    		// only reported, and the short record is still loaded.
	    		bytesRead = inputStream.read(recBytes);
		    	if (bytesRead <= 0) {
		    		break;
		    	}
		    	else {
		    		if (isFixedFormat && bytesRead != lrecl) {
		    			System.err.println("bytes read does NOT match LRECL of " + lrecl);
		    		}
		    		recordsRead++;
		    		int valueIdx = 0;
		    		// valueIdx follows the order of cols, which is the order of the INSERT column
		    		// list.
		    		for (LoadColumn lc : cols) {
		    			valueIdx = valueIdx + 1;
		    			boolean isNullValue = false;
		    			Byte nullIndByte = null;
		    			int nullIndPos = lc.getNullIndPos();
		    			if (nullIndPos != -1) {
		    				// nullIndPos is 1-based, so position 1 is recBytes[0].
		    				nullIndByte = recBytes[nullIndPos-1];
		    			}
		    			if (nullIndByte != null && lc.getNullIndChar() == nullIndByte) {
		    				isNullValue = true;
		    			}

		    			// Converts the 1-based inclusive range to array indexes. For example,
		    			// 5..12 copies indexes 4..11, which is 8 bytes. An end past the record is
		    			// padded with zero bytes, but a start past the record throws.
		    			byte [] bytesValue = Arrays.copyOfRange(recBytes, lc.getStartPos()-1,lc.getEndPos());
		    			String colType = lc.getType();
		    			switch (colType) {
		    				case "CHAR":
		    					if (isNullValue) {
		    						ps.setNull(valueIdx, java.sql.Types.CHAR);
		    					}
		    					else {
			    					if (isPostgres) {
			    						ps.setString(valueIdx, new String(bytesValue).replaceAll("\\x00", " "));
			    					}
			    					else {
			    						ps.setString(valueIdx, new String(bytesValue));
			    					}
		    					}
		    					break;
		    				case "VARCHAR":
		    					if (isNullValue) {
		    						ps.setNull(valueIdx, java.sql.Types.VARCHAR);
		    					}
		    					else {
			    					// The first two field bytes are an unsigned big-endian length,
			    					// and the data is clipped to the field size. For example, 00
			    					// 05 followed by HELLO and padding loads "HELLO".
			    					int varLen = getShort(bytesValue, 0) & 0xFFFF;
			    					byte [] bytesToLoad = Arrays.copyOfRange(bytesValue, 2, Math.min(2 + varLen, bytesValue.length));
			    					if (isPostgres) {
			    						ps.setString(valueIdx, new String(bytesToLoad).replaceAll("\\x00", " "));
			    					}
			    					else {
			    						ps.setString(valueIdx, new String(bytesToLoad));
			    					}
		    					}
		    					break;
		    				case "DATE":
		    					String dateString = new String(bytesValue);
		    					if (isNullValue || dateString.isBlank()) {
		    						ps.setNull(valueIdx, java.sql.Types.DATE);
		    					}
		    					else {
		    						ps.setDate(valueIdx, parseDateString(dateString));
		    					}
		    					break;
		    				case "DECIMAL":
		    					if (isNullValue) {
		    						ps.setNull(valueIdx, java.sql.Types.DECIMAL);
		    						break;
		    					}
		    					String colName = lc.getName().toLowerCase();
		    					if (!colIdxMap.containsKey(colName)) {
		    					    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		    					        if (colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
		    					        	colIdxMap.put(colName, i);
		    					        	break;
		    					        }
		    					    }
		    					}
		    					int scale = 0;
		    					try {
		    						// If the column name is absent from the metadata, the map
		    						// returns null and unboxing throws. That exception, like every
		    						// conversion failure here, becomes the SQLException below.
		    						scale = rsmd.getScale(colIdxMap.get(colName));
		    						// Zoned is tested before packed because zoned last bytes such
		    						// as 0x4C ('L') also have a packed sign nibble. For example,
		    						// '1','2','L' converts to "-123", which with scale 2 gives
		    						// "-1.23".
		    						if (isZonedDecimal(bytesValue)) {
		    							String zoned = convertAsciiZonedDecimal(bytesValue);
		    							StringBuilder sb = new StringBuilder(zoned);
		    							// The decimal point is placed scale digits from the right,
		    							// so "12345" with scale 2 becomes "123.45".
		    							sb.insert(sb.length()-scale, ".");
		    							String decimalString = sb.toString();
		    							ps.setBigDecimal(valueIdx, new java.math.BigDecimal(decimalString));
		    						}
		    						else if (isPackedDecimal(bytesValue)) {
		    							// For example, the bytes 0x12 0x34 0x5C unpack to
		    							// "+12345", which with scale 2 gives "+123.45".
		    							String unpacked = unpackPackedDecimal(bytesValue);
		    							StringBuilder sb = new StringBuilder(unpacked);
		    							sb.insert(sb.length()-scale, ".");
		    							String decimalString = sb.toString();
		    							ps.setBigDecimal(valueIdx, new java.math.BigDecimal(decimalString));
		    						}
		    						else {
		    							// Plain digit text, with spaces read as zeros. For
		    							// example, " 1234" becomes "01234", and scale 2 gives
		    							// "012.34".
		    							String decimalString = new String(bytesValue).replaceAll(" ", "0");
		    							if (scale > 0) {
		    								StringBuilder sb = new StringBuilder(decimalString);
		    								sb.insert(sb.length()-scale, ".");
		    								decimalString = sb.toString();
		    							}
		    							ps.setBigDecimal(valueIdx, new java.math.BigDecimal(decimalString));
		    						}
		    					}
		    					catch (Exception e) {
		    						// This exception is not an IOException, so it leaves the try
		    						// block and processLoadData entirely. The commit and the final
		    						// counts are then skipped.
		    						throw new SQLException("Invalid DECIMAL value for column " + lc.getName(), e);
		    					}
		    					
		    					
		    					
		    					break;
		    				case "SMALLINT":
		    					if (isNullValue) {
		    						ps.setNull(valueIdx, java.sql.Types.SMALLINT);
		    					}
		    					else {
		    						short smallInt = 0;
		    						// A 2-byte field is read as a big-endian binary value, and any
		    						// other width is parsed as decimal text such as "00042".
		    						if (bytesValue.length != 2) {
		    							smallInt = (new java.math.BigDecimal(new String(bytesValue))).shortValue();
		    						}
		    						else {
		    							smallInt = getShort(bytesValue,0);
		    						}
			    					ps.setShort(valueIdx, smallInt);
		    					}
		    					break;
		    				case "INTEGER":
		    					if (isNullValue) {
		    						ps.setNull(valueIdx, java.sql.Types.INTEGER);
		    					}
		    					else {
		    						int sqlInt = 0;
		    						// A 4-byte field is read as a big-endian binary value, and any
		    						// other width is parsed as decimal text.
		    						if (bytesValue.length != 4) {
		    							sqlInt = (new java.math.BigDecimal(new String(bytesValue))).intValue();
		    						}
		    						else {
		    							sqlInt = getInt(bytesValue,0);
		    						}
			    					ps.setInt(valueIdx, sqlInt);
		    					}
		    					break;
		    				case "TIMESTAMP":
		    					String str = new String(bytesValue);
		    					if (isNullValue || str.isBlank()) {
		    						ps.setNull(valueIdx, java.sql.Types.TIMESTAMP);
		    					}
		    					else {
		    						Timestamp sqlTimestamp = null;
		    						// The maximum and minimum date prefixes map to fixed
		    						// end-of-day and start-of-day timestamps, whatever time part
		    						// follows them.
		    						if (str.startsWith("9999-12-31")) {
		    							sqlTimestamp = java.sql.Timestamp.valueOf("9999-12-31 23:59:59.999999");
		    						}
		    						else if (str.startsWith("0001-01-01")) {
		    							sqlTimestamp = java.sql.Timestamp.valueOf("0001-01-01 00:00:00.000000");		    							
		    						}
		    						else {
	    								// Rewrites the separators so that
	    								// "yyyy-mm-dd-hh.mm.ss.ffffff" becomes "yyyy-mm-dd
	    								// hh:mm:ss.ffffff", the form Timestamp.valueOf accepts. A
	    								// shorter string throws here.
	    								char[] tsChars = str.toCharArray();
	    								tsChars[10] = ' ';
	    								tsChars[13] = ':';
	    								tsChars[16] = ':';
	    								str = String.valueOf(tsChars);
	    								sqlTimestamp = java.sql.Timestamp.valueOf(str);		    							
		    						}			    					
		    						
		    						ps.setTimestamp(valueIdx, sqlTimestamp);	
		    					}
		    					break;
		    				case "TIME":
		    					String timeStr = new String(bytesValue);
		    					if (isNullValue || timeStr.isBlank()) {
		    						ps.setNull(valueIdx, java.sql.Types.TIME);
		    					}
		    					else {
		    						Time sqlTime = null;
		    						// Turns "hh.mm.ss" into "hh:mm:ss" for Time.valueOf.
		    						sqlTime = java.sql.Time.valueOf(timeStr.replaceAll("\\.",":"));
		    						ps.setTime(valueIdx, sqlTime);
		    					}
		    					break;
		    				default:
		    					ps.setString(valueIdx, new String(bytesValue));
		    			}
		    		}
		    		try {
		    		    // One statement runs per record. On failure, abendOccurred is set, which
		    		    // stops the loop, and the rethrown exception skips the commit.
		    		    int affectedRowCnt = ps.executeUpdate();
		    		    rowsInserted += affectedRowCnt;
		    		} catch (SQLException se) {
		    			se.printStackTrace();
		    		    abendOccurred = true;
		    		    throw se;
		    		}
		    		
		    	}
	    	}
	    } catch (IOException ex) {
	        // Read errors are only printed, after which the commit and the count messages still
	        // run.
	        ex.printStackTrace();
	    }
		// With auto-commit on, each insert has already been committed individually.
		if (!conn.getAutoCommit() && !abendOccurred) {
			conn.commit();
		}
		Utils.log(true, "HCI285I", new Object[] {"RECORDS READ: " + recordsRead});
		System.out.println("RECORDS READ: " + recordsRead);
		Utils.log(true, "HCI285I", new Object[] {"ROWS LOADED : " + rowsInserted});
		System.out.println("ROWS LOADED : " + rowsInserted);
	}
	
	/**
	 * Tries MM/dd/yyyy first and falls back to yyyy-mm-dd. If both fail, the
	 * IllegalArgumentException from Date.valueOf escapes uncaught from processLoadData.
	 */
	private static java.sql.Date parseDateString(String dateString) {
	    try {
	        LocalDate ld = LocalDate.parse(dateString, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
	        java.sql.Date sqlDate = java.sql.Date.valueOf(ld);
	        return sqlDate;
	    } catch (Exception e) {
	    	java.sql.Date sqlDate = java.sql.Date.valueOf(dateString);
	    	return sqlDate;
	    }
	}

	/**
	 * Big-endian and signed. For example, 0x01 0x02 gives 258, and 0xFF 0xFE gives -2.
	 */
	private static short getShort(byte[] arr, int off) {
		return (short) ((arr[off] << 8) & 0xFF00 | (arr[off + 1] & 0xFF));
	}
	
	// big-endian 4-byte binary integer
	private static int getInt(byte[] arr, int off) {
		// For example, 00 00 01 00 gives 256. The first byte is not masked, so its sign carries
		// into the result.
		return (arr[off] << 24) | ((arr[off + 1] & 0xFF) << 16) | ((arr[off + 2] & 0xFF) << 8) | (arr[off + 3] & 0xFF);
	}
	
	
	/**
	 * Inverse of getShort. For example, 258 gives {0x01, 0x02}.
	 */
	private static byte[] shortToBytes(short s) {
	    return new byte[] { (byte) ((s & 0xFF00) >> 8), (byte) (s & 0xFF) };
	}

	

	
	/**
	 * Writes the value big-endian, with the most significant byte at startFrom.
	 */
	private static void longToByteArray(long value, byte[] array, int startFrom) {
		  for (int i = 7; i >= 0; i--) {
		    array[startFrom + 7 - i] = (byte)(value >> i * 8);
		  }
	}

	public static byte[] longToByteArray(long value) {
		  byte[] array = new byte[8];
		  longToByteArray(value, array, 0);
		  return array;
	}
	/**
	 * Produces the same big-endian layout as longToByteArray by filling from the last index while
	 * shifting the value right.
	 */
	public static void longToBytes(long l, byte[] array, int offset) {
	     for (int i = 7; i >=0; i--) {
	    	 array[offset + i] = (byte) ((l & 0xffL));
	         l >>= 8;
	     }
	}
	
	/**
	 * Reads exactly 8 bytes from offset as a big-endian long. It is the inverse of
	 * longToByteArray.
	 */
	private static long bytesToLong(byte[] bytes,int offset) {
	    long result = 0;
	    for (int i = offset; i < 8+offset; i++) {
	        result <<= Byte.SIZE;
	        result |= (bytes[i] & 0xFF);
	    }
	    return result;
	}

	
	/**
	 * Writes the high byte first, then the low byte, starting at startFrom.
	 */
	private static void shortToByteArray(short value, byte[] array, int startFrom) {
		  for (int i = 1; i >= 0; i--) {
		    array[startFrom + 1 - i] = (byte)(value >> i * 8);
		  }
	}
	private static byte[] shortToByteArray(short value) {
		  byte[] array = new byte[2];
		  shortToByteArray(value, array, 0);
		  return array;
	}

	/**
	 * Packed when the low nibble of the last byte is C, D or F, such as 0x5C. ASCII digits end in
	 * nibbles 0 to 9, so plain digit text is not reported as packed.
	 */
	private static boolean isPackedDecimal(byte [] ba) {
		switch (ba[ba.length-1] & 0x0F) {
			case 0x0C:
			case 0x0D:
			case 0x0F:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Only a last byte from 0x41 to 0x52 can be zoned.
	 */
	private static boolean isZonedDecimal(byte [] ba) {
		byte lastByte = ba[ba. length-1];
		boolean itMightBeZoned = false;
		boolean itMightBePacked = false;
		boolean isZonedDecimal = false;
		if (lastByte >= 0x41 && lastByte <= 0x52) {
			switch (lastByte) {
			case 0x4C:
			case 0x4D:
			case 0x4F:
			case 0x7D:
				// These bytes also carry a valid packed sign nibble.
				itMightBePacked = true;
				break;
			default:
				break;
			}
			itMightBeZoned = true;
		}
		if (itMightBeZoned && !itMightBePacked) {
			isZonedDecimal = true;
		}
		else if (itMightBeZoned && itMightBePacked) {
			// In that ambiguous case, the value counts as zoned only if every earlier byte has
			// high nibble 3, as ASCII digits do. For example, 0x12 0x4C fails this test and is
			// treated as packed.
			boolean assumedZonedDecimal = true;
			for (int i = 0; i < ba.length-1;i++) {
				if (((ba[i] >> 4) & 0x0F) != 0x03) {
					assumedZonedDecimal = false;
				}
			}
			if (assumedZonedDecimal) {
				isZonedDecimal = true;
			}
		}
		return isZonedDecimal;
		}
	

	/**
	 * C gives "+", D gives "-", and any other sign nibble gives an empty string.
	 */
	private static String getSignString(byte [] ba) {
		switch (ba[ba.length-1] & 0x0F) {
			case 0x0C:
				return ("+");
			case 0x0D:
				return ("-");
			default:
				return "";
		}
	}
	/**
	 * Returns the ASCII code of the sign character, or 0 when the nibble is neither C nor D.
	 */
	private static byte getSignByte(byte [] ba) {
		switch (ba[ba.length-1] & 0x0F) {
			case 0x0C:
				return (byte)"+".codePointAt(0);
			case 0x0D:
				return (byte)"-".codePointAt(0);
			default:
				return 0x00;
		}
	}


    /**
     * For example, 0x01 0x23 0x4D gives "-01234". Leading zero digits are kept, and a last nibble
     * other than C, D or F adds no sign.
     */
    public static String unpackPackedDecimal(byte[] packed) {
        // Build a StringBuilder for efficient string manipulation
        StringBuilder sb = new StringBuilder();

        // Process each byte in the packed array
        for (int i = 0; i < packed.length; i++) {
            // Get the byte
            byte b = packed[i];

            // Extract the high nibble (most significant 4 bits)
            int high = (b >> 4) & 0x0F;

            // Append the high nibble as a decimal digit
            sb.append(high);

            // Check if this is the last byte
            if (i == packed.length - 1) {
                // Extract the low nibble (least significant 4 bits)
                int low = b & 0x0F;

                // If the low nibble is 0x0C or 0x0F, set the sign to positive
                if (low == 0x0C || low == 0x0F) {
                    sb.insert(0, '+');
                }
                // If the low nibble is 0x0D, set the sign to negative
                else if (low == 0x0D) {
                    sb.insert(0, '-');
                }
            } else {
                // Extract the low nibble (least significant 4 bits)
                int low = b & 0x0F;

                // Append the low nibble as a decimal digit
                sb.append(low);
            }
        }

        // Return the unpacked decimal as a string, with the sign inserted at the front
        return sb.toString();
    }

	    public static String convertAsciiZonedDecimal(byte[] zonedDecimal) {
	        StringBuilder result = new StringBuilder();
	        int length = zonedDecimal.length;
	        for (int i = 0; i < length - 1; i++) {
	        	// The 0x3F mask leaves ASCII digits 0x30 to 0x39 unchanged. Other characters, such
	        	// as a space, pass through and later make BigDecimal fail.
	        	char theChar = (char)(zonedDecimal[i] & (char)0x3F);
	            result.append(theChar);
	        }
	        switch (zonedDecimal[length - 1]) {
	        case 0x41: //      'A' positive 0,1
	        	result.append("1");
	        	break;
	        case 0x42: //      'B' positive 0,2
	        	result.append("2");
	        	break;
	        case 0x43: //      'C' positive 0,3
	        	result.append("3");
	        	break;
	        case 0x44: //      'D' positive 0,4
	        	result.append("4");
	        	break;
	        case 0x45: //      'E' positive 0,5
	        	result.append("5");
	        	break;
	        case 0x46: //      'F' positive 0,6
	        	result.append("6");
	        	break;
	        case 0x47: //      'G' positive 0,7
	        	result.append("7");
	        	break;
	        case 0x48: //      'H' positive 0,8
	        	result.append("8");
	        	break;
	        case 0x49: //      'I' positive 0,9
	        	result.append("9");
	        	break;
	        case 0x7D: //      '}' negative 0,0
	        	result.insert(0,"-").append("0");
	        	break;
	        case 0x7B: //      '{' positive 0,0
	        	result.append("0");
	        	break;
	        case 0x4A: //      'J' negative 0,1
	        	result.insert(0,"-").append("1");
	        	break;
	        case 0x4B: //      'K' negative 0,2
	        	result.insert(0,"-").append("2");
	        	break;
	        case 0x4C: //      'L' negative 0,3
	        	result.insert(0,"-").append("3");
	        	break;
	        case 0x4D: //      'M' negative 0,4
	        	result.insert(0,"-").append("4");
	        	break;
	        case 0x4E: //      'N' negative 0,5
	        	result.insert(0,"-").append("5");
	        	break;
	        case 0x4F: //      'O' negative 0,6
	        	result.insert(0,"-").append("6");
	        	break;
	        case 0x50: //      'P' negative 0,7
	        	result.insert(0,"-").append("7");
	        	break;
	        case 0x51: //      'Q' negative 0,8
	        	result.insert(0,"-").append("8");
	        	break;
	        case 0x52: //      'R' negative 0,9
	        	result.insert(0,"-").append("9");
	        	break;
	        default:
	        	 // processLoadData's DECIMAL catch wraps this exception into an SQLException.
	        	 throw new IllegalArgumentException("Invalid ASCII zoned decimal format");
	        }
	        
	        return result.toString();
	    }

}

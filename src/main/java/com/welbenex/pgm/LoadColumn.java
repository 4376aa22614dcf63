package com.welbenex.pgm;

/**
 * A column of a LOAD control statement: its name, POSITION(start:end) in the record (from 1),
 * type, and the NULLIF(position)='char' that makes it null.
 */
public class LoadColumn {

	/**
	 * startPos and endPos are both inclusive and counted from 1, so the width is endPos - startPos
	 * + 1. For example, POSITION(5:8) gives 4 bytes.
	 */
	private final String name;
	private final int startPos;
	private final int endPos;
	private final String type;
	/**
	 * -1 means there is no NULLIF.
	 */
	private final int nullIndPos;
	private final Byte nullIndChar;

	/**
	 * @param nullIndPos the NULLIF position (from 1), or -1 when there is none
	 * @param nullIndChar the byte there that makes the column null, or null
	 */
	public LoadColumn(String name, int startPos, int endPos, String type, int nullIndPos, Byte nullIndChar) {
		this.name = name;
		this.startPos = startPos;
		this.endPos = endPos;
		this.type = type;
		this.nullIndPos = nullIndPos;
		this.nullIndChar = nullIndChar;
	}

	public String getName() {
		return name;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public String getType() {
		return type;
	}

	public int getNullIndPos() {
		return nullIndPos;
	}

	public Byte getNullIndChar() {
		return nullIndChar;
	}
}

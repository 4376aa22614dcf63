package com.welbenex.eims.dli;

import java.io.Serializable;

/**
 * Encapsulates a FIELD of a segment from an IMS DBD.
 *
 */
public class FIELD implements Serializable
{
	private static final long serialVersionUID = 5184702731946615012L;

	/** Data type of the field: character, fullword, halfword, packed, hexadecimal, zoned. */
	public enum Type
	{
		C, F, H, P, X, Z
	}

	private String Name; // 08 char string
	private int Start; // 1-based position in the segment
	private int Bytes;
	private Type Type;
	private boolean Sequence; // NAME=(name,SEQ,...)
	private boolean Unique; // NAME=(name,SEQ,U), not M

	public FIELD(String name, int start, int bytes, Type type, boolean sequence, boolean unique)
	{
		this.Name = name;
		this.Start = start;
		this.Bytes = bytes;
		this.Type = type;
		this.Sequence = sequence;
		// Unique only has an effect when Sequence is also set: DBD.getUniqueSSA and toString both
		// test Sequence first.
		this.Unique = unique;
	}

	public String getName()
	{
		return this.Name;
	}
	public int getStart()
	{
		return this.Start;
	}
	public int getBytes()
	{
		return this.Bytes;
	}
	public Type getType()
	{
		return this.Type;
	}
	public boolean isSequence()
	{
		return this.Sequence;
	}
	public boolean isUnique()
	{
		return this.Unique;
	}

	@Override
	public String toString()
	{
		// Non-sequence fields print no suffix, whatever Unique holds.
		return "FIELD: " + this.Name + "," + this.Start + "," + this.Bytes + "," + this.Type + (this.Sequence ? (this.Unique ? ",SEQ,U" : ",SEQ,M") : "");
	}
}

package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a SEGM from an IMS DBD.
 *
 * A record of the database is stored under a key made of one part per level of the path to its
 * segment: the segment number, then the segment's sequence field, then 4 uniqueness bytes when
 * that field is not unique (SEQ,M).
 */
public class SEGM implements Serializable
{
	private static final long serialVersionUID = 8611390372951246725L;

	/** Where ISRT places a segment among those with the same key (RULES=(,HERE|FIRST|LAST)). */
	public enum InsertRule
	{
		HERE, FIRST, LAST
	}

	// printable segment numbers, in ascending order: the root is '0'
	private static final String PRINTABLE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private String Name; // 08 char string
	private SEGM Parent; // null for the root
	private int Bytes;
	private InsertRule Rules;
	private int Number; // 0 for the root, then 1, 2, ... in hierarchic order
	private ArrayList<FIELD> Fields = new ArrayList<FIELD>();

	public SEGM(String name, SEGM parent, int bytes, InsertRule rules, int number)
	{
		this.Name = name;
		this.Parent = parent;
		this.Bytes = bytes;
		this.Rules = rules;
		this.Number = number;
	}

	public String getName()
	{
		return this.Name;
	}
	public SEGM getParent()
	{
		return this.Parent;
	}
	public int getBytes()
	{
		return this.Bytes;
	}
	public InsertRule getRules()
	{
		return this.Rules;
	}
	public List<FIELD> getFields()
	{
		return this.Fields;
	}

	/**
	 * @return the level in the hierarchy, the root being level 1
	 */
	public int getSegLvl()
	{
		// Recurses through the parents, so a child of the root is level 2.
		return this.Parent == null ? 1 : this.Parent.getSegLvl() + 1;
	}

	/**
	 * @param printable true for a printable number ('0'-'9', 'A'-'Z', 'a'-'z'), false for a binary one
	 * @return the segment number as it stands in the key
	 */
	public byte getSegmentNumber(boolean printable)
	{
		// Printable numbers index PRINTABLE, so Number must stay within 0-61; for example, 10
		// gives 'A'. A binary number above 127 turns negative in the byte.
		return (byte) (printable ? PRINTABLE.charAt(this.Number) : this.Number);
	}

	public void addFIELD(FIELD field)
	{
		this.Fields.add(field);
	}

	public FIELD find(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (FIELD aField : this.Fields)
		{
			// Only the requested name is trimmed, so a blank-padded name matches a stored name
			// that has no blanks.
			if (aField.getName().equals(name.trim()))
			{
				return aField;
			}
		}
		return null;
	}

	/**
	 * @return true when the sequence field is not unique, so that the key carries 4 uniqueness bytes
	 */
	public boolean hasUniquenessIndicator()
	{
		for (FIELD aField : this.Fields)
		{
			if (aField.isSequence() && !aField.isUnique())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the bytes this segment's part of the key takes: segment number, sequence field, uniqueness bytes
	 */
	public Integer getKeyBytes()
	{
		// One byte for the segment number. Example: a 6-byte non-unique sequence field gives 1 + 6
		// + 4 = 11.
		int bytes = 1;
		for (FIELD aField : this.Fields)
		{
			if (aField.isSequence())
			{
				bytes += aField.getBytes();
			}
		}
		return bytes + (hasUniquenessIndicator() ? 4 : 0);
	}

	/**
	 * @return the offset of this segment's part of the key: after the parts of its parents
	 */
	public int getKeyOffset()
	{
		// Sums the parts of all parents: under a root whose part is 11 bytes, a child's part
		// starts at 11.
		return this.Parent == null ? 0 : this.Parent.getKeyOffset() + this.Parent.getKeyBytes();
	}

	@Override
	public String toString()
	{
		return "SEGM: " + this.Name + "," + (this.Parent == null ? "0" : this.Parent.Name) + "," + this.Bytes + "," + this.Rules + ",<" + this.Fields + ">";
	}
}

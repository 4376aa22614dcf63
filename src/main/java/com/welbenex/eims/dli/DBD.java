package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a DBD (database description) from IMS DBDGEN: its segments in hierarchic order,
 * the root first.
 *
 * The database is one indexed file. Each record is a key of getSSAKeySize() bytes (the parts of
 * the segments on the path to the record's segment, see SEGM, zero-filled) followed by the segment data.
 * When some segment has no unique sequence field the key ends with 4 more uniqueness bytes.
 */
public class DBD implements Serializable
{
	private static final long serialVersionUID = 2290316485904458315L;

	private String Name; // 08 char string
	private ArrayList<SEGM> Segs = new ArrayList<SEGM>();

	public DBD(String name)
	{
		this.Name = name;
	}

	public DBD(DBD dbd)
	{
		this.Name = dbd.Name;
		// Only the list is new; both DBDs share the same SEGM objects, but segments added to one
		// list don't appear in the other.
		this.Segs = new ArrayList<SEGM>(dbd.Segs);
	}

	public String getName()
	{
		return this.Name;
	}

	public void addSEGM(SEGM seg)
	{
		this.Segs.add(seg);
	}

	public SEGM getRootSeg()
	{
		return this.Segs.isEmpty() ? null : this.Segs.get(0);
	}

	/**
	 * @return the segments below the root in hierarchic order: segment number n is at index n-1
	 */
	public List<SEGM> getChildSegs()
	{
		// When the DBD has segments, this is a subList view backed by Segs, not a copy; when it
		// has none, Segs itself is returned.
		return this.Segs.isEmpty() ? this.Segs : this.Segs.subList(1, this.Segs.size());
	}

	public SEGM find(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (SEGM aSeg : this.Segs)
		{
			// Only the argument is trimmed; stored names are compared as they stand.
			if (aSeg.getName().equals(name.trim()))
			{
				return aSeg;
			}
		}
		return null;
	}

	/**
	 * @return true when every segment has a unique sequence field, so that no key needs uniqueness bytes at its end
	 */
	public boolean getUniqueSSA()
	{
		for (SEGM aSeg : this.Segs)
		{
			boolean unique = false;
			for (FIELD aField : aSeg.getFields())
			{
				// A segment counts as unique when any one of its fields is a unique sequence
				// field. A DBD with no segments returns true.
				unique |= aField.isSequence() && aField.isUnique();
			}
			if (!unique)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the length of the key of a record
	 */
	public int getSSAKeySize()
	{
		int size = 0;
		for (SEGM aSeg : this.Segs)
		{
			// The key is as long as the furthest end of any segment's key part, e.g. parts ending
			// at 8, 14 and 20 give 20.
			size = Math.max(size, aSeg.getKeyOffset() + aSeg.getKeyBytes());
		}
		// e.g. 20 plus 4 uniqueness bytes gives 24.
		return size + (getUniqueSSA() ? 0 : 4);
	}

	/**
	 * @return the length of the longest record: key and longest segment
	 */
	public int getMaxRecSize()
	{
		int bytes = 0;
		for (SEGM aSeg : this.Segs)
		{
			bytes = Math.max(bytes, aSeg.getBytes());
		}
		// e.g. a 24 byte key and a longest segment of 100 bytes give 124.
		return getSSAKeySize() + bytes;
	}

	@Override
	public String toString()
	{
		return "DBD: " + this.Name + ",<" + this.Segs + ">";
	}
}

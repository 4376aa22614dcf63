package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Encapsulates a PCB from an IMS PSB.
 *
 */
public class PCB implements Serializable
{
	private static final long serialVersionUID = 7068688420195135481L;

	public static class SENFLD implements Serializable
	{
		private static final long serialVersionUID = 2429519314566903259L;
		private String Name;  // 08 char string
		private Integer Start; // Halfword
		private String Repl; // 20 char string

		public SENFLD(String name, Integer start, String repl)
		{
			this.Name = name;
			this.Start = start;
			this.Repl = repl;
		}
		public SENFLD(SENFLD aSenFld)
		{
			this.Name = aSenFld.Name;
			this.Start = aSenFld.Start;
			this.Repl = aSenFld.Repl;
		}
		public String getName()
		{
			return this.Name;
		}
		public Integer getStart()
		{
			return this.Start;
		}
		public String getRepl()
		{
			return this.Repl;
		}
	}
	public static class SENSEG implements Serializable
	{
		private static final long serialVersionUID = 1830611533422073739L;
		private String Name; // 08 char string
		private SENSEG Parent; // result of the link from the sensitive segments in PCB
		private String ProcOpt; // 04 char string
		private ArrayList<SENFLD> SenFlds = null;
		public SENSEG(String name, SENSEG parent, String procopt)
		{
			this.Name = name;
			this.Parent = parent;
			this.ProcOpt = procopt;
		}
		public SENSEG(SENSEG aSenseg)
		{
			this.Name = aSenseg.Name;
			// The copy starts without a parent, so the copied segments are not linked to each
			// other.
			this.Parent = null;
			this.ProcOpt = aSenseg.ProcOpt;
			this.SenFlds = null;
			if (aSenseg.getSenFlds() != null)
			{
				this.SenFlds = new ArrayList<SENFLD>();
				for(SENFLD aSenFld : aSenseg.getSenFlds())
				{
					// The list is new, so fields added to the copy don't appear in the source.
					this.SenFlds.add(new SENFLD(aSenFld));
				}
			}
		}
		public String getName()
		{
			return this.Name;
		}
		public SENSEG getParent()
		{
			return this.Parent;
		}
		public String getProcOpt()
		{
			return this.ProcOpt;
		}
		public ArrayList<SENFLD> getSenFlds()
		{
			return this.SenFlds;
		}
		public void addSENFLD(SENFLD senfld)
		{
			if (this.SenFlds == null)
			{
				this.SenFlds = new ArrayList<SENFLD>();
			}
			this.SenFlds.add(senfld);
		}
	}

	private String Type; // 02 char string
	private String DbdName; // 08 char string
	private String ProcOpts; // 04 char string
	private Integer KeyLen; // full word
	private Integer SegLevel; // Halfword
	private String StatusCode; // 02 char string
	private Integer ReservedDLI; // full word
	private String SegName; // 08 char string
	private Integer NumbSensSegs; // full word
	private String KeyFbArea; // variable
	private ArrayList<SENSEG> SenSegs = null;

	/**
	 * Static, so it is shared by all PCB instances: addSENFLD on any PCB adds to the segment added
	 * last to whichever PCB.
	 */
	private static SENSEG MostRecentSENSEG = null; // used by addSENFLD() that just add to the most recent

	/**
	 *
	 * Setup a basic PCB, used by EIMS itself (not by an application program)
	 */
	public PCB(String type, String dbdName, String procOpts, Integer keyLen)
	{
		this.Type = type;
		this.DbdName = dbdName;
		this.ProcOpts = procOpts;
		this.KeyLen = keyLen;
	}

	/**
	 *
	 * Setup a PCB from what the application program supplies, available via the Variable.
	 */
	public PCB(Variable pcbMask)
	{
		// Note that PL/1 gets a full array out, so length is always 40 bytes for the pcb mask. COBOL gets a minumum of
		// enough to get to all values
		byte[] ba = pcbMask.toByteArray();
		String st = new String(ba); // String version for names

		// Always a DB PCB
		this.Type = "DB";

 		// DBD name - 8 characters
		if(ba.length >= 8)
		{
			// Each field is read only when the mask reaches the end of that field; a shorter mask
			// leaves it null.
			this.DbdName = st.substring(0,8).trim(); // Handle IMS padding of blanks to the right
		}

		if(ba.length >= 10)
		{
			String sl = st.substring(8,10).trim();
			try
			{
				if(sl.length() == 0)
				{
					// A blank level gives 0, the same as a level of "01".
					this.SegLevel = 0;
				}
				else
				{
					// e.g. "02" gives 1.
					this.SegLevel = Integer.parseInt(sl.trim()) - 1; // the mask counts levels from 1, the PCB from 0
				}
			}
			catch (NumberFormatException e)
			{
				this.SegLevel = (((byte) sl.charAt(0)) * 256) + (byte) sl.charAt(0);
			}
		}

		if(ba.length >= 12)
		{
			try
			{
				this.StatusCode = st.substring(10,12);
			}
			catch (NumberFormatException e)
			{
				this.StatusCode = "  ";
			}
		}

		if(ba.length >= 16)
		{
			this.ProcOpts = st.substring(12,16);
		}

		if(ba.length >= 20)
		{
			// Binary fields are read big-endian, e.g. bytes 00 00 00 0C give 12.
			this.ReservedDLI = PCB.bytesToInt(ba,16);
		}

		// Segment name - 8 characters
		if(ba.length >= 28)
		{
			this.SegName = st.substring(20,28).trim(); // Handle IMS padding of blanks to the right
		}

		if(ba.length >= 32)
		{
			this.KeyLen = PCB.bytesToInt(ba,28);
		}

		if(ba.length >= 36)
		{
			this.NumbSensSegs = PCB.bytesToInt(ba,32);
		}

		// the key feedback area is the rest of the mask
		if(ba.length >= 36)
		{
			// Takes everything from offset 36 to the end of the mask, regardless of KeyLen.
			this.KeyFbArea = st.substring(36);
		}
	}

	/**
	 *
	 * Setup a PCB by copying details of an existing PCB
	 */
	@SuppressWarnings("unchecked")
	public PCB(PCB pcb)
	{
		this.Type = pcb.Type;
		this.DbdName = pcb.DbdName;
		this.ProcOpts = pcb.ProcOpts;
		this.KeyLen = pcb.KeyLen;
		this.SegLevel = pcb.SegLevel;
		this.StatusCode = pcb.StatusCode;
		this.ReservedDLI = pcb.ReservedDLI;
		this.SegName = pcb.SegName;
		this.NumbSensSegs = pcb.NumbSensSegs;
		this.KeyFbArea = pcb.KeyFbArea;

		// Each sensitive segment is copied on its own, so the copies lose their parent links.
		this.SenSegs = null;
		if (pcb.getSenSegs() != null)
		{
			this.SenSegs = new ArrayList<SENSEG>();
			for(SENSEG oldSenseg: pcb.getSenSegs())
			{
				this.SenSegs.add(new SENSEG(oldSenseg));
			}
		}
	}

	/**
	 *
	 * Getters
	 */
	public String getType() {
		return this.Type;
	}
	public String getDbdName() {
		return this.DbdName;
	}
	public Integer getSegLevel() {
		return this.SegLevel;
	}
	public String getStatusCode() {
		return this.StatusCode;
	}
	public String getProcOpts() {
		return this.ProcOpts;
	}
	public Integer getReservedDLI() {
		return this.ReservedDLI;
	}
	public String getSegName() {
		return this.SegName;
	}
	public Integer getLengthFbKey() {
		return this.KeyLen;
	}
	public Integer getNumbSensSegs() {
		return this.NumbSensSegs;
	}
	public String getKeyFbArea() {
		return this.KeyFbArea;
	}
	public ArrayList<SENSEG> getSenSegs() {
		return this.SenSegs;
	}

	@Override
	public String toString()
	{
		return "PCB: " + Type + "," + DbdName + "," + SegLevel + "," + StatusCode + "," + ProcOpts + "," + ReservedDLI + "," + SegName + "," + KeyLen + "," + NumbSensSegs + "," + KeyFbArea;
	}

	public void addSENSEG(String name, String parent, String procopt)
	{
		SENSEG theParent = null;
		if (this.SenSegs == null)
		{
			this.SenSegs = new ArrayList<SENSEG>();
		}

		// Find an existing sensitive segment that is the immediate parent.
		for(SENSEG aSENSEG : this.SenSegs)
		{
			// The parent is matched by exact name. When there is no match, or parent is null, the
			// segment gets no parent, so a parent must be added before its children.
			if (aSENSEG.getName().equals(parent))
			{
				theParent = aSENSEG;
				break;
			}
		}
		MostRecentSENSEG = new SENSEG(name, theParent, procopt);
		this.SenSegs.add(MostRecentSENSEG);
		// NumbSensSegs follows the list size after each add.
		this.NumbSensSegs = this.SenSegs.size();
	}

	public void addSENSEG(SENSEG recent)
	{
		// The given segment becomes the target of later addSENFLD calls.
		PCB.MostRecentSENSEG = recent;
		if (this.SenSegs == null)
		{
			this.SenSegs = new ArrayList<SENSEG>();
		}
		this.SenSegs.add(recent);
		this.NumbSensSegs = this.SenSegs.size();
	}

	public void addSENFLD(String name, Integer start, String repl)
	{
		// Fields given before any SENSEG has been added are dropped.
		if (MostRecentSENSEG != null)
		{
			MostRecentSENSEG.addSENFLD(new SENFLD(name, start, repl));
		}
	}

	/**
	 * The value is stored as given, without the one-less conversion of the mask constructor.
	 */
	public void setSegLevel(int lookAtSegNo)
	{
		this.SegLevel = lookAtSegNo;
	}

	public void setSegName(String name)
	{
		this.SegName = name;
	}
	
	public void setStatusCode(String code)
	{
		this.StatusCode = code;
	}

	/**
	 *
	 * (Copy) Setup a PCB by copying details of an existing PCB
	 */
	@SuppressWarnings("unchecked")
	public void copy(PCB tmpPCB)
	{
		this.Type = tmpPCB.Type;
		this.DbdName = tmpPCB.DbdName;
		this.ProcOpts = tmpPCB.ProcOpts;
		this.KeyLen = tmpPCB.KeyLen;
		this.SegLevel = tmpPCB.SegLevel;
		this.StatusCode = tmpPCB.StatusCode;
		this.ReservedDLI = tmpPCB.ReservedDLI;
		this.SegName = tmpPCB.SegName;
		// Unlike the copy constructor, this leaves SenSegs and NumbSensSegs as they were.
		this.KeyFbArea = tmpPCB.KeyFbArea;

	} // copy()

	// Reads a big-endian 4 byte integer
	private static int bytesToInt(byte[] bytes, int offset)
	{
		int result = 0;
		// Reads bytes offset to offset+3; the callers check that the mask reaches that far.
		for (int i = offset; i < 4 + offset; i++)
		{
			result <<= 8;
			// The & 0xFF keeps bytes of 0x80 and above from being sign-extended.
			result |= (bytes[i] & 0xFF);
		}
		return result;
	}
}

package com.welbenex.etp.presentation.controller.bms;

/**
 * Outcome of a BMS command: response code, the more specific RESP2, a four-character ABEND code
 * and a message. The response codes are the constants below; the ABEND code is taken from the
 * table when none is given.
 */
public class BMSStatus implements Cloneable
{
	/**
	 * No error condition exists.
	 */
	public final static int NORMAL = 0; 
	public final static int ERROR = 1; 
	public final static int RDATT = 2; 
	public final static int WRBRK = 3; 
	public final static int EODS = 5;
	public final static int EOC = 6;
	/**
	 * Invalid request.
	 */
	public final static int INVREQ = 16;
	/**
	 * Length is not valid.
	 */
	public final static int LENGERR = 22;
	public final static int RETPAGE = 32;
	/**
	 * Failure to route output to the destinations.
	 */
	public final static int RTEFAIL = 33;
	/**
	 * Unable to route output to some destinations.
	 */
	public final static int RTESOME = 34;
	public final static int TSIOERR = 35;
	public final static int MAPFAIL = 36;
	public final static int INVERRTERM = 37;
	/**
	 * Map size is not valid for the mapping device.
	 */
	public final static int INVMPSZ = 38;
	public final static int IGREQID = 39;
	public final static int OVERFLOW = 40;
	/**
	 * Invalid LDC specified.
	 */
	public final static int INVLDC = 41;
	/**
	 * Unexpected input.
	 */
	public final static int UNEXPIN = 49;
	public final static int IGREQCD = 57;
	/**
	 * Partitionset name specified on the <code>PARTNSET</code> option
	 * is not valid.
	 */
	public final static int INVPARTNSET = 64;
	/**
	 * Partition name is not valid
	 */
	public final static int INVPARTN = 65;
	/**
	 * Partition processing failed
	 */
	public final static int PARTNFAIL = 66;
	
	/**
	 * ABEND codes indexed by response code.
	 */
	private static final String[] CORRESPONDING_ABEND_CODES = new String[] {
		"    ", "AEIA", "AEIB", "AEIC", "AEID", "AEIE", "AEIF", "AEIG",
		"AEIH", "AEII", "AEIJ", "AEIK", "AEIL", "AEIM", "AEIN", "AEIO",
		"AEIP", "AEIQ", "AEIR", "AEIS", "AEIT", "AEIU", "AEIV", "AEIW",
		"AEIX", "AEIY", "AEIZ", "AEI0", "AEI1", "AEI2", "AEI3", "AEI4",
		"AEI5", "AEI6", "AEI7", "AEI8", "AEI9", "AEYA", "AEYB", "AEYC",
		"AEYD", "AEYE", "AEYF", "AEYG", "AEYH", "AEY6", "AEYI", "AEYJ",
		"AEYK", "AEYL", "AEYM", "AEYN", "AEYO", "AEYP", "AEYQ", "AEYR",
		"AEYS", "AEYT", "AEYU", "AEYV", "AEYW", "AEYX", "AEYY", "AEYZ",
		"AEY0", "AEY1", "AEY2", "AEY3", "AEY4", "AEY5", "AEY7",
		"AEXV", "AEY9", "AEXA", "AEXB", "AEXC", "AEXD", "AEXE", "AEXF",
		"AEXG", "AEXH", "AEXI", "AEXJ", "AEXK", "AEXL", "AEXM", "AEXN",
		"AEXO", "AEXP", "AEXQ", "AEXR", "AEXX", "AEX0", "AEX1", "AEX2",
		"AEX3", "AEX4", "AEX5", "AEX6", "AEX7", "AEX8", "AEX9", "A102",
		"A103", "A104", "A105", "A106", "A107", "A108", "A109", "A110",
		"A111", "A112", "A113", "A114", "A115", "A116", "A117", "A118",
		"A119", "A120", "A121", "A122", "A123", "A124", "A125", "A126",
		"A127", "AJTH", "AJEX", "AJRE", "AUNM", "AUNC", "AUNO", "AUNV",
		"AUNS", "AMRO"
	};
	
	private String abendCode;
	private int resp;
	private int resp2;
	private String message;
	
	public BMSStatus(String abendCode, int resp, int resp2, String message)
	{
		// A null abendCode makes the ABEND code come from the response code.
		updateStatus(abendCode, resp, resp2, message);
	}

	public BMSStatus(int resp, int resp2, String message)
	{
		updateStatus(resp, resp2, message);
	}
	
	/**
	 * Updates the status. The abendCode is chosen automatically
	 * from the response code.
	 * 
	 * @param resp the response code
	 * @param resp2 a more specific response number
	 * @param message descriptive message
	 */
	public void updateStatus(int resp, int resp2, String message)
	{
		updateStatus(null, resp, resp2, message);
	}

	/**
	 * Updates the status and abendCode. If abendCode is <code>null</code>,
	 * it is chosen based on the response code.
	 * 
	 * @param abendCode the ABEND code, or <code>null</code>
	 * @param resp the response code
	 * @param resp2 a more specific response number
	 * @param message descriptive message
	 */
	public void updateStatus(String abendCode, int resp, int resp2, String message)
	{
		// A code passed in, even an empty one, is kept as given; only null is looked up.
		if (abendCode == null)
		{
			// A response code outside the table, whether negative or past its end (e.g. 200), gets
			// a blank code instead of an index exception.
			if (resp >= 0 && resp < BMSStatus.CORRESPONDING_ABEND_CODES.length)
			{
				abendCode = BMSStatus.CORRESPONDING_ABEND_CODES[resp];
			}
			else
			{
				abendCode = "    ";
			}
		}
		
		this.abendCode = abendCode;
		this.resp = resp;
		this.resp2 = resp2;
		this.message = message;
	}
	
	public String getAbendCode()
	{
		return this.abendCode;
	}
	
	public int getResponseCode()
	{
		return this.resp;
	}
	
	public int getResponseCode2()
	{
		return this.resp2;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public String toString()
	{
		return "( Abend code=" + abendCode + ", resp=" + resp + ", resp2=" + resp2 + ", msg='" + message + "' )";
	}
	
	/**
	 * Every field is an int or a String, so the shallow copy shares nothing that can change.
	 */
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Can't happen
			return null;
		}
	}
}

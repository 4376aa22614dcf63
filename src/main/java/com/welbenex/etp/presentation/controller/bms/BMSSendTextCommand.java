package com.welbenex.etp.presentation.controller.bms;

/**
 * Properties required to process the <code>SEND TEXT, SEND TEXT MAPPED, and SEND
 * TEXT NOEDIT</code> command.
 *
 */
public class BMSSendTextCommand extends BMSSendControlCommand
{
	/**
	 * Both type flags are fixed at construction and have no setters.
	 */
	private boolean isMappedType; 
	private boolean isNoEditType;
	private String fmhparm;
	/**
	 * Held as a String, while header and trailer are byte arrays. length is stored separately and
	 * is not checked against from.length().
	 */
	private String from;
	private int length;
	private boolean nleom;
	private int justify;
	private byte[] header;
	private byte[] trailer;
	
	BMSSendTextCommand()
	{
		// With both flags false, this builds a plain SEND TEXT and getType returns 6.
		this(false, false);
	}

	/**
	 * Create an instance for a <code>SEND TEXT</code> call.
	 * 
	 * @param isMappedType Specify <code>true</code> when this command is a
	 *                     <code>SEND TEXT MAPPED</code> call.
	 * @param isNoEditType Specify <code>true</code> when this command is a
	 *                     <code>SEND TEXT NOEDIT</code> call.
	 */
	BMSSendTextCommand(boolean isMappedType, boolean isNoEditType)
	{
		this.isMappedType = isMappedType;
		this.isNoEditType = isNoEditType;
	}

	/**
	 * Returns the type of this command.
	 * 
	 * @return One of:<br>
	 *         6 for <code>SEND TEXT</code> call. <br>
	 *         7 for <code>SEND TEXT MAPPED</code> call. <br>
	 *         8 for <code>SEND TEXT NOEDIT</code> call. <br>
	 */
	public int getType()
	{
		// The mapped flag is tested first. An instance built with both flags true therefore
		// reports 7, not 8.
		if (isMappedType())
			return 7;
		else if (isNoEditType())
			return 8;
		else
			return 6;
	}

	/**
	 * Indicates whether this instance is for the <code>SEND TEXT MAPPED</code>
	 * call.
	 * 
	 * @return Returns <code>true</code> if this instance represents the <code>SEND
	 *         TEXT MAPPED</code> call. Otherwise, <code>false</code>.
	 */
	public boolean isMappedType()
	{
		return this.isMappedType;
	}

	/**
	 * Indicates whether this instance is for the <code>SEND TEXT NOEDIT</code>
	 * call.
	 * 
	 * @return Returns <code>true</code> if this instance represents the <code>SEND
	 *         TEXT NOEDIT</code> call. Otherwise, <code>false</code>.
	 */
	public boolean isNoEditType()
	{
		return this.isNoEditType;
	}

	/**
	 * Initializes this object.
	 * 
	 * @param from     The data to be sent
	 * @param length   The length of the data
	 * @param nleom    Set to <code>true</code> if NLEOM option was specified.
	 *                 Otherwise, set to <code>false</code>
	 * @param justify  The justification option
	 * @param header   The byte array containing the header, if the HEADER option
	 *                 was specified. Otherwise, <code>null</code>
	 * @param trailer  The byte array containing the trailer, if the TRAILER option
	 *                 was specified. Otherwise, <code>null</code>
	 * @param fmhparm  The Function Management Header Parameter (from FMHPARM)
	 */
	public void initText(String from, int length, boolean nleom, int justify, byte[] header, byte[] trailer,
			String fmhparm)
	{
		// Only the text fields are set here. The inherited control fields and the type flags keep
		// their current values, so initControl is a separate step. header and trailer are stored
		// by reference.
		this.from = from;
		this.length = length;
		this.nleom = nleom;
		this.justify = justify;
		this.header = header;
		this.trailer = trailer;
		this.fmhparm = fmhparm;
	}

	/**
	 * Returns the Function Management Header Parameter (from <code>FMHPARM</code>).
	 * 
	 * @return FMHPARM
	 */
	public String getFmhParm()
	{
		return this.fmhparm;
	}

	/**
	 * Sets the value of the Function Management Header Parameter (from
	 * <code>FMHPARM</code>).
	 * 
	 * @param fmhparm FMHPARM
	 */
	public void setFmhParm(String fmhparm)
	{
		this.fmhparm = fmhparm;
	}

	/**
	 * Returns the data to be sent.
	 * 
	 * @return The data values.
	 */
	public String getFrom()
	{
		return this.from;
	}

	/**
	 * Sets the data to be sent.
	 * 
	 * @param from The data values. (Could be null)
	 */
	public void setFrom(String from)
	{
		this.from = from;
	}

	/**
	 * Returns the length of the data.
	 * 
	 * @return length of the data
	 */
	public int getLength()
	{
		return this.length;
	}

	/**
	 * Sets the length of the data.
	 * 
	 * @param length The length of the data.
	 */
	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * Returns whether or not the NLEOM option was specified.
	 * 
	 * @return Returns <code>true</code> if NLEOM option was specified.
	 *         Otherwise, <code>false</code>
	 */
	public boolean isNlEom()
	{
		return this.nleom;
	}

	/**
	 * Sets whether the NLEOM option was specified for this <code>SEND TEXT</code>.
	 * 
	 * @param nleom <code>true</code> if NLEOM option was specified.
	 *              Otherwise, <code>false</code>
	 */
	public void setNlEom(boolean nleom)
	{
		this.nleom = nleom;
	}

	/**
	 * Returns the justification option.
	 * 
	 * @return The justification
	 */
	public int getJustify()
	{
		return this.justify;
	}

	/**
	 * Sets the justification option.
	 * 
	 * @param justify The justification
	 */
	public void setJustify(int justify)
	{
		this.justify = justify;
	}

	/**
	 * Returns the byte array indicating the header for the send, if the HEADER
	 * option was specified.
	 * 
	 * @return The header data for the send
	 */
	public byte[] getHeader()
	{
		return this.header;
	}

	/**
	 * Sets the byte array indicating the header for the send.
	 * 
	 * @param header The header data for the send.
	 */
	public void setHeader(byte[] header)
	{
		this.header = header;
	}

	/**
	 * Returns the byte array indicating the trailer for the send, if the TRAILER
	 * option was specified.
	 * 
	 * @return The trailer data for the send.
	 */
	public byte[] getTrailer()
	{
		return this.trailer;
	}

	/**
	 * Sets the byte array indicating the trailer for the send.
	 * 
	 * @param trailer The trailer data for the send.
	 */
	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

}

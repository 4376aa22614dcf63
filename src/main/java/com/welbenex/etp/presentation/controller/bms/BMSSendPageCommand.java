package com.welbenex.etp.presentation.controller.bms;

/**
 * Properties required to process the <code>SEND PAGE</code> command.
 *
 */
public class BMSSendPageCommand implements BMSSendCommand
{
	/**
	 * This class stands apart from BMSSendControlCommand, so a page command carries no cursor,
	 * erase, control or partition settings.
	 */
	private int autopage;
	private String fmhparm;
	private boolean last;
	/**
	 * Defaults to 0 until init or setMode assigns it.
	 */
	private int mode;
	private boolean operpurge;
	private boolean release;
	private boolean retain;
	private byte[] trailer;
	private String transid;

	/**
	 * Package-private. All fields keep their Java defaults (0, false, null) until init runs.
	 */
	BMSSendPageCommand()
	{
	}

	/**
	 * Returns the type of this command.
	 * 
	 * @return Always 4 (send page type).
	 */
	public int getType()
	{
		// 4 keeps page commands apart from the control (1), map (2, 3) and text (6 to 8) codes.
		return 4;
	}

	/**
	 * Initializes the properties of this command.
	 * 
	 * @param release  Set to <code>true</code> if <code>RELEASE</code> option is
	 *                 specified. Otherwise, set to <code>false</code>.
	 * @param retain   Set to <code>true</code> if <code>RETAIN</code> option is
	 *                 specified. Otherwise, set to <code>false</code>.
	 * @param transid  The transaction identifier to start if
	 *                 <code>RELEASE</code> option is specified.
	 * @param trailer  The trailer
	 * @param autopage The value of the autopage option
	 * @param operpurge Set to <code>true</code> if <code>OPERPURGE</code> option is
	 *                 specified. Otherwise, set to <code>false</code>.
	 * @param fmhparm  Function Management Header Parameter
	 * @param mode     Spool-level overlay operation.
	 * @param last    Set to <code>true</code> if <code>LAST</code> option is
	 *                 specified. Otherwise, set to <code>false</code>.
	 */
	public void init(boolean release, boolean retain, String transid, byte[] trailer, int autopage, boolean operpurge,
			String fmhparm, int mode, boolean last)
	{
		// All nine fields are overwritten on each call. transid is stored whether or not release
		// is true, so a caller must check isRelease before acting on it. trailer is kept by
		// reference, not copied.
		this.release = release;
		this.retain = retain;
		this.transid = transid;
		this.trailer = trailer;
		this.autopage = autopage;
		this.operpurge = operpurge;
		this.fmhparm = fmhparm;
		this.mode = mode;
		this.last = last;
	}

	/**
	 * Returns the autopage value.
	 * 
	 * @return The autopage value
	 */
	public int getAutopage()
	{
		return this.autopage;
	}

	/**
	 * Sets the autopage value.
	 * 
	 * @param autopage The autopage value
	 */
	public void setAutopage(int autopage)
	{
		this.autopage = autopage;
	}

	/**
	 * Returns the Function Management Header Parameter.
	 * 
	 * @return FMHPARM value
	 */
	public String getFmhParm()
	{
		return this.fmhparm;
	}

	/**
	 * Sets the value of the Function Management Header Parameter.
	 * 
	 * @param fmhparm Function Management Header Parameter
	 */
	public void setFmhParm(String fmhparm)
	{
		this.fmhparm = fmhparm;
	}

	/**
	 * Indicates whether the <code>LAST</code> option was specified.
	 * 
	 * @return Returns <code>true</code> if the <code>LAST</code> option was
	 *         specified. Otherwise, <code>false</code>
	 */
	public boolean isLast()
	{
		return this.last;
	}

	/**
	 * Sets the value indicating whether the <code>LAST</code> option was
	 * specified.
	 * 
	 * @param last <code>true</code> if the <code>LAST</code> option was
	 *             specified; otherwise, <code>false</code>
	 */
	public void setLast(boolean last)
	{
		this.last = last;
	}

	/**
	 * Returns the overlay mode to control overlay spooled files addressed to the
	 * same <code>session</code>.
	 * 
	 * @return The overlay mode
	 */
	public int getMode()
	{
		return this.mode;
	}

	/**
	 * Sets the overlay mode per the <code>SEND PAGE</code> command.
	 * 
	 * @param mode The overlay mode
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Returns whether the <code>OPERPURGE</code> option was specified.
	 * 
	 * @return Returns <code>true</code> if the <code>OPERPURGE</code> option was
	 *         specified. Otherwise, <code>false</code>
	 */
	public boolean isOperPurge()
	{
		return operpurge;
	}

	/**
	 * Sets whether the <code>OPERPURGE</code> option was specified.
	 * 
	 * @param operpurge <code>true</code> if the <code>OPERPURGE</code> option was
	 *                  specified. Otherwise, <code>false</code>
	 */
	public void setOperPurge(boolean operpurge)
	{
		this.operpurge = operpurge;
	}

	/**
	 * Returns whether the <code>RELEASE</code> option was specified.
	 * 
	 * @return Returns <code>true</code> if <code>RELEASE</code> option is specifed.
	 *         Otherwise, <code>false</code>
	 */
	public boolean isRelease()
	{
		return this.release;
	}

	/**
	 * Sets whether the <code>RELEASE</code> option was specified per the
	 * <code>SEND PAGE</code> command.
	 * 
	 * @param release <code>true</code> if the <code>RELEASE</code> option was
	 *                specified. Otherwise, <code>false</code>
	 */
	public void setRelease(boolean release)
	{
		this.release = release;
	}

	/**
	 * Returns the indicator that the application program retains control of the
	 * terminal.
	 * 
	 * @return Returns <code>true</code> if the <code>RETAIN</code> option was
	 *         specified. Otherwise, <code>false</code>
	 */
	public boolean isRetain()
	{
		return this.retain;
	}

	/**
	 * Sets the control of the terminal by the application per the
	 * <code>SEND PAGE</code> command.
	 * 
	 * @param retain <code>true</code> if the <code>RETAIN</code> option was
	 *               specified. Otherwise, <code>false</code>
	 */
	public void setRetain(boolean retain)
	{
		this.retain = retain;
	}

	/**
	 * Returns the trailer per the <code>SEND PAGE</code> command.
	 * 
	 * @return The area containing the trailer.
	 */
	public byte[] getTrailer()
	{
		// Returns the stored array itself, so changes to it affect this command.
		return this.trailer;
	}

	/**
	 * Sets the trailer value of the <code>SEND PAGE</code> command.
	 * 
	 * @param trailer The area containing the trailer.
	 */
	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

	/**
	 * Returns the transaction identifier to start if <code>RELEASE</code>
	 * option is specified.
	 * 
	 * @return If <code>RELEASE</code> option is specified, the
	 *         transaction identifier to start.
	 */
	public String getTransId()
	{
		return this.transid;
	}

	/**
	 * Sets the value of the transaction identifier to start if
	 * <code>RELEASE</code> option is specified.
	 * 
	 * @param transid The transaction identifier
	 */
	public void setTransId(String transid)
	{
		this.transid = transid;
	}
}

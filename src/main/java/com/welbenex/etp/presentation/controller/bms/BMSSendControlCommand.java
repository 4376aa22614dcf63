package com.welbenex.etp.presentation.controller.bms;

/**
 * Command to initialize control-related properties for
 * <code>SEND CONTROL, SEND TEXT</code> and <code>SEND MAP</code>.
 *
 */
public class BMSSendControlCommand implements BMSSendCommand
{
	/**
	 * Every field stays at its Java default until an initControl overload or a setter runs, except
	 * cursor.
	 */
	protected boolean accum;
	protected String actpartn;
	protected int ctrl;
	/**
	 * -1 means the cursor is unused. A command that was never initialized reports -1, but every
	 * initControl overload overwrites it with the caller's value.
	 */
	protected int cursor = -1;
	protected int erase;
	protected boolean formfeed;
	protected String ldc;
	protected int mode;
	protected byte[] msr;
	protected String outpartn;
	protected String reqid;

	/**
	 * Package-private, so instances are created only from within this package and start with the
	 * defaults above.
	 */
	BMSSendControlCommand()
	{
	}
	
	/**
	 * Returns the type of this command.
	 * 
	 * @return Always 1 (send control type).
	 */
	public int getType()
	{
		// Subclasses override this with their own codes (2 or 3 for SEND MAP, 6 to 8 for SEND
		// TEXT), so 1 is reported only by a plain control command.
		return 1;
	}

	/**
	 * Initializes the cursor position, formfeed indicator, erase option and
	 * control option.
	 * 
	 * @param cursor     The absolute position in the data stream of the cursor.
	 * @param formfeed   Set to <code>true</code> to advance the cursor to the
	 *                   beginning of the next page or panel. Otherwise,
	 *                   <code>false</code>
	 * @param erase      Erase option, per the <code>ERASE</code> options of
	 *                   the <code>SEND CONTROL</code> command.
	 * @param ctrl       Control option, per the <code>FREEKB</code>,
	 *                   <code>FRSET</code> and <code>ALARM</code> options.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl)
	{
		// This overload is not a partial update. It also resets MSR, LDC, both partition names and
		// the request id to null, accumulation to false and mode to 0, discarding anything set
		// earlier.
		initControl(cursor, formfeed, erase, ctrl, null, null, null, null, false, 0, null);
	}

	/**
	 * Initializes the cursor position, formfeed indicator, erase option, control
	 * option, MSR, logical device code (LDC), original and actual named partitions.
	 * 
	 * @param cursor   The absolute position in the data stream of the cursor.
	 * @param formfeed Set to <code>true</code> to advance the cursor to the
	 *                 beginning of the next page or panel. Otherwise,
	 *                 <code>false</code>
	 * @param erase    Erase option, per the <code>ERASE</code> options of the
	 *                 <code>SEND CONTROL</code> command.
	 * @param ctrl     Control option, per the <code>FREEKB</code>,
	 *                 <code>FRSET</code> and <code>ALARM</code> options.
	 * @param msr      Modify Selector Reset (MSR) control bytes.
	 * @param ldc      The logical device code.
	 * @param outpartn The 1- to 4-byte name of an output active partition.
	 * @param actpartn The 1- to 4-byte name of an active partition.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc, String outpartn,
			String actpartn)
	{
		// Like the shorter overload, this one resets accumulation to false, mode to 0 and the
		// request id to null, whatever they held before.
		initControl(cursor, formfeed, erase, ctrl, msr, ldc, outpartn, actpartn, false, 0, null);
	}

	/**
	 * Initializes the cursor position, formfeed indicator, erase option, control
	 * option, MSR, logical device code (LDC), original and actual named partitions,
	 * accumulation, overlay mode and request identifier.
	 * 
	 * @param cursor     The absolute position in the data stream of the cursor.
	 * @param formfeed   Set to <code>true</code> to advance the cursor to the
	 *                   beginning of the next page or panel. Otherwise,
	 *                   <code>false</code>
	 * @param erase      Erase option, per the <code>ERASE</code> options of the
	 *                   <code>SEND CONTROL</code> command.
	 * @param ctrl       Control option, per the <code>FREEKB</code>,
	 *                   <code>FRSET</code> and <code>ALARM</code> options.
	 * @param msr        Modify Selector Reset (MSR) control bytes.
	 * @param ldc        The logical device code.
	 * @param outpartn   The 1- to 4-byte name of an output active partition.
	 * @param actpartn   The 1- to 4-byte name of an active partition.
	 * @param accum      Set to <code>true</code> if command-level accumulation is
	 *                   requested. Otherwise, <code>false</code>
	 * @param mode       Spool-level overlay operation.
	 * @param reqid      The identifier of the route request definition
	 *                   for this spooled file.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc, String outpartn,
			String actpartn, boolean accum, int mode, String reqid)
	{
		// Every field is assigned here, so the result does not depend on earlier state. The msr
		// array is stored by reference, so later changes the caller makes to it show through
		// getMSR.
		this.cursor = cursor;
		this.formfeed = formfeed;
		this.erase = erase;
		this.ctrl = ctrl;
		this.msr = msr;
		this.ldc = ldc;
		this.outpartn = outpartn;
		this.actpartn = actpartn;
		this.accum = accum;
		this.mode = mode;
		this.reqid = reqid;
	}

	/**
	 * Returns the command-level accumulation indicator of the spooled file.
	 * 
	 * @return Returns <code>true</code> if command-level accumulation is requested.
	 *         Otherwise, <code>false</code>
	 */
	public boolean isAccumulate()
	{
		return this.accum;
	}
	
	/**
	 * Sets the command-level accumulation indicator of the spooled file.
	 */
	public void setAccumulate(boolean accum)
	{
		this.accum = accum;
	}

	/**
	 * Returns the name of the partition that is to be activated.
	 * 
	 * @return partition name
	 */
	public String getPartitionToActivate()
	{
		return this.actpartn;
	}

	/**
	 * Sets the name of the partition that is to be activated.
	 * 
	 * @param actpartn partition name
	 */
	public void setPartitionToActivate(String actpartn)
	{
		this.actpartn = actpartn;
	}

	/**
	 * Returns the control option specified by the <code>SEND CONTROL</code> command
	 * 
	 * @return The control option
	 */
	public int getControlCode()
	{
		return this.ctrl;
	}

	/**
	 * Sets the control code options per the <code>SEND CONTROL</code> command.
	 * 
	 * @param ctrl The control option
	 */
	public void setControlCode(int ctrl)
	{
		this.ctrl = ctrl;
	}

	/**
	 * Returns the position of the cursor per the <code>SEND CONTROL</code> command.
	 * 
	 * @return Absolute position of the cursor or -1 if cursor is unused.
	 */
	public int getCursor()
	{
		return this.cursor;
	}

	/**
	 * Sets the cursor position per the <code>SEND CONTROL</code> command.
	 * 
	 * @param cursor Absolute position of the cursor or -1 if cursor is unused.
	 */
	public void setCursor(int cursor)
	{
		this.cursor = cursor;
	}

	/**
	 * Returns the erase option as last assigned, or 0 if it was never set.
	 */
	public int getErase()
	{
		return this.erase;
	}

	/**
	 * Sets the erase option for the <code>SEND CONTROL</code> command.
	 * 
	 * @param erase The erase option
	 */
	public void setErase(int erase)
	{
		this.erase = erase;
	}

	/**
	 * Returns the cursor position per the <code>FORMFEED</code> option of the
	 * <code>SEND CONTROL</code> command.
	 * 
	 * @return <code>true</code> if the cursor is to be set to the beginning of the
	 *         next page or panel, otherwise <code>false</code>
	 */
	public boolean isFormfeed()
	{
		return this.formfeed;
	}

	/**
	 * Sets the formfeed indicator for the <code>SEND CONTROL</code> command
	 * 
	 * @param formfeed <code>true</code> to advance the cursor to the beginning of
	 *                 the next page or panel. Otherwise, <code>false</code>
	 */
	public void setFormfeed(boolean formfeed)
	{
		this.formfeed = formfeed;
	}

	/**
	 * Returns the logical device code (LDC).
	 * 
	 * @return The LDC or <code>null</code> if LDC is not specified
	 */
	public String getLogicalDeviceCode()
	{
		return this.ldc;
	}

	/**
	 * Sets the logical device code (LDC) for the <code>SEND
	 * CONTROL</code> command.
	 * 
	 * @param ldc The logical device code
	 */
	public void setLogicalDeviceCode(String ldc)
	{
		this.ldc = ldc;
	}

	/**
	 * Returns the overlay mode to control overlay spooled files addressed to the
	 * same <code>session</code>
	 * 
	 * @return The overlay mode
	 */
	public int getMode()
	{
		return this.mode;
	}

	/**
	 * Sets the overlay mode per the <code>SEND CONTROL</code> command.
	 * 
	 * @param mode The overlay mode
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Returns the byte array representing Modify Selector Reset (MSR) control
	 * bytes.
	 * 
	 * @return The MSR control bytes
	 */
	public byte[] getMSR()
	{
		// Returns the stored array itself, not a copy, so writing into it changes this command.
		return this.msr;
	}

	/**
	 * Sets the MSR control bytes for the <code>SEND CONTROL</code> command
	 * 
	 * @param msr Modify Selector Reset (MSR) control bytes.
	 */
	public void setMSR(byte[] msr)
	{
		this.msr = msr;
	}

	/**
	 * Returns the 1- to 4-byte name of an original partition.
	 * 
	 * @return The 1- to 4-byte name of an original partition
	 */
	public String getOutPartition()
	{
		return this.outpartn;
	}

	/**
	 * Sets the 1- to 4-byte name of an original partition per the
	 * <code>SEND CONTROL</code> command.
	 * 
	 * @param outpartn The 1- to 4-byte name of an original partition
	 */
	public void setOutPartition(String outpartn)
	{
		this.outpartn = outpartn;
	}

	/**
	 * Returns the identifier of the route request definition for this
	 * spooled file.
	 * 
	 * @return identifier of the route request definition
	 */
	public String getReqId()
	{
		return this.reqid;
	}

	/**
	 * Sets the identifier of the route request definition for this
	 * spooled file per the <code>SEND CONTROL</code> command.
	 * 
	 * @param reqid The identifier of the route request definition
	 *              associated with this spooled file.
	 */
	public void setReqId(String reqid)
	{
		this.reqid = reqid;
	}
}

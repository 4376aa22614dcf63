package com.welbenex.etp.presentation.controller.bms;

/**
 * Properties required to process the <code>SEND MAP</code> command.
 *
 */
public class BMSSendMapCommand extends BMSSendControlCommand
{
	/**
	 * Fixed at construction and has no setter. It alone decides whether getType returns 2 or 3.
	 */
	private boolean isMappingDevType;
	private boolean implydata;
	private boolean dataonly;
	private String fmhparm;
	private byte[] from;
	/**
	 * Kept independently of from. Nothing here checks it against from.length, and from may be
	 * null.
	 */
	private int length;
	private boolean maponly;
	private String mappingdev;
	private String mapset;
	private String name;
	private boolean nleom;
	private boolean noflush;

	/**
	 * Create an instance that is not a mapping device type. 
	 */
	BMSSendMapCommand()
	{
		// A plain SEND MAP: getType returns 2 regardless of any mapping device name set later.
		this(false);
	}

	/**
	 * @param isMappingDevType flag indicating whether this instance is a mapping device type
	 */
	BMSSendMapCommand(boolean isMappingDevType)
	{
		this.isMappingDevType = isMappingDevType;
	}

	/**
	 * Returns the type of this command.
	 * 
	 * @return 3 for mapping device type, otherwise 2 for traditional BMS call.
	 */
	public int getType()
	{
		// The type comes from the constructor flag only. Passing a mappingdev to initMap, or
		// clearing it with setMappingDev, does not change the value returned here.
		if (isMappingDevType())
			return 3;
		else
			return 2;
	}

	/**
	 * Initializes the properties of this command.
	 * 
	 * @param name     The name of the map
	 * @param mapset   The name of the mapset that contains the named map
	 * @param from     The data area containing data to be mapped
	 * @param length   The length of the data to be mapped
	 * @param maponly  Set to <code>true</code> if MAPONLY option was specified.
	 *                 Otherwise, set to <code>false</code>
	 * @param dataonly Set to <code>true</code> for only output data to be mapped.
	 *                 Otherwise, set to <code>false</code>
	 * @param implydata Set to <code>true</code> if IMPLYDATA option was specified. Otherwise,
	 *                  set to <code>false</code>
	 */
	public void initMap(String name, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata)
	{
		// The shorter overloads are not partial updates. Each one resets every option it omits:
		// mappingdev and fmhparm to null, nleom and noflush to false.
		initMap(name, mapset, from, length, maponly, dataonly, implydata, null, false, null, false);
	}

	/**
	 * Initializes the properties of this command for a mapping device type.
	 * 
	 * @param name       The name of the map
	 * @param mapset     The name of the mapset that contains the named map
	 * @param from       The data area containing data to be mapped
	 * @param length     The length of the data to be mapped
	 * @param maponly    Set to <code>true</code> if MAPONLY option was specified.
	 *                   Otherwise, set to <code>false</code>
	 * @param dataonly   Set to <code>true</code> for only output data to be mapped.
	 *                   Otherwise, set to <code>false</code>
	 * @param implydata  Set to <code>true</code> if IMPLYDATA option was specified. Otherwise,
	 *                   set to <code>false</code>
	 * @param mappingdev The name of the mapping device
	 */
	public void initMap(String name, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev)
	{
		// Resets nleom and noflush to false and fmhparm to null, in addition to setting the map
		// fields.
		initMap(name, mapset, from, length, maponly, dataonly, implydata, mappingdev, false, null, false);
	}

	/**
	 * Initializes the properties of this command.
	 * 
	 * @param name       The name of the map
	 * @param mapset     The name of the mapset that contains the named map
	 * @param from       The data area containing data to be mapped
	 * @param length     The length of the data to be mapped
	 * @param maponly    Set to <code>true</code> if MAPONLY option was specified.
	 *                   Otherwise, set to <code>false</code>
	 * @param dataonly   Set to <code>true</code> for only output data to be mapped.
	 *                   Otherwise, set to <code>false</code>
	 * @param implydata  Set to <code>true</code> if IMPLYDATA option was specified. Otherwise,
	 *                   set to <code>false</code>
	 * @param mappingdev The name of the mapping device
	 * @param nleom      Set to <code>true</code> if NLEOM option was specified. Otherwise, set
	 *                   to <code>false</code>
	 * @param fmhparm    The Function Management Header Parameter (from FMHPARM)
	 * 
	 */
	public void initMap(String name, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev, boolean nleom, String fmhparm)
	{
		// Resets noflush to false even if setNoFlush(true) was called earlier.
		initMap(name, mapset, from, length, maponly, dataonly, implydata, mappingdev, nleom, fmhparm, false);
	}

	/**
	 * Initializes the properties of this command.
	 * 
	 * @param name       The name of the map
	 * @param mapset     The name of the mapset that contains the named map
	 * @param from       The data area containing data to be mapped
	 * @param length     The length of the data to be mapped
	 * @param maponly    Set to <code>true</code> if MAPONLY option was specified.
	 *                   Otherwise, set to <code>false</code>
	 * @param dataonly   Set to <code>true</code> for only output data to be mapped.
	 *                   Otherwise, set to <code>false</code>
	 * @param implydata  Set to <code>true</code> if IMPLYDATA option was specified.
	 *                   Otherwise, set to <code>false</code>
	 * @param mappingdev The name of the mapping device (is null if not a
	 *                   mapping device type)
	 * @param nleom      Set to <code>true</code> if NLEOM option was specified.
	 *                   Otherwise, set to <code>false</code>
	 * @param fmhparm    The Function Management Header Parameter (from FMHPARM)
	 * @param noflush    Set to <code>true</code> if NOFLUSH option was specified.
	 *                   Otherwise, set to <code>false</code>
	 */
	public void initMap(String name, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev, boolean nleom, String fmhparm, boolean noflush)
	{
		// Only the map fields are assigned. The control fields inherited from
		// BMSSendControlCommand (cursor, erase, ctrl and the rest) are left as they were and need
		// their own initControl call. The from array is stored by reference.
		this.name = name;
		this.mapset = mapset;
		this.from = from;
		this.length = length;
		this.maponly = maponly;
		this.dataonly = dataonly;
		this.implydata = implydata;
		this.mappingdev = mappingdev;
		this.nleom = nleom;
		this.fmhparm = fmhparm;
		this.noflush = noflush;
	}
	
	/**
	 * Indicates whether this instance is a mapping device type.
	 * 
	 * @return Returns <code>true</code> if this instance is a mapping device type. Otherwise,
	 *         <code>false</code>.
	 */
	public boolean isMappingDevType()
	{
		return this.isMappingDevType;
	}

	/**
	 * Indicates whether only the output data is to be mapped.
	 * 
	 * @return Returns <code>true</code> if DATAONLY option was specified.
	 *         Otherwise, <code>false</code>.
	 */
	public boolean isDataOnly()
	{
		return this.dataonly;
	}

	/**
	 * Sets the value indicating whether only the output data is to be mapped.
	 * 
	 * @param dataonly <code>true</code> if DATAONLY option was specified.
	 *                 Otherwise, <code>false</code>.
	 */
	public void setDataOnly(boolean dataonly)
	{
		this.dataonly = dataonly;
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
	 * The data area containing data to be mapped.
	 * 
	 * @return The data area containing data to be mapped
	 */
	public byte[] getFrom()
	{
		// Returns the stored array, not a copy.
		return this.from;
	}

	/**
	 * Sets the value of the data area containing data to be mapped.
	 * 
	 * @param from The data area containing data to be mapped
	 */
	public void setFrom(byte[] from)
	{
		this.from = from;
	}

	/**
	 * Returns the length of data to be mapped.
	 * 
	 * @return length of data to be mapped
	 */
	public int getLength()
	{
		return this.length;
	}

	/**
	 * Sets the length of data to be mapped.
	 * 
	 * @param length length of data to be mapped
	 */
	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * Returns the value indicating whether the MAPONLY option was specified.
	 * 
	 * @return <code>true</code> if MAPONLY option was specified. Otherwise,
	 *         <code>false</code>.
	 */
	public boolean isMapOnly()
	{
		return this.maponly;
	}

	/**
	 * Sets the value indicating whether the MAPONLY option was specified.
	 * 
	 * @param maponly <code>true</code> if MAPONLY option was specified.
	 *                Otherwise, <code>false</code>.
	 */
	public void setMapOnly(boolean maponly)
	{
		this.maponly = maponly;
	}

	/**
	 * Returns the name of the mapping device
	 * 
	 * @return The name of the mapping device
	 */
	public String getMappingDev()
	{
		return this.mappingdev;
	}

	/**
	 * Sets the name of the mapping device
	 * 
	 * @param mappingdev The name of the mapping device
	 */
	public void setMappingDev(String mappingdev)
	{
		this.mappingdev = mappingdev;
	}

	/**
	 * Returns the name of the mapset that contains the named map
	 * 
	 * @return The name of the mapset that contains the named map
	 */
	public String getMapSet()
	{
		return this.mapset;
	}

	/**
	 * Sets the name of the mapset that contains the named map
	 * 
	 * @param mapset mapset name
	 */
	public void setMapSet(String mapset)
	{
		this.mapset = mapset;
	}

	/**
	 * Returns the name of the named map.
	 * 
	 * @return The name of the named map
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Sets the value of the named map.
	 * 
	 * @param name The name of the map
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * True if the NLEOM option was specified for this SEND MAP. Otherwise false.
	 */
	public boolean isNlEom()
	{
		return this.nleom;
	}

	/**
	 * Sets whether the NLEOM option was specified for this <code>SEND MAP</code>.
	 * 
	 * @param nleom <code>true</code> if NLEOM option was specified.
	 *              Otherwise, <code>false</code>
	 */
	public void setNlEom(boolean nleom)
	{
		this.nleom = nleom;
	}

	/**
	 * Returns whether or not temporary write operation is supressed for this command
	 * 
	 * @return Returns <code>true</code> if temporary write operation is supressed
	 *         (NOFLUSH option specified).
	 */
	public boolean isNoFlush()
	{
		return this.noflush;
	}

	/**
	 * Sets the value indicating whether or not temporary write operation is supressed.
	 * 
	 * @param noflush <code>true</code> if temporary write operation is supressed
	 *                (NOFLUSH option specified).
	 */
	public void setNoFlush(boolean noflush)
	{
		this.noflush = noflush;
	}

	/**
	 * Returns whether the IMPLYDATA option was specified.
	 * 
	 * @return <code>true</code> if IMPLYDATA option was specified. Otherwise,
	 *         <code>false</code>.
	 */
	public boolean isImplydata()
	{
		return this.implydata;
	}

	/**
	 * Sets the value indicating whether the IMPLYDATA option was specified.
	 * 
	 * @param implydata <code>true</code> if IMPLYDATA option was specified.
	 *                  Otherwise, <code>false</code>.
	 */
	public void setImplydata(boolean implydata)
	{
		this.implydata = implydata;
	}
}

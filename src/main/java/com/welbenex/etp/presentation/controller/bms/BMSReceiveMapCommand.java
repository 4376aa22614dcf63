/*
 * Holds the options of a receive-map command: the map and map set names, and either a terminal
 * source (with ASIS flag and input partition) or a byte-array source with a length. Each initMap
 * overload picks one source and resets some fields of the other mode, while the setters change
 * single options with no reset. The mapping-device flag is fixed at construction and selects the
 * type code.
 */
package com.welbenex.etp.presentation.controller.bms;

public class BMSReceiveMapCommand implements
		BMSReceiveCommand {

	private boolean isMappingDevType;
	private byte[] from;
	private String inpartn;
	private int length;
	private String mappingdev;
	private String mapset;
	private String name;
	/**
	 * The terminal source is the default until the byte-array initMap is called.
	 */
	private boolean terminal = true;
	private boolean asis;

	BMSReceiveMapCommand() {
		this(false);
	}
	
	BMSReceiveMapCommand(boolean isMappingDevType) {
		this.isMappingDevType = isMappingDevType;
	}
	
	// Command type code: 18 for RECEIVE MAP MAPPINGDEV, 17 for RECEIVE MAP.
	@Override
	public int getType() {
		if (this.isMappingDevType()) {
			return 18;
		} else {
			return 17;
		}
	}
	
    /**
     * Switches to the terminal source. from and length are not cleared, so values from an earlier
     * byte-array init stay readable.
     */
    public void initMap(String name, String mapset, boolean asis, String partition) {
    	this.name = name;
    	this.mapset = mapset;
   		this.terminal = true;
   		this.asis = asis;
    	this.inpartn = partition;
    }
    
    /**
     * Switches to the byte-array source, clears ASIS and the input partition, and stores the array
     * reference as given.
     */
    public void initMap(String name, String mapset, byte[] from, int length) {
    	this.name = name;
    	this.mapset = mapset;
   		this.from = from;
   		this.length = length;
   		this.terminal = false;
   		this.asis = false;
   		this.inpartn = null;
   }
	
	public boolean isMappingDevType() {
		return isMappingDevType;
	}

	public byte[] getFrom() {
		return from;
	}

	public void setFrom(byte[] from) {
		this.from = from;
	}

	public String getInPartition() {
		return this.inpartn;
	}

	public void setInPartition(String partition) {
		this.inpartn = partition;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Neither initMap overload sets this; it changes only through setMappingDev.
	 */
	public String getMappingDev() {
		return this.mappingdev;
	}
	
	public void setMappingDev(String mappingdev) {
		this.mappingdev = mappingdev;
	}
	
	public String getMapSet() {
		return this.mapset;
	}

	public void setMapSet(String mapset) {
		this.mapset = mapset;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTerminal() {
		return this.terminal;
	}

	public void setTerminal(boolean isTerminal) {
		this.terminal = isTerminal;
	}
	
	public boolean isASIS() {
		return this.asis;
	}

	public void setASIS(boolean asis) {
		this.asis = asis;
	}


}

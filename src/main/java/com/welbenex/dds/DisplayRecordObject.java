package com.welbenex.dds;

import java.util.Hashtable;
import java.util.Vector;

/** 
 * Capture the information for a single DDS Screen Format in a form readable by this DDS parser. 
 ***/ 
 
/****
The information for a display record comes from the DDS Screen Format and its fields,
and from the DDS Display File that contains this Screen Format.
The setFieldsAndInitialize() method:
 a) loops through all fields on the ScreenFormat
 	Sets Input and Output buffer offsets
    Assigns response indicators
 	Collects option indicators of the fields and their statements
 b) sets the field array
 */

public class DisplayRecordObject implements DisplayObject {
	public static final boolean debugMode = false;
	private static final void debug(String s){System.out.println("DisplayRecordObject: "+s);}
	
	public static final int DEFAULT_TYPE = 0;
	public static final int MENUBAR_TYPE = 1;
	public static final int WINDOW_TYPE = 2;
	public static final int PULLDOWN_TYPE = 3;
	
	
	// properties of this object  ===============================================
	protected DisplayFileObject displayFileObject = null;
	protected DDSRecord ddsRecord = null;
	protected DisplayFieldObject[] displayFieldObjects = null;
	protected Vector<Integer> responseIndicators = null;
	protected Vector<Integer> optionIndicators = null;
	
    // counters for priority of a record object and reference counter
    protected static final int MAX_PRIORITY = 500000;
    protected int priority = 0;
    protected int referenceCount = 0;
    
	//The following are properties of this DisplayRecordObject.
	//Most can be restricted by an indicator, 
	//so there is no guarantee that they will be set in a given object.
	//The conditioned ones are kept as Vectors of ConditionedProperty objects.
	//Hashtable holding the conditioned properties, keyed by property name
	Hashtable<String, Vector<ConditionedProperty>> properties = null;
	
	/**
	 * Create a DisplayRecordObject based on a given DisplayFileObject
	 */
	public DisplayRecordObject(DisplayFileObject ddf, DDSRecord rec) {
		// Both references are kept as given. Field layout and indicators stay empty until
		// setFieldsAndInitialize is called.
		displayFileObject = ddf;
		ddsRecord = rec;
	}
	
	/************************************/
	/**                                **/
	/**	    Properties methods          **/
	/**                                **/
	/************************************/

	/**
	 * Adds a property for the display record
	 * @param key The key of the ConditionedProperty
	 * @param property the ConditionedProperty
	 */
	public void addConditionedProperty(String key, ConditionedProperty property) {
		Vector Vproperties=null;
		// The table is created on first use. Until then properties stays null, which the lookup
		// treats as having no record properties.
		if(properties==null){
			properties = new Hashtable<String, Vector<ConditionedProperty>>();
		}
		else{
			Vproperties = properties.get(key);
		}
		// Entries under one key accumulate in insertion order and nothing is replaced or
		// deduplicated. Setting the same property twice keeps both conditioned values, and both
		// are returned when their conditions hold.
		if(Vproperties == null){
			Vproperties = new Vector();
			properties.put(key, Vproperties);
		}
		Vproperties.addElement(property);
	}
	
	/**
	 * This is the method for retrieving the list of properties of this display record
	 * The properties are mapped according to a certain set of indicators.
	 * @param key The key of the properties to retrieve
	 * @return An array of properties for the given indicators.
	 */
	public ConditionedProperty[] getConditionedProperties(String key, boolean[] indicators, String context){
		return getConditionedProperties(key, indicators, context,false);
	}
	
	/**
	 * This is the method for retrieving the list of properties of this display record
	 * The properties are mapped according to a certain set of indicators.
	 * @param key The key of the properties to retrieve
	 * @param indicators 
	 * @param context
	 * @param searchDisplayFileFirst True to also include the matching properties of the display file.
	 * @return An array of properties for the given indicators.
	 */
	public ConditionedProperty[] getConditionedProperties(String key, boolean[] indicators, String context, boolean searchDisplayFileFirst){
		// The result lists the matching record properties first, in the order they were added,
		// then any matching display-file properties not already present. The display file is
		// consulted only when the flag is true and it has a property table.
		Vector Vproperties=null, VDisplayFileProperties=null ;
		if(properties!=null)
			Vproperties = properties.get(key);
		if(searchDisplayFileFirst && displayFileObject!=null && displayFileObject.properties!=null)
			VDisplayFileProperties=displayFileObject.properties.get(key);
		// When neither list exists, the method returns null without evaluating any condition.
		if ((Vproperties == null) &&( VDisplayFileProperties==null)){
			return null;
		}
		Vector valuesToExecute = new Vector();
		if(Vproperties!=null){
			for(int i = 0; i<Vproperties.size(); i++){
				ConditionedProperty ncp = (ConditionedProperty)Vproperties.elementAt(i);
				// Every entry is tested against the same indicator array and context, and each one
				// that passes is kept, so several values for one key can be returned together.
				if(ncp.meetsCondition(indicators, context)){
					valuesToExecute.addElement(ncp);
				}
			}
		}
		if(searchDisplayFileFirst && VDisplayFileProperties!=null){
			for(int i = 0; i<VDisplayFileProperties.size(); i++){
				ConditionedProperty ncp = (ConditionedProperty)VDisplayFileProperties.elementAt(i);
				if(ncp.meetsCondition(indicators, context)){
					// contains compares with equals, so a display-file entry equal to a record
					// entry is listed once.
					if(!valuesToExecute.contains(ncp))
						valuesToExecute.addElement(ncp);
				}
			}
		}
		
		// When nothing matches, the result is null rather than an empty array, so every getter
		// built on this method can return null.
		if(valuesToExecute.size()==0)
			return null;
		ConditionedProperty[] retval = new ConditionedProperty[valuesToExecute.size()];
		valuesToExecute.copyInto(retval);
		return retval;
	}
	
	
 	/** Get the response indicators associated with this format object **/
	public Vector<Integer> getResponseIndicators() {
 		return responseIndicators;
 	}
 	
 	
 	/** Add a response indicator to this format object **/
 	 public void addResponseIndicator(int value) {
 		// Duplicates are ignored, so the vector holds each indicator number once, in first-added
 		// order.
 		if (responseIndicators == null)responseIndicators= new Vector(); 
 		 Integer ind = new Integer(value);
 		if( responseIndicators.contains(ind)) return;
 		 responseIndicators.addElement(ind); 	
 
 	 }
 	public void addResponseIndicators(Vector<Integer> ind) {
 		// A null vector leaves the current list as it is, which may itself still be null.
 		if (ind==null) return;
 		try{
 	 		if (responseIndicators == null)responseIndicators= new Vector(); 
 	 	 	for(int i=0;i<ind.size();i++){
 	 	 		Integer inddd =(Integer)ind.elementAt(i);
	 				// Each incoming number is added only if not already present, so merging the
	 				// same list twice changes nothing.
	 				if(!responseIndicators.contains(inddd))responseIndicators.addElement(inddd); 
	 			}
 		}
 		catch(Exception e){
 			
 		}
 	 }
 	/** Get the option indicators associated with this format object **/
	public Vector<Integer> getOptionIndicators() {
 		return optionIndicators;
 	}
 	
 	
 	/** Add an option indicator to this format object **/
 	 public void addOptionIndicator(int value) {
 		// The list is created on first use, so getOptionIndicators returns null until an indicator
 		// has been added.
 		if (optionIndicators == null)optionIndicators= new Vector(); 
 		 Integer ind = new Integer(value);
 		if(optionIndicators.contains(ind)) return;
 		 optionIndicators.addElement(ind); 	
 
 	 }
 	public void addOptionIndicators(Vector<Integer> ind) {
 		if (ind==null) return;
 		try{
 	 		if (optionIndicators == null)optionIndicators= new Vector(); 
 	 	 	for(int i=0;i<ind.size();i++){
 	 	 		Integer inddd =(Integer)ind.elementAt(i);
	 				if(!optionIndicators.contains(inddd))optionIndicators.addElement(inddd); 
	 			}
 		}
 		catch(Exception e){
 			
 		}
 	 }
/**
 * Collect the option indicators from the conditioning of all the statements in the list.
 * @param statements
 */
	private void setOptionIndicatorsFromStatements(DDSStatement[] statements){
		// A record or field with no statements adds no indicators.
		if(statements == null)return;
		int[] ci=null;
		String cs=null;
		for(int i=0; i<statements.length; i++){
			addOptionIndicators(DDSStatement.getOptionIndicators(statements[i].getConditioningAsIntTokens()));
		}
	}
	/**
	 * Record the option indicator from a single parsed DDSField.
	 * @param field
	 */
	private void setOptionIndicatorsUsingField(DDSField field){
		// A null field is ignored rather than throwing.
		if(field == null)return;
		addOptionIndicators(DDSStatement.getOptionIndicators(field.getConditioningAsIntTokens()));
		setOptionIndicatorsFromStatements(field.getStatements()) ;
	}
	/**
	 * Set all existing field objects based on the parsed DDSRecord object in the format
	 * @param fieldArray Field objects for the fields to be added
	 */
	public void setFieldsAndInitialize(DisplayFieldObject[] fieldArray){
		// Record-level conditioning is gathered before any field's, so those indicators come first
		// in optionIndicators.
		setOptionIndicatorsFromStatements(getDDSRecord().getStatements());
		//determine if subfile
		boolean subfileRecord = getSubfileRecord();
		// The given array is stored as is, and later changes to it show through getFields. Every
		// element must be non-null and return a DDSField, or the loop throws.
		displayFieldObjects = fieldArray;
		if(displayFieldObjects!=null){
			// Offsets are running sums of field lengths, taken in field-array order. Take a
			// non-subfile record with A (usage B, length 5), B (usage O, length 3) and C (usage I,
			// length 2). Input offsets are A=0 and C=5; output offsets are A=0 and B=5. In a
			// subfile record B also gets input offset 5, so C moves to 8.
			int inputOffset = 0;
			int outputOffset = 0;
			for (int i = 0; i < displayFieldObjects.length; i++) {
				DisplayFieldObject displayFieldObject = displayFieldObjects[i];
				DDSField field = displayFieldObject.getDDSField();
    		
				// fields without a length take it from the date format or the default value
				if(field.getLength()<0){
					if(field.getDatatype()== 'L'){
						String df = displayFieldObject.getDateFormat();
						if(df == null) field.setLength(10);
						else if (df.indexOf('M')>=0) field.setLength(8);
						else if ("*JUL".equalsIgnoreCase(df)) field.setLength(6);
						else field.setLength(10);
					}else{
						String df = displayFieldObject.getDefault();
						if(df == null) field.setLength(0);
						else field.setLength(df.length());
					}
				}
				String name = field.getName();
				char usage = field.getUsage();
				boolean inputBuffer = ((usage == 'I') || (usage == 'B') || (usage == 'H'));
				boolean inputOnly = usage == 'I';
				boolean blank = ((usage == ' ') && ((name == null) || (name.trim().length() == 0)));
				boolean isMessage = (displayFieldObject.getMessageID(null,null) != null);
				// I, B and H fields always take input-buffer space. In a subfile record, fields of
				// usage O, P or blank also take it, unless they are blank-usage with no name.
				if (inputBuffer || ((subfileRecord) && !blank && ((usage == 'O') || (usage == 'P') || (usage == ' ')))) {
					displayFieldObject.setInputBufferOffset(inputOffset);
					inputOffset += field.getLength();
				}

				// Input-only fields, nameless blank-usage fields and fields that return a message
				// ID take no output-buffer space and keep whatever output offset they had.
				if (!inputOnly && !blank && !isMessage) {
					displayFieldObject.setOutputBufferOffset(outputOffset);
					outputOffset += field.getLength();
				}
				// Field response indicators are merged without duplicates, in first-seen order.
				addResponseIndicators(displayFieldObject.getResponseIndicators());
				// Both the field's own conditioning and the conditioning of its statements add
				// option indicators.
				setOptionIndicatorsUsingField(field);
			}
		}
	}
	
	public DisplayFieldObject[] getFields(){
		return displayFieldObjects;
	}

        /** Free this record object for pooling **/
        public void free() {
            // Only the two counters are reset. Fields, indicators, properties and all flags stay
            // as they were.
            setPriority(0);
            setReferenceCount(0);
        }

        
        /*===============================
         * Priority methods
         *===============================*/
        /** Return the priority of this record object **/ 
        public int getPriority() {
            return priority;
        }
        
        /** Set the priority of this record object **/
        public void setPriority(int priority) {
            this.priority = priority;
        }
        
        /** Increase the priority of this record object **/
        public void increasePriority() {
            // The priority is capped at MAX_PRIORITY (500000), so repeated use cannot overflow it.
            if (priority < MAX_PRIORITY) priority++;
        }
        
        /** Decrease the priority of this record object **/
        public boolean decreasePriority() {
            // Priority never goes below zero. The result is true once it reaches zero, including
            // when it was already zero.
            if (priority == 0) return true;
            return --priority <= 0;
        }
        
        
        /*===================================
         * Reference Counter Methods
         *===================================*/
        /** Return the reference count of this object **/
        public int getReferenceCount() {
            return referenceCount;
        }
        
        /** Set the reference count of this object **/
        public void setReferenceCount(int refCount) {
            referenceCount = refCount;
        }
        
        /** Increase the reference count of this object **/
        public void increaseReferenceCount() {
           // There is no upper bound here, unlike increasePriority.
           referenceCount++;
        }
        
        /** Decrease the reference count of this object **/
        public boolean decreaseReferenceCount() {
            // A count of zero returns true unchanged. Otherwise the decrement reports whether the
            // count has now reached zero or below.
            if (referenceCount == 0) return true;
            return --referenceCount <= 0;
        }

	/**
	 * Get the DDSRecord object 
	 * @return
	 */
	public DDSRecord getDDSRecord(){
		return ddsRecord;
	}

	
	/** Return the name of this record format object **/
	public String getName() {
		// ddsRecord must be non-null or this throws.
		return ddsRecord.getName();
	}
	
	
	/************************************/
	/**                                **/
	/**	 DisplayRecord Properties   **/
	/**                                **/
	/************************************/
	
	/**
	 * Record if alarm should be enabled
	 */
	public void setEnableAlarm(int[] indicators, boolean bool) {
		addConditionedProperty("ALARM", new ConditionedProperty(indicators,new Boolean(bool) ));
	}
	
	public ConditionedProperty[] getEnableAlarm(boolean[] indicators, String jobName){
		return getConditionedProperties("ALARM", indicators, jobName);
	}

	protected String alternateRecordName = null;
	
	/**
	 * Record the alternate name of this DDS record format.
	 */
	public void setAlternateRecordName(String value) {
		this.alternateRecordName = value;
	}
	
	public String getAlternateRecordName(){
		return this.alternateRecordName;
	}
	
	/**
	 * Record if roll should be allowed on this record
	 */
	public void setAllowRoll(boolean bool) {
		this.allowRoll = bool;
	}
	
	protected boolean allowRoll = false;
	public boolean getAllowRoll(){
		return this.allowRoll;
	}
	
	/**
	 * Record the ASSUME attribute of this record
	 */	
	public void setAssumeRecordIsOnDisplay(boolean bool) {
		this.assumeRecordIsOnDisplay = bool;
	}

	protected boolean assumeRecordIsOnDisplay = false;
	public boolean getAssumeRecordIsOnDisplay(){
		return this.assumeRecordIsOnDisplay;
	}
	
	/**
	 * Record if the cursor should blink on this record
	 */
	public void setCursorBlink(int[] indicators, boolean value) {
		addConditionedProperty("BLINK", new ConditionedProperty(indicators,new Boolean(value) ));
	}
	
	public ConditionedProperty[] getCursorBlink(boolean[] indicators, String jobnum){
		return getConditionedProperties("BLINK", indicators, jobnum);
	}
	
	/**
	 * Record whether lines should be cleared on the display before this record is written.
	 */
	public void setClearLinesBeforeRecordIsDisplayed(int number, String attribute) {
		// Sets the line count and the attribute together. The attribute may be null.
		setClearLinesNumber(number);
		setClearLinesAttribute(attribute);
	}
	
	/**
	 * -1 is the value before any clear-lines setting is recorded.
	 */
	protected int clearLines = -1;
	public void setClearLinesNumber(int number) {
		clearLines = number;
	}	
	public int getClearLinesNumber() {
		return clearLines;
	}
	
	protected String clearLinesAttribute = null;
	public void setClearLinesAttribute(String attribute) {
		clearLinesAttribute = attribute;
	}	
	public String getClearLinesAttribute() {
		return clearLinesAttribute;
	}
	
	/**
	 * Indicate that the cursor should be placed on the screen at the coordinates
	 * in the given fields.
	 */
	public void setCursorLocationUsingFields(int[] indicators, String row, String col) {
		addConditionedProperty("CSRLOC", new ConditionedProperty(indicators,row,col));
	}
	
	public ConditionedProperty[] getCursorLocationUsingFields(boolean[] indicators, String jobnum){
		return getConditionedProperties("CSRLOC", indicators, jobnum);
	}
	
	/**
	 * Stores which display mode should be used.
	 */
	public void setDisplayMode(int[] indicators,String value) {
		addConditionedProperty("DSPMOD", new ConditionedProperty(indicators,value));
	}
	
	public ConditionedProperty[] getDisplayMode(boolean[] indicators,String jobnum){
		return getConditionedProperties("DSPMOD", indicators,jobnum);
	}
	
	/**
	 * Set which records to erase when this record is written to the display
	 */
	public void setEraseRecordsFromDisplay(int[] indicators, String[] value) {
		addConditionedProperty("ERASE", new ConditionedProperty(indicators, value));
	}
	
	public ConditionedProperty[] getEraseRecordsFromDisplay(boolean[] indicators, String jobnum){
		return getConditionedProperties("ERASE", indicators, jobnum);
	}
	
	/**
	 * Set whether input fields should be erased from the screen
	 */
	public void setEraseInputFieldsFromDisplay(int[] indicators, String value) {
		addConditionedProperty("ERASEINP", new ConditionedProperty(indicators,value));
	}
	
	public ConditionedProperty[] getEraseInputFieldsFromDisplay(boolean[] indicators, String jobnum){
		return getConditionedProperties("ERASEINP", indicators, jobnum);
	}
	
	public void setForceFlushAfterWrite(int[] indicators, boolean value) {
		addConditionedProperty("FRCDTA", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getForceFlushAfterWrite(boolean[] indicators, String jobnum){
		return getConditionedProperties("FRCDTA", indicators, jobnum);
	}
	
	/**
	 * Indicate that this job should use GET with RETAIN processing.
	 */
	protected boolean getRetain = false;
	public void setGetRetain(boolean value) {
		getRetain = value;
	}
	
	public boolean getGetRetain() {
		return getRetain;
	}
	
	/**
	 * Do we need to clear the active help spec list?
	 */
	public void setClearActiveHelpSpecificationsList(int[] indicators, boolean value) {
		addConditionedProperty("HLPCLR", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getClearActiveHelpSpecificationsList(boolean[] indicators, String jobnum){
		return getConditionedProperties("HLPCLR", indicators, jobnum);
	}
	
	
	/**
	 * This can be set to cause a command key pressed on a help screen to return control.
	 */
	protected boolean returnControlOnCommandKeyOnHelpRecord = false;  
	public void setReturnControlOnCommandKeyOnHelpRecord(boolean bool){
		returnControlOnCommandKeyOnHelpRecord = bool;
	}
	
	public boolean getReturnControlOnCommandKeyOnHelpRecord(){
		return returnControlOnCommandKeyOnHelpRecord;
	}
	
	protected String helpSequencingGroupName=null;
	/**
	 * Record the help sequencing associated with this display record.
	 * @param groupName
	 * @param number
	 */
	public void setHelpSequencing(String groupName, int number) {
		setHelpSequencingGroupName(groupName);
		setHelpSequencingNumber(number);
	}
	
	public void setHelpSequencingGroupName(String value) {
		helpSequencingGroupName = value;
	}
	
	public String getHelpSequencingGroupName(){
		return helpSequencingGroupName;
	}
	
	protected int helpSequencingNumber = -1;
	public void setHelpSequencingNumber(int value) {
		helpSequencingNumber = value;
	}
	
	public int getHelpSequencingNumber(){
		return helpSequencingNumber;
	}
	
	/**
	 * Set whether input fields should be initialized in the display buffer
	 */
	public void setInitializeInput(int[] indicators, boolean bool) {
		addConditionedProperty("INZINP", new ConditionedProperty(indicators,new Boolean(bool)));
	}
	
	public ConditionedProperty[] getInitializeInput(boolean[] indicators, String jobnum){
		return getConditionedProperties("INZINP", indicators, jobnum);
	}
	
	/**
	 * This can be set to cause a record to reinitialize all the fields when it is
	 * read in.
	 */
	protected boolean initializeRecord = false;
	public void setInitializeRecord(boolean v) {
		initializeRecord = v;
	}
	
	public boolean getInitializeRecord() {
		return initializeRecord;
	}
	
	
	/**
	 * Set whether the display screen should remain visible after the display file is
	 * closed.
	 */	
	protected boolean keepDisplayAfterClose;
	public void setKeepDisplayAfterClose(boolean bool){
		keepDisplayAfterClose = bool;
	}
	
	public boolean getKeepDisplayAfterClose(){
		return keepDisplayAfterClose;
	}
	
	/**
	 * Set whether the keyboard should be kept locked after output to this record.
	 */
	public void setKeepKeyboardLockedAfterOutput(int[] indicators, boolean bool) {
		addConditionedProperty("LOCK", new ConditionedProperty(indicators, new Boolean(bool)));
	}
	
	public ConditionedProperty[] getKeepKeyboardLockedAfterOutput(boolean[] indicators, String jnum){
		return getConditionedProperties("LOCK", indicators, jnum);
	}
	
	/** 
	 * Signify whether input should be logged.
	 * @param b
	 */
	protected boolean logInput = false;
	public void setLogInput(boolean b){
		logInput = b;
	}
	
	public boolean getLogInput(){
		return logInput;
	}
	
	/**
	 * Should output to this screen be logged?
	 */
	public void setLogOutput(int[] indicators, boolean bool) {
		addConditionedProperty("LOGOUT", new ConditionedProperty(indicators, new Boolean(bool)));
	}
	
	public ConditionedProperty[] getLogOutput(boolean[] indicators, String jnum){
		return getConditionedProperties("LOGOUT", indicators, jnum);
	}
		
	/**
	 * Indicate whether the modified data tags should be turned off for
	 * input fields on this record.
	 */
	public void setModifiedDataTagsOffForInputFieldsOnDisplay(int[] indicators, String value) {
		addConditionedProperty("MDTOFF", new ConditionedProperty(indicators, value));
	}
	
	public ConditionedProperty[] getModifiedDataTagsOffForInputFieldsOnDisplay(boolean[] indicators, String jnum){
		return getConditionedProperties("MDTOFF", indicators, jnum);
	}
	
	
	protected boolean menuBarHasSeparator = false;
	protected boolean menuBar = false;
	protected String pullDownMenuForMenuBar = null;

	/**
	 * Set the menu bar flags of this record
	 * @param hasSeparator
	 * @param isMenuBar
	 */
	public void setMenuBar(boolean hasSeparator, boolean isMenuBar) {
		// The separator flag and the menu-bar flag are separate properties and can also be set
		// alone.
		setMenuBarHasSeparator(hasSeparator);
		setMenuBar(isMenuBar);
	}	
	public void setMenuBarHasSeparator(boolean value) {
		this.menuBarHasSeparator = value;
	}
	public boolean getMenuBarHasSeparator() {
		return menuBarHasSeparator;
	}
	
	public void setMenuBar(boolean value) {
		this.menuBar = value;
	}
	public boolean getMenuBar() {
		return menuBar;
	}
	
	public void setPullDownMenuForMenuBar(String value) {
		this.pullDownMenuForMenuBar = value;
	}
	public String getPullDownMenuForMenuBar() {
		return pullDownMenuForMenuBar;
	}
	
	/**
	 * Set the fields for pulldown menu placement
	 * @param menuName
	 * @param pulldownAttribute
	 * @param position
	 */
	public void setMenuBarDisplay(int[] indicators, String menuName, String pulldownAttribute, String position) {
		addConditionedProperty("MNUBARDSP", new ConditionedProperty(indicators, menuName, pulldownAttribute, position));
	}
	
	public ConditionedProperty[] getMenuBarDisplay(boolean[] indicators, String jnum){
		return getConditionedProperties("MNUBARDSP", indicators, jnum);
	}
	
	public void setOverlay(int[] indicators, boolean value) {
		addConditionedProperty("OVERLAY", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getOverlay(boolean[] indicators, String jnum){
		return getConditionedProperties("OVERLAY", indicators, jnum);
	}
	
	public void setProtect(int[] indicators, boolean value) {
		addConditionedProperty("PROTECT", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getProtect(boolean[] indicators, String jnum){
		return getConditionedProperties("PROTECT", indicators, jnum);
	}
	
	/**
	 * Set whether an explicit override is needed to perform an output 
	 * operation to this record.
	 */
	public void setPutWithExplicitOverride(int[] indicators, boolean value) {
		addConditionedProperty("PUTOVR", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getPutWithExplicitOverride(boolean[] indicators, String jnum){
		return getConditionedProperties("PUTOVR", indicators, jnum);
	}
	
	
	/**
	 * Indicate whether command keys should be retained.
	 * @param retainCommandKeys
	 */
	protected boolean retainCommandKeys;
	public void setRetainCommandKeys(boolean retainCommandKeys) {
		this.retainCommandKeys = retainCommandKeys;
	}
	
	public boolean getRetainCommandKeys() {
		return retainCommandKeys;
	}
	
	
	/**
	 * Indicate whether function keys should be retained.
	 * @param retainFunctionKeys
	 */
	protected boolean retainFunctionKeys;
	public void setRetainFunctionKeys(boolean retainFunctionKeys) {
		this.retainFunctionKeys = retainFunctionKeys;
	}
	
	public boolean getRetainFunctionKeys() {
		return retainFunctionKeys;
	}
	
	
	/**
	 * Indicate that the keyboard lock status should be retained when this record is written.
	 */
	public void setRetainLockStatus(int[] indicators, boolean value) {
		addConditionedProperty("RETLCKSTS", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getRetainLockStatus(boolean[] indicators, String jnum){
		return getConditionedProperties("RETLCKSTS", indicators, jnum);
	}
	
	/**
	 * Determine if we should remove existing windows before writing a new window.
	 */
	public void setRemoveExistingWindowsBeforeDisplay(int[] indicators, boolean value) {
		addConditionedProperty("RMVWDW", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getRemoveExistingWindowsBeforeDisplay(boolean[] indicators, String jnum){
		return getConditionedProperties("RMVWDW", indicators, jnum);
	}

	/**
	 * Set the fields used to return the cursor location
	 * @param value
	 */
	protected String[] returnCursorLocation = null;
	
	public void setReturnCursorLocation(String[] value) {
		returnCursorLocation = value;
	}
		
	public String[] getReturnCursorLocation() {
		return returnCursorLocation;
	}

	protected boolean returnData;
	
	public void setReturnData(boolean value) {
		returnData = value;
	}
	
	public boolean getReturnData() {
		return returnData;
	}	
	
	// ============= Indicators set off by this display record
	protected boolean[] setOffIndicator = new boolean[100];
	protected String[] setOffIndicatorText = new String[100];
	
	/**
	 * Mark the indicator as set off and record its text
	 * @param which
	 * @param text
	 */
	public void setOffIndicator(int which, String text){
		// The flag and the text are always set together here, so getSetOffIndicatorText is
		// non-null for any indicator set off through this method with a non-null text.
		setSetOffIndicator(which, true);
		setSetOffIndicatorText(which, text);
	}
	
	public void setSetOffIndicator(int which, boolean value){
		setOffIndicator[which] = value;
	}
	
	public boolean getSetOffIndicator(int which) {
		return setOffIndicator[which];
	}

	public void setSetOffIndicatorText(int which, String value){
		setOffIndicatorText[which] = value;
	}
	
	public String getSetOffIndicatorText(int which){
		return setOffIndicatorText[which];
	}
	
	/************************************/
	/**                                **/
	/**	       Subfile Methods          **/
	/**                                **/
	/************************************/	
	
	/**
	 * Indicate if this record object represents a subfile record
	 */
	protected boolean subfileRecord = false;
	public void setSubfileRecord(boolean value) {
		subfileRecord = value;
	}
	
	public boolean getSubfileRecord() {
		return subfileRecord;
	}
	
	/**
	 * Determine if subfile should be cleared when it is displayed.
	 */
	public void setSubfileClear(int[] indicators, boolean value) {
		addConditionedProperty("SFLCLR", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileClear(boolean[] indicators,String jnum){
		return getConditionedProperties("SFLCLR", indicators, jnum);
	}
	
	
	protected String subfileReturnCursorRelativeRecordNumber = null;
	
	public void setSubfileReturnCursorRelativeRecordNumber(String value) {
		subfileReturnCursorRelativeRecordNumber = value;
	}
	public String getSubfileReturnCursorRelativeRecordNumber() {
		return subfileReturnCursorRelativeRecordNumber;
	}
	
	/**
	 * Record the name of the subfile control record
	 * @param value
	 */
	protected String subfileControlRecord = null;
	public void setSubfileControlRecord(String value) {
		subfileControlRecord = value;
	}
	
	public String getSubfileControlRecord() {
		return subfileControlRecord;
	}
	
	/**
	 * Should the subfile be deleted?
	 */
	public void setSubfileDelete(int[] indicators, boolean value) {
		addConditionedProperty("SFLDLT", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileDelete(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLDLT", indicators, jnum);
	}
	
	/**
	 * Record the SFLDROP value.
	 */
	public void setSubfileDrop(int[] indicators, int value) {
		addConditionedProperty("SFLDROP", new ConditionedProperty(indicators, new Integer(value)));
	}
	
	public ConditionedProperty[] getSubfileDrop(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLDROP", indicators, jnum);
	}
	
	/**
	 * Is subfile ready for display?
	 */
	public void setSubfileDisplay(int[] indicators, boolean value) {
		addConditionedProperty("SFLDSP", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileDisplay(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLDSP", indicators, jnum);
	}
	
	
	/**
	 * Should the subfile control record be displayed?
	 */
	public void setSubfileDisplayControl(int[] indicators, boolean value) {
		addConditionedProperty("SFLDSPCTL", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileDisplayControl(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLDSPCTL", indicators, jnum);
	}
	
	
	/**
	 * Position of the end of the subfile?
	 */
	public void setSubfileEnd(int[] indicators, String row, String column) {
		addConditionedProperty("SFLEND", new ConditionedProperty(indicators, row, column));
	}
	public ConditionedProperty[] getSubfileEnd(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLEND", indicators, jnum);
	}
	
	/**
	 * -1 means no value has been set. The same applies to the other int settings below that start
	 * at -1.
	 */
	protected int subfileUseEnterAsPageUp = -1;
	public void setSubfileUseEnterAsPageUp(int value) {
		subfileUseEnterAsPageUp = value;
	}
		
	public int getSubfileUseEnterAsPageUp() {
		return subfileUseEnterAsPageUp;
	}
	
	public void setSubfileFoldKey(int[] indicators, int value) {
		addConditionedProperty("SFLFOLD", new ConditionedProperty(indicators, new Integer(value)));
	}
	
	public ConditionedProperty[] getSubfileFoldKey(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLFOLD", indicators, jnum);
	}
	
	public void setSubfileInitialize(int[] indicators, boolean value) {
		addConditionedProperty("SFLINZ", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileInitialize(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLINZ", indicators, jnum);
	}
	
	protected int subfileLine = -1;
	public void setSubfileLine(int value) {
		subfileLine = value;
	}
	
	public int getSubfileLine() {
		return subfileLine;
	}

	/**
	 * This specifies a field used to hold subfile multiple-choice selections.
	 */	
	protected String[] subfileMultipleChoiceSelectionList = null;
	public void setSubfileMultipleChoiceSelectionList(String[] fields) {
		subfileMultipleChoiceSelectionList = fields;
	}	
	public String[] getSubfileMultipleChoiceSelectionList() {
		return subfileMultipleChoiceSelectionList;
	}	
	
	/**
	 * Set the subfile get mode.
	 */
	protected String subfileGetMode = null;
	public void setSubfileGetMode(String mode) {
		subfileGetMode = mode;
	}
	public String getSubfileGetMode() {
		return subfileGetMode;
	}
	
	public void setSubfileMessage(int[] indicators, int sflRowNumber, String message) {
		addConditionedProperty("SFLMSG", new ConditionedProperty(indicators, new Integer(sflRowNumber), message));
	}
	
	public ConditionedProperty[] getSubfileMessage(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLMSG", indicators, jnum);
	}
	
	public void setSubfileMessageID(int[] indicators, int sflRowNumber, String file, String library, String id) {
		addConditionedProperty("SFLMSGID", new ConditionedProperty(indicators, new Integer(sflRowNumber), file, library, id));
	}
	
	public ConditionedProperty[] getSubfileMessageID(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLMSGID", indicators, jnum);
	}
	
	/**
	 * The specified messages should be associated with this record format.
	 */
	protected int subfileMessageRecord = -1;
	public void setSubfileMessageRecord(int value) {
		subfileMessageRecord = value;
	}
	
	public int getSubfileMessageRecord() {
		return subfileMessageRecord;
	}
	
	public void setSubfileNextChanged(int[] indicators, boolean value) {
		addConditionedProperty("SFLNXTCHG", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getSubfileNextChanged(boolean[] indicators, String jnum){
		return getConditionedProperties("SFLNXTCHG", indicators, jnum);
	}
	
	protected int subfilePage = -1;
	public void setSubfilePage(int value) {
		subfilePage = value;
	}
	
	public int getSubfilePage() {
		return subfilePage;
	}
	
	protected boolean subfileRecordsNotActive = false;
	/**
	 * Get records are not allowed from the subfile.
	 */
	public void setSubfileRecordsNotActive(boolean value) {
		subfileRecordsNotActive = value;
	}
	
	public boolean getSubfileRecordsNotActive() {
		return subfileRecordsNotActive;
	}
	
	/**
	 * If multiple choice list is specified, should the choices be returned?
	 */
	protected boolean subfileReturnSelectedChoices = false;
	public void setSubfileReturnSelectedChoices(boolean value) {
		subfileReturnSelectedChoices = value;
	}
	public boolean getSubfileReturnSelectedChoices() {
		return subfileReturnSelectedChoices;
	}

	
	/**
	 * Size of the subfile and the field that holds it
	 */
	protected int subfileSize = -1;
	public void setSubfileSize(int size, String sizeField) {
		// Sets the size and the name of the field holding it in one call. Either may be given
		// alone through the single-value setters.
		setSubfileSize(size);
		setSubfileSizeField(sizeField);
	}
	
	public void setSubfileSize(int value) {
		subfileSize = value;
	}
	public int getSubfileSize() {
		return subfileSize;
	}
	
	protected String subfileSizeField = null;
	public void setSubfileSizeField(String value) {
		subfileSizeField = value;
	}
	public String getSubfileSizeField() {
		return subfileSizeField;
	}

	/**
	 * Fields used to hold single-choice selection list.
	 */
	protected String[] subfileSingleChoiceSelectionList = null;
	public void setSubfileSingleChoiceSelectionList(String[] fields) {
		subfileSingleChoiceSelectionList = fields;
	}
	public String[] getSubfileSingleChoiceSelectionList() {
		return subfileSingleChoiceSelectionList;
	}

	
	/**
	 * Set the starting line number for the associated subfile.
	 * @param value
	 */
	protected int startingLineNumber = -1;
	public void setStartingLineNumber(int value) {
		this.startingLineNumber = value;
	}	
	public int getStartingLineNumber() {
		return startingLineNumber;
	}
	
	
	/**
	 * Set the unlock lists for the screen format.
	 * @param value
	 */
	protected String[] unlockAfterInput = null;
	public void setUnlockAfterInput(String[] value) {
		unlockAfterInput = value;
	}	
	public String[] getUnlockAfterInput() {
		return unlockAfterInput;
	}	

	/**
	 * Indicate if this is a user defined record.
	 */
	protected boolean userDefinedRecord = false;
	public void setUserDefinedRecord(boolean value) {
		userDefinedRecord = value;
	}	
	public boolean getUserDefinedRecord() {
		return userDefinedRecord;
	}

	/**
	 * Record the USRRSTDSP setting of this record.
	 */
	public void setUserRestoreDisplay(int[] indicators, boolean value) {
		addConditionedProperty("USRRSTDSP", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getUserRestoreDisplay(boolean[] indicators, String jnum){
		return getConditionedProperties("USRRSTDSP", indicators, jnum);
	}
	
	
	
	/**
	 * Record the window title for the given conditioning.
	 * @param indicators
	 * @param value
	 */
	public void setWindowTitle(int[] indicators, String[] value) {
		addConditionedProperty("WDWTITLE", new ConditionedProperty(indicators, value));
	}
	
	public ConditionedProperty[] getWindowTitle(boolean[] indicators, String jobnum){
		return getConditionedProperties("WDWTITLE", indicators, jobnum);
	}
	
	/**
	 * Record the window definition of this record.
	 */
	protected String[] window = null;
	public void setWindow(String[] value) {
		window = value;
	}	
	public String[] getWindow() {
		return window;
	}
	
	
	/**
	 * Record the CHANGE indicator and its text.
	 * @param which
	 * @param text
	 */
	protected int change = -1;
	protected String changeText = null;
	
	public void setChange(int which, String text) {
		// Sets the indicator number and its text together. change stays -1 until a number is set.
		setChange(which);
		setChangeText(text);
	}
	
	public void setChange(int value) {
		change = value; 
	}
	
	public int getChange() {
		return change;
	}
	
	public void setChangeText(String value) {
		changeText = value;
	}
	
	public String getChangeText() {
		return changeText;
	}
	
	/**
	 * Record whether writes to this screen format override the attributes.
	 */	
	public void setOverrideAttribute(int[] indicators, boolean bool) {
		addConditionedProperty("OVRATR", new ConditionedProperty(indicators, new Boolean(bool)));
	}
	
	public ConditionedProperty[] getOverrideAttribute(boolean[] indicators, String jnum){
		return getConditionedProperties("OVRATR", indicators, jnum);
	}
	
	public void setOverrideData(int[] indicators, boolean value) {
		addConditionedProperty("OVRDTA", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getOverrideData(boolean[] indicators, String jnum){
		return getConditionedProperties("OVRDTA", indicators, jnum);
	}
		
	public void setPutRetain(int[] indicators, boolean bool) {
		addConditionedProperty("PUTRETAIN", new ConditionedProperty(indicators,new Boolean(bool) ));
	}
	public ConditionedProperty[] getPutRetain(boolean[] indicators, String jobnum){
		return getConditionedProperties("PUTRETAIN", indicators, jobnum);
	}
	
	protected String textDescription = null;
	public void setTextDescription(String value) {
		textDescription = value;
	}
	
	public String getTextDescription() {
		return this.textDescription;
	}
	
	
	// ================ Common properties of the Display File and Display Record objects
	
	/**
	 * This defines a command attention key and the value returned for it.
	 * @param keyNumber
	 * @param returnValue
	 * @param message
	 */

	public void setNotifyOnCommandAttentionKey(int[] indicators, int keyNumber, int returnValue, String message) {
		// Each key number has its own list; key 3 is stored under CA3. Several conditioned values
		// per key may coexist.
		addConditionedProperty("CA"+keyNumber, new ConditionedProperty(indicators, new Integer(returnValue), message));
	}
	
	public ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] indicators,int keyNumber, String jnum){
		// The command-key getters also include matching display-file definitions.
		return getConditionedProperties("CA"+keyNumber, indicators, jnum, true);
	}
	
	/**
	 * This defines a command function key and the value returned for it.
	 * @param keyNumber
	 * @param returnValue
	 * @param message
	 */
	public void setNotifyOnCommandFunctionKey(int[] indicators, int keyNumber, int returnValue, String message) {
		// Function keys use the CF prefix, so CA and CF definitions for the same number are kept
		// apart.
		addConditionedProperty("CF"+keyNumber, new ConditionedProperty(indicators, new Integer(returnValue), message));
	}
	
	public ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] indicators,int keyNumber, String jobNumber){
		return getConditionedProperties("CF"+keyNumber, indicators, jobNumber,true);
	}
	
	/**
	 * Use this to set the key to use for clear processing.
	 * @param keyCode
	 */
	public void setNotifyOnClearKey(int[] indicators, int keyCode, String value) {
		addConditionedProperty("CLEAR", new ConditionedProperty(indicators,new Integer(keyCode), value));
	}
	
	public ConditionedProperty[] getNotifyOnClearKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("CLEAR", indicators, jobNumber, true);
	}
	
	/**
	 * Use this to set whether the cursor is limited to moving between
	 * input capable fields only.
	 * @param value
	 */
	public void setCursorMovementToInputFieldsOnly(int[] indicators, boolean value) {
		addConditionedProperty("CSRINPONLY", new ConditionedProperty(indicators,new Boolean(value)));
	}
	
	public ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] indicators,String jobNumber){
		return getConditionedProperties("CSRINPONLY", indicators, jobNumber, true);
	}
	
	/**
	 * Use this to set the key to use for help processing.
	 * @param keyCode
	 */
	public void setNotifyOnHelpKey(int[] indicators, int keyCode, String value) {
		addConditionedProperty("HELP", new ConditionedProperty(indicators,new Integer(keyCode), value));
	}
	
	public ConditionedProperty[] getNotifyOnHelpKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("HELP", indicators, jobNumber,true);
	}
	
	public void setHelpReturn(int[] indicators, int keyCode, String value) {
		addConditionedProperty("HLPRTN", new ConditionedProperty(indicators,new Integer(keyCode), value));
	}
	
	public ConditionedProperty[] getHelpReturn(boolean[] indicators,String jobNumber){
		return getConditionedProperties("HLPRTN", indicators, jobNumber,true);
	}
	
	protected boolean setHelpTitle = false;
	protected String helpTitle = null;
	public void setHelpTitle(String string) {
		// The flag makes even a null title override the display file's value.
		setHelpTitle = true;
		this.helpTitle=string;
	}
	public String getHelpTitle() {
		// The flag, not a null check, decides. Setting null on the record hides the display file's
		// title, and with no record value displayFileObject must be non-null.
		return ((setHelpTitle)? helpTitle : displayFileObject.getHelpTitle());
	}
	
	/**
	 * Use this to set the key to use for home processing.
	 * @param key
	 */
	public void setNotifyOnHomeKey(int[] indicators, int key, String value) {
		addConditionedProperty("HOME", new ConditionedProperty(indicators,new Integer(key), value));
	}
	
	public ConditionedProperty[] getNotifyOnHomeKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("HOME", indicators, jobNumber,true);
	}
	
	/**
	 * Record whether INVITE is in effect.
	 * @param indicators
	 * @param bool
	 */
	public void setInvite(int[] indicators, boolean bool) {
		addConditionedProperty("INVITE", new ConditionedProperty(indicators, new Boolean(bool)));
	}
	
	public ConditionedProperty[] getInvite(boolean[] indicators,String jnum){
		return getConditionedProperties("INVITE", indicators, jnum,true);
	}
		
	/**
	 * Use this to set the key to use for menu bar key processing.
	 * @param key
	 */
	public void setSwitchToMenuBarKey(int[] indicators, int key) {
		addConditionedProperty("MNUBARSW", new ConditionedProperty(indicators,new Integer(key)));
	}
	
	public ConditionedProperty[] getSwitchToMenuBarKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("MNUBARSW", indicators, jobNumber,true);
	}
	
	/**
	 * Use this to set the key to use for menu cancel processing.
	 * @param key
	 * @param value
	 */
	public void setMenuCancelKey(int[] indicators, int key, int value) {
		addConditionedProperty("MNUCNL", new ConditionedProperty(indicators,new Integer(key), new Integer(value)));
	}
	
	public ConditionedProperty[] getMenuCancelKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("MNUCNL", indicators, jobNumber,true);
	}
	
	/**
	 * Use this to set whether or not an error message sounds the alarm.
	 */
	public void setEnableMessageAlarm(int[] indicators, boolean value) {
		addConditionedProperty("MSGALARM", new ConditionedProperty(indicators, new Boolean(value)));
	}
	
	public ConditionedProperty[] getEnableMessageAlarm(boolean[] indicators,String jobNumber){
		return getConditionedProperties("MSGALARM", indicators, jobNumber,true);
	}
	
		

	public void setNotifyOnPageDownKey(int[] indicators, int keyCode, String value) {
		addConditionedProperty("PAGEDOWN", new ConditionedProperty(indicators,new Integer(keyCode), value));
	}
	
	public ConditionedProperty[] getNotifyOnPageDownKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("PAGEDOWN", indicators, jobNumber,true);
	}
		
	/**
	 * Use this to set the key to use for page up key processing.
	 * @param keyCode
	 */
	public void setNotifyOnPageUpKey(int[] indicators, int keyCode, String value) {
		addConditionedProperty("PAGEUP", new ConditionedProperty(indicators,new Integer(keyCode), value));
	}
	
	public ConditionedProperty[] getNotifyOnPageUpKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("PAGEUP", indicators, jobNumber,true);
	}
	
	/**
	 * Use this to set the key to use for print processing, with the
	 * file and library to print to.
	 * @param keyCode
	 */
	public void setNotifyOnPrintKey(int[] indicators, int keyCode, String file, String library) {
		addConditionedProperty("PRINT", new ConditionedProperty(indicators,new Integer(keyCode), file, library));
	}
	
	public ConditionedProperty[] getNotifyOnPrintKey(boolean[] indicators,String jobNumber){
		return getConditionedProperties("PRINT", indicators, jobNumber,true);
	}
	
	/**
	 * Use this to set the key that results in a valid command key.  If not
	 * set, the value of the display file is used.
	 * @param key
	 */	
	protected boolean notifyOnValidCommandKeySet = false;
	protected int notifyOnValidCommandKey = -1;
	protected String notifyOnValidCommandKeyText = null;
	public void setNotifyOnValidCommandKey(int key, String text) {
		setNotifyOnValidCommandKey(key);
		setNotifyOnValidCommandKeyText(text);
	}
	
	public void setNotifyOnValidCommandKey(int notifyOnValidCommandKey) {
		// Setting the key marks it as given on the record, which also switches the text getter
		// away from the display file.
		this.notifyOnValidCommandKeySet = true;
		this.notifyOnValidCommandKey = notifyOnValidCommandKey;
	}
	
	public int getNotifyOnValidCommandKey() {
		// Once a key has been set on the record it overrides the display file, whatever its value.
		// Until then displayFileObject must be non-null.
		return ((notifyOnValidCommandKeySet)? notifyOnValidCommandKey : displayFileObject.getNotifyOnValidCommandKey());
	}
	
	public void setNotifyOnValidCommandKeyText(String notifyOnValidCommandKeyText) {
		this.notifyOnValidCommandKeyText = notifyOnValidCommandKeyText;
	}
	
	public String getNotifyOnValidCommandKeyText() {
		// The fallback depends on the key's flag, not the text's. Setting only the text through
		// setNotifyOnValidCommandKeyText still returns the display file's text.
		return ((notifyOnValidCommandKeySet)? notifyOnValidCommandKeyText: displayFileObject.getNotifyOnValidCommandKeyText());
	}
		
	
	/**
	 * Set the windowing attributes for the border of the window
	 * @param value
	 */
	public void setWindowBorderAttributes(int[] indicators, String[] value) {
		addConditionedProperty("WDWBORDER", new ConditionedProperty(indicators, value));
	}
	
	public ConditionedProperty[] getWindowBorderAttributes(boolean[] indicators,String jobNumber){
		return getConditionedProperties("WDWBORDER", indicators, jobNumber,true);
	}
	
	
	//=================== Other display record properties
	
	/**
	 * Record the validation checking given as CHECK parameters.
	 */
	public void setCheckValidation(int[] indicators, String[] value) {
		// The CHECK parameters are reduced to one int by DisplayFieldObject.convertCheckParams and
		// stored through the int overload. Both forms end up under the same CHECK key.
		setCheckValidation(indicators, DisplayFieldObject.convertCheckParams(value));
	}
	
	/**
	 * Record whether validation checking should be performed.
	 * @param indicators
	 * @param parameterNumber
	 */
	public void setCheckValidation(int[] indicators, int parameterNumber) {
		addConditionedProperty("CHECK", new ConditionedProperty(indicators, new Integer(parameterNumber)));
	}
	public ConditionedProperty[] getCheckValidation(boolean[] indicators,String jobNumber){
		return getConditionedProperties("CHECK", indicators, jobNumber,true);
	}

	/**
	 * Input defaults for this display record; falls back to the display file
	 * if not set.
	 */
	protected boolean changeInputDefaultsSet = false;
	protected String[] changeInputDefaults = null;
	public void setChangeInputDefaults(String[] value) {
		// Marks the defaults as given, so the display file is no longer consulted even for a null
		// array.
		changeInputDefaultsSet = true;
		changeInputDefaults = value;
	}
	public String[] getChangeInputDefaults() {
		// After setChangeInputDefaults, even with null, the record's array is returned and the
		// display file is no longer consulted.
		return ((changeInputDefaultsSet)? changeInputDefaults : displayFileObject.getChangeInputDefaults());
	}

	/**
	 * Set the attributes for all entry fields.
	 * @param value
	 */
	public void setEntryFieldAttributes(int[] indicators, String[] value) {
		addConditionedProperty("ENTFLDATR", new ConditionedProperty(indicators, value));
	}
	
	public ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators,String jobNumber){
		return getConditionedProperties("ENTFLDATR", indicators, jobNumber,true);
	}
	
	
	/**
	 * Set the descriptive text for the specified indicator.
	 */
	protected boolean[] descriptiveTextSet = new boolean[100];
	protected String[] descriptiveText = new String[100];
	public String getDescriptiveTextForIndicator(int which) {
		try {
			// A text set on the record wins even if it is null. Otherwise the display file's text
			// is used. Any exception, from an index outside 0 to 99 or from a null
			// displayFileObject, yields null.
			return ((descriptiveTextSet[which])? descriptiveText[which] : displayFileObject.getDescriptiveTextForIndicator(which));
		} catch (Exception e) {
			// indicator out of range
			return null;
		}
	}
	
	public void setDescriptiveTextForIndicator(int which, String value) {
		try {
			// An index outside 0 to 99 throws before anything is stored, so the call silently does
			// nothing.
			descriptiveTextSet[which] = true;
			descriptiveText[which] = value;
		} catch (Exception e) {
			// indicator out of range
		}
	}

	/**
	 * Should numeric values be validated?
	 * @param value
	 */
	protected boolean setValidateNumeric = false;
	protected boolean validateNumeric = false;
	public void setValidateNumeric(boolean value) {
		this.setValidateNumeric = true;
		this.validateNumeric = value;
	}
	
	public boolean getValidateNumeric() {
		// The record value applies only once it has been set explicitly, since false alone cannot
		// show whether it was given. Otherwise the display file decides.
		return ((setValidateNumeric)? validateNumeric : displayFileObject.getValidateNumeric());
	}

	/**
	 * Determine if word wrapping should be used when input is entered into
	 * multiline fields.
	 */
	protected boolean setWordWrap = false;
	protected boolean wordWrap = false;
	public void setWordWrap(boolean value) {
		this.setWordWrap = true;
		this.wordWrap = value;
	}
	public boolean getWordWrap() {
		// As with validateNumeric, a separate flag tells an explicit false apart from the display
		// file's default.
		return ((setWordWrap)? wordWrap : displayFileObject.getWordWrap());
	}
	
	/**
	 * Determine if this format has at least one field or more that is input
	 * capable.
	 */
	public boolean hasInputCapableFields() {
		if (displayFieldObjects == null) {
			return false;
		}
		
		// Each element is assumed non-null with a DDSField.
		for (int i = 0; i < displayFieldObjects.length; i++) {
			DDSField field = displayFieldObjects[i].getDDSField();
			// Returns on the first input-capable field, so only a record without one is scanned to
			// the end.
			if (field.isInputCapable()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return the first and last lines occupied by the fields whose conditioning is met.
	 */
	public int[] getLinesOccupied (boolean[] indicators, String jnum, int nbCols) {
		// A record without fields gives null, not an empty range.
		if (displayFieldObjects== null) return null;
		// top starts at 3000 so that any real start line replaces it, and bot starts at 0.
		int bot=0, top=3000;
		for (int i = 0; i < displayFieldObjects.length; i++) {
			DDSField field = displayFieldObjects[i].getDDSField();
			int[] retval=field.getConditioningAsIntTokens();
			boolean  ok= ConditionedProperty.meetsCondition(retval,indicators, jnum);
			if(ok){
				int line =field.getLine();
				// Fields with a negative line are left out of both bounds.
				if(line>=0){
					line+=(field.getColumn()+field.getLength())/nbCols;
					if(bot<line)bot=line;
					// The top uses the field's starting line, not the wrapped line computed above.
					if(top>field.getLine())top=field.getLine();
				}
			}
		}
		// When no field qualifies, top is still 3000 and is clamped, so the result is {0, 0}.
		if(top>bot)top=bot;
		return new int[]{top, bot};	
	}
}

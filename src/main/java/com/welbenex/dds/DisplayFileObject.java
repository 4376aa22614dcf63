package com.welbenex.dds;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds file-level display settings. Unconditioned settings are plain fields. Settings that can
 * vary by indicator or record name are kept as lists of ConditionedProperty under a keyword string
 * and resolved at lookup time.
 */
public class DisplayFileObject implements DisplayObject {
	/**
	 * Integer key settings start at -1 and keep that value until their setter is called.
	 */
	protected int altHelpKey = -1;
	protected int altPageDownKey = -1;
	protected int altPageUpKey = -1;
	protected boolean displayRightToLeft = false;
	protected DisplaySize displaySize = null;
	protected boolean useSystemSuppliedErrorSubfile = false;
	protected boolean useFullScreenHelpPanelGroupText = false;
	protected String helpSearchIndexObject = null;
	protected String infoSeekerFunctionBookshelf = null;
	protected boolean useSeparateIndicatorArea = false;
	protected int messageLineLocation = -1;
	protected boolean keepPrinterFileOpen = false;
	protected String passedRecordFormatName = null;
	protected boolean userDisplayManagement = false;
	protected String helpTitle = null;
	protected int notifyOnValidCommandKey = -1;
	protected String notifyOnValidCommandKeyText = null;
	protected String[] changeInputDefaults = null;
	/**
	 * One slot per indicator number 0 to 99; a slot that was never set reads as null.
	 */
	protected String[] descriptiveText = new String[100];
	protected boolean validateNumeric = false;
	protected boolean wordWrap = false;
	
	/**
	 * Created on the first addConditionedProperty call, so it stays null when no conditioned
	 * setting was ever stored. Keys are the keyword strings used by the paired set and get
	 * methods, and each pair must use the same string.
	 */
	Hashtable<String, Vector<ConditionedProperty>> properties = null;
	
	/**
	 * Appends and never replaces. Repeated calls for the same name keep every entry in call order,
	 * duplicates included.
	 */
	public void addConditionedProperty(String propName, ConditionedProperty cp) {
		Vector<ConditionedProperty> cps = null;
		if (properties == null) {
			properties = new Hashtable<String, Vector<ConditionedProperty>>();
		} else {
			// A freshly created map holds no lists, so the lookup is only needed when the map
			// already existed.
			cps = (Vector<ConditionedProperty>)properties.get(propName);
		}
		if (cps == null) {
			cps = new Vector<ConditionedProperty>();
			properties.put(propName, cps);
		}
		
		cps.addElement(cp);
	}
	
	/**
	 * Returns the entries stored under propName whose meetsCondition accepts the given indicators
	 * and record name, in the order they were added. Returns null, never an empty array, when
	 * nothing was stored under the name or no entry matches.
	 */
	public ConditionedProperty[] getConditionedProperties(String propName, boolean[] inds, String recName) {
		if (properties == null) {
			return null;
		}
		
		Vector<ConditionedProperty> cps = null;
		cps = (Vector<ConditionedProperty>)properties.get(propName);
		if (cps == null) {
			return null;
		}
		
		Vector<ConditionedProperty> result = new Vector<ConditionedProperty>();
		for (int i = 0; i < cps.size(); i++) {
			ConditionedProperty cp = (ConditionedProperty)cps.elementAt(i);
			// addConditionedProperty does not reject null, so null entries are skipped here.
			if (cp != null) {
				if (cp.meetsCondition(inds, recName)) {
					result.addElement(cp);
				}
			}
		}
		
		// Null rather than an empty array, so callers must check for null before indexing.
		if (result.size() == 0) {
			return null;
		}
		
		ConditionedProperty[] resarray = new ConditionedProperty[result.size()];
		result.copyInto(resarray);
		return resarray;
	}

	/**
	 * @param altHelpKey to set
	 */
	public void setAltHelp(int altHelpKey) {
		this.altHelpKey = altHelpKey;
	}

	/**
	 * @return the altHelpKey
	 */
	public int getAltHelp() {
		return altHelpKey;
	}

	/**
	 * @param altPageDownKey to set
	 */
	public void setAltPageDown(int altPageDownKey) {
		this.altPageDownKey = altPageDownKey;
	}

	/**
	 * @return the altPageDownKey
	 */
	public int getAltPageDown() {
		return altPageDownKey;
	}
	
	/**
	 * @param altPageUpKey to set
	 */
	public void setAltPageUp(int altPageUpKey) {
		this.altPageUpKey = altPageUpKey;
	}

	/**
	 * @return the altPageUpKey
	 */
	public int getAltPageUp() {
		return altPageUpKey;
	}

	/**
	 * @param displayRightToLeft to set
	 */
	public void setDisplayRightToLeft(boolean displayRightToLeft) {
		this.displayRightToLeft = displayRightToLeft;
	}

	/**
	 * @return the displayRightToLeft
	 */
	public boolean getDisplayRightToLeft() {
		return displayRightToLeft;
	}

	/**
	 * @param displaySize to set
	 */
	public void setDisplaySizeAttributes(DisplaySize displaySize) {
		this.displaySize = displaySize;
	}

	/**
	 * @return the DisplaySize
	 */
	public DisplaySize getDisplaySizeAttributes() {
		return displaySize;
	}

	/**
	 * @param useSystemSuppliedErrorSubfile to set
	 */
	public void setUseSystemSuppliedErrorSubfile(boolean useSystemSuppliedErrorSubfile) {
		this.useSystemSuppliedErrorSubfile = useSystemSuppliedErrorSubfile;
	}

	/**
	 * @return the useSystemSuppliedErrorSubfile
	 */
	public boolean getUseSystemSuppliedErrorSubfile() {
		return useSystemSuppliedErrorSubfile;
	}

	/**
	 * @param useFullScreenHelpPanelGroupText to set
	 */
	public void setUseFullScreenHelpPanelGroupText(boolean useFullScreenHelpPanelGroupText) {
		this.useFullScreenHelpPanelGroupText = useFullScreenHelpPanelGroupText;
	}

	/**
	 * @return the useFullScreenHelpPanelGroupText
	 */
	public boolean getUseFullScreenHelpPanelGroupText() {
		return useFullScreenHelpPanelGroupText;
	}

	/**
	 * @param helpSearchIndexObject to set
	 */
	public void setHelpSearchIndexObject(String helpSearchIndexObject) {
		this.helpSearchIndexObject = helpSearchIndexObject;
	}

	/**
	 * @return the helpSearchIndexObject
	 */
	public String getHelpSearchIndexObject() {
		return helpSearchIndexObject;
	}

	/**
	 * @param infoSeekerFunctionBookshelf to set
	 */
	public void setInfoSeekerFunctionBookshelf(String infoSeekerFunctionBookshelf) {
		this.infoSeekerFunctionBookshelf = infoSeekerFunctionBookshelf;
	}

	/**
	 * @return the infoSeekerFunctionBookshelf
	 */
	public String getInfoSeekerFunctionBookshelf() {
		return infoSeekerFunctionBookshelf;
	}

	/**
	 * @param useSeparateIndicatorArea to set
	 */
	public void setUseSeparateIndicatorArea(boolean useSeparateIndicatorArea) {
		this.useSeparateIndicatorArea = useSeparateIndicatorArea;
	}

	/**
	 * @return the useSeparateIndicatorArea
	 */
	public boolean getUseSeparateIndicatorArea() {
		return useSeparateIndicatorArea;
	}

	/**
	 * @param messageLineLocation to set
	 */
	public void setMessageLineLocation(int messageLineLocation) {
		this.messageLineLocation = messageLineLocation;
	}

	/**
	 * @return the messageLineLocation
	 */
	public int getMessageLineLocation() {
		return messageLineLocation;
	}

	/**
	 * @param keepPrinterFileOpen to set
	 */
	public void setKeepPrinterFileOpen(boolean keepPrinterFileOpen) {
		this.keepPrinterFileOpen = keepPrinterFileOpen;
	}

	/**
	 * @return the keepPrinterFileOpen
	 */
	public boolean getKeepPrinterFileOpen() {
		return keepPrinterFileOpen;
	}

	/**
	 * @param passedRecordFormatName to set
	 */
	public void setPassedRecordFormat(String passedRecordFormatName) {
		this.passedRecordFormatName = passedRecordFormatName;
	}

	/**
	 * @return the passedRecordFormatName
	 */
	public String getPassedRecordFormat() {
		return passedRecordFormatName;
	}

	/**
	 * @param userDisplayManagement to set
	 */
	public void setUserDisplayManagement(boolean userDisplayManagement) {
		this.userDisplayManagement = userDisplayManagement;
	}

	/**
	 * @return the userDisplayManagement
	 */
	public boolean getUserDisplayManagement() {
		return userDisplayManagement;
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param library to set
	 * @param file to set
	 */
	public void setHelpDocument(int[] varPos, String helpdoc, String library, String file) {
		addConditionedProperty("HLPDOC", new ConditionedProperty(varPos, helpdoc, library, file));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc, library, and file
	 */
	public ConditionedProperty[] getHelpDocument(boolean[] inds, String recName) {
		return getConditionedProperties("HLPDOC", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param library to set
	 * @param file to set
	 */
	public void setHelpRecord(int[] varPos, String library, String file) {
		addConditionedProperty("HLPRCD", new ConditionedProperty(varPos, library, file));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the library and file
	 */
	public ConditionedProperty[] getHelpRecord(boolean[] inds, String recName) {
		return getConditionedProperties("HLPRCD", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param keynumber to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnCommandAttentionKey(int[] varPos, int keynumber, int helpdoc, String recName) {
		// The key number is appended to the keyword, so each key has its own list: key 3 is stored
		// under "CA3", key 12 under "CA12".
		addConditionedProperty("CA"+keynumber, new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param keynumber to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] inds, int keynumber, String recName) {
		return getConditionedProperties("CA"+keynumber, inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param keynumber to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnCommandFunctionKey(int[] varPos, int keynumber, int helpdoc, String recName) {
		// The "CF" prefix keeps function-key entries apart from command-attention entries with the
		// same number: "CF3" versus "CA3".
		addConditionedProperty("CF"+keynumber, new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param keynumber to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] inds, int keynumber, String recName) {
		return getConditionedProperties("CF"+keynumber, inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnClearKey(int[] varPos, int helpdoc, String recName) {
		addConditionedProperty("CLEAR", new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnClearKey(boolean[] inds, String recName) {
		return getConditionedProperties("CLEAR", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param inputOnly to set
	 */
	public void setCursorMovementToInputFieldsOnly(int[] varPos, boolean inputOnly) {
		addConditionedProperty("CSRINPONLY", new ConditionedProperty(varPos, new Boolean(inputOnly)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the inputOnly
	 */
	public ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] inds, String recName) {
		return getConditionedProperties("CSRINPONLY", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnHelpKey(int[] varPos, int helpdoc, String recName) {
		addConditionedProperty("HELP", new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnHelpKey(boolean[] inds, String recName) {
		return getConditionedProperties("HELP", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpret to set
	 * @param recName to set
	 */
	public void setHelpReturn(int[] varPos, int helpret, String recName) {
		addConditionedProperty("HLPRTN", new ConditionedProperty(varPos, new Integer(helpret), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpret
	 */
	public ConditionedProperty[] getHelpReturn(boolean[] inds, String recName) {
		return getConditionedProperties("HLPRTN", inds, recName);
	}

	/**
	 * @param helpTitle to set
	 */
	public void setHelpTitle(String helpTitle) {
		this.helpTitle = helpTitle;
	}

	/**
	 * @return the helpTitle
	 */
	public String getHelpTitle() {
		return helpTitle;
	}
	
	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnHomeKey(int[] varPos, int helpdoc, String recName) {
		addConditionedProperty("HOME", new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnHomeKey(boolean[] inds, String recName) {
		return getConditionedProperties("HOME", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param goDirectToVar to set
	 */
	public void setInvite(int[] varPos, boolean goDirectToVar) {
		addConditionedProperty("INVITE", new ConditionedProperty(varPos, new Boolean(goDirectToVar)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the goDirectToVar
	 */
	public ConditionedProperty[] getInvite(boolean[] inds, String recName) {
		return getConditionedProperties("INVITE", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param keynumber to set
	 */
	public void setSwitchToMenuBarKey(int[] varPos, int keynumber) {
		addConditionedProperty("MNUBARSW", new ConditionedProperty(varPos, new Integer(keynumber)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the keynumber
	 */
	public ConditionedProperty[] getSwitchToMenuBarKey(boolean[] inds, String recName) {
		return getConditionedProperties("MNUBARSW", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param enterkey to set
	 * @param escapekey to set
	 */
	public void setMenuCancelKey(int[] varPos, int enterkey, int escapekey) {
		// Both key numbers go into one property, the enter key first, then the escape key.
		addConditionedProperty("MNUCNL", new ConditionedProperty(varPos, new Integer(enterkey), new Integer(escapekey)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the enterkey and escapekey
	 */
	public ConditionedProperty[] getMenuCancelKey(boolean[] inds, String recName) {
		return getConditionedProperties("MNUCNL", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param enableTone to set
	 */
	public void setEnableMessageAlarm(int[] varPos, boolean enableTone) {
		addConditionedProperty("MSGALARM", new ConditionedProperty(varPos, new Boolean(enableTone)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the enableTone
	 */
	public ConditionedProperty[] getEnableMessageAlarm(boolean[] inds, String recName) {
		return getConditionedProperties("MSGALARM", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnPageDownKey(int[] varPos, int helpdoc, String recName) {
		addConditionedProperty("PAGEDOWN", new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnPageDownKey(boolean[] inds, String recName) {
		return getConditionedProperties("PAGEDOWN", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param recName to set
	 */
	public void setNotifyOnPageUpKey(int[] varPos, int helpdoc, String recName) {
		addConditionedProperty("PAGEUP", new ConditionedProperty(varPos, new Integer(helpdoc), recName));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc
	 */
	public ConditionedProperty[] getNotifyOnPageUpKey(boolean[] inds, String recName) {
		return getConditionedProperties("PAGEUP", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param helpdoc to set
	 * @param library to set
	 * @param file to set
	 */
	public void setNotifyOnPrintKey(int[] varPos, int helpdoc, String library, String file) {
		addConditionedProperty("PRINT", new ConditionedProperty(varPos, new Integer(helpdoc), library, file));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the helpdoc, library, and file
	 */
	public ConditionedProperty[] getNotifyOnPrintKey(boolean[] inds, String recName) {
		return getConditionedProperties("PRINT", inds, recName);
	}

	/**
	 * @param notifyOnValidCommandKey to set
	 * @param notifyOnValidCommandKeyText to set
	 */
	public void setNotifyOnValidCommandKey(int notifyOnValidCommandKey, String notifyOnValidCommandKeyText) {
		// Sets the key number and its text through the two single-value setters.
		setNotifyOnValidCommandKey(notifyOnValidCommandKey);
		setNotifyOnValidCommandKeyText(notifyOnValidCommandKeyText);
	}

	/**
	 * @param notifyOnValidCommandKey to set
	 */
	public void setNotifyOnValidCommandKey(int notifyOnValidCommandKey) {
		this.notifyOnValidCommandKey = notifyOnValidCommandKey;
	}

	/**
	 * @return the notifyOnValidCommandKey
	 */
	public int getNotifyOnValidCommandKey() {
		return notifyOnValidCommandKey;
	}

	/**
	 * @param notifyOnValidCommandKeyText to set
	 */
	public void setNotifyOnValidCommandKeyText(String notifyOnValidCommandKeyText) {
		this.notifyOnValidCommandKeyText = notifyOnValidCommandKeyText;
	}

	/**
	 * @return the notifyOnValidCommandKeyText
	 */
	public String getNotifyOnValidCommandKeyText() {
		return notifyOnValidCommandKeyText;
	}

	/**
	 * @param varPos to set
	 * @param scolor to set
	 */
	public void setWindowBorderAttributes(int[] varPos, String[] scolor) {
		addConditionedProperty("WDWBORDER", new ConditionedProperty(varPos, scolor));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the border attributes
	 */
	public ConditionedProperty[] getWindowBorderAttributes(boolean[] inds, String recName) {
		return getConditionedProperties("WDWBORDER", inds, recName);
	}

	/**
	 * @param varPos to set
	 * @param params to set
	 */
	public void setCheckValidation(int[] varPos, String[] params) {
		// The parameter strings are reduced to one check type and stored under the same "CHECK"
		// key as the int overload, so both overloads add to one list.
		setCheckValidation(varPos, DisplayFieldObject.convertCheckParams(params));
	}

	/**
	 * @param varPos to set
	 * @param checktype to set
	 */
	public void setCheckValidation(int[] varPos, int checktype) {
		addConditionedProperty("CHECK", new ConditionedProperty(varPos, new Integer(checktype)));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the checktype
	 */
	public ConditionedProperty[] getCheckValidation(boolean[] inds, String recName) {
		return getConditionedProperties("CHECK", inds, recName);
	}

	/**
	 * @param changeInputDefaults to set
	 */
	public void setChangeInputDefaults(String[] changeInputDefaults) {
		// Stores the caller's array reference, so later changes to that array show through the
		// getter.
		this.changeInputDefaults = changeInputDefaults;
	}

	/**
	 * @return the defaults
	 */
	public String[] getChangeInputDefaults() {
		return changeInputDefaults;
	}

	/**
	 * @param varPos to set
	 * @param scolor to set
	 */
	public void setEntryFieldAttributes(int[] varPos, String[] scolor) {
		addConditionedProperty("ENTFLDATR", new ConditionedProperty(varPos, scolor));
	}

	/**
	 * @param inds to set
	 * @param recName to set
	 * @return the entry field attributes
	 */
	public ConditionedProperty[] getEntryFieldAttributes(boolean[] inds, String recName) {
		return getConditionedProperties("ENTFLDATR", inds, recName);
	}

	/**
	 * @param indicatorNumber to set
	 * @param indicatorText to set
	 */
	public void setDescriptiveTextForIndicator(int indicatorNumber, String indicatorText) {
		try {
			// Indexes outside 0..99 throw ArrayIndexOutOfBoundsException, which is swallowed, so
			// such writes are dropped without notice.
			descriptiveText[indicatorNumber] = indicatorText;
		} catch (Exception e) {}
	}
	
	/**
	 * @param indicatorNumber to get
	 * @return the indicatorText, or null if out of range
	 */
	public String getDescriptiveTextForIndicator(int indicatorNumber) {
		try {
			// An out-of-range index returns null, the same as an unset slot, so the two cannot be
			// told apart.
			return descriptiveText[indicatorNumber];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param vn the setting of the parameter
	 */
	public void setValidateNumeric(boolean vn) {
		validateNumeric = vn;
	}

	/**
	 * @return the setting of the parameter
	 */
	public boolean getValidateNumeric() {
		return validateNumeric;
	}

	/**
	 * @param ww the setting of the parameter
	 */
	public void setWordWrap(boolean ww) {
		wordWrap = ww;
	}

	/**
	 * @return the setting of the parameter
	 */
	public boolean getWordWrap() {
		return wordWrap;
	}
}

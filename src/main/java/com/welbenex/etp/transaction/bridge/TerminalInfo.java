/*
 * Declares the queries a terminal implementation answers: default, alternate and current screen
 * sizes, capability and feature flags, the position and size of the most recent map, overflow and
 * partition settings, and identifiers such as net name, station, teller and operator. The only
 * mutators are the two TCTUA setters, which take the area either as raw bytes or as a Variable.
 * Callers read terminal properties through this type without knowing which class supplies them.
 */
package com.welbenex.etp.transaction.bridge;

import com.welbenex.ecs.exec.Variable;

public interface TerminalInfo {
	public abstract int getAlternateScreenHeight();

	public abstract int getAlternateScreenWidth();

	public abstract boolean hasAPLKeyboardFeature();

	public abstract boolean hasAPLTextFeature();

	public abstract boolean hasBackgroundTransparencyCapability();

	public abstract boolean hasExtendedColorCapability();

	public abstract int getDefaultScreenHeight();

	public abstract int getDefaultScreenWidth();

	public abstract int getDelimiter();

	public abstract int getOverflowDestinationCount();

	public abstract boolean isSCSDataStreamDevice();

	public abstract boolean is3270DataStreamDevice();

	public abstract boolean isEraseWriteAlternativeSupported();

	public abstract boolean is3270ExtendedDataStreamSupported();

	public abstract int getGCHARS();

	public abstract int getGCODES();

	public abstract boolean hasGoodMorningMessageIndicator();

	public abstract boolean isKatakanaSupported();

	public abstract boolean hasExtendedHilightCapability();

	public abstract String getMostRecentInputPartition();

	public abstract String getLanguageInUse();

	public abstract char getNationalLanguageInUse();

	public abstract String getOverflowLDCMnemonic();

	public abstract int getOverflowLDCNumber();

	public abstract int getMostRecentMapColumn();

	public abstract int getMostRecentMapHeight();

	public abstract int getMostRecentMapLine();

	public abstract int getMostRecentMapWidth();

	public abstract boolean isMSRControlSupported();

	public abstract String getNetName();

	public abstract int getNumberOfTabs();

	public abstract int getOperatorClass();

	/**
	 * The operator id is resolved from both an attach user and a transaction user, and the
	 * implementation decides how the two are combined.
	 */
	public abstract String getOperatorId(String attachUser,
			String transactionUser);

	public abstract boolean hasFieldOutlineCapability();

	public abstract int getOverflowPageNumber();

	public abstract String getOverflowPartitionPage();

	public abstract boolean isPartitionsSupported();

	public abstract String getCurrentPartitionSet();

	public abstract boolean hasProgrammedSymbolsCapability();

	public abstract int getScreenHeight();

	public abstract int getScreenWidth();

	public abstract String getSignalData();

	public abstract boolean hasSOSICapability();

	public abstract int getStationId();

	public abstract int getTellerId();

	public abstract boolean isTextKeyboardSupported();

	public abstract boolean isTextPrintSupported();

	public abstract boolean isTerminalUnattended();

	public abstract boolean hasValidationCapability();

	/**
	 * getTCTUA and setTCTUA work on the area as a byte array. getTCTUAVar and setTCTUAVar work on
	 * it as a Variable.
	 */
	public abstract byte[] getTCTUA();
	
	public abstract void setTCTUA(byte[] data);
	
	public abstract Variable getTCTUAVar();
	
	public abstract void setTCTUAVar(Variable tctuaVar);

}

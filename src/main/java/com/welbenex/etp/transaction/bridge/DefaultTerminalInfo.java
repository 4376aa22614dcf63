/*
 * Answers the terminal questions of ASSIGN and INQUIRE TERMINAL with a fixed value for every
 * feature. It keeps only four values that can change: the language in use, the national language
 * in use, the user area as bytes and the user area as a Variable. DefaultTerminalBridgeFacility
 * owns one instance per terminal and updates the two languages when a sign-on that names them
 * succeeds.
 */
package com.welbenex.etp.transaction.bridge;

import com.welbenex.ecs.exec.Variable;

/**
 * What a program learns of a browser terminal (ASSIGN, INQUIRE TERMINAL): a 3270 display of 24 lines of 80
 * columns with extended colour and highlighting, no partitions, printer or other special features; the
 * language in use and the terminal's user area (TCTUA).
 */
public class DefaultTerminalInfo implements TerminalInfo
{
    /**
     * Every screen, alternate screen and most recent map size comes from these two constants, so
     * changing them changes all of these answers together.
     */
    private static final int LINES = 24;
    private static final int COLUMNS = 80;

    /**
     * These defaults hold until a sign-on sets them; DefaultTerminalBridgeFacility.signon changes
     * the language only for a non-null code and the national language only for a non-zero char.
     */
    private String languageInUse = "ENU";
    private char nationalLanguageInUse = 'E';
    /**
     * This starts as an empty array rather than null, so a reader gets length 0 before any data is
     * stored; setTCTUA stores the array as given, null included.
     */
    private byte[] tctua = new byte[0];
    /**
     * This is kept apart from tctua, so setting one leaves the other as it was.
     */
    private Variable tctuaVar;

    public void setLanguageInUse(String languageInUse)
    {
        this.languageInUse = languageInUse;
    }

    public void setNationalLanguageInUse(char nationalLanguageInUse)
    {
        this.nationalLanguageInUse = nationalLanguageInUse;
    }

    public int getAlternateScreenHeight() { return LINES; }
    public int getAlternateScreenWidth() { return COLUMNS; }
    public boolean hasAPLKeyboardFeature() { return false; }
    public boolean hasAPLTextFeature() { return false; }
    public boolean hasBackgroundTransparencyCapability() { return false; }
    public boolean hasExtendedColorCapability() { return true; }
    public int getDefaultScreenHeight() { return LINES; }
    public int getDefaultScreenWidth() { return COLUMNS; }
    public int getDelimiter() { return 0; }
    public int getOverflowDestinationCount() { return 0; }
    public boolean isSCSDataStreamDevice() { return false; }
    public boolean is3270DataStreamDevice() { return true; }
    public boolean isEraseWriteAlternativeSupported() { return false; }
    public boolean is3270ExtendedDataStreamSupported() { return true; }
    public int getGCHARS() { return 0; }
    public int getGCODES() { return 0; }
    public boolean hasGoodMorningMessageIndicator() { return false; }
    public boolean isKatakanaSupported() { return false; }
    public boolean hasExtendedHilightCapability() { return true; }
    public String getMostRecentInputPartition() { return null; }
    public String getLanguageInUse() { return languageInUse; }
    public char getNationalLanguageInUse() { return nationalLanguageInUse; }
    public String getOverflowLDCMnemonic() { return null; }
    public int getOverflowLDCNumber() { return 0; }
    public int getMostRecentMapColumn() { return 1; }
    public int getMostRecentMapHeight() { return LINES; }
    public int getMostRecentMapLine() { return 1; }
    public int getMostRecentMapWidth() { return COLUMNS; }
    public boolean isMSRControlSupported() { return false; }
    public String getNetName() { return null; }
    public int getNumberOfTabs() { return 0; }
    public int getOperatorClass() { return 0; }

    /**
     * @return the user of the transaction, else the one of the attach
     */
    public String getOperatorId(String attachUser, String transactionUser)
    {
        // For example, (U1, U2) gives U2, (U1, null) gives U1 and (null, null) gives null.
        return transactionUser != null ? transactionUser : attachUser;
    }

    public boolean hasFieldOutlineCapability() { return false; }
    public int getOverflowPageNumber() { return 0; }
    public String getOverflowPartitionPage() { return null; }
    public boolean isPartitionsSupported() { return false; }
    public String getCurrentPartitionSet() { return null; }
    public boolean hasProgrammedSymbolsCapability() { return false; }
    public int getScreenHeight() { return LINES; }
    public int getScreenWidth() { return COLUMNS; }
    public String getSignalData() { return null; }
    public boolean hasSOSICapability() { return false; }
    public int getStationId() { return 0; }
    public int getTellerId() { return 0; }
    public boolean isTextKeyboardSupported() { return false; }
    public boolean isTextPrintSupported() { return false; }
    public boolean isTerminalUnattended() { return false; }
    public boolean hasValidationCapability() { return false; }
    public byte[] getTCTUA() { return tctua; }
    public void setTCTUA(byte[] data) { this.tctua = data; }
    public Variable getTCTUAVar() { return tctuaVar; }
    public void setTCTUAVar(Variable tctuaVar) { this.tctuaVar = tctuaVar; }
}

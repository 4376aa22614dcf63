/*
 * Parses a fixed-layout record from the bytes held by the superclass into typed fields, using the
 * start and length constants as byte offsets. The constructors and setRecordBytes call init once
 * the bytes are in place, and init returns early when bytes is null, so the declared defaults
 * remain. Text fields come straight from VFormReader.getStringFromByteArray, while the window line
 * is parsed as an integer and the function-key indicator as a flag.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class BVFormRecord extends VFormRecord
{
    /**
     * Offsets are zero-based, and byte 1, between the record ID and the head form, is not read.
     * The last field ends at 32 + 70 = 102, matching RECORD_LENGTH.
     */
    static final int REC_ID_START = 0;
    static final int HEAD_FORM_START = 2;
    static final int DISPLAY_ENH_START = 17;
    static final int ERROR_ENH_START = 21;
    static final int WINDOW_LINE_START = 25;
    static final int WINDOW_ENH_START = 27;
    static final int FK_INDICATION_START = 31;
    static final int MESSAGE_START = 32;

    static final int REC_ID_LEN = 1;
    static final int HEAD_FORM_LEN = 15;
    static final int DISPLAY_ENH_LEN = 4;
    static final int ERROR_ENH_LEN = 4;
    static final int WINDOW_LINE_LEN = 2;
    static final int WINDOW_ENH_LEN = 4;
    static final int FK_INDICATION_LEN = 1;
    static final int MESSAGE_LEN = 70;
    
    public static final int RECORD_LENGTH = 102;

	/**
	 * These values stand until init parses a byte array.
	 */
	String recID = "B";
    String headForm = "";
    String defaultDisplayEnhancement = "HI  ";
    String defaultErrorEnhancement = "UI  ";
    int windowDisplayLine = 24;
    String windowEnhancement = "HI  ";
    boolean defineFunctionKeyLabels = false;
    String dataCaptureDeviceMessage = "Press NEXT to select HP 3075/6 device specifications";
    
	public BVFormRecord()
	{
        init();
    }
    
    /**
     * Field initializers run after the superclass constructor returns, so init must come last for
     * the parsed values to replace the declared defaults.
     */
    public BVFormRecord(byte[] rawRecordBytes)
    {
        super(rawRecordBytes);
        
        init();
    }
    
    /**
     * Replacing the bytes without calling init would leave every getter returning values parsed
     * from the old record.
     */
    public void setRecordBytes(byte[] recordBytes)
    {
        super.setRecordBytes(recordBytes);
        
        init();
    }
    
    public void init()
    {   
        if (bytes == null)
            return;
        
        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        headForm = VFormReader.getStringFromByteArray(bytes, HEAD_FORM_START, HEAD_FORM_LEN);
        defaultDisplayEnhancement = VFormReader.getStringFromByteArray(bytes, DISPLAY_ENH_START, DISPLAY_ENH_LEN);
        defaultErrorEnhancement = VFormReader.getStringFromByteArray(bytes, ERROR_ENH_START, ERROR_ENH_LEN);

        String s = VFormReader.getStringFromByteArray(bytes, WINDOW_LINE_START, WINDOW_LINE_LEN);
        
        // The two characters are trimmed and parsed, so "24" gives 24 and " 5" gives 5. A blank or
        // non-numeric value throws, the exception is dropped, and windowDisplayLine keeps its
        // previous value, which is 24 on a fresh record.
        try
        {
            windowDisplayLine = Integer.valueOf(s.trim()).intValue();
        }
        catch (Exception ex1)
        {
        }
        
        windowEnhancement = VFormReader.getStringFromByteArray(bytes, WINDOW_ENH_START, WINDOW_ENH_LEN);

        s = VFormReader.getStringFromByteArray(bytes, FK_INDICATION_START, FK_INDICATION_LEN);
        
        // A trimmed "N" in either case, or a blank byte, means false; any other character, such as
        // "Y", means true.
        try
        {
            if (s.trim().equalsIgnoreCase("N") 
                || 
                s.trim().equals(""))
            {
                defineFunctionKeyLabels = false;
            }
            else
            {
                defineFunctionKeyLabels = true;   
            }
        }
        catch (Exception ex2)
        {
        }
        
        dataCaptureDeviceMessage = VFormReader.getStringFromByteArray(bytes, MESSAGE_START, MESSAGE_LEN);
    }
    
	public String getRecordID()
	{
		return recID;
	}

    public String getHeadForm()
    {
        return( headForm );
    }
    
    public String getDefaultDisplayEnhancement()
    {
        return( defaultDisplayEnhancement );
    }
    
    public String getDefaultErrorEnhancement()
    {
        return( defaultErrorEnhancement );
    }
    
    public int getWindowDisplayLine()
    {
        return( windowDisplayLine );
    }
    
    public String getWindowDisplayLineEnhancement()
    {
        return( windowEnhancement );
    }
    
    public boolean getDefineFunctionKeyLabels()
    {
        return( defineFunctionKeyLabels );
    }
    
	public String getDataCaptureDeviceMessage()
	{
		return dataCaptureDeviceMessage;
	}

    public String toString()
    {
        String s = "";
		String newline = System.getProperty("line.separator");

        s += "Record ID: " + recID + newline;
        s += "Head FormInfo: " + headForm + newline;
        s += "Default display enhancement: " + defaultDisplayEnhancement + newline;
        s += "Default error enhancement: " + defaultErrorEnhancement + newline;
        s += "Window display line: " + windowDisplayLine + newline;
        s += "Window display enhancement: " + windowEnhancement + newline;
        s += "Define function key labels: " + defineFunctionKeyLabels + newline;
        s += "Data capture device message: " + dataCaptureDeviceMessage + newline;

        return( s );
    }
}

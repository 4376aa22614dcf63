/*
 * Reads a record made of a one-byte ID, a 15-byte form name and a screen source that runs to the
 * end of the byte array. init copies the source bytes into a new array, so the record's length
 * decides its size.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class FVFormRecord extends VFormRecord
{
	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = 1;
	static final int SCREEN_SOURCE_START = 16;

	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;
	
	String recID = "F";
	String formName = "";
	byte[] screenSource = null;
	
    public FVFormRecord()
    {
        init();
    }
    
    public FVFormRecord(byte[] rawRecordBytes)
    {
        super(rawRecordBytes);
        
        init();
    }
    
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
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
 
        // The source starts at byte 16, so a 100-byte record yields 84 bytes. An array shorter
        // than 16 bytes gives a negative size and a NegativeArraySizeException.
        screenSource = new byte[bytes.length - 16];
        System.arraycopy(bytes, SCREEN_SOURCE_START, screenSource, 0, screenSource.length);
	}
    
	public String getRecordID()
	{
		return recID;
	}
	
	public String getFormName()
	{
		return formName;
	}
	
	public byte[] getScreenSource()
	{
		return screenSource;
	}
	
    public String toString()
    {
        String s = "";
		String newline = System.getProperty("line.separator");

        s += "Record ID: " + recID + newline;
        s += "FormInfo name: " + formName + newline;
        s += "Screen Source: " + newline + VFormReader.getStringFromByteArray(screenSource) + newline;
        return( s );
    }
}

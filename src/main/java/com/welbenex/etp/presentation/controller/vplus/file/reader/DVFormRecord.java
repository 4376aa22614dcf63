/*
 * Splits a 100-byte record into six text fields by the start and length constants, keeping each as
 * a String without conversion; the field length, for example, stays as its three characters. The
 * constructors and setRecordBytes run init once the bytes are set, and init leaves the declared
 * defaults when bytes is null.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class DVFormRecord extends VFormRecord
{
    /**
     * The slices are contiguous: each start is the previous start plus its length, ending at 38 +
     * 62 = 100, equal to RECORD_LENGTH.
     */
    static final int REC_ID_START = 0;
    static final int SAVE_FIELD_NAME_START = 1;
    static final int FIELD_NAME_2_START = 16;
    static final int FIELD_LENGTH_START = 31;
    static final int FIELD_DATA_TYPE_START = 34;
    static final int INITIAL_VALUE_START = 38;

    static final int REC_ID_LEN = 1;
    static final int SAVE_FIELD_NAME_LEN = 15;
    static final int FIELD_NAME_2_LEN = 15;
    static final int FIELD_LENGTH_LEN = 3;
    static final int FIELD_DATA_TYPE_LEN = 4;
    static final int INITIAL_VALUE_LEN = 62;

    public static final int RECORD_LENGTH = 100;
    
	String recID = "D";
	String saveFieldName = "";
	String fieldName2 = "";
	String fieldLength = "";
	String fieldDataType = "";
	String initialValue = "";

    public DVFormRecord()
    {
        init();
    }
    
    /**
     * Field initializers run after super returns, so init has to follow it or the defaults would
     * not be replaced.
     */
    public DVFormRecord(byte[] rawRecordBytes)
    {
        super(rawRecordBytes);
        
        init();
    }
    
    /**
     * Re-parsing here keeps the getters in step with the new bytes.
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
        saveFieldName = VFormReader.getStringFromByteArray(bytes, SAVE_FIELD_NAME_START, SAVE_FIELD_NAME_LEN);
        fieldName2 = VFormReader.getStringFromByteArray(bytes, FIELD_NAME_2_START, FIELD_NAME_2_LEN);
        fieldLength = VFormReader.getStringFromByteArray(bytes, FIELD_LENGTH_START, FIELD_LENGTH_LEN);
        fieldDataType = VFormReader.getStringFromByteArray(bytes, FIELD_DATA_TYPE_START, FIELD_DATA_TYPE_LEN);
        initialValue = VFormReader.getStringFromByteArray(bytes, INITIAL_VALUE_START, INITIAL_VALUE_LEN);
    }
    
	public String getRecordID()
	{
		return recID;
	}
	
	public String getSaveFieldName()
	{
		return saveFieldName;
	}
	
	public String getFieldName2()
	{
		return fieldName2;
	}
	
	public String getFieldLength()
	{
		return fieldLength;
	}
	
	public String getFieldDataType()
	{
		return fieldDataType;
	}
	
	public String getInitialValue()
	{
		return initialValue;
	}
	
	/**
	 * Each line ends with the platform line separator.
	 */
	public String toString()
	{
		String s = "";
		String newline = System.getProperty("line.separator");
		
		s += "Record ID: " + recID + newline;
		s += "Save field name: " + saveFieldName + newline;
		s += "Field name 2: " + fieldName2 + newline;
		s += "Field length: " + fieldLength + newline;
		s += "Field data type: " + fieldDataType + newline;
		s += "Initial value: " + initialValue + newline;
		
		return s;
	}
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class MVFormRecord
extends VFormRecord 
{
	//Value offsets
	static final int REC_ID_START                     = 0;
	static final int FORM_NAME_START                  = 1;
	static final int FIELD_NAME_TABLE_START           = 16;
		
	// Lengths
	static final int REC_ID_LEN                       = 1;
	static final int FORM_NAME_LEN                    = 15;
	/**
	 * Each entry also has one unread byte after it, so a 64-byte record holds (64 - 16) / 16 = 3
	 * names at offsets 16, 32 and 48; a partial last entry is dropped.
	 */
	static final int FIELD_NAME_TABLE_ENTRY_LEN       = 15;
	
	// Values
    String recID                                      = "M";
    String formName                                   = "";
    String[] fieldNames                               = null;
    	    
    
    /**
     * Constructor.
     */
    public MVFormRecord()
    {
    	super();
    	// Field initializers run only after super() returns, so parsing here keeps the parsed
    	// values from being reset to the defaults.
    	init();
    }
    
    /**
     * Constructor.  Takes the byte array that represents the record.
     * @param recordBytes	the record byte array
     */
    public MVFormRecord(byte[] recordBytes)
    {
    	super(recordBytes);
    	init();
    }
    
	/**
	 * Sets the record bytes.
	 */
	public void setRecordBytes(byte[] recordBytes)
	{
    	super.setRecordBytes(recordBytes);
    	init();
	}
    
    
    /**
     * Breaks the raw record byte array into its constituent pieces
     */
    public void init()
    {
    	// Without bytes the fields stay as they are, which on a new record is "M", "" and null.
    	if (bytes == null) return;
		
    	// set record id
		recID                       = VFormReader.getStringFromByteArray(bytes,
																	 REC_ID_START,
																	 REC_ID_LEN);

    	// set form name
		formName                    = VFormReader.getStringFromByteArray(bytes,
                                                                     FORM_NAME_START,
                                                                     FORM_NAME_LEN);
		
		// get num fields
		int numFields = (bytes.length-FIELD_NAME_TABLE_START)/
		                (FIELD_NAME_TABLE_ENTRY_LEN+1);
		
		// get field names
		fieldNames = new String[numFields];
		int pos = 0;
		for( int i = 0; i < numFields; i++ )
		{
			fieldNames[i] = VFormReader.getStringFromByteArray(bytes,
								FIELD_NAME_TABLE_START+pos,
								FIELD_NAME_TABLE_ENTRY_LEN);
			pos += FIELD_NAME_TABLE_ENTRY_LEN+1;
		}
    }

    
    
    //-----------
    // Accessors
    //-----------
    public String getRecordID()                      {return recID;}
    public String getFormName()                      {return formName;}
    /**
     * Returns the internal array, not a copy; null until bytes are parsed.
     */
    public String[] getFieldNames()                  {return fieldNames;}


    /**
     * Returns a text representation of the contents of this class.
     * 
     * @return	a text representation of the contents of this class
     */
    public String toString()
    {
    	String string = "";
    	
    	String lineSep = System.getProperty("line.separator");
    	
    	string += "Record ID: " + recID + lineSep;
    	string += "FormInfo name: " + formName + lineSep;
    	
    	// Field names
    	if(fieldNames != null)
    	{
    		for( int i = 0; i < fieldNames.length; i++ )
    		{
    			string += "Field name " + i + ": " + fieldNames[i] + lineSep;
    		}
    	}
    	
    	return string;
    }

    
}

package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Parses an O record: record ID at byte 0, form name in bytes 1 to 15, message number at byte 16,
 * declared message length at byte 18, message text from byte 20.
 */
public class OVFormRecord
extends VFormRecord 
{
	//Value offsets
	static final int REC_ID_START                     = 0;
	static final int FORM_NAME_START                  = 1;
	static final int MESSAGE_NUMBER_START             = 16;
	static final int MESSAGE_LENGTH_START             = 18;
	static final int MESSAGE_START                    = 20;
		
	// Lengths
	static final int REC_ID_LEN                       = 1;
	static final int FORM_NAME_LEN                    = 15;
	static final int MESSAGE_NUMBER_LEN               = 2;
	static final int MESSAGE_LENGTH_LEN               = 2;
	
	// Values
    String recID                                      = "O";
    String formName                                   = "";
    /**
     * Stays -1 until bytes are parsed.
     */
    int messageNumber                                 = -1;
    int messageLength                                 = -1;
    String message                                    = "";
    	    
    
    /**
     * Constructor.
     */
    public OVFormRecord()
    {
    	super();
    	init();
    }
    
    /**
     * Constructor.  Takes the byte array that represents the record.
     * @param recordBytes	the record byte array
     */
    public OVFormRecord(byte[] recordBytes)
    {
    	super(recordBytes);
    	// Field initializers run only after super() returns, so parsing here keeps the parsed
    	// values from being reset to these defaults.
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
    	if (bytes == null) return;
		
    	// set record id
		recID                       = VFormReader.getStringFromByteArray(bytes,
																	 REC_ID_START,
																	 REC_ID_LEN);

    	// set form name
		formName                    = VFormReader.getStringFromByteArray(bytes,
                                                                     FORM_NAME_START,
                                                                     FORM_NAME_LEN);
	
		// set message number
		messageNumber               = VFormReader.getInteger(bytes,
														    MESSAGE_NUMBER_START);

		// set message length
		messageLength               = VFormReader.getInteger(bytes,
   														    MESSAGE_LENGTH_START);

		// set message
		if(messageLength > 0)
		{
			// The read is cut to the bytes actually present: a 30-byte record declaring 40 yields
			// the 10 bytes from 20 to 29, while one declaring 5 yields 5. With a declared length
			// of zero or less, message is left unchanged.
			int available = bytes.length - MESSAGE_START;
			if(messageLength < available) available = messageLength;
			message = VFormReader.getStringFromByteArray(bytes, 
					                                     MESSAGE_START, 
					                                     available);
		}
    }

    
    
    //-----------
    // Accessors
    //-----------
    public String getRecordID()                      {return recID;}
    public String getFormName()                      {return formName;}
    public int getMessageNumber()                    {return messageNumber;}
    /**
     * This is the declared length, which can exceed the length of getMessage().
     */
    public int getMessageLength()                    {return messageLength;}
    public String getMessage()                       {return message;}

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
    	
    	// Message number
    	string += "Message number: " + messageNumber + lineSep;

    	// Message length
    	string += "Message length: " + messageLength + lineSep;

    	// Message
    	string += "Message=" + lineSep +
    			  "'" + message + "'" + lineSep;
    	
    	return string;
    }

    
}

/*
 * Decodes a 114-byte record into form names, two single-character options, a function-key flag, a
 * parent form name and comments, reading each by the start and length constants. init runs after
 * the constructors and setRecordBytes have set the bytes, and returns at once when they are null.
 * Single-character fields take the first character of their slice, and the flag turns a blank or
 * "N" into false.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class EVFormRecord extends VFormRecord
{
	/**
	 * The slices are contiguous from 0; the comments slice at 64 with length 50 ends at 114, the
	 * value of RECORD_LENGTH.
	 */
	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = 1;
	static final int FORM_NAME_2_START = 16;
	static final int REPEAT_OPTION_CHAR_START = 31;
	static final int NEXT_FORM_OPTION_CHAR_START = 32;
	static final int NEXT_FORM_NAME_START = 33;
	static final int FK_LABELS_INDICATION_START = 48;
	static final int PARENT_FORM_NAME_START = 49;
	static final int COMMENTS_START = 64;

	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;
	static final int FORM_NAME_2_LEN = 15;
	static final int REPEAT_OPTION_CHAR_LEN = 1;
	static final int NEXT_FORM_OPTION_CHAR_LEN = 1;
	static final int NEXT_FORM_NAME_LEN = 15;
	static final int FK_LABELS_INDICATION_LEN = 1;
	static final int PARENT_FORM_NAME_LEN = 15;
	static final int COMMENTS_LEN = 50;
	
    public static final int RECORD_LENGTH = 114;

	String recID = "E";
	String formName = "";
	String formName2 = "";
	/**
	 * A space stands for an option character until a non-empty slice supplies one.
	 */
	char repeatOptionChar = ' ';
	char nextFormOptionChar = ' ';
	String nextFormName = "";
	boolean FKLabelsIndication = false;
	String parentFormName = "";
	String comments = "";

    public EVFormRecord()
    {
        init();
    }
    
    /**
     * Calling init here, after super returns and the field initializers have run, lets the parsed
     * values replace the defaults.
     */
    public EVFormRecord(byte[] rawRecordBytes)
    {
        super(rawRecordBytes);

        init();
    }

    /**
     * Without init the getters would still report the previous record's values.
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
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
        formName2 = VFormReader.getStringFromByteArray(bytes, FORM_NAME_2_START, FORM_NAME_2_LEN);
        String s = VFormReader.getStringFromByteArray(bytes, REPEAT_OPTION_CHAR_START, REPEAT_OPTION_CHAR_LEN);
        
        // The length check guards charAt(0) against an empty slice, in which case the option keeps
        // its previous value.
        if (s.length() > 0)
            repeatOptionChar = s.charAt(0);
        
        s = VFormReader.getStringFromByteArray(bytes, NEXT_FORM_OPTION_CHAR_START, NEXT_FORM_OPTION_CHAR_LEN);
        
        if (s.length() > 0)
            nextFormOptionChar = s.charAt(0);
            
        nextFormName = VFormReader.getStringFromByteArray(bytes, NEXT_FORM_NAME_START, NEXT_FORM_NAME_LEN);

        s = VFormReader.getStringFromByteArray(bytes, FK_LABELS_INDICATION_START, FK_LABELS_INDICATION_LEN);
        
        // A trimmed "n" or "N", or a blank byte, gives false; any other character, for example
        // "Y", gives true. If the test throws, the flag keeps its previous value.
        try
        {
            if (s.trim().equalsIgnoreCase("N") 
                || 
                s.trim().equals(""))
            {
                FKLabelsIndication = false;
            }
            else
            {
                FKLabelsIndication = true;   
            }
        }
        catch (Exception ex1)
        {
        }
        
        parentFormName = VFormReader.getStringFromByteArray(bytes, PARENT_FORM_NAME_START, PARENT_FORM_NAME_LEN);
        comments = VFormReader.getStringFromByteArray(bytes, COMMENTS_START, COMMENTS_LEN);
	}
	
	public String getRecordID()
	{
		return recID;
	}

	public String getFormName()
	{
		return formName;
	}
	
	public String getFormName2()
	{
		return formName2;
	}
	
	public char getRepeatOptionChar()
	{
		return repeatOptionChar;
	}
	
	public char getNextFormOptionChar()
	{
		return nextFormOptionChar;
	}
	
	public String getNextFormName()
	{
		return nextFormName;
	}
	
	public boolean getFKLabelsIndication()
	{
		return FKLabelsIndication;
	}
	
	public String getParentFormName()
	{
		return parentFormName;
	}
	
	public String getComments()
	{
		return comments;
	}
	
    /**
     * FKLabelsIndication prints as true or false, and each line ends with the platform line
     * separator.
     */
    public String toString()
    {
        String s = "";
		String newline = System.getProperty("line.separator");

        s += "Record ID: " + recID + newline;
        s += "FormInfo name: " + formName + newline;
        s += "FormInfo name 2: " + formName2 + newline;
        s += "Repeat option char: " + repeatOptionChar + newline;
        s += "Next form option char: " + nextFormOptionChar + newline;
        s += "Next form name: " + nextFormName + newline;
        s += "Function Key Labels?: " + FKLabelsIndication + newline;
        s += "Parent form name: " + parentFormName + newline;
        s += "Comments: " + comments + newline;

        return( s );
    }
}

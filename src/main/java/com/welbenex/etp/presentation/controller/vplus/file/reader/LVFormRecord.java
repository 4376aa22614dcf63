/*
 * Decodes one binary form record into named header values and variable-length sections. Each
 * constructor and setRecordBytes stores the bytes through VFormRecord and then calls init. init
 * reads the fixed header at constant offsets and then walks the field descriptions, field screen
 * orders, initial values, protect string, screen and code with one running position that is
 * rounded up to an even boundary after each section. The accessors return the decoded values, and
 * toString renders them, passing the screen through VPlusScreen and the code through
 * ProcessingSpecs.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class LVFormRecord
extends VFormRecord 
{
	// Form option values
	public static final int SEQUENCE_NORMAL           =0;	// VPLUS sequence normal
	/**
	 * The SEQUENCE_ and NEXT_ values are the results of getCurrentFormOptionNumber and
	 * getNextFormOptionNumber, which map the one-letter option strings onto them.
	 */
	public static final int SEQUENCE_REPEAT           =1;  // VPLUS sequence repeat
	public static final int SEQUENCE_APPENDING        =2;  // VPLUS sequence appending
	public static final int NEXT_CLEAR                =0;  // VPLUS next clear
	public static final int NEXT_APPEND               =1;  // VPLUS next append
	public static final int NEXT_FREEZE_APPEND        =2;  // VPLUS next freeze append
	
	//Value offsets
	static final int REC_ID_START                     = 0;
	/**
	 * Header byte offsets, each being the previous START plus its LEN: for example FORM_NAME_START
	 * 1 + FORM_NAME_LEN 15 = TERMINAL_NAME_START 16, and RESERVED_START 68 + 2 = 70, where
	 * FIELD_DESC_START begins the variable part.
	 */
	static final int FORM_NAME_START                  = 1;
	static final int TERMINAL_NAME_START              = 16;
	static final int NEXT_FORM_NAME_START             = 22;
	static final int NUM_FIELDS_START                 = 37;
	static final int HIGHEST_FIELD_NUMBER_START       = 38;
	static final int NUM_LINES_START                  = 39;
	static final int CURRENT_FORM_OPTION_START        = 40;
	static final int NEXT_FORM_OPTION_START           = 41;
	static final int DATA_BUFFER_LENGTH_START         = 42;
	static final int INPUT_BUFFER_LENGTH_START        = 44;
	static final int SCREEN_LENGTH_START              = 46;
	static final int PROTECT_STRING_LENGTH_START      = 48;
	static final int CODE_LENGTH_START                = 50;
	static final int INIT_INDEX_START                 = 52;
	static final int FIELD_INDEX_START                = 54;
	static final int FINISH_INDEX_START               = 56;
	static final int INITIAL_VALUES_BUFFER_LENGTH_START
						                              = 58;
	static final int MAIN_PARENT_FORM_NUMBER_START    = 60;
	static final int FORM_NUMBER_START                = 62;
	static final int NUM_CODE_RECORDS_START           = 64;
	static final int ARB_RECORD_LENGTH_START          = 66;
	static final int RESERVED_START                   = 68;
	                                                    
	// For each field                                 
	static final int FIELD_DESC_START                 = 70;
	                                                    
	// In each field desc                                 
	static final int LENGTH_OFFSET                    = 0;
	/**
	 * Offsets inside one field description, relative to its start; COLOR_OFFSET 20 plus COLOR_LEN
	 * 2 gives the 22-byte stride init advances by for each field.
	 */
	static final int DATA_BUFFER_POS_OFFSET           = 2;
	static final int INPUT_BUFFER_POS_OFFSET          = 4;
	static final int INIT_BUFFER_POS_OFFSET           = 6;
	static final int INIT_BUFFER_LEN_OFFSET           = 8;
	static final int ENHANCEMENT_CHAR_OFFSET          = 10;
	static final int ROW_OFFSET                       = 11;
	static final int COLUMN_OFFSET                    = 12;
	static final int NUMBER_OFFSET                    = 13;
	static final int BRACKET_CODE_OFFSET              = 14;
	static final int TYPE_OFFSET                      = 15;
	static final int DATA_TYPE_OFFSET                 = 16;
	static final int NUM_DECIMAL_PLACES_OFFSET        = 17;
	static final int SECURITY_ENHANCEMENT_OFFSET      = 18;
	static final int COLOR_OFFSET                     = 20;
	
	// Lengths
	static final int REC_ID_LEN                       = 1;
	/**
	 * The string-field lengths here are the slice lengths init passes to
	 * VFormReader.getStringFromByteArray; the form and next-form names each take 15 bytes.
	 */
	static final int FORM_NAME_LEN                    = 15;
	static final int TERMINAL_NAME_LEN                = 6;
	static final int NEXT_FORM_NAME_LEN               = 15;
	static final int NUM_FIELDS_LEN                   = 1;
	static final int HIGHEST_FIELD_NUMBER_LEN         = 1;
	static final int NUM_LINES_LEN                    = 1;
	static final int CURRENT_FORM_OPTION_LEN          = 1;
	static final int NEXT_FORM_OPTION_LEN             = 1;
	static final int DATA_BUFFER_LENGTH_LEN           = 2;
	static final int INPUT_BUFFER_LENGTH_LEN          = 2;
	static final int SCREEN_LENGTH_LEN                = 2;
	static final int PROTECT_STRING_LENGTH_LEN        = 2;
	static final int CODE_LENGTH_LEN                  = 2;
	static final int INIT_INDEX_LEN                   = 2;
	static final int FIELD_INDEX_LEN                  = 2;
	static final int FINISH_INDEX_LEN                 = 2;
	static final int INITIAL_VALUES_BUFFER_LENGTH_LEN = 2;
	static final int MAIN_PARENT_FORM_NUMBER_LEN      = 2;
	static final int FORM_NUMBER_LEN                  = 2;
	static final int NUM_CODE_RECORDS_LEN             = 2;
	static final int ARB_RECORD_LENGTH_LEN            = 2;
	static final int RESERVED_LEN                     = 2;
	                                                    
	// In each field description                      
	static final int LENGTH_LEN                       = 2;
	static final int DATA_BUFFER_POS_LEN              = 2;
	static final int INPUT_BUFFER_POS_LEN             = 2;
	static final int INIT_BUFFER_POS_LEN              = 2;
	static final int INIT_BUFFER_LEN_LEN              = 2;
	static final int ENHANCEMENT_CHAR_LEN             = 1;
	static final int ROW_LEN                          = 1;
	static final int COLUMN_LEN                       = 1;
	static final int NUMBER_LEN                       = 1;
	static final int BRACKET_CODE_LEN                 = 1;
	static final int TYPE_LEN                         = 1;
	static final int DATA_TYPE_LEN                    = 1;
	static final int NUM_DECIMAL_PLACES_LEN           = 1;
	static final int SECURITY_ENHANCEMENT_LEN         = 2;
	static final int COLOR_LEN                        = 2;
	
	// At end of record
	static final int PROTECT_STRING_2_LENGTH_LEN      = 2;
	
	// Values
    String recID                                      = "L";
    /**
     * These defaults remain when bytes is null, because init returns before assigning anything.
     */
    String formName                                   = "";
    String terminalName                               = "";
    String nextFormName                               = "";

    int numFields                                     = 0;
    int highestFieldNumber                            = -1;
    int numLines                                      = 0;
    String currentFormOption                          = "";
    String nextFormOption                             = "";
    
    int dataBufferLength                              = 0;
    int inputBufferLength                             = 0;
    int screenLength                                  = 0;
    int protectStringLength                           = 0;
    int codeLength                                    = 0;
    
    /**
     * The three phase indices are passed, with the code bytes, to
     * ProcessingSpecs.getNodeInfoAsString in toString as the starting point of each phase.
     */
    int INITIndex                                     = -1;
    int FIELDIndex                                    = -1;
    int FINISHIndex                                   = -1;
    
    int initialValuesBufferLength                     = 0;
    int mainParentFormNumber                          = -1;
    int formNumber                                    = -1;
    int numCodeRecords                                = -1;
    int ARBRecordLength                               = 0;
    int reserved                                      = -1;
    
    // For each field
    FieldDescription[] fieldDesc                      = null;
    
    // Stored in 1 byte each
    int[] fieldScreenOrders                           = null;
    
    // Initial values
    byte[] initialValuesBuffer                        = null;
    
    // Protect string
    int protectStringLength2                          = 0;
    /**
     * protectString is only allocated when the header's protectStringLength is positive, so
     * otherwise it keeps its previous value, null on a fresh object.
     */
    byte[] protectString                              = null;
	    
    // For the screen
    byte[] screen                                     = null;

    // For the code, a series of 16-bit words
    byte[] code                                       = null;

    
    /**
     * Constructor.
     */
    public LVFormRecord()
    {
    	// If the superclass leaves bytes null here, init returns at once and every field keeps its
    	// default.
    	super();
    	init();
    }
    
    /**
     * Constructor.  Takes the byte array that represents the record.
     * @param recordBytes	the record byte array
     */
    public LVFormRecord(byte[] recordBytes)
    {
    	// The record bytes must be stored by the superclass before init runs, since init reads
    	// them through the inherited bytes field.
    	super(recordBytes);
    	init();
    }
    
	/**
	 * Sets the record bytes.
	 */
	public void setRecordBytes(byte[] recordBytes)
	{
    	// init reassigns only the sections it reaches, so fields it skips for the new bytes (such
    	// as protectString when the new protect length is zero, or fieldDesc when the record ends
    	// at the header) keep values from the previous bytes.
    	super.setRecordBytes(recordBytes);
    	init();
	}
    
    
    /**
     * Breaks the raw record byte array into its constituent pieces
     */
    public void init()
    {
    	// Nothing is decoded without bytes; the single-byte counts below are masked with 0xff so
    	// they range 0..255, and a stored code length other than -32767 is doubled from 16-bit
    	// words to a byte count.
    	if (bytes == null) return;
		
    	// set record id
		recID                       = VFormReader.getStringFromByteArray(bytes,
																	 REC_ID_START,
																	 REC_ID_LEN);

    	// set form name
		formName                    = VFormReader.getStringFromByteArray(bytes,
                                                                     FORM_NAME_START,
                                                                     FORM_NAME_LEN);
	
		// set terminal name
		terminalName                = VFormReader.getStringFromByteArray(bytes,
																	 TERMINAL_NAME_START,
																	 TERMINAL_NAME_LEN);

		// set next form name
		nextFormName                = VFormReader.getStringFromByteArray(bytes,
																	 NEXT_FORM_NAME_START,
																	 NEXT_FORM_NAME_LEN);

		// set num fields
		numFields                   = bytes[NUM_FIELDS_START] & 0xff;

		// set highest field number
		highestFieldNumber          = bytes[HIGHEST_FIELD_NUMBER_START] & 0xff;

		// set num lines
		numLines                    = bytes[NUM_LINES_START] & 0xff;

		// set current form option
		currentFormOption           = VFormReader.getStringFromByteArray(bytes,
                                                                     CURRENT_FORM_OPTION_START,
                                                                     CURRENT_FORM_OPTION_LEN);
	
		// set next form option
		nextFormOption              = VFormReader.getStringFromByteArray(bytes,
                                                                     NEXT_FORM_OPTION_START,
                                                                     NEXT_FORM_OPTION_LEN);

		// set data buffer length
		dataBufferLength            = VFormReader.getInteger(bytes,
											          DATA_BUFFER_LENGTH_START);

		// set input buffer length
		inputBufferLength           = VFormReader.getInteger(bytes,
											          INPUT_BUFFER_LENGTH_START);

		// set screen length
		screenLength                = VFormReader.getInteger(bytes,
											          SCREEN_LENGTH_START);
		
		// set protect string length
		protectStringLength         = VFormReader.getInteger(bytes,
												      PROTECT_STRING_LENGTH_START);
		
		// set code length
		codeLength                  = VFormReader.getInteger(bytes,
											          CODE_LENGTH_START);
		
		// The stored code length is doubled unless it is -32767
		if(codeLength!=-32767)codeLength*=2;
		
		// set index into INIT phase code record
		INITIndex                   = VFormReader.getInteger(bytes,
											          INIT_INDEX_START);

		// set index into FIELD phase code record
		FIELDIndex                  = VFormReader.getInteger(bytes,
											          FIELD_INDEX_START);

		// set index into FINISH phase code record
		FINISHIndex                 = VFormReader.getInteger(bytes,
											          FINISH_INDEX_START);

		// set initial values buffer length
		initialValuesBufferLength   = VFormReader.getInteger(bytes,
											          INITIAL_VALUES_BUFFER_LENGTH_START);

		// set main parent form number
		mainParentFormNumber        = VFormReader.getInteger(bytes,
											          MAIN_PARENT_FORM_NUMBER_START);
		
		// set form number
		formNumber                  = VFormReader.getInteger(bytes,
												    FORM_NUMBER_START);
		
		// set num code records
		numCodeRecords              = VFormReader.getInteger(bytes,
												    NUM_CODE_RECORDS_START);
		
		// set ARB record length
		ARBRecordLength             = VFormReader.getInteger(bytes,
									                 ARB_RECORD_LENGTH_START);
		
		// set reserved
		reserved                    = VFormReader.getInteger(bytes,
											          RESERVED_START);
		
		// It's possible there are no more parms
		if(bytes.length <= FIELD_DESC_START) return;

		// pos first counts bytes from FIELD_DESC_START and is turned into an absolute offset once
		// the field descriptions are read.
		int pos = 0;
		
		// set FieldDescriptions
		fieldDesc = new FieldDescription[numFields];
		// numFields comes from one unsigned byte; a count of zero gives an empty array and skips
		// the loop.
		for( int i = 0; i < numFields; i++ )
		{
			// A new FieldDescription is created per field, so the array never shares entries with
			// an earlier decode.
			fieldDesc[i] = new FieldDescription();
			
			// Every value of field i is read at FIELD_DESC_START + 22*i + its offset; for i = 1
			// the length is at 70 + 22 + 0 = 92.
			fieldDesc[i].setLength(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+LENGTH_OFFSET));
			fieldDesc[i].setDataBufferPos(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+DATA_BUFFER_POS_OFFSET));
			fieldDesc[i].setInputBufferPos(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+INPUT_BUFFER_POS_OFFSET));
			fieldDesc[i].setInitBufferPos(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+INIT_BUFFER_POS_OFFSET));
			fieldDesc[i].setInitBufferLength(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+INIT_BUFFER_LEN_OFFSET));
			// The enhancement byte is cast directly to char and wrapped into a one-character
			// string.
			fieldDesc[i].setEnhancement(
							""+((char)bytes[FIELD_DESC_START+pos+ENHANCEMENT_CHAR_OFFSET]));
			// Masking with 0xff turns a byte like 0xC8 into 200 instead of Java's signed -56; the
			// same applies to the single-byte values that follow.
			fieldDesc[i].setRowOffset(
							((int)bytes[FIELD_DESC_START+pos+ROW_OFFSET]) & 0xff);
			fieldDesc[i].setColumnOffset(
							((int)bytes[FIELD_DESC_START+pos+COLUMN_OFFSET] & 0xff));
			fieldDesc[i].setFieldNumber(
							((int) bytes[FIELD_DESC_START+pos+NUMBER_OFFSET]) & 0xff);
			fieldDesc[i].setBracketCode(
							(int) bytes[FIELD_DESC_START+pos+BRACKET_CODE_OFFSET] & 0xff);
			fieldDesc[i].setFieldType(
							(int) bytes[FIELD_DESC_START+pos+TYPE_OFFSET] & 0xff);
			fieldDesc[i].setDataType(
							(int) bytes[FIELD_DESC_START+pos+DATA_TYPE_OFFSET] & 0xff);
			fieldDesc[i].setNumberOfDecimalPlaces(
							(int) bytes[FIELD_DESC_START+pos+NUM_DECIMAL_PLACES_OFFSET] & 0xff);
			fieldDesc[i].setSecurityEnhancement(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+SECURITY_ENHANCEMENT_OFFSET));
			fieldDesc[i].setColor(
							VFormReader.getInteger(bytes,
									 FIELD_DESC_START+pos+COLOR_OFFSET));
			// Each field description takes 22 bytes
			pos += 22;
		}
		// Converts pos to an absolute offset: with 3 fields, pos is 66 and becomes 136.
		pos += FIELD_DESC_START;		
		
		// Put on an even boundary
		if((pos&1)==1)pos++;
		
		// set field screen orders
		fieldScreenOrders = new int[highestFieldNumber];
		// The screen-order table has one byte per field number up to highestFieldNumber; with 0
		// the array is empty and pos is unchanged.
		if(highestFieldNumber > 0)
		{
			// Example: pos 136 and highestFieldNumber 5 read bytes 136..140.
			for( int i = 0; i < highestFieldNumber; i++ )
				fieldScreenOrders[i]=((int)bytes[i+pos]) & 0xff;
			// Continuing the example, pos becomes 141 and the padding below moves it to 142.
			pos += highestFieldNumber;
			
			// Put on an even boundary
			if((pos&1)==1)pos++;
		}
		
		// set initial values buffer
		initialValuesBuffer = new byte[initialValuesBufferLength];
		// A zero length gives an empty array rather than null; a negative header value would make
		// the allocation throw NegativeArraySizeException.
		if(initialValuesBufferLength > 0)
		{
			// If the record is shorter than pos plus the length, System.arraycopy throws
			// IndexOutOfBoundsException and init stops partway.
			System.arraycopy(bytes,pos,initialValuesBuffer,0,
					         initialValuesBufferLength);
			pos += initialValuesBufferLength;

			// Put on an even boundary
			if((pos&1)==1)pos++;
		}

		// The protect string is only read when its length is non-zero
		if(protectStringLength > 0)
		{
			// set protect string length 2
			protectStringLength2        = VFormReader.getInteger(bytes,pos);
			// The header's protectStringLength only decides whether this section exists; the bytes
			// actually copied follow this second length read from the body.
			pos += 2;
			
			// Put on an even boundary
			if((pos&1)==1)pos++;

			// set protect string
			protectString = new byte[protectStringLength2];
			// An empty protect string gives a zero-length array and leaves pos unchanged.
			if(protectStringLength2 > 0)
			{
				// The copy starts immediately after the two-byte second length.
				System.arraycopy(bytes,pos,protectString,0,
						         protectStringLength2);
				pos += protectStringLength2;
				
				// Put on an even boundary
				if((pos&1)==1)pos++;
			}
		}

		// set screen
		screen = new byte[screenLength];
		// The screen section is always read, even when screenLength is zero, in which case the
		// copy is empty.
		System.arraycopy(bytes,pos,screen,0,screenLength);
		// The code section starts after the screen, rounded up to an even offset.
		pos += screenLength;
		
		// Put on an even boundary
		if((pos&1)==1)pos++;
		
		// set code
		code = new byte[codeLength==-32767?0:codeLength];
		
		// -32767 is the one stored code length that was not doubled, and it yields an empty code
		// array; a stored 10 gives codeLength 20 and copies 20 bytes.
		System.arraycopy(bytes,pos,code,0,code.length);
		// pos is left at the end of the last section and is not stored on the object.
		pos += code.length;
		
		// Put on an even boundary
		if((pos&1)==1)pos++;
    }

    
    
    //-----------
    // Accessors
    //-----------
    public String getRecordID()                      {return recID;}
    /**
     * The string accessors return the decoded text exactly as VFormReader.getStringFromByteArray
     * produced it, with no trimming.
     */
    public String getFormName()                      {return formName;}
    public String getTerminalName()                  {return terminalName;}
    public String getNextFormName()                  {return nextFormName;}
    
    /**
     * getNumberOfFields comes from the header byte and equals the length of getFieldDescriptions
     * only after init has reached the field descriptions.
     */
    public int getNumberOfFields()                   {return numFields;}
    public int getHighestFieldNumber()               {return highestFieldNumber;}
    public int getNumberOfLines()                    {return numLines;}
    public String getCurrentFormOption()             {return currentFormOption;}
    /**
     * The option is trimmed and compared case-insensitively: "R" gives SEQUENCE_REPEAT (1), "A"
     * gives SEQUENCE_APPENDING (2), and "N", blank, null or any other letter give SEQUENCE_NORMAL
     * (0).
     */
    public int getCurrentFormOptionNumber()          
    {
    	if(currentFormOption==null)return SEQUENCE_NORMAL;
    	String option = currentFormOption.trim();
    	if(option.equalsIgnoreCase("N"))return SEQUENCE_NORMAL;
    	else if(option.equalsIgnoreCase("A"))
    		return SEQUENCE_APPENDING;
    	else if(option.equalsIgnoreCase("R"))return SEQUENCE_REPEAT;
    	else return SEQUENCE_NORMAL;
    }
    
    public String getNextFormOption()                {return nextFormOption;}
    /**
     * Same scheme for the next-form option: "C" gives NEXT_CLEAR (0), "A" NEXT_APPEND (1), "F"
     * NEXT_FREEZE_APPEND (2), and null or anything else falls back to NEXT_CLEAR.
     */
    public int getNextFormOptionNumber()
    {
    	if(nextFormOption==null)
    		return NEXT_CLEAR;
    	String option = nextFormOption.trim();
    	if(option.equalsIgnoreCase("C"))return NEXT_CLEAR;
    	else if(option.equalsIgnoreCase("A"))return NEXT_APPEND;
    	else if(option.equalsIgnoreCase("F"))
    		return NEXT_FREEZE_APPEND;
    	else return NEXT_CLEAR;
    }
    
    public int getDataBufferLength()                 {return dataBufferLength;}
    public int getInputBufferLength()                {return inputBufferLength;}
    public int getScreenLength()                     {return screenLength;}
    public int getProtectStringLength()              {return protectStringLength;}
    /**
     * Returns the byte count after doubling, or -32767 unchanged when that was stored.
     */
    public int getCodeLength()                       {return codeLength;}
    
    public int getIndexIntoINITPhaseCodeRecord()     {return INITIndex;}
    public int getIndexIntoFIELDPhaseCodeRecord()    {return FIELDIndex;}
    public int getIndexIntoFINISHPhaseCodeRecord()   {return FINISHIndex;}
    
    public int getInitialValuesBufferLength()        {return initialValuesBufferLength;}
    public int getMainParentFormNumber()             {return mainParentFormNumber;}
    public int getFormNumber()                       {return formNumber;}
    public int getNumberOfCodeRecords()              {return numCodeRecords;}
    public int getARBRecordLength()                  {return ARBRecordLength;}
    public int getReserved()                         {return reserved;}
    
    /**
     * The arrays are returned directly, so callers share them with this record, and each is null
     * until init has decoded that section.
     */
    public FieldDescription[] getFieldDescriptions() {return fieldDesc;}
    public int[] getFieldScreenOrders()              {return fieldScreenOrders;}
    public byte[] getInitialValuesBuffer()           {return initialValuesBuffer;}
    public int getProtectStringLength2()             {return protectStringLength2;}
    public byte[] getProtectString()                 {return protectString;}
    public byte[] getScreen()                        {return screen;}
    public byte[] getCode()                          {return code;}


    /**
     * Returns a text representation of the contents of this class.
     * 
     * @return	a text representation of the contents of this class
     */
    public String toString()
    {
    	// Builds the dump by repeated string concatenation, one labelled line per header value,
    	// then the variable sections.
    	String string = "";
    	
    	// Uses the platform line separator, so the output differs between systems.
    	String lineSep = System.getProperty("line.separator");
    	
    	string += "Record ID: " + recID + lineSep;
    	string += "FormInfo name: " + formName + lineSep;
    	string += "Terminal name: " + terminalName + lineSep;
    	string += "Next form name: " + nextFormName + lineSep;
    	
    	string += "Number of fields: " + numFields + lineSep;
    	string += "Highest field number: " + highestFieldNumber + lineSep;
    	string += "Number of lines: " + numLines + lineSep;
    	string += "Current form option: " + currentFormOption + lineSep;
    	string += "Next form option: " + nextFormOption + lineSep;
    	
    	string += "Data buffer length: " + dataBufferLength + lineSep;
    	string += "Input buffer length: " + inputBufferLength + lineSep;
    	string += "Screen length: " + screenLength + lineSep;
    	string += "Protect string length: " + protectStringLength + lineSep;
    	string += "Code length: " + codeLength + lineSep;
    	
    	string += "Index into INIT phase code record: " + INITIndex + lineSep;
    	string += "Index into FIELD phase code record: " + FIELDIndex + lineSep;
    	string += "Index into FINISH phase code record: " + FINISHIndex + lineSep;
    	
    	string += "Initial values buffer length: " + initialValuesBufferLength + lineSep;
    	string += "Main parent form number: " + mainParentFormNumber + lineSep;
    	string += "FormInfo number: " + formNumber + lineSep;
    	string += "Number of code records: " + numCodeRecords + lineSep;
    	string += "ARB record length: " + ARBRecordLength + lineSep;
    	string += "Reserved: " + reserved + lineSep;

    	// Field info
    	if(fieldDesc != null)
    	{
    		// The blank line before the field descriptions is only added when there is at least
    		// one.
    		if(fieldDesc.length > 0)string += lineSep;
    		for( int i = 0; i < fieldDesc.length; i++ )
    		{
    			string += "Field description " + i + ":" + lineSep +
    			          fieldDesc[i] + lineSep;
    		}
    	}
    	
    	// Field order
    	if(fieldScreenOrders != null)
    	{
    		for( int i = 0; i < fieldScreenOrders.length; i++ )
    		{
    			string += "Field screen order " + i + ": " + 
    				fieldScreenOrders[i] + lineSep;
    		}
    	}
    	if(initialValuesBuffer != null)
    	{
    		// The initial values are shown quoted, and only when the buffer is non-empty.
    		if(initialValuesBuffer.length > 0)
    			string += lineSep + "Initial values buffer:" + lineSep +
    				      "'" + VFormReader.getStringFromByteArray(
                              initialValuesBuffer) + "'" +
    				      lineSep + lineSep;
    	}
    	
    	// set protect string length 2
    	string += "Protect string length 2: " + protectStringLength2 + lineSep;
    	if(protectString != null)
    	{
    		if(protectString.length > 0)
    			string += lineSep + "Protect string:" + lineSep +
    				      "'" + VFormReader.getStringFromByteArray(protectString) +
    				      "'" + lineSep + lineSep;
    	}
    	if(screen != null)
    	{
    		if(screen.length > 0)
    		{
    			// For screen, unparsed
    			string += lineSep + "Screen (Unparsed):" + lineSep +
    				      "'" + 
    			          VFormReader.getStringFromByteArray(screen) + 
    			          "'" + lineSep +
    				      lineSep;
    		
    			// Parsed and enhanced
    			VPlusScreen currentScreen = new VPlusScreen();
    			// The screen bytes are converted to a string and parsed by a fresh VPlusScreen, so
    			// the output shows the raw text, then the parsed screen and its enhancements.
    			currentScreen.parse(VFormReader.getStringFromByteArray(screen));
				string += lineSep + "Screen (Parsed):" + lineSep +
					      currentScreen.toString() + lineSep + 
					      "Screen Enhancements:" + lineSep + lineSep +
					      currentScreen.toEnhanceString() +
					      lineSep + lineSep;
    		}
    	}
			
		// Processing Specs
		ProcessingSpecs ps = new ProcessingSpecs();
		// One ProcessingSpecs instance is used for all three phases, and its error number is
		// checked right after each call so any error message is appended under that phase.
		if(code != null)
		{
			if(code.length > 0)
			{
				string += lineSep + "Processing Specs code: " + lineSep;
				
				// Each phase is printed by starting getNodeInfoAsString at the matching index into
				// the same code bytes.
				string += "INIT:" + lineSep +
								  ps.getNodeInfoAsString(INITIndex,code) +
								  lineSep + lineSep;
				if(ps.getErrorNum() != 0)
					string += ps.getErrorMessage() + lineSep +
					          lineSep;

				string += "FIELD:" + lineSep +
				          ps.getNodeInfoAsString(FIELDIndex,code) +
				          lineSep + lineSep;
				if(ps.getErrorNum() != 0)
					string += ps.getErrorMessage() + lineSep +
					          lineSep;

				string += "FINISH:" + lineSep +
						  ps.getNodeInfoAsString(FINISHIndex,code) +
						  lineSep + lineSep;
				if(ps.getErrorNum() != 0)
					string += ps.getErrorMessage() + lineSep +
					          lineSep;
			}
		}
    	
    	// With null bytes the result holds only the default header values and the second protect
    	// length.
    	return string;
    }

    
}

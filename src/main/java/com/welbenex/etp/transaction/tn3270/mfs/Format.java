package com.welbenex.etp.transaction.tn3270.mfs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Format implements Cloneable {

	private String name;                                ///< short name of the format defined in the MFS database
	private String fileName;                            ///< file name of the method
    private short curRow = 1;                           ///< get the row for the cursor positioning
    private short curCol = 2;                           ///< get the colum of the cursor positioning
	private String cursorField;                         ///< a fields name of this format in the list
	private List<DField> fields = new ArrayList<DField>();  ///< list of fields in the format
	private List<DField> textArea = new ArrayList<DField>();  ///< list of text area fields in the format
	private List<MSG> messages = new ArrayList<MSG>();      ///< list of messages for the format
    private String sysMsg = null;
	private String pfk = null;              ///< the name of field that have to get the PF Key number
	private HashMap<String, String> supportedPFKeys = new HashMap<String, String>(); ///< check if this pfk key is supported
    private boolean demoMode = false;
    
	/**
	 * constructor for a new mfs description object with the name of the
	 * map.
	 * 
	 * @param name
	 *            the name of the map will be seen by the application IMS
	 *            database
	 */
	public Format(String name) {
		this.name = name;
	}

	/**
	 * constructor for a new mfs description object with the name of the
	 * map.
	 * @param name the name of the map will be seen by the application IMS database
	 * @param fileName the file with the map source
	 */
	public Format(String name, String fileName) {
	    this(name);
	    this.fileName = fileName;
	}
	
	/**
	 * returns the name the object.
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

    /**
     * get the file name of the format
     * @return path and file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * define the cursor field and the row, column for this format
     * @param field name of the cursor field
     * @param row valid row on the display
     * @param col valid column on the display
     */
    public void setCursor(String field, int row, int col) {
    	// Unlike the CursorPosition overload, this does not write the position into the cursor
    	// field. The int values are narrowed to short.
    	cursorField = field;
        this.curRow = (short)row;
        this.curCol = (short)col;
    }

    /**
     * define the cursor position for this format
     * @param pos position on the display starting at 1 in row and column
     */
    public void setCursor(CursorPosition pos) {
        this.curRow = (short)pos.getRow();
        this.curCol = (short)pos.getColumn();
        
        // getCursorField requires an input message whenever a cursor field name is set.
        MField f = getCursorField();
        if ( f != null ) {
            // store the cursor position in the cursor field
        	f.setMessage(new byte[] { 0x00, (byte) curRow, 0x00, (byte) curCol });
        }
    }
    
    public MField getCursorField() {
    	if ( cursorField == null ) {
    		return null;
    	} else {
    		return getInputMsg().getMField(cursorField);
    	}
    }
    
    public String getCursorFieldName() {
    	return cursorField;
    }

    /**
     * the cursor position for the 3270 terminal
     * @return position of the cursor field
     */
    public CursorPosition getCursorPosition() {
        // The column handed on is one higher than the stored one.
        return CursorPosition.fromFMT(curRow, curCol+1);
    }
    
	/**
	 * adds a new field to the list.
	 * 
	 * @param field
	 *            data type of mfs datafield (DField)
	 */
	public void addField(DField field) {
		fields.add(field);
	}

	/**
	 * adds a new text area field
	 * 
	 * @param field the text area field
	 */
	public void addTextField(DField field) {
		// Text area fields also go into the general list, so getField, getFieldAt and fill reach
		// them.
		textArea.add(field);
		addField(field);
	}

	/**
	 * check if the format has data object fields
	 * 
	 * @return true if the field list is not empty
	 */
	public boolean hasDFields() {
		return fields.size() > 0;
	}

	/**
	 * iterator of the input/output data object fields list
	 * 
	 * @return iterator over the field list
	 */
	public Iterator<DField> getDFields() {
		return fields.iterator();
	}

	/**
	 * iterator over the text area fields in the format
	 * @return the iterator for text area
	 */
	public Iterator<DField> getTextArea() {
		return textArea.iterator();
	}
	
	public String getDFieldString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("FMT:").append(getName()).append(';');
	    Iterator<DField> dflds = getDFields();
        while (dflds.hasNext()) {
            DField field = dflds.next();
            // Every field, including the last one, is followed by " | ".
            sb.append(field).append(" | ");
        }
        return sb.toString();
	}

	/**
	 * get the field by name
	 * 
	 * @param name
	 *            the name of the field
	 * @return the data type with the name of the field
	 */
	public DField getField(String name) {
		DField retval = null;

		if ( name == null ) {
			return null;
		}
		
		// When names repeat, the first field added wins.
		for ( DField field : fields ) {
			String fname = field.getName();
			if ( fname != null && fname.equals(name) ) {
				retval = field;
				break;
			}
		}
		return retval;
	}

    /**
     * get the field of a given position
     * @param row the row of the field
     * @param col the column of the field
     * @return the field starting at the position
     */
    public DField getFieldAt(int row, int col) {
        DField retval = null;
        
        for ( DField field : fields ) {
            // Only a field starting exactly at this position matches, not one that merely covers
            // it.
            if ( field.getRow() == row && field.getColumn() == col ) {
                retval = field;
                break;
            }
        }
        return retval;
    }

    /**
     * get the sysmsg field
     * @return the field
     */
    public DField getFieldSysMsg() {
        return getField(sysMsg);
    }
    
    /**
     * @param sysmsg the field name to show system messages
     */
    public void setSysMsg(String sysmsg) {
        this.sysMsg = sysmsg;
    }

	/** get the PF Key Field Simulation
	 * @return the field to set the number implied from the PF key or AID
	 */
	private MField getPFKField() {
		if ( pfk == null ) {
			return null;
		} else {
			return getInputMsg().getMField(pfk);
		}
	}
	
	/** sets the PF or AID key opened a response to a key on terminal
	 * @param b byte values of 0x7a - 0x7c, 0xF1 - 0xF9, 0xC1 - 0xC9, 0x4A - 0x4C
	 */
	public void setKey(byte b) {
		// Without a pfk field name, no key is recorded.
		MField f = getPFKField();
		if ( f == null ) {
			return;
		}
		// The mask reads the byte as unsigned, so 0xF1 compares as 241 instead of as a negative
		// number.
		int ki = (int)(b & 0xFF);
		// Each range maps onto consecutive key numbers: 0xF1-0xF9 give 1-9, 0x7A-0x7C give 10-12,
		// 0xC1-0xC9 give 13-21 and 0x4A-0x4C give 22-24. For example, 0xC1 - 0xB4 = 13.
		if ( ki >= 0xF1 && ki <= 0xF9 ) {
			ki = ki - 0xF0;
		} else if ( ki >= 0x7A && ki <= 0x7C ) {
			ki = ki - 0x70;
		} else if ( ki >= 0xC1 && ki <= 0xC9 ) {
			ki = ki - 0xB4;
		} else if ( ki >= 0x4A && ki <= 0x4C ) {
			ki = ki - 0x34;
		} else {
			// Any other byte resets the field to its initial value, or leaves the field unchanged
			// when there is none. The supported keys are not consulted for such a byte.
			if (f.getInitialValue() != null) {
				f.setStringValue(f.getInitialValue());
			}
			return;
		}
		// Key numbers are always two digits, so key 5 becomes "05". Keys in supportedPFKeys must
		// use that form to match.
		String skey = String.format("%1$02d", ki);
		// A key registered with a command yields that command. A key registered without one, or
		// not registered at all, yields the two-digit number.
		if ( supportedPFKeys.get(skey) != null ) {
			f.setStringValue(supportedPFKeys.get(skey));
		} else {
			f.setStringValue(skey);
		}
	}
	
    /**
     * define the pfk field for this format
     * @param field name of the field that gets the PF key number
     */
    public void setPfk(String field) {
    	pfk = field;
    }

	/** adds a key to the supported List
	 * @param key add to list
	 */
	public void addSupportedPFKey(String key) {
		supportedPFKeys.put(key, null);
	}

	/** adds a command the MPS enabled pfk key
	 * @param key add to list
	 * @param command the value set for this key
	 */
	public void addSupportedPFKey(String key, String command) {
		supportedPFKeys.put(key, command);
	}
	
    /**
     * clone this format object to a new copy
     * @return new and cloned format object
     * @exception CloneNotSupportedException on error with cloning
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies references, so supportedPFKeys and the string members stay shared
		// with the original. Messages and fields are copied below.
		Format format = (Format)super.clone();
		format.messages = new ArrayList<MSG>();
		for (MSG msg : messages) {
			format.messages.add((MSG)msg.clone());
		}
		
		format.fields = new ArrayList<DField>();
		format.textArea = new ArrayList<DField>();
		for (DField dfld : fields) {
			DField ndfld = dfld.clone();
			format.fields.add(ndfld);
			// The text area list is rebuilt from the cloned fields, so in the copy it holds the
			// same objects as the copy's field list.
			if ( textArea.contains(dfld) ) {
				format.textArea.add(ndfld);
			}
		}
		return format;
	}
	
	/** clones the object to a new instance
	 * @return starts a clone of this object
	 */
	public Format getClone() {
		try {
			return (Format) clone();
		} catch (CloneNotSupportedException e) {
			// Callers get null instead of an exception when cloning fails.
			return null;
		}
	}

	/**
	 * adds a new message type to the list
	 * 
	 * @param msg
	 *            new message type
	 */
	public void addMessage(MSG msg) {
		messages.add(msg);
	}
	
	/**
	 * get the first message of type input
	 * 
	 * @return the first message of this type
	 */
	public MSG getInputMsg() {
		for ( MSG msg : messages ) {
			if ( msg.getType() == MSG.Type.input ) {
				return msg;
			}
		}
		return null;
	}

	/**
	 * get the first message of type output
	 * 
	 * @return the first output message in the list 
	 */
	public MSG getOutputMsg() {
		return getOutputMsg(null);
	}

	/**
	 * get the output message with the given label
	 * @param name the label of the message, null for any
	 * @return the first output message matching
	 */
	public MSG getOutputMsg(String name) {
		for (MSG msg : messages) {
			if (msg.getType() == MSG.Type.output) {
				// When a name is given, every output message checked before the match must have a
				// non-null label.
				if (name == null || msg.getLabel().equals(name)) {
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * get the messages of this format.
	 * 
	 * @return the messages
	 */
	public Iterable<MSG> messages() {
		return messages;
	}

	/** fill all the fields with the default values
	 * 
	 */
	public void fill() {
		for ( DField field : fields ) {
			field.fill();
		}
	}

    /**
     * @return the demoMode
     */
    public boolean isDemoMode() {
        return demoMode;
    }

    /**
     * @param demoMode the demoMode to set
     */
    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
}

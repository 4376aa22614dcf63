package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A device data field of the MFS message format
 */
public class DField implements Cloneable {
    /** 
	 * the MDT (modified data tag) of the 3270 protocol field attribute 
	 * */
    public final static byte MOD = 0x01;
    /** the HI (high intensity) 3270 display attribute bit */
    public final static byte HI = 0x08;
    /** the NUM (numeric only) 3270 display attribute bit */
    public final static byte NUM = 0x10;
    /** the PROT (protected) 3270 display attribute bit */
    public final static byte PROT = 0x20;
    /** the SKIP (skip field) 3270 display attribute bit */
    public final static byte SKIP = (byte)0x30;
    /** the NODISP (non display) 3270 display attribute bit */
    public final static byte NODISP = (byte)0x0c;
    
    /** the attribute to reset the 3270 attributes */
    public final static byte ATTR_RESET = (byte)0x00;
    /** the attribute that indicates the 3270 display attribute bits */
    public final static byte ATTR_FIELD = (byte)0xC0;
    /** the attribute for 3270 extended attributes */
    public final static byte ATTR_EXT = (byte)0x41;
    /** the attribute for 3270 extended attributes: foreground color */
    public final static byte ATTR_FORE = (byte)0x42;
    /** the attribute for 3270 extended attributes: background color */
    public final static byte ATTR_BACK = (byte)0x45;
    /** the attribute for 3270 extended attributes: character attributes */
    public final static byte ATTR_CHAR = (byte)0x43;
    /** the attribute for 3270 outbound extended attributes */
    public final static byte ATTR_OUT = (byte)0xC2;
    /** the attribute for 3270 outbound extended attributes */
    public final static byte ATTR_VAL = (byte)0xC1;
    /** the attribute for 3270 outbound extended attributes: transparancy */
    public final static byte ATTR_TRANS = 0x46;
    /** the extended attribute for the default 3270 extended display */
    public final static byte EXT_DEFAULT = (byte)0x00;
    /** the extended attribute for the normal 3270 extended display */
    public final static byte EXT_NORMAL = (byte)0xF0;
    /** the extended attribute for the blink 3270 extended display */
    public final static byte EXT_BLINK = (byte)0xF1;
    /** the extended attribute for the reverse 3270 extended display */
    public final static byte EXT_REVERSE = (byte)0xF2;
    /** the extended attribute for the underline 3270 extended display */
    public final static byte EXT_UNDER = (byte)0xF4;
    
    /** the neutral background color for 3270 extended attributes */
    public final static byte NEUTRAL_BACK = (byte)0xF0;
    /** the color BLUE for 3270 extended attributes */
    public final static byte BLUE = (byte)0xF1;
    /** the color RED for 3270 extended attributes */
    public final static byte RED = (byte)0xF2;
    /** the color PINK for 3270 extended attributes */
    public final static byte PINK = (byte)0xF3;
    /** the color GREEN for 3270 extended attributes */
    public final static byte GREEN = (byte)0xF4;
    /** the color TURQUOISE for 3270 extended attributes */
    public final static byte TURQUOISE = (byte)0xF5;
    /** the color YELLOW for 3270 extended attributes */
    public final static byte YELLOW = (byte)0xF6;
    /** the color NEUTRAL for 3270 extended attributes */
    public final static byte NEUTRAL = (byte)0xF7;
    /** the color BLACK for 3270 extended attributes */
    public final static byte BLACK = (byte)0xF8;
    /** the color DEEP_BLUE for 3270 extended attributes */
    public final static byte DEEP_BLUE = (byte)0xF9;
    /** the color ORANGE for 3270 extended attributes */
    public final static byte ORANGE = (byte)0xFA;
    /** the color PURPLE for 3270 extended attributes */
    public final static byte PURPLE = (byte)0xFB;
    /** the color PALE_GREEN for 3270 extended attributes */
    public final static byte PALE_GREEN = (byte)0xFC;
    /** the color PALE_TURQUOISE for 3270 extended attributes */
    public final static byte PALE_TURQUOISE = (byte)0xFD;
    /** the color GREY for 3270 extended attributes */
    public final static byte GREY = (byte)0xFE;
    /** the color WHITE for 3270 extended attributes */
    public final static byte WHITE = (byte)0xFF;

    //DATA OBJECT FIELD
    private String   name = "ZZ"; //"default" name is ZZ
    /**
     * Row and column are 1-based and default to the top-left position.
     */
    private int      row = 1;
    private int      col = 1;
    private int      length;
    private byte     attr;
    /**
     * Held in terminal encoding and sized to length once set through setValue.
     */
    private byte[]   value;        //save the value in EBCDIC Code
    /**
     * -1 means no value has been set; otherwise this is the number of bytes copied before padding.
     */
    private int      dataLength = -1;
    /**
     * Stored as type/value byte pairs, for example [ATTR_FORE, RED, ATTR_EXT, EXT_UNDER].
     */
    private List<Byte> eattrList = new ArrayList<Byte>(); ///< extended attributes for this field
    private boolean  cursorRequest = false;
    private boolean  named = false; ///< contains a reference to be named or not

	/**
	 * private constructor for field object
	 */
	private DField() {
	}
	
	/**
	 * The value is copied to exactly length bytes, so Arrays.copyOf pads with zeros or truncates
	 * if the array size differs. The extended-attribute list is copied so a clone can add
	 * attributes without touching the original.
	 */
	private DField(DField field) {
	    this.name = field.name;
        this.row = field.row;
        this.col = field.col;
        this.length = field.length;
        this.attr = field.attr;
        if ( field.value != null ) {
            this.value = Arrays.copyOf(field.value, field.length);
        }
		this.dataLength = field.dataLength;
		this.eattrList = new ArrayList<Byte>(field.eattrList);
		this.cursorRequest = field.cursorRequest;
        this.named = field.named;
	}

	/** create field object by label of DFLD or DPAGE
	 * @param label the label given in the MFS
	 * @return the object created
	 */
	public static DField createByLabel(String label) {
	    // setName marks the field as named, so every field created here reports hasName() true,
	    // unlike a literal field.
	    DField retval = new DField();
	    retval.setName(label);
	    return retval;
	}

	/** create field object by literal given in the DFLD
	 * @param literal the literal text
	 * @return the object created
	 */
	public static DField createByLiteral(String literal) {
		DField retval = new DField();

		// The literal must be quoted and hold at least one character: "'A'" passes, while "''" and
		// "A" throw.
		if ((literal.length() <= 2) || (literal.charAt(0) != '\'') || (literal.charAt(literal.length() - 1) != '\'')) {
			throw new IllegalArgumentException("literal expected");
		}
		literal = literal.substring(1, literal.length()-1);
		// Length is set first because setValue truncates to it.
		retval.setLength(literal.length());
		retval.setStringValue(literal);
		// SKIP is PROT|NUM (0x20|0x10), so literal text is protected.
		retval.addAttribute(DField.SKIP);
		return retval;
	}

    /** get a string representation of the object for debugging
     * @return a string representation
     */
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(name).append(";row=").append(row).append(";col=").append(col).append(";len=").append(length).append(';');
        sb.append(value==null?"null":CharConverter.fromTerminal(value));
        return sb.toString();
	}

	/** get the given name from MFS or generate one from label
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/** check if the field has a reference name
	 * @return true if must have a reference
	 */
	public boolean hasName() {
        return named;
	}
	
    /** set the name used for reference store the referenced declared
     * @param name the name
     */
	public void setName(String name) {
		this.name = name;
        this.named = true;
	}

	/** get the starting row
	 * @return the row where the field start in 3270 display
	 */
	public int getRow() {
		return row;
	}

    /** set the field starting row
     * @param row the row starting at 1
     */
    public void setRow(int row) {
        this.row = row;
    }

	/**increment the row attribute of the field
	 * @param inc the row attribute is incremented by this
	 */
	public void incRow(int inc) {
		row += inc;
	}

	/** get the starting column
	 * @return the column where the field starts in the display
	 */
	public int getColumn() {
		return col;
	}

	/** set the field starting column
	 * @param colmn as referenced in 3270 interface starting at 1
	 */
	public void setColumn(int colmn) {
		col = colmn;
	}

	/** get the field length
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	
    /** set the field length
     * @param len the length in bytes or characters
     */
    public void setLength(int len) {
        length = len;
    }

    /** get the protocol field attributes
	 * @return the 3270 protocol attributes
	 */
	public byte getAttributes() {
		return attr;
	}

	/** add attributes to the 3270 protocol attributes
	 * @param attr the 3270 protocol attributes to add
	 */
	public void addAttribute(byte attr) {
		// Bits are only ever ORed in here; only setField can replace or clear them.
		this.attr |= attr;
	}

	/** check ig the 3270 extended attributes are present
	 * @return true if more than zero
	 */
	public boolean hasExtendetAttributes() {
		return !eattrList.isEmpty();
	}

	/** get the list of 3270 extended attributes
	 * @return the list of extended field attributes
	 */
	public byte[] getExtendetAttributes() {
		byte[] retval = new byte[eattrList.size()];
		for ( int i = 0; i < eattrList.size(); i++ ) {
			retval[i] = eattrList.get(i);
		}
		return retval;
	}

	/** add 3270 extended attributes to the field
	 * @param eattr the field attributes in 3270 protocol format
	 */
	public void addExtendetAttributes(byte eattr) {
		eattrList.add(eattr);
	}

	/** sets the foreground color of the 3270 display
	 * @param color color code in 3270 formatging
	 */
	public void setForeground(byte color) {
		// Each call appends another pair. A second call does not replace the first; it adds a
		// duplicate type byte.
		addExtendetAttributes(ATTR_FORE);
		addExtendetAttributes(color);
	}

	/** set the display extended highlighting (e.g. UNDERLINE)
	 * @param hl the extended attribute for display
	 */
	public void setHighlight(byte hl) {
		addExtendetAttributes(ATTR_EXT);
		addExtendetAttributes(hl);
	}
	
	/** sets the background color of the 3270 display
	 * @param color color code in 3270 formatging
	 */
	public void setBackground(byte color) {
		addExtendetAttributes(ATTR_BACK);
		addExtendetAttributes(color);
	}

	/** fill field with default value
	 * 
	 */
	public void fill() {
		// Only runs on an empty field, so data already present is kept. The fill byte depends on
		// the NUM bit.
		if ( isEmpty() ) {
			value = new byte[length];
			if ( (attr & NUM) > 0 ) {
				Arrays.fill(value, (byte)0xF9);
			} else {
				Arrays.fill(value, (byte)0xE7);
			}
		}
	}
	
	/** check if the field is empty/data is garbage
	 * @return true if field is empty, false when field contains data
	 */
	public boolean isEmpty() {
		// A field counts as empty when it has no value or holds only 0x00 and 0x40 bytes, 0x40
		// being the pad byte setValue writes.
		if ((value == null) || ((value.length == 0) && (length > 0))) {
			return true;
		}
		for (int i = 0; i < value.length; i++) {
			if ( (value[i] != 0x00) && (value[i] != 0x40) ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public DField clone() {
		return new DField(this);
	}
	
	/** sets the value of the field
	 * @param value the field value
	 */
	public void setStringValue(String value) {
		setValue(CharConverter.toTerminal(value));
	}

	/** the field value as a string
	 * @return the data as a string
	 */
	public String getStringValue() {
		// Returns the text "null", not a null reference, when no value is set.
		if  ( value == null ) {
			return "null";
		} else {
			return CharConverter.fromTerminal(this.value);
		}
	}

	/**sets the value of the field
	 * @param value the value in field format
	 */
	private void setValue(byte[] value) {
		if ( value == null ) {
			this.value = null;
			dataLength = -1;
		} else {
			setValue(value, value.length);
		}
	}

    /** sets the value of the field
     * @param value the value in field format
     * @param len length of the value
     */
    public void setValue(byte[] value, int len) {
        // Copies min(value.length, len, length) bytes and pads the rest with 0x40. Example: length
        // 5 and a 3-byte value give 3 data bytes, 2 pad bytes and dataLength 3. A null value
        // throws NullPointerException. The buffer is reused when it already has the right size.
        len = Math.min(Math.min(value.length, len), length);
        if ( this.value == null || this.value.length != length ) {
            this.value = new byte[length];
        }
        System.arraycopy(value, 0, this.value, 0, len);
        if ( len < length ) {
        	for ( int i = len; i < length; i++ ) {
        		this.value[i] = (byte)0x40;
        	}
        }
        this.dataLength = len;
    }

    /** the value of the dfdl field
     * @return the field formated bytes
     */
    public byte[] getValue() {
        // The internal array itself is returned, so changes to it change the field.
        return value;
    }

	/** gets the length of the data set into the field
	 * @return the number of characters updated
	 */
	public int getDataLength() {
		return dataLength;
	}

	/** sets data and attributes of a field from a mfs output message
	 * @param mmsg datatype text and attributes
	 * @param sess the terminal session providing the LU name
	 */
	public void setField(MField mmsg, TerminalSession sess) {
		// Fills the field from an output message field. A null message value clears the field and
		// skips all attribute handling.
		if ( mmsg.getValue() == null ) {
			setValue((byte[])null);
			return;
		}
		if ( mmsg.getSystemLiteral() != null ) {
			// The computed literal is written back into mmsg, so the message field is changed too.
			// A literal with no mapping yields null and clears this field.
			String value = setSystemLiteralValue(mmsg.getSystemLiteral(), sess.getLuName());
			if ( value == null ) {
				setValue((byte[])null);
				return;
			} else {
				mmsg.setStringValue(value);
			}
		}
		byte[] data = mmsg.getValue();
		// Positions where the raw message byte is 29 get 29 back after the character check, which
		// would otherwise replace it.
		byte[] value = checkValidCharacters(CharConverter.toTerminal(mmsg.getValue()));
		int len = Math.min(value.length, data.length);
		for ( int i = 0; i < len; i++ ) {
			if ( data[i] == 29 ) {
				value[i] = 29;
			}
		}
		setValue(value);
		// set the field attributes
		if ( mmsg.getAttrYes() ) {
			// Attribute decoding applies only when bit 0x80 is set. If 0x08 or 0x04 is set, bit
			// 0x02 is dropped first, so the intensity clear below acts only when neither is
			// present.
			int az = mmsg.getAttributes();
			if ( (az & 0x80) > 0 ) {
				if ( (az & 0x08) > 0 ) {
					az &= 0x000000FD;
				} else 
					if ( (az & 0x04 ) > 0 ) {
						az &= 0x000000FD;
					}
					
				// 3270 field attribute bits
				byte azm = 0x00;
				if ( (az & 0x20) > 0 ) {
					azm |= PROT;
				}

				if ( (az & 0x10) > 0 ) {
					azm |= NUM;
				}

				if ( ((az & 0x08) > 0) && ((az & 0x04) == 0) ) {
					azm |= HI;
				}

				// 0x08 together with 0x04 sets NODISP instead of HI.
				if ( ((az & 0x08) > 0) && ((az & 0x04) > 0) ) {
					azm = (byte)(azm | NODISP);
					azm &= 0xfd;
				}
				
				// MOD
				if ((az & 0x01) > 0) {
					azm |= MOD;
				}

				// replace or merge with the attributes from the DFLD
				if ((az & 0x40) > 0) {
					// Example: az 0xE8 (0x80|0x40|0x20|0x08) gives PROT|HI = 0x28 and replaces the
					// DFLD attributes. Without 0x40 the bits are merged instead.
					attr = azm;
				} else {
					attr |= azm;
					// clear the intensity bits
					if ((az & 0x02) > 0) {					
						// Clears both NODISP bits, so merging az 0x82 into attr 0x08 leaves attr
						// 0x00.
						attr &= ~NODISP;
					}
				}
			}
			// the cursor is requested when both high bits of the attribute zero byte are set
			setCursorRequest(evalCursorRequest(mmsg.getAttrZeroByte()));
		}
	    
	}
	
	private boolean evalCursorRequest(int outList) {
		if ( (outList & 0xC0) == 0xC0 ) {
			return true;
		}
		return false;
	}
	
	private void setCursorRequest(boolean request) {
		cursorRequest = request;
	}

	/** when cursor should be moved to this field.
	 * @return true when cursor moves to this field
	 */
	public boolean isCursorRequest() {
		return cursorRequest;
	}

	/** not existing characters are replaced in translation to terminal
	 * for displaying when this characters are found in date they should
	 * replaced.
	 * @param buffer the buffer from terminal
	 * @return the buffer with not transalatable replaced characters
	 */
	private byte[] checkValidCharacters(byte[] buffer) {
		for ( int i = 0; i < buffer.length; i++ ) {
			// Changes the buffer in place. Bytes 0x01 through 0x3F become 0xB3, and zero bytes are
			// left alone.
			if ( ( buffer[i] > 0 && buffer[i] < (byte)0x40 ) || buffer[i] > 0xFA ) {
				buffer[i] = (byte)0xB3;
			}
		}
		return buffer;
	}
	
	/** translates the system literal value to output value
     * @param lit literal type of format as SystemLiteral
	 * @param lname in this implementation used for luname or logical terminal name 
	 * @return the value of the system literal
	 */
	private String setSystemLiteralValue(MField.SystemLiteral lit, String lname) {
		// A new SimpleDateFormat is made on every call, so no formatter instance is shared between
		// threads. Dates and times use the current clock and the default time zone. LTSEQ and
		// LPAGENO return blanks of width 5 and 4; any literal without a case returns null.
		String retval = null;
		SimpleDateFormat formatter = null;
		
		switch ( lit ) {
        case LTSEQ:
            retval = "     ";
            break;
		case LTNAME:
			retval = lname;
			break;
		case TIME:
			formatter = new SimpleDateFormat("HH:mm:ss");
			break;
		case DATE1:
			formatter = new SimpleDateFormat("yy/DDD");
			break;
		case DATE2:
			formatter = new SimpleDateFormat("MM/dd/yy");
			break;
		case DATE3:
			formatter = new SimpleDateFormat("dd/MM/yy");
			break;
		case DATE4:
			formatter = new SimpleDateFormat("yy/MM/dd");
			break;
		case DATE1Y4:
			formatter = new SimpleDateFormat("yyyy.DDD");
			break;
		case DATE2Y4:
			formatter = new SimpleDateFormat("MM/dd/yyyy");
			break;
		case DATE3Y4:
			formatter = new SimpleDateFormat("dd/MM/yyyy");
			break;
		case DATE4Y4:
			formatter = new SimpleDateFormat("yyyy/MM/dd");
			break;
		case LPAGENO:
            retval = "    ";
            break;
		case LTMSG:
			retval = "MSG WAITING Qx";
			break;
		default:
		}
		if ( formatter != null ) {
			retval = formatter.format(new Date());
		}
		return retval;
	}
}

package com.welbenex.etp.presentation.controller.dds.file;

/**
 * DDSField deals with the parsing of a DDS field.
 *	Can deal with multiple lines (due to AND/OR conditioning) and tokenize keywords,
 *	parameters, conditions, name/type line, field properties.
 */
public class DDSField {

    // NOTE: To deal with AS400 start-column 1 and string token start-index 0.
    private static final int OFFSET						= -1;

    // NOTE: AS400 column positions for DDS field information, offset by 1.
    private static final int CONDITIONING_COLUMN_START	= 7+OFFSET;
    private static final int CONDITIONING_COLUMN_END	= 16+OFFSET;
    private static final int NAME_TYPE_COLUMN			= 17+OFFSET;
    private static final int NAME_COLUMN_START			= 19+OFFSET;
    private static final int NAME_COLUMN_END			= 28+OFFSET;
    private static final int REFERENCE_COLUMN			= 29+OFFSET;
    private static final int LENGTH_COLUMN_START		= 30+OFFSET;
    private static final int LENGTH_COLUMN_END			= 34+OFFSET;
    private static final int DATATYPE_COLUMN			= 35+OFFSET;
    private static final int DECIMAL_POSITIONS_COLUMN_START = 36+OFFSET;
    private static final int DECIMAL_POSITIONS_COLUMN_END = 37+OFFSET;
    private static final int USAGE_COLUMN				= 38+OFFSET;
    private static final int LINE_COLUMN_START			= 39+OFFSET;
    private static final int LINE_COLUMN_END			= 41+OFFSET;
    private static final int POSITION_COLUMN_START		= 42+OFFSET;
    private static final int POSITION_COLUMN_END		= 44+OFFSET;

    private String name;							// field name

    private DDSStatement[] fieldLevelStatements	= null;		// Field-level keywords

    private String conditioning					= null;		// conditioning
    private int[] conditioningArray				= null;		// conditioning as int tokens
    private char specification = ' ';			// specification
    private boolean isReference	= false;		// field is a reference

    // Optional: Field properties for DDS physical files, for display files

    private boolean isLengthAbsolute			= true;
    private int length = -1;					// data length
    private char datatype = ' ';				// data type
    private boolean isDecimalPositionsAbsolute	= true;
    private int decimalPositions = -1;			// decimal (fractional) positions

    private char usage = ' ';					// field usage
    private boolean isLineAbsolute				= true;
    private int location_y = -1;				// line number value
    private boolean isColumnAbsolute			= true;
    private int location_x = -1;				// column value

    private boolean isTrace						= false;
    private String lineSep						= "\n";

    /**
     * Given a DDS line, return the 10 characters corresponding with conditioning/line reference.
     *	This line may be a condition-reference line.
     * @param line DDS record string to get conditioning from.
     * @return a 10 string containing conditioning data, empty string if no conditioning string characters.
     */
    private static String getConditioningFromLine ( String line ) {
        String result = "";

        if ( line.length() > NAME_TYPE_COLUMN ) {
            // Columns 7-16 are indexes 6 to 15, so this part is always exactly 10 characters; a
            // blank part adds nothing.
            String part = line.substring ( CONDITIONING_COLUMN_START, NAME_TYPE_COLUMN );
            if ( part != null && part.trim().length() > 0 ) result += part;
        } else {
            // The line needs at least six characters here; a shorter one makes substring throw
            // StringIndexOutOfBoundsException, and this method does not catch it.
            String part = line.substring ( CONDITIONING_COLUMN_START );
            // A short line is padded with spaces to 10 characters so every line adds a
            // 10-character chunk. For example, a 12-character line gives 6 characters from index
            // 6, plus 4 spaces.
            if ( part != null && part.trim().length() > 0 ) result += (part+"          ").substring(0,10);
        }

        return result;
    }

    /**
     * Determine if the given DDS line is a condition-reference line. If the line
     *	contains non-blanks in columns 7-16, its a condition-reference line with a
     *	condition string. If the line contains non-blanks in columns 7-16 as well as
     *	anything in columns 17+, its a condition-reference line with the related
     *	field specification spanning this line.
     * @param line DDS line to check.
     * @return true if DDS condition-reference line, false if DDS field specification line.
     */
    private static boolean isEmptyConditionLine ( String line ) {
        // Returns true only when columns 7-16 hold something and nothing but blanks follows from
        // column 17. It returns false for null, for blank conditioning, for any text in column 17
        // onward, and for lines that make substring throw.
        if ( line == null ) return false;

        try {
            if ( line.length() > NAME_TYPE_COLUMN ) {
                String part = line.substring ( CONDITIONING_COLUMN_START, NAME_TYPE_COLUMN );
                if ( part != null && part.trim().length() > 0 ) {
                    part = line.substring ( NAME_TYPE_COLUMN );
                    if ( part.trim().length() == 0 ) return true;
                    else return false;
                }
                else return false;
            } else {
                // A line that ends before column 17 has no field part, so any text from column 7
                // on makes it a conditioning-only line.
                String part = line.substring ( CONDITIONING_COLUMN_START );
                if ( part != null && part.trim().length() > 0 ) return true;
                else return false;
            }
        } catch ( Exception err ) {
            return false;
        }
    }

    /**
     * Constructor. Given a dds-formatted string, parse a DDS field specification
     *	ammounting to a single line possibly followed by multiple non-connected
     *	condition-reference lines.
     * 
     * @param fieldDDSLineNoEOLs DDS string to parse for a field specification and one or more following c-r lines.
     * @param isTrace flag to output trace messages during execution.
     */
    DDSField ( String fieldDDSLineNoEOLs, boolean isTrace ) {
        try {
            // Lines are split on the platform separator, so the input must use that separator. If
            // the property cannot be read, "\n" is used instead.
            lineSep = System.getProperty("line.separator");
        } catch ( Exception err ) {
            lineSep="\n";
        }
        this.isTrace = isTrace;

        fieldLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements ( fieldDDSLineNoEOLs, this.isTrace );
        // This must run before the next line, because it is what sets conditioning.
        initFieldProperties ( fieldDDSLineNoEOLs );

        // The conditioning string holds one 10-character chunk per line that had conditioning, in
        // line order.
        conditioningArray = (new DDSStatement ( conditioning, (String) null, this.isTrace )).getConditioningAsIntTokens();
    }

    /**
     * Given a DDS field, parse the conditioning and reference lines, field-level
     *	statements, specification, name, length, data type, decimal positions,
     *	usage, line and columns.
     *
     * @param fieldLine DDS field region line to parse.
     * @return true on success, false if any errors occurred.
     */
    private boolean initFieldProperties ( String fieldLine ) {
        String line;
        int lineSepIndex = fieldLine.indexOf ( lineSep );

        if ( lineSepIndex >= 0 ) line = fieldLine.substring ( 0, lineSepIndex );
        else line = fieldLine;

        int length;

        conditioning = "";
        length = lineSep.length();

        // Leading lines that hold only conditioning are consumed one by one, each adding its
        // chunk, until the line that carries the field itself.
        while ( isEmptyConditionLine ( line ) ) {
            conditioning += getConditioningFromLine ( line );
            // When the input ends on a conditioning-only line, the field keeps its defaults: name
            // null and all numbers -1.
            if ( lineSepIndex < 0 ) return true;	// Last line holds only conditioning

            // NOTE: Cutting off a lineSep is necessary because some line separators are longer than 1 char
            try {
                // Skipping by lineSep.length() removes the whole separator, for example both
                // characters of "\r\n".
                fieldLine = fieldLine.substring ( lineSepIndex+length );
                lineSepIndex = fieldLine.indexOf ( lineSep );

                if ( lineSepIndex >= 0 ) line = fieldLine.substring ( 0, lineSepIndex );
                else line = fieldLine;
            } catch ( Exception err ) {
                return false;
            }
        }

        // The field line's own columns 7-16 are appended after the chunks from any preceding
        // conditioning-only lines.
        conditioning += getConditioningFromLine ( line );

        // Update to carry specification.
        if ( line.length() <= NAME_TYPE_COLUMN ) return true;	// Blank name/type field
        specification = line.charAt ( NAME_TYPE_COLUMN );

        if ( line.length() <= NAME_COLUMN_START ) return true;	// Blank name field
        // NAME_COLUMN_END+1 is the exclusive end, so the name is read from columns 19-28 (indexes
        // 18 to 27) and trimmed.
        if ( line.length() <= NAME_COLUMN_END+1 ) name = line.substring ( NAME_COLUMN_START ).trim();
        else name = line.substring ( NAME_COLUMN_START, NAME_COLUMN_END+1 ).trim();

        // Note: For now, ignore specification of reference across lines.
        if ( line.length() <= REFERENCE_COLUMN ) return true;	// Blank reference field
        // Only an uppercase 'R' marks a reference field.
        isReference = line.charAt ( REFERENCE_COLUMN ) == 'R';

        //-----------------//
        // Optional part:  //
        //-----------------//

        // Get data length for this line and handle the + or -.
        if ( line.length() <= LENGTH_COLUMN_START ) return true;	// Blank length field
        String buf;
        // The length is read from columns 30-34 (indexes 29 to 33).
        if ( line.length() <= LENGTH_COLUMN_END+1 ) buf = line.substring ( LENGTH_COLUMN_START ).trim();
        else buf = line.substring ( LENGTH_COLUMN_START, LENGTH_COLUMN_END+1 ).trim();
        if ( buf.length() > 0 ) {
            // A leading sign makes the value relative and is dropped before parsing. "+3" gives 3
            // and "-7" gives -7, both relative; "12" gives 12, absolute. Text that cannot be
            // parsed leaves the length at its earlier value.
            boolean isMinus = false;
            int plusminus = buf.indexOf ( '-' );
            if ( plusminus < 0 ) plusminus = buf.indexOf ( '+' );
            else isMinus = true;
            if ( plusminus >= 0 ) {
                isLengthAbsolute = false;
                try { buf = buf.substring ( plusminus+1 ).trim(); } catch ( Exception err ) {;}
            }
            try {
                this.length = Integer.parseInt ( buf );
            } catch ( Exception err ) {;}
            if ( isMinus ) this.length = -this.length;
        }

        if ( line.length() <= DATATYPE_COLUMN ) return true;		// Blank datatype field
        datatype = line.charAt ( DATATYPE_COLUMN );
        // A length that is unset or negative is replaced by 26 for data type 'Z' and by 8 for data
        // type 'T'.
        if ( this.length < 0 ) {
            if ( datatype == 'Z' ) this.length = 26;				// Default timestamp length
            else if ( datatype == 'T' ) this.length = 8;			// Default time length
        }

        if ( line.length() <= DECIMAL_POSITIONS_COLUMN_START ) return true;	// Blank decimal positions field
        // Decimal positions are read from columns 36-37 (indexes 35 and 36), with the same sign
        // rules as length.
        if ( line.length() <= DECIMAL_POSITIONS_COLUMN_END+1 ) buf = line.substring ( DECIMAL_POSITIONS_COLUMN_START ).trim();
        else buf = line.substring ( DECIMAL_POSITIONS_COLUMN_START, DECIMAL_POSITIONS_COLUMN_END+1 ).trim();
        if ( buf.length() > 0 ) {
            boolean isMinus = false;
            int plusminus = buf.indexOf ( '-' );
            if ( plusminus < 0 ) plusminus = buf.indexOf ( '+' );
            else isMinus = true;
            if ( plusminus >= 0 ) {
                isDecimalPositionsAbsolute = false;
                try { buf = buf.substring ( plusminus+1 ).trim(); } catch ( Exception err ) {;}
            }
            try {
                this.decimalPositions = Integer.parseInt ( buf );
            } catch ( Exception err ) { ; }
            if ( isMinus ) decimalPositions = -decimalPositions;
        }

        if ( line.length() <= USAGE_COLUMN ) return true;	// Blank usage field
        usage = line.charAt ( USAGE_COLUMN );

        if ( line.length() <= LINE_COLUMN_START ) return true;	// Blank line field
        // The line number is read from columns 39-41 (indexes 38 to 40); a sign makes it relative.
        if ( line.length() <= LINE_COLUMN_END+1 ) buf = line.substring ( LINE_COLUMN_START ).trim();
        else buf = line.substring ( LINE_COLUMN_START, LINE_COLUMN_END+1 ).trim();
        if ( buf.length() > 0 ) {
            boolean isMinus = false;
            int plusminus = buf.indexOf ( '-' );
            if ( plusminus < 0 ) plusminus = buf.indexOf ( '+' );
            else isMinus = true;
            if ( plusminus >= 0 ) {
                isLineAbsolute = false;
                try { buf = buf.substring ( plusminus+1 ).trim(); } catch ( Exception err ) {;}
            }
            try {
                this.location_y = Integer.parseInt ( buf );
            } catch ( Exception err ) {;}
            if ( isMinus ) location_y = -location_y;
        }

        if ( line.length() <= POSITION_COLUMN_START ) return true;	// Blank column field
        // The column position is read from columns 42-44 (indexes 41 to 43); a sign makes it
        // relative.
        if ( line.length() <= POSITION_COLUMN_END+1 ) buf = line.substring ( POSITION_COLUMN_START ).trim();
        else buf = line.substring ( POSITION_COLUMN_START, POSITION_COLUMN_END+1 ).trim();
        if ( buf.length() > 0 ) {
            boolean isMinus = false;
            int plusminus = buf.indexOf ( '-' );
            if ( plusminus < 0 ) plusminus = buf.indexOf ( '+' );
            else isMinus = true;
            if ( plusminus >= 0 ) {
                isColumnAbsolute = false;
                try { buf = buf.substring ( plusminus+1 ).trim(); } catch ( Exception err ) {;}
            }
            try {
                this.location_x = Integer.parseInt ( buf );
            } catch ( Exception err ) {;}
            if ( isMinus ) location_x = -location_x;
        }

        return true;
    }

    /**
     * Return the conditioning string for this field, parsed from columns 7-16
     *	of all lines in this DDS field region.
    * @return conditioning string for this field.
    */
    public String getConditioningString ( ) {
        return conditioning;
    }

    /**
     * Return the conditioning tokens as an array of ints for this field, parsed from columns 7-16
     *	of all lines in this DDS field region.
    * @return conditioning tokens as an array of ints for this field.
    */
    public int[] getConditioningAsIntTokens ( ) {
        // This returns the stored array itself, so a caller that changes it changes this field's
        // tokens.
        return conditioningArray;
    }

    /**
     * Return the specification for this field, parsed from the name/type line column 17.
     * @return specification for this field.
    */
    public char getSpecification ( ) {
        return specification;
    }

    /**
     * Return the name for this field, parsed from columns 19-29.
     * @return name of this field.
     */
    public String getName ( ) {
        return name;
    }

    /**
     * Determine whether this field is a reference field based on column 29.
     * @return true if this field is a reference field, false otherwise.
     */
    public boolean isReference ( ) {
        return isReference;
    }

    /**
     * Determine whether this field's length is absolute or relative. Relative length is noted in the DDS
     *	as a +/- preceding the length, e.g., "+3", "-7".
     * @return true if length of this field is absolute, false if relative.
     */
    public boolean isLengthAbsolute ( ) {
        return isLengthAbsolute;
    }

    /**
     * Return the length of this field, parsed from columns 30-34.
     * @return length of this field.
     */
    public int getLength ( ) {
        return length;
    }

    /**
     * Allow this field's length to be updated with new information.
     * @param length length value to store with this field.
     */
    public void setLength ( int length ) {
        this.length = length;
    }

    /**
     * Return the data type for this field, parsed from column 35.
     * @return datatype character for this field.
     */
    public char getDatatype ( ) {
        return datatype;
    }

    /**
     * Determine if the decimal positions for this field is absolute or relative. Absolute positions are
     *	positive numbers not preceeded with + or -. Relative positions are indicated in the DDS with a
     *	preceding +/- along the lines of "+3", "-1" etc.
     * @return true if decimal positions for this field is absolute, false if relative.
     */
    public boolean isDecimalPositionsAbsolute ( ) {
        return isDecimalPositionsAbsolute;
    }

    /**
     * Return the decimal positions for this field, parsed from columns 36-37.
     * @return decimal positions for this field.
     */
    public int getDecimalPositions ( ) {
        return decimalPositions;
    }

    /**
     * Return the usage for this field, parsed from column 38.
     * @return usage character for this field.
     */
    public char getUsage ( ) {
        return usage;
    }

    /**
     * Determine if the line position for this field is absolute (positive) or relative (+/- preceding it).
     * @return true if line position for this field is absolute, false if relative.
     */
    public boolean isLineAbsolute ( ) {
        return isLineAbsolute;
    }

    /**
     * Return the line number for this field, parsed from columns 39-41.
     * @return line number for this field.
     */
    public int getLine ( ) {
        return location_y;
    }

    /**
     * Determine if the column position for this field is absolute (positive) or relative (+/- preceding it).
     * @return true if the column position for this field is absolute, false if relative.
     */
    public boolean isColumnAbsolute ( ) {
        return isColumnAbsolute;
    }

    /**
     * Determine if the left-most column position for this field is absolute (positive) or relative (+/- preceding it).
     * @return true if the lef-most column position for this field is absolute, false if relative.
     */
    public boolean isPositionAbsolute ( ) { return isColumnAbsolute(); }

    /**
     * Return the column number for this field, parsed from columns 42-44.
     * @return column number for this field.
     */
    public int getColumn ( ) {
        return location_x;
    }

    /**
     * Return the left-most column number for this field, parsed from columns 42-44.
     * @return leftmost column number for this field, -1 if not specified.
     */
    public int getPosition ( ) { return getColumn(); }

    /**
     * Return whether this field is a field that can receive input from a terminal user,
     *	determine by whether usage column has character I, B or H.
     * @return true if the field can be used to get input from a terminal user, false otherwise.
     */
    public boolean isInputCapable ( ) {
        // Only usage 'I', 'B' or 'H' counts as input-capable. The default ' ', left when the line
        // ends before column 38, does not.
        return usage == 'I' || usage == 'B' || usage == 'H';
    }

    /**
	 * Return DDSStatement objects corresponding with statements for this field.
	 *	E.g., TEXT('Enter order information')
	 * @return array of DDSStatement objects for this field, null if none.
	 */
    public DDSStatement[] getFieldLevelStatements ( ) {
        return fieldLevelStatements;
    }
}

package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

/**
 * DisplayFieldObject represents the map field entity in the map metadata.
 */
public class DisplayFieldObject extends DisplayObject
{
	/**
	 * The field name
	 */
	private String name;

	/**
	 * The attributes of the field
	 */
	private int attrb = 48;

	/**
	 * Indicate mixed case state (default is false)
	 */
	private boolean mixedCase;

	/**
	 * Flag to indicate color set or not (default is false)
	 */
	private boolean colorSet;

	/**
	 * The field color
	 */
	private int color;

	/**
	 * The field event
	 */
	private String event;

	/**
	 * The field mask
	 */
	private String fmask;

	/**
	 * The field GINIT value
	 */
	private String ginit;

	/**
	 * The field group names
	 */
	private String grpname;

	/**
	 * Flag to indicate hilight set or not (default is false)
	 */
	private boolean hilightSet; // if clear, use from map

	/**
	 * The field hilight
	 */
	private int hilight;

	/**
	 * The field HTML input
	 */
	private String htmlInput;

	/**
	 * The field initialization
	 */
	private String initial;

	/**
	 * Flag to indicate justify set or not (default is false)
	 */
	private boolean justifySet; // if clear, use from map

	/**
	 * The field justification
	 */
	private int justify;

	/**
	 * The length of the field in bytes.
	 */
	private int length;

	/**
	 * The number of occurrences of the field.
	 */
	private int occurs;

	/**
	 * The field outline (0 means use from map)
	 */
	private int outline;

	/**
	 * The field PICIN value
	 */
	private String picin;

	/**
	 * The field PICOUT value
	 */
	private String picout;

	/**
	 * The field pos in terms of sequencial byte position (default is -1)
	 */
	private int pos = -1;

	/**
	 * The field pos as the X position on the 2D screen
	 */
	private int posX = -1;

	/**
	 * The field pos as the Y position on the 2D screen
	 */
	private int posY = -1;

	/**
	 * Flag to indicate ps set or not (default is false)
	 */
	private boolean psSet; // if clear, use from map

	/**
	 * The field PS number
	 */
	private int ps;

	/**
	 * Flag to indicate sosi set or not (default is false)
	 */
	private boolean sosiSet; // if clear, use from map

	/**
	 * The flag to indicate if the field has SOSI (true) or not (false)
	 */
	private boolean sosi;

	/**
	 * Flag to indicate transp set or not (default is false)
	 */
	private boolean transpSet; // if clear, use from map

	/**
	 * The flag to indicate if the field has transparent value (true)
	 * or not (false)
	 */
	private boolean transp = true;

	/**
	 * The field validation (0 means use from map)
	 */
	private int validn;

	/**
	 * The field nmask
	 */
	private String nmask;

	/**
	 * The field initialization in hex format
	 */
	private String xinit;
	
	/**
	 * Supplies color, highlight, justify, PS, SOSI, transparency, outline and validation whenever
	 * this field leaves them unset. Those getters therefore need it to be non-null.
	 */
	private DisplayMapObject displayMapObject;

	///////////////////////////////////////////////////////////////////////////
	// constructor 
	///////////////////////////////////////////////////////////////////////////
	private DisplayFieldObject(DisplayMapSetObject displayMapSetObject,
			DisplayMapObject displayMapObject)
	{
		// Only the map is kept. The map set argument is not stored.
		this.displayMapObject = displayMapObject;
	}	

	/**
	 * Initialize this DisplayFieldObject from the node attributes.
	 *
	 * @param node the PropertyElementNode from which the map metadata is parsed
	 * @return boolean true if and only if object is initialized successfully 
	 */
	private boolean initialize(PropertyElementNode node)
	{
		name = node.getAttribute("name");
		// A name that is empty or only whitespace is stored as null, the same as a missing
		// attribute.
		if (name != null && name.trim().length() == 0)
			name = null;

		// Always replaced with getATTRB's result, even when the attribute is absent. For objects
		// built by the factory, the initial 48 is therefore never what getAttributes returns.
		attrb = getATTRB(node.getAttribute("attrb"));

		String strCase = node.getAttribute("case");
		// Comparison ignores case. A missing attribute or any value other than MIXED leaves the
		// field in mono case.
		mixedCase = "MIXED".equalsIgnoreCase(strCase);
		
		String strColor = node.getAttribute("color");
		// Any present value, including an empty one, marks the color as set, so getColor stops
		// falling back to the map. The same presence rule applies to hilight, justify, ps, sosi
		// and transp below.
		if (strColor != null)
		{
			colorSet = true;
			color = getCOLOR(strColor);
		}

		String strFmask = node.getAttribute("fmask");
		if (strFmask != null)
			fmask = getFmask(strFmask);
		
		String strNmask = node.getAttribute("nmask");
		if (strNmask != null)
			nmask = getNmask(strNmask);
		
		String strEvent = node.getAttribute("event");
		if (strEvent != null)
			event = getEvent(strEvent);

		String strHtmlInput = node.getAttribute("htmlinput");
		if (strHtmlInput != null)
			htmlInput = getHtmlInput(strHtmlInput);

		ginit = node.getAttribute("ginit");

		grpname = node.getAttribute("grpname");

		String strHilight = node.getAttribute("hilight");
		if (strHilight != null)
		{
			hilightSet = true;
			hilight = getHILIGHT(strHilight);
		}

		initial = node.getAttribute("initial");

		String strJustify = node.getAttribute("justify");
		if (strJustify != null)
		{
			justifySet = true;
			justify = getJUSTIFY(strJustify);
		}
		
		String strLength = node.getAttribute("length");
		// 0 is passed as the fallback for a missing length, and likewise for occurs below.
		length = getInteger(strLength, 0);

		String strOccurs = node.getAttribute("occurs");
		occurs = getInteger(strOccurs, 0);

		String strOutline = node.getAttribute("outline");
		// Unlike color, outline has no separate set flag. A result of 0 means "take it from the
		// map", so an outline that maps to 0 falls back too. validn works the same way.
		outline = getOUTLINE(strOutline);

		picin = node.getAttribute("picin");
		picout = node.getAttribute("picout");
		
		String strPos = node.getAttribute("pos");
		if (strPos != null)
		{
			// A comma selects the line/column form. A value like "120" sets only the sequential
			// pos, leaving line and column at -1. A value like "3,12" puts the first number in the
			// line and the second in the column, leaving pos at -1.
			if (strPos.indexOf(',') < 0)
			{
				// Position as sequential pos
				pos = getInteger(strPos, 0);
			}
			else
			{
				// Position as (y, x) pos
				int[] intPair = getPOS(strPos);
				// If the pair cannot be parsed, all three positions stay at -1.
				if (intPair != null)
				{
					posY = intPair[0];
					posX = intPair[1];
				}
			}
		}

		String strPs = node.getAttribute("ps");
		if (strPs != null)
		{
			psSet = true;
			ps = getPS(strPs);
		}

		String strSosi = node.getAttribute("sosi");
		if (strSosi != null)
		{
			sosiSet = true;
			// Fallback is false here, while transp below falls back to true. The two differ on
			// purpose and must not be swapped.
			sosi = getBoolean(strSosi, false);
		}

		String strTransp = node.getAttribute("transp");
		if (strTransp != null)
		{
			transpSet = true;
			transp = getBoolean(strTransp, true);
		}

		String strValidn = node.getAttribute("validn");
		validn = getVALIDN(strValidn);
		
		xinit = node.getAttribute("xinit");
		
		// Reached on every path through this method.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the name of this field.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the attributes of this field.
	 *
	 * @return the attributes integer value
	 */
	public int getAttributes()
	{
		return attrb;
	}

	/**
	 * Indicate if this field is in mixed case.
	 *
	 * @return true if and only if this field is in mixed case
	 */
	public boolean isMixedCase()
	{
		return mixedCase;
	}

	/**
	 * Returns the color of this field.
	 *
	 * @return the color integer value
	 */
	public int getColor()
	{
		// Falls back to the map only when the color attribute was absent, not when getCOLOR
		// returned 0.
		if (!colorSet)
			return displayMapObject.getColor();
		return color;
	}

	/**
	 * Returns the event of this field.
	 *
	 * @return the event string value
	 */
	public String getEvent()
	{
		return event;
	}

	/**
	 * Returns the initial GINIT value of this field.
	 *
	 * @return the initial string value
	 */
	public String getGINIT()
	{
		return ginit;
	}

	/**
	 * Returns the group name of this field.
	 *
	 * @return the group name string value
	 */
	public String getGroupName()
	{
		return grpname;
	}
	
	/**
	 * Returns the highlight of this field.
	 *
	 * @return the highlight integer value
	 */
	public int getHighlight()
	{
		if (!hilightSet)
			return displayMapObject.getHighlight();
		return hilight;
	}

	/**
	 * Returns the htmlinput of this field.
	 *
	 * @return the htmlinput string value
	 */
	public String getHtmlInput()
	{
		return htmlInput;
	}
	
	/**
	 * Returns the default text of this field.
	 *
	 * @return the default text string value
	 */
	public String getInitial()
	{
		return initial;
	}
	
	/**
	 * Returns the justify of this field.
	 *
	 * @return the justify integer value
	 */
	public int getJustify()
	{
		if (!justifySet)
			return displayMapObject.getJustify();
		return justify;
	}
	
	/**
	 * Returns the length of this field.
	 *
	 * @return the length integer value in byte(s)
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Returns the mask of this field.
	 *
	 * @return the mask string value
	 */
	public String getFmask()
	{
		return fmask;
	}

	/**
	 * Returns the nmask of this field.
	 *
	 * @return the nmask string value
	 */
	public String getNmask()
	{
		return nmask;
	}

	/**
	 * Returns the occurs of this field.
	 *
	 * @return the occurs integer value
	 */
	public int getOccurs()
	{
		return occurs;
	}

	/**
	 * Returns the outline of this field.
	 *
	 * @return the outline integer value
	 */
	public int getOutline()
	{
		// 0 doubles as "unset", so an outline of 0 always defers to the map.
		if (outline == 0)
			return displayMapObject.getOutline();
		return outline;
	}

	/**
	 * Returns the picin of this field.
	 *
	 * @return the picin string value
	 */
	public String getPICIN()
	{
		return picin;
	}

	/**
	 * Returns the picout of this field.
	 *
	 * @return the picout string value
	 */
	public String getPICOUT()
	{
		return picout;
	}

	/**
	 * Returns the 1-dimension position of this field.
	 *
	 * @return the position integer value
	 */
	public int getPosition()
	{
		return pos;
	}

	/**
	 * Returns the line position of this field.
	 *
	 * @return the line position integer value
	 */
	public int getLine()
	{
		return posY;
	}

	/**
	 * Returns the column position of this field.
	 *
	 * @return the column position integer value
	 */
	public int getColumn()
	{
		return posX;
	}

	/**
	 * Returns the ps of this field.
	 *
	 * @return the ps integer value
	 */
	public int getProgrammedSymbolSet()
	{
		if (!psSet)
			return displayMapObject.getProgrammedSymbolSet();
		return ps;
	}

	/**
	 * Indicate SOSI for this field.
	 *
	 * @return true if and only if this field has SOSI
	 */
	public boolean isSOSI()
	{
		if (!sosiSet)
			return displayMapObject.isSOSI();
		return sosi;
	}

	/**
	 * Indicate transparent for this field.
	 *
	 * @return true if and only if this field has transparent
	 */
	public boolean isTransparent()
	{
		// The field's initial value of true is never returned here. Without a transp attribute,
		// the map's value is used instead.
		if (!transpSet)
			return displayMapObject.isTransparent();
		return transp;
	}

	/**
	 * Returns the validation of this field.
	 *
	 * @return the validation integer value
	 */
	public int getValidation()
	{
		// As with outline, 0 is taken as "unset" and defers to the map.
		if (validn == 0)
			return displayMapObject.getValidation();
		return validn;
	}
	
	/**
	 * Returns the initial XINIT(HEX) of this field.
	 *
	 * @return the initial string value
	 */
	public String getHexInitial()
	{
		return xinit;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// factory method
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Instantiate and return a DisplayFieldObject.
	 *
	 * @param displayMapSetObject related DisplayMapSetObject instance
	 * @param displayMapObject related DisplayMapObject instance
	 * @param node the PropertyElementNode from which the map metadata is parsed
	 * @return the instantiated DisplayFieldObject instance, or null on failure
	 */
	final static DisplayFieldObject createDisplayFieldObject(DisplayMapSetObject displayMapSetObject,
			DisplayMapObject displayMapObject, PropertyElementNode node)
	{
		// The constructor is private, so this factory is the only way to build a field object, and
		// an object is returned only after initialize has run on it.
		DisplayFieldObject displayFieldObject = 
				new DisplayFieldObject(displayMapSetObject, displayMapObject);
		if (!displayFieldObject.initialize(node))
			return null;
		
		return displayFieldObject;
	}
}

package com.welbenex.etp.presentation.controller.bms;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the BMS display objects (map set, map, field): reads the values of the BMS macro operands as the
 * model holds them (e.g. attrb="(UNPROT,IC)", pos="(5,20)", color="BLUE").
 */
public abstract class DisplayObject
{
	/** 3270 field attribute bits (the attrb value of a field) */
	public static final int ATTRB_PROT = 0x20;
	public static final int ATTRB_NUM = 0x10;
	public static final int ATTRB_BRT = 0x08;
	public static final int ATTRB_DRK = 0x0C;
	public static final int ATTRB_DET = 0x04;
	public static final int ATTRB_FSET = 0x01;
	/**
	 * ASKIP is PROT|NUM, 0x30.
	 */
	public static final int ATTRB_ASKIP = ATTRB_PROT | ATTRB_NUM;
	/** IC (insert cursor) is kept above the 3270 attribute bits */
	public static final int ATTRB_IC = 0x40;

	/** DFHBMSCA colour codes */
	private static final String[] COLORS = { "DEFAULT", "BLUE", "RED", "PINK", "GREEN", "TURQUOISE", "YELLOW", "NEUTRAL" };

	/**
	 * @return the operands of a value, without the parentheses: "(A,B)" gives {A, B}; null gives none
	 */
	static List<String> getOperands(String value)
	{
		// Never returns null. Operands are trimmed and upper-cased, and empty ones are dropped: "
		// ( a, ,b ) " gives [A, B].
		List<String> operands = new ArrayList<String>();
		if (value == null)
			return operands;
		value = value.trim();
		if (value.startsWith("(") && value.endsWith(")"))
			value = value.substring(1, value.length() - 1);
		for (String operand : value.split(","))
		{
			if (operand.trim().length() > 0)
				operands.add(operand.trim().toUpperCase());
		}
		return operands;
	}

	/**
	 * @return the attribute bits of ATTRB: ASKIP (the default), PROT or UNPROT, NUM, NORM, BRT or DRK, DET, FSET, IC
	 */
	int getATTRB(String value)
	{
		List<String> operands = getOperands(value);
		int attrb = 0;
		boolean protection = false;
		for (String operand : operands)
		{
			if (operand.equals("ASKIP")) { attrb |= ATTRB_ASKIP; protection = true; }
			else if (operand.equals("PROT")) { attrb |= ATTRB_PROT; protection = true; }
			else if (operand.equals("UNPROT")) protection = true;
			else if (operand.equals("NUM")) { attrb |= ATTRB_NUM; protection = true; }
			else if (operand.equals("BRT")) attrb |= ATTRB_BRT;
			else if (operand.equals("DRK")) attrb |= ATTRB_DRK;
			else if (operand.equals("DET")) attrb |= ATTRB_DET;
			else if (operand.equals("FSET")) attrb |= ATTRB_FSET;
			else if (operand.equals("IC")) attrb |= ATTRB_IC;
		}
		// If no ASKIP, PROT, UNPROT or NUM is given, ASKIP is added. "(BRT)" gives 0x38,
		// "(UNPROT,BRT)" gives 0x08, and null gives 0x30.
		if (!protection)
			attrb |= ATTRB_ASKIP;
		return attrb;
	}

	/**
	 * @return the DFHBMSCA code of a colour (BLUE 0xF1 ... NEUTRAL 0xF7), 0 for DEFAULT or none
	 */
	int getCOLOR(String value)
	{
		for (String operand : getOperands(value))
		{
			// Starting at 1 makes DEFAULT give 0. The first recognised colour wins: GREEN is index
			// 4, so 0xF4.
			for (int i = 1; i < COLORS.length; i++)
			{
				if (COLORS[i].equals(operand))
					return 0xF0 + i;
			}
		}
		return 0;
	}

	/**
	 * @return the DFHBMSCA code of a highlight: BLINK 0xF1, REVERSE 0xF2, UNDERLINE 0xF4, 0 for OFF or none
	 */
	int getHILIGHT(String value)
	{
		List<String> operands = getOperands(value);
		// When several are given, BLINK wins over REVERSE, and REVERSE over UNDERLINE.
		if (operands.contains("BLINK"))
			return 0xF1;
		if (operands.contains("REVERSE"))
			return 0xF2;
		if (operands.contains("UNDERLINE"))
			return 0xF4;
		return 0;
	}

	/**
	 * @return the justification bits: 1 LEFT, 2 RIGHT, 4 BLANK, 8 ZERO (LEFT, BLANK when none)
	 */
	int getJUSTIFY(String value)
	{
		int justify = 0;
		for (String operand : getOperands(value))
		{
			if (operand.equals("LEFT")) justify |= 1;
			else if (operand.equals("RIGHT")) justify |= 2;
			else if (operand.equals("BLANK")) justify |= 4;
			else if (operand.equals("ZERO")) justify |= 8;
		}
		// Each pair gets its default on its own: "(RIGHT)" gives 2|4 = 6 and "(ZERO)" gives 1|8 =
		// 9.
		if ((justify & 3) == 0)
			justify |= 1;
		if ((justify & 12) == 0)
			justify |= 4;
		return justify;
	}

	/**
	 * @return the outline bits: 1 UNDER, 2 RIGHT, 4 OVER, 8 LEFT (BOX all), 0 for none
	 */
	int getOUTLINE(String value)
	{
		int outline = 0;
		for (String operand : getOperands(value))
		{
			if (operand.equals("UNDER")) outline |= 1;
			else if (operand.equals("RIGHT")) outline |= 2;
			else if (operand.equals("OVER")) outline |= 4;
			else if (operand.equals("LEFT")) outline |= 8;
			else if (operand.equals("BOX")) outline |= 15;
		}
		return outline;
	}

	/**
	 * @return the programmed symbol set: 0 for BASE or none, else the code of PS=X'nn' or PS=c
	 */
	int getPS(String value)
	{
		if (value == null)
			return 0;
		value = value.trim().toUpperCase();
		// X'41' gives 0x41, and X'' falls through. Non-hex digits throw NumberFormatException to
		// the caller. A single character gives its char code: "A" gives 65.
		if (value.startsWith("X'") && value.endsWith("'") && value.length() > 3)
			return Integer.parseInt(value.substring(2, value.length() - 1), 16);
		if (value.length() == 1)
			return value.charAt(0);
		return 0;
	}

	/**
	 * @return the validation bits: 4 MUSTFILL, 2 MUSTENTER, 1 TRIGGER, 0 for none
	 */
	int getVALIDN(String value)
	{
		int validn = 0;
		for (String operand : getOperands(value))
		{
			if (operand.equals("MUSTFILL")) validn |= 4;
			else if (operand.equals("MUSTENTER")) validn |= 2;
			else if (operand.equals("TRIGGER")) validn |= 1;
		}
		return validn;
	}

	/**
	 * @return {line, column} of POS=(line,column), null when it is not a pair of numbers
	 */
	int[] getPOS(String value)
	{
		List<String> operands = getOperands(value);
		// Exactly two numeric operands are needed; anything else gives null so the caller can use
		// its default.
		if (operands.size() != 2)
			return null;
		try
		{
			return new int[] { Integer.parseInt(operands.get(0)), Integer.parseInt(operands.get(1)) };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	int getInteger(String value, int defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * @return true for YES (or TRUE), false for NO (or FALSE), else the default
	 */
	boolean getBoolean(String value, boolean defaultValue)
	{
		if (value == null)
			return defaultValue;
		value = value.trim();
		// Case is ignored, and an unrecognised value gives the default.
		if (value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE"))
			return true;
		if (value.equalsIgnoreCase("NO") || value.equalsIgnoreCase("FALSE"))
			return false;
		return defaultValue;
	}

	/**
	 * The value must not be null; only surrounding blanks are removed.
	 */
	String getFmask(String value)
	{
		return value.trim();
	}

	String getNmask(String value)
	{
		return value.trim();
	}

	String getEvent(String value)
	{
		return value.trim();
	}

	String getHtmlInput(String value)
	{
		return value.trim();
	}

}

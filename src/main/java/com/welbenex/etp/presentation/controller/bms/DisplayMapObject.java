package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * DisplayMapObject represents the map entity (DFHMDI) in the map metadata: its size and place on the
 * screen, its fields, the defaults of its fields, and the layout of its symbolic map (TIOAPFX, then for each
 * occurrence of a named field its length L (2 bytes), flag/attribute F/A (1 byte), one byte for each
 * extended attribute of DSATTS and its data).
 */
public class DisplayMapObject extends DisplayObject
{
	/** the extended attributes of DSATTS in the order of the symbolic map, with their suffixes */
	static final String[] DSATTS = { "COLOR", "PS", "HILIGHT", "VALIDN", "OUTLINE", "SOSI", "TRANSP" };
	/**
	 * Character i is the suffix of DSATTS[i], so both must keep the same length and order.
	 */
	static final String DSATTS_SUFFIXES = "CPHVUMT";

	private final DisplayMapSetObject displayMapSetObject;
	private final FormInfo formInfo;
	private String name;
	private int lines, columns, line, column;
	private int color, hilight, justify, outline, ps, validn;
	private boolean sosi, transp, tioapfx;
	private String dsatts;
	private DisplayFieldObject[] fields;

	DisplayMapObject(DisplayMapSetObject displayMapSetObject, FormInfo formInfo)
	{
		this.displayMapSetObject = displayMapSetObject;
		this.formInfo = formInfo;
		reinitialize();
	}

	/**
	 * Reads the map and its fields again from the model.
	 */
	public void reinitialize()
	{
		PropertyElementNode node = formInfo.getDocumentElement();
		name = formInfo.getName();
		int[] size = getPOS(node.getAttribute("size"));
		// If SIZE is missing or is not a pair of numbers, the map takes the default size of the
		// partition set.
		lines = size == null ? ActivePartitionSet.DEFAULT_ROWS : size[0];
		columns = size == null ? ActivePartitionSet.DEFAULT_COLUMNS : size[1];
		// LINE and COLUMN are 1-based; a missing or non-numeric value gives 1.
		line = getInteger(node.getAttribute("line"), 1);
		column = getInteger(node.getAttribute("column"), 1);
		// Each operand comes from the map, else from the map set. A map with no COLOR therefore
		// takes the map set's COLOR.
		color = getCOLOR(operand(node, "color"));
		hilight = getHILIGHT(operand(node, "hilight"));
		justify = getJUSTIFY(operand(node, "justify"));
		outline = getOUTLINE(operand(node, "outline"));
		ps = getPS(operand(node, "ps"));
		validn = getVALIDN(operand(node, "validn"));
		sosi = getBoolean(operand(node, "sosi"), false);
		// TRANSP defaults to true; SOSI and TIOAPFX default to false.
		transp = getBoolean(operand(node, "transp"), true);
		tioapfx = getBoolean(operand(node, "tioapfx"), false);
		List<String> attributes = getOperands(operand(node, "dsatts"));
		StringBuilder suffixes = new StringBuilder();
		// Suffixes follow the DSATTS order, not the written order: DSATTS=(HILIGHT,color) gives
		// "CH". Unknown names are dropped.
		for (int i = 0; i < DSATTS.length; i++)
		{
			if (attributes.contains(DSATTS[i]))
				suffixes.append(DSATTS_SUFFIXES.charAt(i));
		}
		dsatts = suffixes.toString();
		List<DisplayFieldObject> list = new ArrayList<DisplayFieldObject>();
		PropertyNodeList nodes = node.getElementsByTagName(BMSControllerConstants.ELEMENT_FIELD);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			DisplayFieldObject field = DisplayFieldObject.createDisplayFieldObject(displayMapSetObject, this,
					(PropertyElementNode) nodes.item(i));
			// Fields for which the factory returns null are left out, so the array can be shorter
			// than the field elements.
			if (field != null)
				list.add(field);
		}
		fields = list.toArray(new DisplayFieldObject[0]);
	}

	// the map's operand, else the map set's
	private String operand(PropertyElementNode node, String attribute)
	{
		String value = node.getAttribute(attribute);
		return value != null ? value : displayMapSetObject.getOperand(attribute);
	}

	public String getName()
	{
		return name;
	}

	public DisplayMapSetObject getDisplayMapSetObject()
	{
		return displayMapSetObject;
	}

	public DisplayFieldObject[] getFields()
	{
		return fields;
	}

	public int getLines()
	{
		return lines;
	}

	public int getColumns()
	{
		return columns;
	}

	/**
	 * @return the 0-based screen offset of the first data position of the occurrence of the field (the
	 *         attribute byte stands before it), on a screen of the given width
	 */
	public int getDataPosition(DisplayFieldObject field, int index, int screenColumns)
	{
		int attributePosition;
		// With LINE/COLUMN on the field, the offset is relative to the map origin. A map at (1,1)
		// with field (2,5) on an 80-column screen gives (1+2-2)*80+1+5-2 = 84. Otherwise the
		// position is split by the map width; a negative position counts as 0.
		if (field.getLine() > 0)
			attributePosition = (line + field.getLine() - 2) * screenColumns + column + field.getColumn() - 2;
		else
			attributePosition = (line - 1 + Math.max(field.getPosition(), 0) / columns) * screenColumns
					+ column - 1 + Math.max(field.getPosition(), 0) % columns;
		// Each occurrence takes its length plus one attribute byte. Length 10 puts index 1 at
		// 84+1+11 = 96.
		return attributePosition + 1 + index * (field.getLength() + 1);
	}

	/**
	 * @return the length of the symbolic map prefix: 12 with TIOAPFX=YES, else 0
	 */
	public int getPrefixLength()
	{
		return tioapfx ? 12 : 0;
	}

	/**
	 * @return the suffixes of the extended attribute bytes of each symbolic map field, in their order
	 *         (C colour, P programmed symbols, H highlight, V validation, U outline, M SO/SI, T transparency)
	 */
	public String getExtendedAttributes()
	{
		return dsatts;
	}

	public int getColor()
	{
		return color;
	}

	public int getHighlight()
	{
		return hilight;
	}

	public int getJustify()
	{
		return justify;
	}

	public int getOutline()
	{
		return outline;
	}

	public int getProgrammedSymbolSet()
	{
		return ps;
	}

	public boolean isSOSI()
	{
		return sosi;
	}

	public boolean isTransparent()
	{
		return transp;
	}

	public int getValidation()
	{
		return validn;
	}

}

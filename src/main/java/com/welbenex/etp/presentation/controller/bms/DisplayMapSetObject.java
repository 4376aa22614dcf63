package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

/**
 * DisplayMapSetObject represents the map set entity (DFHMSD) in the map metadata: the operands its maps
 * take over when they do not give their own.
 */
public class DisplayMapSetObject extends DisplayObject
{
	private final String name;
	private final PropertyElementNode node;

	/**
	 * The node is kept rather than copied, so getOperand sees later changes to the model.
	 */
	DisplayMapSetObject(FormSetInfo formSetInfo)
	{
		this.name = formSetInfo.getName();
		this.node = formSetInfo.getDocumentElement();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the value of the DFHMSD operand (attribute name in lower case), null if not given
	 */
	String getOperand(String attribute)
	{
		// Null here makes DisplayMapObject fall back to its defaults.
		return node.getAttribute(attribute);
	}

}

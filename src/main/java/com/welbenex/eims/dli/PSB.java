/*
 * Holds a list of PCBs together with a PSB name, a language string and a compatibility string, all
 * set at construction; only the PCB list can be replaced afterwards.
 */
package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a PSB for COBOL and/or PL/I.
 *
 */
public class PSB implements Serializable
{
	private static final long serialVersionUID = 3982845792627144312L;

	private List<PCB> listOfPcb = null;
	private String PsbName = null;
	private String Lang = null;
	private String cmpat = null;

	public PSB(List<PCB> pcb, String psbName, String lang, String cmpat)
	{
		this.listOfPcb = pcb;
		this.PsbName = psbName;
		this.Lang = lang;
		this.cmpat = cmpat;
	}

	public PSB(PSB psb)
	{
		// Builds a new list holding the same PCB objects, so adding to or removing from one PSB's
		// list leaves the other's alone while the PCBs themselves stay shared; the source list
		// must not be null.
		this.listOfPcb = new ArrayList<PCB>(psb.listOfPcb);
		this.PsbName = psb.PsbName;
		this.Lang = psb.Lang;
		this.cmpat = psb.cmpat;
	}

	public String getPsbName()
	{
		return this.PsbName;
	}
	public String getLang()
	{
		return this.Lang;
	}
	public String getCompat()
	{
		return this.cmpat;
	}

	@Override
	public String toString()
	{
		return "PSB: " + this.PsbName + "," + this.Lang + "," + this.cmpat + ",<" + this.listOfPcb + ">";
	}

	public List<PCB> getListOfPcb() {
		return listOfPcb;
	}

	public void setListOfPcb(List<PCB> listOfPcb) {
		this.listOfPcb = listOfPcb;
	}
}

/*
 * Holds the options of a route command as independent values that may be null. Nothing is checked
 * or derived, and the type code is fixed.
 */
package com.welbenex.etp.presentation.controller.bms;

import java.util.Calendar;

public class BMSRouteCommand implements
		BMSCommand {
	
	private String errterm;
	private String ldc;
	private String list;
	private boolean nleom;
	private String opclass;
	private String reqid;
	/**
	 * The Calendar reference is stored as given, so later changes to the caller's object show
	 * through getRouteTime.
	 */
	private Calendar routeTime;
	private String title;

	BMSRouteCommand() {
		;
	}
	
	// Command type code for ROUTE.
	@Override
	public int getType() {
		return 48;
	}
	
	public String getErrorTerm() {
		return this.errterm;
	}

	public void setErrorTerm(String errorTerminal) {
		this.errterm = errorTerminal;
	}

	public void clearErrorTermOption() {
		// Has the same effect as setErrorTerm(null).
		this.errterm = null;
	}

	public String getList() {
		return this.list;
	}

	public void setList(String list) {
		this.list = list;
	}

	public String getLogicalDeviceCode() {
		return this.ldc;
	}

	public void setLogicalDeviceCode(String ldc) {
		this.ldc = ldc;
	}

	public boolean isNlEom() {
		return this.nleom;
	}

	public void setNlEom(boolean nleomni) {
		this.nleom = nleomni;
	}

	public String getOpClass() {
		return this.opclass;
	}

	public void setOpClass(String opclass) {
		this.opclass = opclass;
	}

	public String getReqId() {
		return this.reqid;
	}

	public void setReqId(String reqid) {
		this.reqid = reqid;
	}

	public Calendar getRouteTime() {
		return this.routeTime;
	}
	
	public void setRouteTime(Calendar routeTime) {
		this.routeTime = routeTime;
	}

	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

}

package com.welbenex.etp.transaction.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Browse state: a position, starting at 0, into a list of queue names.
 */
public class TSBrowser {
	private int currentPosition = 0;
	private List<String> inquiryQueueList = new ArrayList<>();

	/**
	 * Get the currentPosition
	 *
	 * @return Returns the currentPosition.
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Set the currentPosition
	 *
	 * @param currentPosition The currentPosition to set.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	List<String> getInquiryQueueList() {
		return inquiryQueueList;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show here.
	 */
	void setInquiryQueueList(List<String> inquiryQueueList) {
		this.inquiryQueueList = inquiryQueueList;
	}
}

/*
 * Snapshot of one MPS session, taken when constructed: process id and server name, plus the
 * transaction, IMS class, user and message id of the message being processed. With no message, the
 * snapshot is idle and holds the placeholders "none", -1, 0 and Integer.MIN_VALUE.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

public class MPSInfo {
	private final int pid;
	private final String server;
	private final String trx;
	private final short imsClass;
	private final String user;
	private final long runningTime;
	private final boolean idle;
	private final int messageId;
	
	public MPSInfo(MpsMessage m, int pid, String server) {
		this.pid = pid;
		this.server = server;
		if (m == null) {
			trx = "none";
			imsClass = -1;
			user = "none";
			runningTime = 0;
			idle = true;
			messageId = Integer.MIN_VALUE;
		} else {
			trx = m.getTrx();
			imsClass = m.getIMSClass();
			user = m.getUser();
			if (m.getTrxStartTime() > 0) {
				// Elapsed time in milliseconds, computed from nanoTime values. For example, a
				// start 2,500,000,000 ns ago gives 2500. A start time of 0 or less gives 0.
				runningTime = (System.nanoTime() - m.getTrxStartTime()) / 1000000;				
			} else {
				runningTime = 0;
			}
			messageId = m.getMessageID();
			idle = false;
		}
	}

	public int getPid() {
		return pid;
	}

	public String getServer() {
		return server;
	}

	public String getTrx() {
		return trx;
	}

	public short getImsClass() {
		return imsClass;
	}

	public String getUser() {
		return user;
	}

	public long getRunningTime() {
		return runningTime;
	}

	public boolean isIdle() {
		return idle;
	}

	public int getMessageId() {
		return messageId;
	}
}

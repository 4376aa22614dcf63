/*
 * Packs the inputs of a task data retrieval into a flat byte array and reads them back, so they
 * can travel as one binary payload. Three strings and one byte array are written in a fixed order:
 * queue, rtransid, rtermid, then into. Each is a four-byte big-endian length followed by that many
 * bytes. fromByteArray must read in the same order that toByteArray writes.
 */
package com.welbenex.etp.transaction.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TaskRetrieveData {	
	public TaskRetrieveData() {
		
	}			
	private byte[] into;
	private String queue;
	private String rtransid;
	private String rtermid;
	private boolean fmh;
	
	/**
	 * Each char keeps only its low 8 bits, one byte per char, so 'A' (0x41) becomes the byte 0x41
	 * and the byte count always equals the string length.
	 */
	private byte[] bytesOf(String value) {
		int length = value.length();
		byte[] buf = new byte[length];		
		for (int i = 0; i < length; i++) {
			buf[i] = (byte)value.charAt(i);
		}
		return buf;
	}
	
	/**
	 * The 0xff mask maps a negative byte to char 0x00-0xFF, so byte -23 becomes char 0xE9 rather
	 * than the sign-extended 0xFFE9; this reverses bytesOf for chars up to 0xFF.
	 */
	private String stringOf(byte[] buf) {
		int length = buf.length;
		char[] arr = new char[length];
		for (int i = 0; i < length; i++) {
			arr[i] = (char)(buf[i] & 0xff);
		}
		return new String(arr);
	}

	/**
	 * A null field and an empty one both write a length of 0. For example, queue "AB" with the
	 * other three fields null gives 00 00 00 02 41 42 and then three zero ints, 18 bytes in all.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		
		if (queue == null) {
			dos.writeInt(0);
		} else {
			byte[] buf = bytesOf(queue);
			dos.writeInt(buf.length);
			if (buf.length > 0) {
				dos.write(buf);
			}
		}
		
		if (rtransid == null) {
			dos.writeInt(0);
		} else {
			byte[] buf = bytesOf(rtransid);
			dos.writeInt(buf.length);
			if (buf.length > 0) {
				dos.write(buf);
			}
		}
		
		if (rtermid == null) {
			dos.writeInt(0);
		} else {
			byte[] buf = bytesOf(rtermid);
			dos.writeInt(buf.length);
			if (buf.length > 0) {
				dos.write(buf);
			}
		}
		
		if (into == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(into.length);
			if (into.length > 0) {
				dos.write(into);
			}
		}
		
		dos.flush();
		byte[] buf = bao.toByteArray();
		dos.close();
		bao.close();
		return buf;
	}
	
	/**
	 * Reads only the given slice of buf. A length of zero or less yields null, so an empty string
	 * written by toByteArray comes back as null. Input that ends before a length or its bytes
	 * makes readInt or readFully throw EOFException. The fmh field keeps its current value.
	 */
	public void fromByteArray(byte[] buf, int offset, int length) throws IOException {
		ByteArrayInputStream bai = new ByteArrayInputStream(buf, offset, length);
		DataInputStream dis = new DataInputStream(bai);
		
		int l;
		l = dis.readInt();
		if (l > 0) {
			byte[] nb = new byte[l];
			dis.readFully(nb, 0, l);
			queue = stringOf(nb);
		} else {
			queue = null;
		}
		
		l = dis.readInt();
		if (l > 0) {
			byte[] nb = new byte[l];
			dis.readFully(nb, 0, l);
			rtransid = stringOf(nb);
		} else {
			rtransid = null;
		}
		
		l = dis.readInt();
		if (l > 0) {
			byte[] nb = new byte[l];
			dis.readFully(nb, 0, l);
			rtermid = stringOf(nb);
		} else {
			rtermid = null;
		}		
		
		l = dis.readInt();
		if (l > 0) {			
			into = new byte[l];
			dis.readFully(into, 0, l);
		} else {
			into = null;
		}
		
		dis.close();
		bai.close();		
	}
	
	/**
	 * Leaves queue, rtransid and rtermid null and fmh false, so toByteArray writes zero lengths
	 * for the three strings.
	 */
	public TaskRetrieveData(byte[] into) {		
		this(into, null, null, null, false /* fmh */);		
	}
	
	public TaskRetrieveData(byte[] into, String queue, String rTransId, String rTermId, boolean fmh) {
		super();
		this.into = into;
		this.queue = queue;
		this.rtransid = rTransId;
		this.rtermid = rTermId;
		this.fmh = fmh;
	}

	public byte[] getInto() {
		return into;
	}

	public void setInto(byte[] into) {
		this.into = into;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getRTransId() {
		return rtransid;
	}

	public void setRTransId(String rTransId) {
		this.rtransid = rTransId;
	}

	public String getRTermId() {
		return rtermid;
	}

	public void setRTermId(String rTermId) {
		this.rtermid = rTermId;
	}

	public boolean hasFunctionManagementHeaders() {
		return fmh;
	}

	public void setFunctionManagementHeaders(boolean functionManagementHeaders) {
		this.fmh = functionManagementHeaders;
	}

}

/*
 * Keeps output lines in first-in, first-out order; IMSHandler queues lines with writeln, where no
 * argument queues an empty line, and later drains them into screen fields with remove.
 */
package com.welbenex.etp.transaction.tn3270.ims;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * holds lines of text for output
 *
 */
public class OutText {

	private Queue<String> outMessage;

	public OutText() {
		outMessage = new ArrayDeque<String>();
	}


	public void writeln(String message) {
		outMessage.add(message);
	}

	public void writeln(){
		writeln("");
	}

	public void clear() {
		outMessage.clear();
	}

	public Iterator<String> getMessage() {
		return outMessage.iterator();
	}

	public boolean isEmpty() {
		return outMessage.isEmpty();
	}

	public String remove() {
		return outMessage.remove();
	}

}

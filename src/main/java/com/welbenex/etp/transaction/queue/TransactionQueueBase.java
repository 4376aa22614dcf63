/*
 * Keeps an in-memory list of queued elements with a read cursor and a saved snapshot that lets the
 * queue go back to its last committed state. enq appends, rewrite replaces an existing slot, deq
 * removes from the front, and the two browse methods read without removing while moving the
 * cursor. commit (and end) copy the list and cursor into the snapshot, and rollback restores both
 * from it, undoing changes made since then. The list is created lazily and may be null, which size
 * and the readers treat as an empty queue.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Vector;

public class TransactionQueueBase extends TransactionQueue  {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until the first enq or rewrite of item zero, and set back to null by delete and abend.
	 */
	protected Vector<Object> elements;
	/**
	 * Copy of elements taken at commit; Vector.clone copies the list but not the objects in it.
	 */
	private Vector<Object> rollback;
	/**
	 * Zero-based index of the element the sequential browse returns next.
	 */
	private int browse = 0;
	private int browseRollback = 0;

	public TransactionQueueBase() {
		super();
	}

	/**
	 * Drops both the contents and the snapshot, so a later rollback also leaves the queue empty.
	 */
	public void delete(boolean transientData) { // Include Non-Transaction Transients
		elements = null;
		rollback = null;
		browse = 0;
		return;
	}

	@Override
	public String toString() {
		return "[TransactionQueue: elements=" + elements + ", rollback=" + rollback + ", browse=" + browse
				+ ", browseRollback=" + browseRollback + "]";
	}

	public void abend() {
		elements = null; // Time to die!!
		rollback = null;
		browse = 0;
	}

	public void end() { // Set browse position to Start of Transaction
		commit();
	}

	/**
	 * Cloning rather than sharing the Vector keeps later enq or deq calls from changing the
	 * snapshot.
	 */
	public void commit() {
		if(elements != null){
			rollback = (Vector<Object>)elements.clone();
		} else {
			rollback = null;
		}
		browseRollback = browse;
	}

	public void rollback() {
		// Cloning again keeps the restored list separate from the snapshot, so a second rollback
		// returns to the same state.
		elements = (rollback != null ? (Vector<Object>)rollback.clone() : null);
		browse = browseRollback;
	}

	/**
	 * Item numbers are zero-based: the first element on an empty queue gets 0, the next 1.
	 */
	public int enq(Object element) { // Return item number
		if(elements == null) {
			elements = new Vector<Object>();
		}
		int itemNumber = elements.size();
		elements.addElement(element);
		return itemNumber;
	}

	/**
	 * Only an existing slot can be replaced; negative numbers and numbers past the end throw with
	 * code 26, and the message shows the number one-based.
	 */
	public int rewrite(int itemNumber, Object element) { // Return item number
		if(itemNumber < 0) {
			throw new TransactionException("Cannot rewrite " + (itemNumber + 1) + " which is not present",
				26, itemNumber);
		}

		if(elements == null) {
			if(itemNumber > 0) {
				throw new TransactionException("Cannot rewrite " + (itemNumber + 1) + " which is not present",
					26, itemNumber);
			} else {
				elements = new Vector<Object>();
			}
		}
		int elementsSize = elements.size();
		// For example, rewrite(0, x) on an empty queue grows it to one null slot and then fills
		// it, acting like enq.
		if(itemNumber == 0 && elementsSize == 0){
			/* Allow rewriting of empty queue as long as item number is zero */
			elementsSize = 1;
			elements.setSize(1);
		}
		if(itemNumber >= elementsSize) {
			throw new TransactionException("Cannot rewrite " + (itemNumber + 1) + " which is not present",
				26, itemNumber);
		}
		elements.setElementAt(element, itemNumber);
		return itemNumber;
	}

	public Object deq(boolean noSuspend) {
		if(elements == null) {
			return null;
		}
		if(elements.size() > 0) {
			Object element = elements.firstElement();
			elements.removeElementAt(0);
			return element;
		} else {
			return null;
		}
	}

	public Object browse(boolean noSuspend) {
		if(elements == null) {
			return null;
		}
		// With three elements and browse at 2, this returns element 2 and leaves browse at 3,
		// after which it returns null.
		if(browse < elements.size() && browse >= 0) {
			return elements.elementAt(browse++);
		} else {
			return null;
		}
	}

	public Object browse(boolean noSuspend, int itemNumber) {
		if(elements == null) {
			return null;
		}
		if(itemNumber < elements.size() && itemNumber >= 0) {
			// Moves the cursor past the item read, so a following sequential browse returns item
			// itemNumber + 1.
			browse = itemNumber + 1;
			return elements.elementAt(itemNumber);
		} else {
			return null;
		}
	}

	public Vector<Object> getElements() {
		return elements;
	}

	public int size() {
		return (elements != null ? elements.size() : 0);
	}

	public boolean isEmpty() {
		return (size() == 0);
	}

} // TransactionQueueBase

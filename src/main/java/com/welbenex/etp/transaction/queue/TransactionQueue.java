package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * A temporary storage or transient data queue. Its items take part in the transaction: commit keeps them,
 * rollback restores them.
 */
public abstract class TransactionQueue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The environment of the transaction that uses the queue.
	 */
	protected transient TransactionEnvironment env;

	/**
	 * Set once from the first environment that has one; later transactions joining the queue never
	 * replace it. env is transient, so a deserialized queue needs setEnvironment again.
	 */
	private String transId;
	private long lastUsed = System.currentTimeMillis();

	public TransactionQueue() {
	}

	/**
	 * Join the queue to the transaction that uses it.
	 */
	public void setEnvironment(TransactionEnvironment env) {
		this.env = env;
		if (transId == null && env != null) {
			transId = env.getTransactionId();
		}
		// Every join restarts the idle clock read by getLastusedint.
		lastUsed = System.currentTimeMillis();
	}

	public void open() {
	}

	public void close() {
	}

	public void prepare() {
	}

	public abstract void commit();

	public abstract void rollback();

	public abstract void end();

	public abstract void abend();

	public abstract void delete(boolean transientData);

	public abstract int enq(Object element);

	public abstract int rewrite(int itemNumber, Object element);

	public abstract Object deq(boolean noSuspend);

	public abstract Object browse(boolean noSuspend);

	public abstract Object browse(boolean noSuspend, int itemNumber);

	public abstract int size();

	/**
	 * @return the bytes of a queue item: byte[] as is, a QueueMessage's body, anything else as its text
	 */
	public byte[] convertToBytes(Object item) {
		if (item instanceof byte[]) {
			return (byte[]) item;
		}
		if (item instanceof QueueMessage) {
			return convertToBytes(((QueueMessage) item).getBody());
		}
		// A null item becomes the text "null"; the default charset is used, so the bytes can
		// differ between JVMs.
		return String.valueOf(item).getBytes(Charset.defaultCharset());
	}

	/**
	 * @return the transaction that created the queue
	 */
	public String getTransId() {
		return transId;
	}

	/**
	 * @return the seconds since the queue was last used
	 */
	public int getLastusedint() {
		// Whole seconds, truncated: 2999 ms idle gives 2.
		return (int) ((System.currentTimeMillis() - lastUsed) / 1000L);
	}

	/**
	 * @return where the queue is kept: in memory of the application, which CICS calls AUXILIARY storage
	 */
	public String getLocation() {
		return "AUXILIARY";
	}
}

package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The named counters of the application. They are shared through the naming context
 * ({@code <counter.prefix>namedCounters}) when one is bound there, otherwise kept in this JVM.
 */
public class CounterJNDI {

	/**
	 * Shared by every instance that finds no map in the naming context, so a counter defined
	 * through one such instance is visible to all of them in this JVM.
	 */
	private static final Map<String, long[]> localCounters = new ConcurrentHashMap<>();

	/**
	 * Each entry is {value, minimum, maximum}, and the array itself is the lock for that counter.
	 */
	private static final int VALUE = 0;
	private static final int MINIMUM = 1;
	private static final int MAXIMUM = 2;

	private final Map<String, long[]> counters;

	/**
	 * The cast only checks that a Map is bound; because of erasure, the key and value types are
	 * not checked here.
	 */
	@SuppressWarnings("unchecked")
	public CounterJNDI(Context namingContext, String prefix) {
		Map<String, long[]> bound = null;
		if (namingContext != null) {
			try {
				bound = (Map<String, long[]>) namingContext.lookup(prefix + "namedCounters");
			} catch (NamingException | ClassCastException e) {
				bound = null;
			}
		}
		// A failed lookup or a non-Map object falls back to the JVM-local counters instead of
		// failing construction.
		counters = bound != null ? bound : localCounters;
	}

	private static String key(String pool, String counter) {
		// A null pool and an empty pool give the same key, e.g. pool null, counter "A" gives ".A".
		return (pool == null ? "" : pool) + "." + counter;
	}

	private long[] find(String pool, String counter) {
		long[] entry = counters.get(key(pool, counter));
		if (entry == null) {
			throw new TransactionException("Counter " + counter + " not found", TransactionException.NOTFND);
		}
		return entry;
	}

	public long getValue(String pool, String counter) {
		return find(pool, counter)[VALUE];
	}

	public long getMinimum(String pool, String counter) {
		return find(pool, counter)[MINIMUM];
	}

	public long getMaximum(String pool, String counter) {
		return find(pool, counter)[MAXIMUM];
	}

	public void defineCounter(String pool, String counter, long value, long minimum, long maximum) {
		// Requires minimum <= value <= maximum, e.g. value 5 with range 1..10 is accepted and
		// value 0 is not.
		if (minimum > maximum || value < minimum || value > maximum) {
			throw new TransactionException("Counter " + counter + " has an invalid range", TransactionException.INVREQ);
		}
		// putIfAbsent makes definition atomic: a second define of the same key fails and leaves
		// the first entry unchanged.
		if (counters.putIfAbsent(key(pool, counter), new long[] { value, minimum, maximum }) != null) {
			throw new TransactionException("Counter " + counter + " is already defined", TransactionException.DUPREC);
		}
	}

	/**
	 * Hands out the counter's value and adds the increment. A counter past its maximum starts again at its
	 * minimum with WRAP; without WRAP, and when the value lies outside [compareMin, compareMax], the request
	 * is SUPPRESSED. With REDUCE, an increment that would pass the maximum is cut down to reach it.
	 */
	public long getCounter(String pool, String counter, long increment, boolean reduce, boolean wrap,
			long compareMin, long compareMax) {
		long[] entry = find(pool, counter);
		synchronized (entry) {
			// The value may sit at maximum + 1 after the last handout. With range 1..10 and value
			// 10, increment 1 returns 10 and stores 11; the next call is SUPPRESSED without WRAP,
			// or returns 1 with it.
			if (entry[VALUE] > entry[MAXIMUM]) {
				if (!wrap) {
					throw new TransactionException("Counter " + counter + " is at its limit", TransactionException.SUPPRESSED);
				}
				entry[VALUE] = entry[MINIMUM];
			}
			long value = entry[VALUE];
			// The compare range is checked after any wrap, so it applies to the value actually
			// handed out.
			if (value < compareMin || value > compareMax) {
				throw new TransactionException("Counter " + counter + " is outside the compare range", TransactionException.SUPPRESSED);
			}
			// The value may step to maximum + 1 but no further. With value 8, maximum 10 and
			// increment 5, 13 > 11, so REDUCE cuts the increment to 3 and 11 is stored.
			if (value + increment > entry[MAXIMUM] + 1) {
				if (!reduce) {
					throw new TransactionException("Counter " + counter + " cannot take the increment", TransactionException.SUPPRESSED);
				}
				increment = entry[MAXIMUM] + 1 - value;
			}
			entry[VALUE] = value + increment;
			return value;
		}
	}

	public void updateCounter(String pool, String counter, long value, long compareMin, long compareMax) {
		long[] entry = find(pool, counter);
		synchronized (entry) {
			// Unlike getCounter, this does not check the new value against the counter's minimum
			// and maximum.
			if (entry[VALUE] < compareMin || entry[VALUE] > compareMax) {
				throw new TransactionException("Counter " + counter + " is outside the compare range", TransactionException.SUPPRESSED);
			}
			entry[VALUE] = value;
		}
	}

	/**
	 * Sets the counter back to its minimum.
	 */
	public void rewindCounter(String pool, String counter, long increment) {
		long[] entry = find(pool, counter);
		synchronized (entry) {
			entry[VALUE] = entry[MINIMUM];
		}
	}

	public void deleteCounter(String pool, String counter, boolean override) {
		// Removal is a single map operation, so a concurrent getCounter that already holds the
		// entry still finishes on the removed array.
		if (counters.remove(key(pool, counter)) == null) {
			throw new TransactionException("Counter " + counter + " not found", TransactionException.NOTFND);
		}
	}
}

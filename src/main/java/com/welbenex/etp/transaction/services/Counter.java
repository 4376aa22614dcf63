package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

import javax.naming.Context;

/**
 * The Counter class is a service providing named counters, optionally
 * grouped in pools, backed by a JNDI counter store.
 *
 */
public class Counter extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Counter {

	/** Name prefix */
	private String prefix;

	/**
	 * Created in initialize from the environment's naming context and the prefix. Every counter
	 * operation below delegates to it.
	 */
	private CounterJNDI counterService;

    /**
     * Create the service.
     */
    public Counter() {
        // Keeps prefix non-null, so dump prints an empty prefix if it runs before initialize.
        prefix = "";
    }

    /**
     * Resolves a pool name through the environment. The name is trimmed and lowercased, and a
     * non-empty parameter "pool.<name>" replaces it. For example, " Orders " becomes "orders", and
     * if "pool.orders" is set to "shared", the counter goes into pool "shared". A null pool stays
     * null, and an empty parameter is ignored.
     */
    private String getPool(final TransactionEnvironment environment, 
                           String pool) {
    	if (pool == null) return null;
    	pool = pool.trim().toLowerCase();
        String parameter = environment.getParameter("pool." + pool);
        if (parameter != null && parameter.length() > 0) {
        	return parameter;
        }
    	return pool;
    }

    /**
     * Define a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void defineCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");

		int index = tags.indexOf("COUNTER");
		// Without a COUNTER tag the call does nothing, and no other tag is examined.
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long minimum = 0L;
			long maximum = Long.MAX_VALUE - 1;

			index = tags.indexOf("MINIMUM");
			if (index >= 0) minimum = ParameterParser.toLong(values[index]);

			index = tags.indexOf("MAXIMUM"); 
			if (index >= 0) maximum = ParameterParser.toLong(values[index]);
			
			// The default start value is taken after MINIMUM is read. A given MINIMUM therefore
			// also becomes the start value unless VALUE overrides it, so MINIMUM 100 without VALUE
			// starts the counter at 100.
			long value = minimum;
			
			index = tags.indexOf("VALUE"); 
			if (index >= 0) value = ParameterParser.toLong(values[index]);

			defineCounter(pool, counter, value, minimum, maximum);
		}
	}

    /**
     * Get a counter value with optional increment and compare values.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void getCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");

		int index = tags.indexOf("COUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long increment = 1L;
			boolean reduce = false;

			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser.toLong(values[index]);
				// REDUCE is only honoured together with INCREMENT, so with the default increment
				// of 1 it is always false. WRAP, by contrast, is read regardless of INCREMENT.
				reduce = tags.contains("REDUCE");
			}
			boolean wrap = tags.contains("WRAP");

			long min = Long.MIN_VALUE;
			long max = Long.MAX_VALUE - 1;

			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) min = ParameterParser.toLong(values[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) max = ParameterParser.toLong(values[index]);

			// The VALUE slot is optional. When present it must hold an IDatatype, which receives
			// the result after the call. Without it the counter operation still runs and the
			// result is discarded.
			index = tags.indexOf("VALUE");

			long result = getCounter(pool, counter, increment, reduce, wrap, min, max);
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(result); 
			}
		}
	}

    /**
     * Update a counter with optional compare values.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void updateCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("COUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long min = Long.MIN_VALUE;
			long max = Long.MAX_VALUE - 1;

			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) min = ParameterParser.toLong(values[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) max = ParameterParser.toLong(values[index]);

			// Without a VALUE tag the counter is set to the lower compare bound. That bound is
			// Long.MIN_VALUE when COMPAREMIN is also absent.
			long value = min;
			index = tags.indexOf("VALUE");
			if (index >= 0) {
				value = ParameterParser.toLong(values[index]);
			}

			updateCounter(pool, counter, value, min, max);
		}
	}

    /**
     * Delete a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void deleteCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("COUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			// OVERRIDE is a presence flag, and its value slot is not read.
			deleteCounter(pool, counter, tags.contains("OVERRIDE"));
		}
	}

    /**
     * Rewind a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void rewindCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("COUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long increment = 1L;

			// Rewinding steps back by one when INCREMENT is absent. REDUCE and WRAP are not read
			// here.
			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser.toLong(values[index]);
			}

			rewindCounter(pool, counter, increment);
		}
	}

    /**
     * Query a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void queryCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("COUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			// Each requested field is fetched from the store by its own call, and only for the
			// tags present. Each of these slots must hold an IDatatype.
			index = tags.indexOf("VALUE");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getValue(pool, counter));
			}

			index = tags.indexOf("MINIMUM");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getMinimum(pool, counter));
			}

			index = tags.indexOf("MAXIMUM");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getMaximum(pool, counter));
			}

		}
	}

    /**
     * Define a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void defineDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		// Without a DCOUNTER tag the call does nothing; a COUNTER tag is not accepted in its
		// place.
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long minimum = 0L;
			// A counter defined through DCOUNTER gets Integer.MAX_VALUE (2147483647) as its
			// default upper bound, not Long.MAX_VALUE - 1 as with COUNTER. Both end up in the same
			// store through the same defineCounter delegate.
			long maximum = Integer.MAX_VALUE;

			index = tags.indexOf("MINIMUM");
			if (index >= 0) minimum = ParameterParser.toLong(values[index]);

			index = tags.indexOf("MAXIMUM"); 
			if (index >= 0) maximum = ParameterParser.toLong(values[index]);
			
			// As in defineCounter, the start value follows MINIMUM unless VALUE is given.
			long value = minimum;
			
			index = tags.indexOf("VALUE"); 
			if (index >= 0) value = ParameterParser.toLong(values[index]);

			defineCounter(pool, counter, value, minimum, maximum);
		}
	}

    /**
     * Get a counter value with optional increment and compare values.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void getDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long increment = 1L;
			boolean reduce = false;

			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser.toLong(values[index]);
				// REDUCE counts only when INCREMENT is present, as in getCounter.
				reduce = tags.contains("REDUCE");
			}
			boolean wrap = tags.contains("WRAP");

			long min = Long.MIN_VALUE;
			long max = Long.MAX_VALUE - 1;

			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) min = ParameterParser.toLong(values[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) max = ParameterParser.toLong(values[index]);

			index = tags.indexOf("VALUE");

			long result = getCounter(pool, counter, increment, reduce, wrap, min, max);
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(result); 
			}
		}
	}

    /**
     * Update a counter with optional compare values.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void updateDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long min = Long.MIN_VALUE;
			long max = Long.MAX_VALUE - 1;

			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) min = ParameterParser.toLong(values[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) max = ParameterParser.toLong(values[index]);

			// As with COUNTER, a missing VALUE means the counter is set to the lower compare
			// bound.
			long value = min;
			index = tags.indexOf("VALUE");
			if (index >= 0) {
				value = ParameterParser.toLong(values[index]);
			}

			updateCounter(pool, counter, value, min, max);
		}
	}

    /**
     * Delete a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void deleteDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			deleteCounter(pool, counter, tags.contains("OVERRIDE"));
		}
	}

    /**
     * Rewind a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void rewindDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			long increment = 1L;

			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser.toLong(values[index]);
			}

			rewindCounter(pool, counter, increment);
		}
	}

    /**
     * Query a counter.
     * 
     * @param environment the transaction environment
     * @param tags        the transaction tags
     * @param values      the transaction tag values
     */
	public void queryDCounter(final TransactionEnvironment environment, 
								final TransactionTags tags,
								final Object[] values) {

		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {

			String counter = ParameterParser.toString(values[index]).trim();

			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(values[index]).trim();
				pool = getPool(environment, pool);
			}

			index = tags.indexOf("VALUE");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getValue(pool, counter));
			}

			index = tags.indexOf("MINIMUM");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getMinimum(pool, counter));
			}

			index = tags.indexOf("MAXIMUM");
			if (index >= 0) {
				((IDatatype)values[index]).fromLong(getMaximum(pool, counter));
			}

		}
	}

	@Override
	public void initialize(TransactionEnvironment environment) {
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        // The prefix is trimmed and inner spaces become underscores, so " my app " becomes
        // "my_app". A missing parameter gives an empty prefix.
        prefix = environment.getParameter("counter.prefix");
        if (prefix == null) {
            prefix = "";
        } else {
        	prefix = prefix.trim().replace(' ', '_');
        }
        // initialize must run before any counter call. Until then counterService is null, and
        // every delegate below fails with a NullPointerException.
        Context namingContext = environment.getNamingContext(null);
        counterService = new CounterJNDI(namingContext, prefix);
	}

    /**
     * Return the current value of a counter.
     * @param pool the pool name
     * @param counter the counter name
     * @return the counter value
     */
    protected long getValue(String pool, String counter) {
        // These protected delegates are the points a subclass can override to redirect counter
        // operations away from the JNDI store.
        return counterService.getValue(pool, counter);
    }

    /**
     * Return the minimum value of a counter.
     * @param pool the pool name
     * @param counter the counter name
     * @return the counter minimum
     */
    protected long getMinimum(String pool, String counter) {
        return counterService.getMinimum(pool, counter);
    }

    /**
     * Return the maximum value of a counter.
     * @param pool the pool name
     * @param counter the counter name
     * @return the counter maximum
     */
    protected long getMaximum(String pool, String counter) {
        return counterService.getMaximum(pool, counter);
    }

    /**
     * Defines a counter.
     * @param pool    the pool name
     * @param counter the counter name
     * @param value   the counter value
     * @param minimum the counter minimum
     * @param maximum the counter maximum
     */
    protected void defineCounter(String pool, String counter, long value, long minimum, long maximum) {
        counterService.defineCounter(pool, counter, value, minimum, maximum);
    }

    /**
     * Get the counter value with optional increment and compare values.
     * @param pool the pool name
     * @param counter the counter name
     * @param compareMin the minimum compare value
     * @param compareMax the maximum compare value
     * @param increment the optional increment
     * @param reduce if reduce
     * @param wrap if wrap
     * @return the counter value
     */
    protected long getCounter(String pool, String counter, long increment, boolean reduce, boolean wrap, long compareMin, long compareMax) {
        return counterService.getCounter(pool, counter, increment, reduce, wrap, compareMin, compareMax);
    }

    /**
     * Update the counter value with optional compare values.
     * @param pool the pool name
     * @param counter the counter name
     * @param value the updated value
     * @param compareMin the minimum compare value
     * @param compareMax the maximum compare value
     */
    protected void updateCounter(String pool, String counter, long value, long compareMin, long compareMax) {
        counterService.updateCounter(pool, counter, value, compareMin, compareMax);
    }

    /**
     * Rewind a counter.
     * 
     * @param pool  the pool name
     * @param counter  the counter name
     * @param increment  the increment to rewind by
     */
    protected void rewindCounter(String pool, String counter, long increment) {
        counterService.rewindCounter(pool, counter, increment);
    }

    /**
     * Delete a counter.
     * 
     * @param pool  the pool name
     * @param counter  the counter name
     * @param override  the override flag
     */
	protected void deleteCounter(String pool, String counter, boolean override) {
        counterService.deleteCounter(pool, counter, override);
    }

	@Override
	public void dump(TransactionEnvironment environment, TransactionTags tags,
			Object[] values) {
		// Base service output comes first, followed by this service's store and prefix. These are
		// tagged with the runtime class name, so a subclass is reported under its own name.
		super.dump(environment, tags, values);
		String clas = getClass().getName();
		environment.dump(clas, "COUNTER SERVICE: " + counterService);
		environment.dump(clas, "COUNTER PREFIX: " + prefix);
	}

}

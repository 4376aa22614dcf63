package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.transaction.UserTransaction;

import java.io.Serializable;
import java.util.function.Function;

import javax.naming.Context;

/**
 * Finds the programs of the application in its deploy properties: {@code transaction.<tranid>=<program>}
 * names the program a transaction runs, {@code program.<program>=<class>} the Linkable class of a program.
 */
public class ProgramManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The program of the transaction, in the transaction environment given.
	 */
	public Program getTransaction(String transactionId, TransactionEnvironment environment)
	{
		// Throws TRANSIDERR when the id is null or has no transaction.<id> entry. The program name
		// is trimmed, so "transaction.ABCD= PGM1 " runs PGM1.
		return getProgram(transactionId, programOf(transactionId, environment::getParameter), environment);
	}

	/**
	 * The program, run as the transaction in the transaction environment given (LINK, XCTL).
	 */
	public Program getProgram(String transactionId, String programName, TransactionEnvironment environment)
	{
		// The instance is created before initialize, so an unknown or unloadable program fails
		// with PGMIDERR before any set-up. The class name is looked up again for initialize and
		// trimmed the same way.
		LinkableProgram program = new LinkableProgram(newInstance(programName, environment::getParameter));
		program.initialize(transactionId, programName, classOf(programName, environment::getParameter), environment);
		return program;
	}

	/**
	 * The program of the transaction, run in a new transaction environment (initial program launch).
	 */
	public Program getTransaction(String transactionId, Environment environment, BridgeFacility facility,
			Context initialContext, UserTransaction userTransaction)
	{
		return getProgram(transactionId, programOf(transactionId, environment::get), environment, facility,
				initialContext, userTransaction);
	}

	/**
	 * The program, run as the transaction in a new transaction environment (initial program launch).
	 */
	public Program getProgram(String transactionId, String programName, Environment environment,
			BridgeFacility facility, Context initialContext, UserTransaction userTransaction)
	{
		LinkableProgram program = new LinkableProgram(newInstance(programName, environment::get));
		// Optional. When it is absent the program gets null, otherwise the value's toString.
		Object initialParameters = lookup("program." + programName + ".initparam", environment::get);
		program.initialize(transactionId, programName, classOf(programName, environment::get), environment,
				facility, initialContext, userTransaction, initialParameters == null ? null : initialParameters.toString());
		return program;
	}

	private static String programOf(String transactionId, Function<String, ?> properties)
	{
		// A null id skips the lookup, and the message then names 'null'.
		Object programName = transactionId == null ? null : lookup("transaction." + transactionId, properties);
		if (programName == null)
		{
			throw new TransactionException("Transaction '" + transactionId + "' is not defined", TransactionException.TRANSIDERR);
		}
		return programName.toString().trim();
	}

	private static String classOf(String programName, Function<String, ?> properties)
	{
		Object className = programName == null ? null : lookup("program." + programName, properties);
		if (className == null)
		{
			throw new TransactionException("Program '" + programName + "' is not defined", TransactionException.PGMIDERR);
		}
		return className.toString().trim();
	}

	private static Linkable newInstance(String programName, Function<String, ?> properties)
	{
		String className = classOf(programName, properties);
		if (LogSetup.IS_LOGGING)
		{
			LogSetup.LOGGER.finer("program=" + programName + ". class=" + className);
		}
		try
		{
			// Loaded through the context class loader, so the class comes from the calling
			// application. Passing true runs its static initializers here, and a failure there is
			// a LinkageError.
			Class<?> programClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			// A class without a no-argument constructor, or one that is not Linkable, ends up as
			// PGMIDERR just like a missing class.
			return (Linkable) programClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException | LinkageError e)
		{
			throw new TransactionException(e, "Program '" + programName + "' cannot be loaded from " + className,
					TransactionException.PGMIDERR);
		}
	}

	/**
	 * @return the value of the key, else of the key in lower case
	 */
	private static Object lookup(String key, Function<String, ?> properties)
	{
		Object value = properties.apply(key);
		// Only the whole key is lowered. For example, "transaction.ABCD" falls back to
		// "transaction.abcd", never to a mixed-case entry.
		return value != null ? value : properties.apply(key.toLowerCase());
	}
}

package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.presentation.TimeoutMonitor;
import com.welbenex.etp.transaction.utils.TimeoutUtils;

import jakarta.transaction.NotSupportedException;
import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;

/**
 * 
 * Base class for all applications that can be launched from application service layers
 *
 */
public abstract class Program implements Runnable
{
	/**
	 * The number of bytes shown on each line of a hex dump.
	 */
	private static final int DUMP_PER_LINE = 16;

	/**
	 * Transaction environment. Commit, rollback, and clean up transactions after they complete.
	 */
	protected TransactionEnvironment transactionEnvironment;

	/**
	 * A static (for convenience) reference to the most recent transaction environment.
	 */
	protected static TransactionEnvironment LastTransactionEnvironment = null;

	/**
	 * Client side environment variables.
	 */
	protected Environment environment;

	/**
	 * The transaction communication component.
	 */
	protected BridgeFacility facility;

	/**
	 * The name of the program being launched.
	 */
	protected String programName;

	/**
	 * URI as a String. (Does not have to be a Bridge URI.)
	 */
	protected String uri;

	/**
	 * The default class loader for this class.
	 */
	protected ClassLoader classLoader;

	protected Context initialContext;

	/**
	 * Indicates whether or not this is the Initial Program Launch or not.
	 */
	protected boolean IPL;

	/**
	 * An instance of an object implementing the Linkable interface. This is used to perform all down stream processing.
	 */
	protected Linkable linkable;

	/**
	 * The Linkable that close() closes. LinkableProgram sets it to the same instance as linkable.
	 */
	protected Linkable programToLink;

	/**
	 * Set only by the second initialize. When present, link begins it on every call.
	 */
	protected UserTransaction userTransaction;

	protected String transactionId;
	/**
	 * setDump(false) leaves program information out of abend dumps. The rest of the dump is still
	 * written.
	 */
	protected boolean dump = true;

	/**
	 * Only the non-IPL path of link reads this. When false, the program is not closed after the
	 * link, so its instance stays usable.
	 */
	protected boolean reinit = true;
	
	/**
	 * Set by the first dumpCobolStack call, so an instance writes the COBOL stack at most once.
	 */
	boolean cobolStackDumped = false;
	/**
	 * Constructor.
	 */
	public Program()
	{
	}

	/**
	 * Initialize the application from an existing transaction environment.
	 *
	 * @param transactionId
	 * @param programName
	 * @param uri
	 * @param environment   - The transaction environment supplying the environment and the principal facility.
	 */
	void initialize(String transactionId, String programName, String uri, TransactionEnvironment environment)
	{
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parms: transId,programName,uri,transactionEnvironment. transid=" + transactionId + ". programName=" + programName + ". uri=" + uri + ".");
		}
		this.classLoader = Program.class.getClassLoader();
		this.programName = programName;
		this.uri = uri;
		this.transactionId = transactionId;

		// The static reference follows whichever program was initialized last, not this instance
		// in particular.
		LastTransactionEnvironment = environment;

		this.transactionEnvironment = environment;
		this.environment = environment.getEnvironment();
		this.facility = environment.getPrincipalFacility();
		
		// Only the text false, in any case, turns reinit off. A missing parameter keeps it on.
		if ("false".equalsIgnoreCase(environment.getParameter("initialize.program")))
			this.reinit = false;

		// Okay to initialize now
		this.initializeProgram();
	}

	void initialize(
		String transactionId,
		String programName,
		String uri,
		Environment env,
		BridgeFacility facility,
		Context initialContext,
		UserTransaction userTransaction,
		String initialParameters)
	{
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parms: transId,programName,uri,env,facility,context,ut,initParam. transid=" + transactionId + ". programName=" + programName + ". uri=" + uri + ". initParam=" + initialParameters);
		}
		this.classLoader = Program.class.getClassLoader();
		this.programName = programName;
		this.uri = uri;
		this.transactionId = transactionId;
		this.environment = env;
		this.facility = facility;
		this.initialContext = initialContext;
		this.userTransaction = userTransaction;
		// Only this path sets IPL. That sends link down the branch that commits, turns errors into
		// an abend dump and ends the environment.
		this.IPL = true;

		// This runs before initializeProgram, so the hook already has the new environment.
		this.initializeTransactionEnvironment(initialParameters);

		// Okay to initialize now
		this.initializeProgram();
	}
	
	public void cleanse()
	{
		this.transactionEnvironment.cleanse();
	}
	
	void setTransactionId(String id)
	{
		this.transactionId = id;
		// The environment is null until an initialize method has run. The second one applies the
		// stored id when it creates the environment.
		if (this.transactionEnvironment != null)
			this.transactionEnvironment.setTransactionId(id);
	}
	
	public void setDump(boolean dump)
	{
		this.dump = dump;
	}

	/**
	 * Hook for subclasses to initialize the program.
	 */
	protected void initializeProgram()
	{
	}

	protected boolean initializeTransactionEnvironment(String initialParameters)
	{
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("initParam=" + initialParameters);
		}

		this.transactionEnvironment = new com.welbenex.etp.transaction.services.TransactionEnvironment(facility, environment, initialContext, userTransaction);

		// Null leaves the environment's initial parameters unset.
		if (initialParameters != null) {
			// Always set the initial parameters as if this was a job launch. Let the application decide what to do with them.
			this.transactionEnvironment.setInitialParameters(initialParameters);
		}

		if (this.transactionId != null) {
			this.transactionEnvironment.setTransactionId(this.transactionId);
		}

		// Placed after the id is set, so GetTransactionEnvironment never returns an environment
		// without it.
		LastTransactionEnvironment = this.transactionEnvironment;

		return true;
	}

	/**
	 * 
	 * @return the name of the program
	 */
	public String getProgramName()
	{
		return programName;
	}

	public TransactionEnvironment getTransactionEnvironment()
	{
		return transactionEnvironment;
	}

	public static TransactionEnvironment GetTransactionEnvironment()
	{
		return LastTransactionEnvironment;
	}

	public void run()
	{
		// Runnable entry: links with no COMMAREA or channel and drops the returned facility.
		this.link((CommArea)null, (CommChannel)null, false);
	}

	public BridgeFacility link()
	{
		return this.link((CommArea)null, (CommChannel)null, false);
	}
	
	public BridgeFacility link(byte[] commArea)
	{
		// A null array becomes an empty COMMAREA, so unlike link() a COMMAREA object is always
		// passed and returned bytes are copied into it.
		return this.link(new CommArea(commArea), (CommChannel)null, false);
	}

	public BridgeFacility link(CommArea commArea)
	{
		return this.link(commArea, (CommChannel)null, false);
	}
	
	public BridgeFacility link(CommChannel userAgent)
	{
		return this.link((CommArea)null, userAgent, false);
	}
	
	public BridgeFacility link(boolean syncOnReturn)
	{
		return this.link((CommArea)null, (CommChannel)null, syncOnReturn);
	}
	
	/**
	 * Initiate the program link, following any XCTL transfers to further programs, and return the facility.
	 */
	public BridgeFacility link(CommArea commArea, CommChannel userAgent, final boolean syncOnReturn)
	{
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parms: commArea,sysOnReturn. syncOnReturn=" + syncOnReturn);
		}
		// Initialize variables
		Program programToLink = this;
		byte[] programDataBuffer = null;
		
		// The transaction is begun before any program runs. If begin fails, a TransactionException
		// is thrown and nothing is linked.
		if (this.userTransaction != null)
		{
			// begin the transaction
			try
			{
				this.userTransaction.begin();
			}
			catch (NotSupportedException e)
			{
				e.printStackTrace();
				throw new TransactionException(e);
			}
			catch (SystemException e)
			{
				throw new TransactionException(e);
			}
		}

		// Initial launch. Any Throwable from the chain is rolled back through abend and written as
		// a dump, not rethrown. Close and end always run.
		if (this.IPL && this.transactionEnvironment != null)
		{
			try
			{
				// The level takes 1 on entry, 0 with each XCTL target's name, and -1 in finally.
				this.transactionEnvironment.modifyProgramLevel(1, this.programName);
				boolean first = true;
				while (programToLink != null)
				{
					// Clear out the XCTL state for each linked application
					this.facility.setXCTLProgram(null);
					this.facility.setNextCommArea(null);
					this.facility.setNextCommChannel(null);

					// Do the actual linking
					if (first)
					{
						// Only the first program runs without the timeout monitor. Every XCTL
						// target goes through doLinkWithTimeout.
						programDataBuffer = programToLink.doLink(commArea, userAgent, syncOnReturn);
						first = false;
					}
					else
					{
						programDataBuffer = this.doLinkWithTimeout(programToLink, commArea, userAgent, syncOnReturn, true);
					}

					if (programDataBuffer != null)
					{
						// The result goes into the COMMAREA just passed, before it is replaced, so
						// the caller's object holds the first program's result.
						commArea.fromByteArray(programDataBuffer);
					}
					// A program that did not XCTL leaves these null, which ends the loop.
					programToLink = this.facility.getXCTLProgram();
					commArea = this.facility.getNextCommArea();
					userAgent = this.facility.getNextCommChannel();
					if (programToLink != null) {
						this.transactionEnvironment.modifyProgramLevel(0, programToLink.programName);
					}
				}
				// Without syncOnReturn nothing is committed here; the finally still ends the
				// environment.
				if (syncOnReturn)
				{
					this.transactionEnvironment.commit();
				}
			}
			catch (Throwable t)
			{
				// Rollback the transaction if necessary.
				this.transactionEnvironment.abend();

				// Dump the error.
				Linkable linkable = null;
				// Shadows the field so the dump names the program that failed, which may be an
				// XCTL target. If the failure comes after the loop, for example in commit, it is
				// null.
				String programName = null;

				if (programToLink != null) {
					linkable = programToLink.linkable;
					programName = programToLink.programName;
				}

				dump(linkable, t, "ABEND in program: " + programName);
			}
			finally
			{
				// Free resources.
				this.close();
				// Clean up transaction environment.
				this.transactionEnvironment.end();
				this.transactionEnvironment.modifyProgramLevel(-1, this.programName);
			}
		}
		else if (this.transactionEnvironment != null)
		{
			// Not an initial launch: exceptions reach the caller after the finally, with no abend,
			// commit or end here.
			try
			{
				this.transactionEnvironment.modifyProgramLevel(1, this.programName);
				boolean first = true;
				while (programToLink != null)
				{
					// Clear out the XCTL state for each linked application
					this.facility.setXCTLProgram(null);
					this.facility.setNextCommArea(null);
					this.facility.setNextCommChannel(null);

					// Do the actual linking
					if (first)
					{
						programDataBuffer = programToLink.doLink(commArea, userAgent, syncOnReturn);
						first = false;
					}
					else
					{
						programDataBuffer = this.doLinkWithTimeout(programToLink, commArea, userAgent, syncOnReturn, true);
					}

					if (programDataBuffer != null)
					{
						commArea.fromByteArray(programDataBuffer);
					}
					programToLink = this.facility.getXCTLProgram();
					commArea = this.facility.getNextCommArea();
					userAgent = this.facility.getNextCommChannel();
					if (programToLink != null) {
						this.transactionEnvironment.modifyProgramLevel(0, programToLink.programName);
					}
				}

			} finally
			{
				if(this.reinit)
					this.close();
				this.transactionEnvironment.modifyProgramLevel(-1, this.programName);
			}
		}
		else
		{
			// No transaction environment: no program levels are kept and nothing is closed.
			boolean first = true;
			while (programToLink != null)
			{
				// Clear out the XCTL state for each linked application
				this.facility.setXCTLProgram(null);
				this.facility.setNextCommArea(null);
				this.facility.setNextCommChannel(null);

				// Do the actual linking
				if (first)
				{
					programDataBuffer = programToLink.doLink(commArea, userAgent, syncOnReturn);
					first = false;
				}
				else
				{
					programDataBuffer = this.doLinkWithTimeout(programToLink, commArea, userAgent, syncOnReturn, true);
				}

				if (programDataBuffer != null)
				{
					commArea.fromByteArray(programDataBuffer);
				}

				programToLink = this.facility.getXCTLProgram();
				commArea = this.facility.getNextCommArea();
				userAgent = this.facility.getNextCommChannel();
			}
		}
		// The same facility holds the state the last program left behind.
		return this.facility;
	}

	public void close()
	{
		// Closes this program's Linkable only. XCTL targets reached from it are not closed here.
		this.programToLink.close();
	}

	/**
	 * Prepare the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void prepare()
	{
	}

	/**
	 * Abort the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void abort()
	{
	}

	/**
	 * Commit the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void commit()
	{
	}

	/**
	 * End the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void end()
	{
	}

	/**
	 * Rollback the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void rollback()
	{
	}

	/**
	 * Abend the transaction. This can be overridden where the normal transaction environment is set to null.
	 */
	public void abend()
	{
	}
	
	private byte[] doLinkWithTimeout(Program programToLink, CommArea commArea, CommChannel userAgent, boolean syncOnReturn, boolean isXctlContext) 
	{
    	// The limit applies only when client environment variables exist and turn timeout
    	// protection on. The limit is looked up per transaction id and program name.
    	if (environment != null && TimeoutUtils.isTimeoutProtectionEnabled(environment)) {
    		long timeoutSeconds = TimeoutUtils.getTimeoutForTransaction(programToLink.transactionId, programToLink.programName, environment);
    		final CommArea finalCommArea = commArea;
    		final CommChannel finalUserAgent = userAgent;
	    	try {
	    		return TimeoutMonitor.getInstance().executeWithTimeout(
	    			() -> programToLink.doLink(finalCommArea, finalUserAgent, syncOnReturn),
	    			timeoutSeconds,
	    			programToLink.programName
	    		);
	    	} catch (TransactionException e) {
	    		// 137 is the timeout response code
	    		if (e.getResponseCode() == 137) {
	    			// Only a timeout is logged; every TransactionException, timeout or not, is
	    			// rethrown.
	    			String context = isXctlContext ? " (via XCTL)" : "";
	    			LogSetup.LOGGER.warning("Program '" + programToLink.programName + "'" + context + 
	    					" timed out after " + timeoutSeconds + " seconds");
	    		}
	    		// Re-throw to the caller
	    		throw e;
	    	}
    	} else {
    		// Without protection the target runs on the calling thread with no limit.
    		return programToLink.doLink(commArea, userAgent, syncOnReturn);
    	}
    }
	
	/**
	 * Perform the actual application logic.
	 * @param commArea
	 * @return the resulting communication area bytes, or null
	 */
	protected abstract byte[] doLink(CommArea commArea, CommChannel userAgent, boolean commitOnReturn);

	/**
	 * Dump the program information when dumping is enabled.
	 * @param programInstance
	 */
	protected final void dumpProgram(Object programInstance)
	{
		// With dumping off, nothing is written, not even the heading.
		if (!dump)
			return;

		this.transactionEnvironment.dump("");
		this.transactionEnvironment.dump("*** PROGRAM INFORMATION ***", "");
		this.dumpError(0, programInstance);
		this.transactionEnvironment.dump("");
	}

	protected void dumpError(int format, String argument)
	{
		this.transactionEnvironment.dump(spaces(format) + argument);
	}

	protected void dumpError(int format, Object argument)
	{
		// The header goes at the given indent, and the details one step deeper.
		this.dumpError(format, "Object:");
		format = format + 1;

		// do-while(false) lets break skip to the end for a null argument or a class with no
		// declared fields.
		do
		{
			if (argument == null)
			{
				this.dumpError(format, "null");
				break;
			}

			Class cls = null;
			ClassLoader clsLoader = null;

			cls = argument.getClass();
			clsLoader = cls.getClassLoader();

			this.dumpError(format, "Program Name           : " + this.programName);
			this.dumpError(format, "URI                    : " + this.uri);
			this.dumpError(format, "Class                  : " + cls);
			this.dumpError(format, "Class Loader           : " + clsLoader);
			this.dumpError(format, "Text Representation    : " + argument);
			this.dumpError(format, "Initial Program Launch : " + this.IPL);
			this.dumpError(format, "Transaction Environment: " + this.transactionEnvironment);
			this.dumpError(format, "Environment            : " + this.environment);
			this.dumpError(format, "Facility               : " + this.facility);
			this.dumpError(format, "Initial Context        : " + this.initialContext);

			Field[] flds = null;
			java.lang.reflect.Field fld = null;
			String fldName = null;
			Object fldValue = null;

			flds = cls.getDeclaredFields();
			if ((flds == null) || (flds.length < 1))
				break;

			int ix = 0;
			int guard = 0;

			// SECTION_NAMES holds pairs: an even index is a field name and the next entry is its
			// heading.
			int namesLength = SECTION_NAMES.length;
			for (int fldIdx = 0; fldIdx < flds.length; fldIdx++)
			{

				fld = flds[fldIdx];

				fldName = fld.getName();
				if (fldName == null)
					continue;
				for (ix = 0; ix < namesLength; ix++)
				{
					// Odd indexes are headings, so they are never compared with field names.
					if (ix % 2 == 1)
						continue;
					if (fldName.equals(SECTION_NAMES[ix]))
					{
						dumpError(format, "");
						dumpError(format, SECTION_NAMES[ix + 1]);

						try
						{
							// A field that is null or cannot be read leaves its heading with
							// nothing under it.
							fldValue = fld.get(argument);

							if (fldValue == null)
								continue;

							Class fieldsClass = fldValue.getClass();
							// Only the public fields of the section object are listed, one step
							// deeper.
							Field[] sectionFields = fieldsClass.getFields();
							for (guard = 0; guard < sectionFields.length; guard++) {
								dumpError(format + 1, sectionFields[guard], fldValue);
							}
						}
						catch (Throwable t)
						{
							continue;
						}

					}
				}
				continue;

			}

		}
		while (false);
	}

	protected void dumpError(int format, Field field, Object container)
	{
		// Any failure drops this field from the dump without a message.
		try
		{
			do
			{
				String fldName = null;
				String fldNameTOhyphens = null;
				String fldValueString = null;
				Object fldValue = null;
				byte[] fldValueBytes = null;
				StringBuffer textBuffer = null;
				int byteLength = -1;

				int byteCount = 0;
				int byteCol = 0;
				int byteAdj = 0;
				char byteChar = '-';
				int byteVal = 0;
				String lineSep = System.getProperty("line.separator");

				fldName = field.getName();
				if (fldName == null)
					break;
				// Fields whose names start with an underscore are left out.
				if (fldName.startsWith("_"))
					break;
				try
				{
					int offset = -1;

					do
					{

						// Every _OF_ becomes " OF ". Example: cust_name_OF_cust_rec becomes
						// cust_name OF cust_rec.
						offset = fldName.indexOf("_OF_", (offset + 1));
						if (offset >= 0)
						{
							String part1Of = "";
							String part2Of = "";
							try
							{
								part1Of = fldName.substring(0, offset);
							}
							catch (Throwable t)
							{
								// Do nothing.
							}
							try
							{
								part2Of = fldName.substring(offset + 4);
							}
							catch (Throwable t)
							{
								// Do nothing.
							}

							fldName = part1Of + " OF " + part2Of;
							// The replacement has the same length as _OF_, so the next search
							// starts just past it.
							offset = offset + 4;
						}
					}
					while (offset >= 0);
				}
				catch (Throwable t)
				{
					// Do nothing.
				}

				// Example: cust_name OF cust_rec becomes CUST-NAME OF CUST-REC.
				fldNameTOhyphens = fldName.replace('_', '-');
				fldNameTOhyphens = fldNameTOhyphens.toUpperCase();

				fldValue = field.get(container);

				// IDatatype values supply their own text and bytes. Anything else uses
				// String.valueOf, which gives "null" for null, and that text's bytes in the
				// default charset.
				if (fldValue instanceof IDatatype)
				{
					IDatatype fldValue2 = null;
					fldValue2 = (IDatatype)fldValue;

					fldValueString = fldValue2.toText();
					fldValueBytes = fldValue2.toByteArray();
				}
				else
				{
					fldValueString = String.valueOf(fldValue);
					fldValueBytes = fldValueString.getBytes();
				}

				// The text is cut to 40 characters plus "...", but the hex dump below still covers
				// every byte.
				if ((fldValueString != null) && (fldValueString.length() > 40))
					fldValueString = fldValueString.substring(0, 40) + "...";

				textBuffer = new StringBuffer();

				byteLength = fldValueBytes.length;
				byteAdj = 0;
				byteCol = 0;
				// Each line shows 16 bytes as hex and as characters. Example: 20 bytes give two
				// lines, and the second shows 4 bytes and 12 "--" gaps.
				for (byteCount = 0; byteCount < byteLength;)
				{
					for (byteCol = 0; byteCol < DUMP_PER_LINE; byteCol++)
					{
						byteAdj = byteCount + byteCol;
						if (byteAdj >= byteLength)
						{
							byteVal = 0;

							textBuffer.append("-- ");
							continue;
						}
						byteVal = fldValueBytes[byteAdj] & 0xff;

						// Example: byte 0x4A is 74; 74 / 16 = 4 and 74 & 0xf = 10, giving "4A".
						textBuffer.append(toHexChar((byteVal / 16) & 0xf));
						textBuffer.append(toHexChar(byteVal & 0xf));
						textBuffer.append(' ');
					}

					textBuffer.append(": '");

					for (byteCol = 0; byteCol < DUMP_PER_LINE; byteCol++)
					{
						byteAdj = byteCount + byteCol;
						byteChar = '.';
						byteVal = 0;
						if (byteAdj >= byteLength)
						{
							textBuffer.append(byteChar);
							continue;
						}

						// The byte is read as a Latin-1 character, and anything below a space is
						// shown as a dot.
						byteChar = (char)(fldValueBytes[byteAdj] & 0xff);
						if (byteChar < ' ')
							byteChar = '.';

						textBuffer.append(byteChar);
					}

					textBuffer.append('\'');
					// Every line, the last included, ends with a line break and the indent, so
					// later lines of this one entry line up.
					textBuffer.append(lineSep).append(spaces(format));
					byteCount = byteCount + DUMP_PER_LINE;
				}

				dumpError(format, fldNameTOhyphens + ": " + fldValueString);
				dumpError(format, textBuffer.toString());

			}
			while (false);
		}
		catch (Throwable t)
		{
			// Do nothing.
		}
	}

	/**
	 * Any value outside 0 to 15 gives '0'.
	 */
	protected static char toHexChar(int ix)
	{
		if ((ix >= 0) && (ix <= 9))
			return (char)('0' + ix);
		if ((ix >= 0xa) && (ix <= 0xf))
			return (char)('A' + (ix - 0xa));

		return '0';
	}

	private static final int SPACES_COUNT = 20;
	/**
	 * Must hold exactly SPACES_COUNT spaces, or spaces() would cut beyond its end.
	 */
	private static final String SPACES = "                    ";

	/**
	 * The indent is capped at 20: spaces(25) returns 20 spaces.
	 */
	private static String spaces(int count)
	{
		if (count > SPACES_COUNT)
			count = SPACES_COUNT;

		return SPACES.substring(0, count);
	}

	protected void dump(Object programInstance, Throwable exception, String message)
	{

		// An abend instigated by a HandledTransactionException does not require the stack trace. It's already been handled.
		if (exception instanceof AbendException abendException && abendException.getAbendException() instanceof HandledTransactionException) {
			// Only the handled exception is written: no banner, stack, program information or end
			// marker.
			this.transactionEnvironment.dump(abendException.getAbendException());
			return;
		}
		
		this.transactionEnvironment.dump("");

		// Local time with milliseconds, such as 14:03:07.125 after the date.
		String ts = (DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS").format(LocalDateTime.now()));
		this.transactionEnvironment.dump(ts, "");
		this.transactionEnvironment.dump("*** ABEND DUMP ***", "");

		// Include the optional details message if it was passed in
		if (message != null)
		{
			this.transactionEnvironment.dump(message);
			this.transactionEnvironment.dump("");
		}

		// Include the exception message if present
		if (exception != null)
		{
			if (exception.getMessage() != null)
				this.transactionEnvironment.dump(exception.getMessage() + "\n");

			// The COBOL stack comes before the Java stack trace, and only on this instance's first
			// dump.
			this.dumpCobolStack(exception);
		}

		// Next dump the exception stack trace
		this.transactionEnvironment.dump("*** EXCEPTION STACK TRACE ***", "");

		// A failure while writing the trace or program information becomes one line, and the end
		// marker is still written.
		try
		{
			//Just in case there is a situation where exception is null
			if (exception != null)
				this.transactionEnvironment.dump(exception);
			else
				this.transactionEnvironment.dump("No exception stack trace is available.");

			this.transactionEnvironment.dump("");
			
			// Finally dump the program if possible
			dumpProgram(programInstance);
		}
		catch (Exception e)
		{
			this.transactionEnvironment.dump("No dump is available. (" + e.getMessage() + ")");
		}

		/*
		 * Mark the end of the dump
		 */
		this.transactionEnvironment.dump("----");
		this.transactionEnvironment.dump();
	}

	void dumpCobolStack(Throwable exception) {
		// A second abend on the same instance skips the COBOL stack entirely, including its
		// closing line.
		if (cobolStackDumped)
			return;
		
		cobolStackDumped = true;
		StackTraceElement[] StackTraceElements = exception.getStackTrace();

		String fileName = "";

		int cobolLine = 0;

		TreeMap<Integer, int[]> lineInfo = new TreeMap<Integer, int[]>(); // int[3] holds the include line count, the section ID for lookup in the secondary map, and the COBOL line number
		HashMap<Integer, String[]> sectionInfo = new HashMap<Integer, String[]>(); // section ID maps to names of section and include files

		// A list of directories separated by the platform path separator.
		String smapDir = System.getenv("SMAP_DIR");

		String[] smapDirs = new String[0];

		for (int x = 0; x < StackTraceElements.length; x++) {
			// Skip anything generated from the core libraries, standard libraries and servers, and any wrapper methods
			if (!StackTraceElements[x].getClassName().startsWith("com.welbenex"))
				if (!StackTraceElements[x].getClassName().startsWith("java."))
					if (!StackTraceElements[x].getClassName().startsWith("javax."))
						if (!StackTraceElements[x].getClassName().startsWith("com.ibm."))
							if (!StackTraceElements[x].getClassName().startsWith("com.sun."))
								if (!StackTraceElements[x].getClassName().startsWith("io.undertow."))
									if (!StackTraceElements[x].getClassName().startsWith("org.apache."))
										if (!StackTraceElements[x].getClassName().startsWith("org.aspectj."))
											if (!StackTraceElements[x].getClassName().startsWith("org.wildfly."))
												if (!StackTraceElements[x].getClassName().startsWith("sun."))
													if (!StackTraceElements[x].getClassName().startsWith("sunw."))
														if (!StackTraceElements[x].getMethodName().equals("call"))
															if (!StackTraceElements[x].getMethodName().equals("callGiving"))
																if (!StackTraceElements[x].getMethodName().equals("run"))
																	if (!StackTraceElements[x].getMethodName().equals("main"))
																		if (!StackTraceElements[x].getMethodName().equals("perform")) {
																			// The frame's Java line is the key looked up in the
																			// SMAP line map.
																			int currentLine = StackTraceElements[x].getLineNumber();
																			// The name is compared ignoring case. Consecutive
																			// frames from one file reuse the maps, but returning
																			// to an earlier file reads it again.
																			if (!fileName.equalsIgnoreCase(StackTraceElements[x].getFileName())) {
																				// Only read new SMAP files once when the file name changes
																				lineInfo.clear();
																				sectionInfo.clear();
																				fileName = StackTraceElements[x].getFileName();
																				BufferedReader bufReader = null;
																				File file = null;

																				// Example: frames from PROG1.java look for the
																				// resource PROG1.java.smap.
																				InputStream smapFile = Program.class.getClassLoader().getResourceAsStream(fileName + ".smap");

																				// With no SMAP_DIR and no resource the whole COBOL
																				// stack stops here, without the closing "----".
																				if ((smapDir == null || smapDir.isEmpty()) && smapFile == null) {
																					transactionEnvironment.dump("\n\n----");
																					transactionEnvironment.dump("COBOL Stack trace unavailable.");
																					transactionEnvironment.dump("Use 'SMAP_DIR' environment variable to point to SMAP file location or ensure they are on $CLASSPATH.");
																					return;
																				}

																				// SMAP_DIR is split once per dump. The header is
																				// only written when SMAP_DIR is set.
																				if (smapDirs.length == 0) {
																					if (smapDir != null) { // start dump of the COBOL stack
																						// Either slash is accepted: on Windows C:/smap
																						// becomes C:\smap.
																						if (File.separatorChar == '/')
																							smapDir = smapDir.replace('\\', '/');
																						else if (File.separatorChar == '\\')
																							smapDir = smapDir.replace('/', '\\');

																						transactionEnvironment.dump("\n\n----");
																						transactionEnvironment.dump("COBOL STACK TRACE");
																						transactionEnvironment.dump("----");

																						smapDirs = smapDir.split(File.pathSeparator);
																					}
																				}

																				// The first directory holding a regular file of that
																				// name wins.
																				for (String directory : smapDirs) {
																					if (directory.endsWith(File.separator))
																						directory = directory + StackTraceElements[x].getFileName() + ".smap";
																					else
																						directory = directory + File.separatorChar
																								+ StackTraceElements[x].getFileName() + ".smap";

																					file = new File(directory);
																					if (!file.exists() || file.isDirectory())
																						file = null;
																					else
																						break;
																				} // end of for loop

																				// A frame with no SMAP file is skipped, and the
																				// empty maps stay for frames from the same file.
																				if (file == null && smapFile == null)
																					continue; // no smap file

																				if (smapFile != null || (file != null && file.exists() && !file.isDirectory())) {
																					try {
																						// A classpath resource is read in preference to a
																						// file found through SMAP_DIR.
																						if (smapFile == null)
																							bufReader = new BufferedReader(new FileReader(file));
																						else
																							bufReader = new BufferedReader(new InputStreamReader(smapFile));
																						
																						// An *L line is used only if it contains '!'. Before
																						// it is the COBOL line; between '#' and ':' is the
																						// section id, which carries over when absent; after
																						// ':' is the generated line. A number that fails to
																						// parse ends this file, and entries read so far
																						// stay.
																						String strLine = null; // string
																												// to
																												// hold
																												// data
																												// from
																												// readLine
																												// for
																												// parsing

																						String[] strArray = new String[0]; // array
																															// to
																															// hold
																															// info
																															// from
																															// F
																															// area
																															// of
																															// the
																															// SMAP
																															// file

																						int orgLine = 0; // variable
																											// to
																											// hold
																											// previous
																											// source
																											// line
																						int curLine = 0; // variable
																											// to
																											// hold
																											// generated
																											// line
																						int incLine = 0; // variable
																											// to
																											// hold
																											// included
																											// line
																											// count,
																											// total
																											// lines
																											// for a
																											// source
																											// line
																						int incID = 0; // variable to
																										// hold what
																										// section of
																										// the program
																										// we're in

																						// advance String to *L
																						while ((strLine = bufReader.readLine()) != null && !strLine.startsWith("*L"))
																							;

																						// parse the line data
																						while ((strLine = bufReader.readLine()) != null && !strLine.startsWith("*")) {
																							// read source line
																							// info section
																							int[] valArray = new int[3]; // temporary
																															// array
																															// to
																															// hold
																															// values
																															// for
																															// parsing

																							if (strLine.indexOf('!') == -1) // no
																															// section
																															// id,
																															// skip
																															// line
																								continue;

																							// this will be used for
																							// map placement now, so
																							// that we only store 3
																							// elements per value
																							orgLine = Integer.valueOf(strLine.substring(0, strLine.indexOf('!'))); // generated
																																									// line/COBOL
																																									// line

																							if (strLine.indexOf('#') != -1) // section
																															// data
																								incID = Integer
																											.valueOf(strLine.substring(strLine.indexOf('#') + 1, strLine.indexOf(':')));

																							// Between ',' and the last '~' is the count of
																							// further generated lines that belong to the same
																							// COBOL line.
																							if (strLine.indexOf(',') != -1) { // line
																																// number/include
																																// lines
																								curLine = Integer.valueOf(strLine.substring(strLine.indexOf(':') + 1, strLine.indexOf(',')));
																								incLine = Integer.valueOf(strLine.substring(strLine.indexOf(',') + 1, strLine.lastIndexOf('~')));
																							} else // line number only, no
																									// include lines
																								curLine = Integer.valueOf(strLine
																										.substring(strLine.indexOf(':') + 1, strLine.lastIndexOf('~')));

																							// Stored under the generated line, so floorEntry can
																							// find the entry that covers any Java line.
																							valArray[0] = incLine; // included
																													// line
																													// count
																							valArray[1] = incID; // section
																													// ID
																													// for
																													// lookup
																													// in
																													// other
																													// map
																							valArray[2] = orgLine; // generated
																													// line
																													// number/COBOL
																													// line

																							// populate our map
																							lineInfo.put(curLine, valArray);

																						} // end of while reading L
																							// section

																						// advance String to *F
																						while ((strLine = bufReader.readLine()) != null && !strLine.startsWith("*F"))
																							;

																						// In *F, each line starting with '+' gives the
																						// section id as its second word and the section name
																						// as its third. The line after it names the include
																						// file.
																						while ((strLine = bufReader.readLine()) != null && !strLine.startsWith("*")) {
																							// read section info
																							// section
																							if (strLine.startsWith("+")) { // don't read
																															// path lines,
																															// only file
																															// names
																								strArray = strLine.split(" "); // split
																																// the
																																// line
																																// on
																																// spaces
																																// to
																																// parse
																								String name = bufReader.readLine(); // grab
																																	// the
																																	// next
																																	// line
																																	// for
																																	// parsing

																								// populate the section
																								// map
																								sectionInfo.put(Integer.valueOf(strArray[1]), // stratum
																																				// ID
																																				// from
																																				// F
																																				// and
																																				// L
																																				// lines
																										new String[] { strArray[2], name }); // section
																																				// name,
																																				// include
																																				// file
																																				// name
																							}
																						} // end of while on section
																							// data

																						// close the input stream
																						bufReader.close();
																					}

																					catch (FileNotFoundException e) {
																						// swallow this - the file
																						// existence is checked
																						// before reading
																					}
																					catch (IOException | NumberFormatException e) {
																						// swallow this - can only
																						// happen on readLine() and
																						// we're checking for null,
																						// it's all taken care of
																						// there, and on a Valueof
																						// if we're trying to parse a
																						// non-number into a value
																					}
																				} // end of file exists and is not a
																					// directory if

																			} // end of same file name if

																			/*
																			 * Got the line information, now find entry in map for where it falls - since
																			 * map is a TreeMap, use floorEntry on the exception's line number as the key and
																			 * find the matching file name in the other map
																			 */
																			Map.Entry<Integer, int[]> mapEntry = lineInfo.floorEntry(currentLine);

																			if (mapEntry != null && ((mapEntry.getKey() == currentLine) || (currentLine > mapEntry.getKey()) &&
																					(currentLine <= mapEntry.getKey() + mapEntry.getValue()[0]))) {
																				// Written as ==>section name::COBOL line::include
																				// file name.
																				transactionEnvironment.dump("==>" + sectionInfo.get(mapEntry.getValue()[1])[0] + "::" +
																							mapEntry.getValue()[2] + "::" + sectionInfo.get(mapEntry.getValue()[1])[1]);
																			}
																		} // end of else
		} // end of for

		// Closes the COBOL stack, even when no frame matched.
		transactionEnvironment.dump("----\n");
	}
	
	protected boolean isManaged()
	{
		return false;
	}
	public void dump(TransactionEnvironment transactionEnvironment)
	{
		// The class name tags both lines.
		String msg = getClass().getName();
		transactionEnvironment.dump(msg, "Program Name: " + this.programName);
		transactionEnvironment.dump(msg, "URI: " + this.uri);
	}

	public <T extends Linkable> T getProgramInstance() {
		// Unchecked: the caller's chosen type must match the Linkable, or the assignment at the
		// caller fails with a ClassCastException.
		return (T) this.linkable;
	}
	
	static
	{
		// Set once when the class loads, for the whole JVM.
		System.setProperty("numtoan", "zr");
	}
	
	/**
	 * Pairs of field name and heading, read by dumpError, so the array length must stay even.
	 */
	protected static final String[] SECTION_NAMES = { "wrk", "WORKING-STORAGE SECTION:", "lcl", "LOCAL-STORAGE SECTION:", "shr", "SHARED-STORAGE SECTION:", "fil",
			"FILE SECTION:", "scr", "SCREEN SECTION:", "lnk", "LINKAGE SECTION:", "cmn", "COMMUNICATION SECTION:", "rpt", "REPORT SECTION:", "cns",
			"CONSTANT SECTION:" };
}

/*
 * Runs one transaction program for a message handed to an MPS process. send stores the message and
 * its IO and ALT PCBs. run then loads the program class reflectively, calls its setup and call
 * methods with the PCB byte arrays, commits or rolls back the optional JDBC connection, and routes
 * the outcome: an error text to the sender, an ALT message back to the Dispatcher, or the IO reply
 * to the sender. Finally, run reports the session idle to the Dispatcher. The volatile call and
 * insert flags and the two output buffers are shared through public accessors, and run reads the
 * insert and purge flags to choose the reply.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.IO;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.ims.PCB;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.TMServer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MpsSession implements Runnable {
	/**
	 * 32 * 1024 = 32768 bytes, the capacity of each output buffer.
	 */
	private final static int MAX_MSG_SIZE = 32 * 1024;

	private volatile MpsMessage currentMessage;
	
	/**
	 * Same object as currentMessage, cast to AbsMpsMessage for its PCB accessors.
	 */
	private volatile AbsMpsMessage absCurrentMessage;

	private volatile PCB pcb;
	private volatile PCB altpcb;
	
	private volatile boolean guCalled = false;
	private volatile boolean gnCalled = false;
	
	private volatile boolean spaInserted = false;
	private volatile boolean altSpaInserted = false;
	
	private volatile boolean msgInserted = false;
	private volatile boolean altMsgInserted = false;
	private volatile boolean altMsgPurged = false;
	
	/**
	 * Opened by initDB only when configured. Otherwise it stays null and run skips commit and
	 * rollback.
	 */
	private volatile Connection connection;
	 
	/**
	 * Allocated once and reused. run hands outMessageBuffer to the sender and wraps
	 * altMessageBuffer in a new MsgFromMPS.
	 */
	private ByteBuffer outMessageBuffer = ByteBuffer.allocate(MAX_MSG_SIZE);
	private ByteBuffer altMessageBuffer = ByteBuffer.allocate(MAX_MSG_SIZE);
	
	/**
	 * Set by closeWhenIdle and read back by shouldCloseWhenIdle.
	 */
	private boolean shouldClose;
	
	private String mpsId;
		
	private static Logger LOG = Logger.getLogger(MpsSession.class.getPackage().getName());

	/**
	 * initDB runs first, so a database failure throws InitializationException and no session is
	 * created.
	 */
	public MpsSession(String mpsId) throws InitializationException {
		initDB();		
		LOG.log(Level.FINE, "MPS instantiated");
		this.mpsId = mpsId;
	}
	
	public void close() {
		LOG.log(Level.FINE, "closing session {0}", getMpsId());
		
		try {
			// Closing asks MPSHandler to restart the MPS under this id. Any failure is logged, not
			// thrown.
			MPSHandler.getInstance().restartMps(getMpsId());
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "could not restart MPS", e);
		}
	
	}

	/**
	 * Must be called before run, which reads currentMessage and both PCBs set here. A message that
	 * is not an AbsMpsMessage fails the cast and is rethrown as MpsSendException, with
	 * currentMessage already replaced.
	 */
	protected void send(MpsMessage mpsMessage) throws MpsSendException {
		if (mpsMessage == null) {
			throw new MpsSendException("no message", this);
		}
		
		try {
			currentMessage = mpsMessage;
			absCurrentMessage = (AbsMpsMessage) currentMessage;
			pcb = absCurrentMessage.getPcb();
			altpcb = absCurrentMessage.getAltPcb();
		} catch (Exception ex) {
			throw new MpsSendException("can't send", this, currentMessage, ex);
		}		
	}

	public String getRemoteAddress() {
		return "";
	}

	public String getServerName() {
		return new String("TMHEIRLOOM");
	}

	public MpsMsgSource getAssociatedMpsMessageSource() {
		// Reads the volatile field once, so the null check, purge check and getSender all see the
		// same message.
		MpsMessage m = currentMessage;
		// A purged message gets no answer, so no source is returned.
		if (m == null || m.isPurged()) {
			return null;
		} else {
			return m.getSender();
		}
	}

	protected void closeWhenIdle() {
		shouldClose = true;
	}
	
	protected boolean shouldCloseWhenIdle() {
		return shouldClose;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		MpsMessage m = currentMessage;
		if (m != null) {
			sb.append(";trx=").append(m.getTrx());
		}
		return sb.toString();
	}

	private void initDB() throws InitializationException {
		ConfigurationHandler config = ConfigurationHandler.getInitInstance();
		// Without this configuration switch, no connection is opened and connection stays null.
		if (!config.isProvideDbConnectionToTrx()) {
			return;
		}
		try {
			if (config.getDbDriver() != null) {
				// Loads the configured JDBC driver class only when one is named. Otherwise
				// DriverManager relies on drivers already registered.
				Class.forName(config.getDbDriver());
			}
			connection = DriverManager.getConnection(config.getDbUrl(), config.getDbUser(), config.getDbPassword());
			// Auto-commit is off so that run decides, per transaction, whether to commit or roll
			// back.
			connection.setAutoCommit(false);
		} catch (ClassNotFoundException | SQLException e) {
			throw new InitializationException("could not connect to the database " + config.getDbUrl() + ": " + e.getMessage(), e);
		}
		LOG.log(Level.INFO, "database connection to {0} opened", config.getDbUrl());
	}
	
	public int getPid() {
		// the id has a three character prefix followed by the process number, e.g. mps1
		return Integer.valueOf(this.getMpsId().substring(3));
	}
	
	public int getCurrentIMSClass() {
		MpsMessage m = currentMessage;
		if (m == null) {
			// -1 means there is no current message, matching MPSInfo's idle placeholder.
			return -1;
		} else {
			return m.getIMSClass();
		}
	}

	public Integer getCurrentMessageID() {
		MpsMessage m = currentMessage;
		if (m == null) {
			return null;
		} else {
			return m.getMessageID();
		}
	}

	public String getCurrentTrx() {
		MpsMessage m = currentMessage;
		if (m == null) {
			return null;
		} else {
			return m.getTrx();
		}
	}
	
	public MPSInfo getInfo() {
		return new MPSInfo(currentMessage, getPid(), getServerName());
	}

	public AbsMpsMessage getAbsCurrentMessage() {
		return absCurrentMessage;
	}

	public ByteBuffer getOutMessageBuffer() {
		return outMessageBuffer;
	}

	public ByteBuffer getAltMessageBuffer() {
		return altMessageBuffer;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getMpsId() {
		return mpsId;
	}

	public boolean isGuCalled() {
		return guCalled;
	}

	public void setGuCalled(boolean guCalled) {
		this.guCalled = guCalled;
	}

	public boolean isGnCalled() {
		return gnCalled;
	}

	public void setGnCalled(boolean gnCalled) {
		this.gnCalled = gnCalled;
	}

	public boolean isSpaInserted() {
		return spaInserted;
	}

	public void setSpaInserted(boolean spaInserted) {
		this.spaInserted = spaInserted;
	}

	
	public boolean isMsgInserted() {
		return msgInserted;
	}

	public void setMsgInserted(boolean msgInserted) {
		this.msgInserted = msgInserted;
	}

	public boolean isAltSpaInserted() {
		return altSpaInserted;
	}

	public void setAltSpaInserted(boolean altSpaInserted) {
		this.altSpaInserted = altSpaInserted;
	}

	public boolean isAltMsgInserted() {
		return altMsgInserted;
	}

	public void setAltMsgInserted(boolean altMsgInserted) {
		this.altMsgInserted = altMsgInserted;
	}

	public boolean isAltMsgPurged() {
		return altMsgPurged;
	}

	public void setAltMsgPurged(boolean altMsgPurged) {
		this.altMsgPurged = altMsgPurged;
	}
	
    private Object loadClass(String className) throws ClassNotFoundException, MalformedURLException {
    	String coboldir = ConfigurationHandler.getInstance().getCobolPath();
    	
    	LOG.log(Level.INFO, "Loading Java compiled Cobol files from: " + coboldir);
    	
    	// listFiles returns null when the path is not a readable directory. The empty array then
    	// leads straight to ClassNotFoundException. Jars are tried in listFiles order, which File
    	// does not fix, and the first jar that instantiates the class wins.
    	for (File f : Objects.requireNonNullElse(new File(coboldir).listFiles(), new File[0])) {
    		if (f.getName().endsWith(".jar")) {
    			LOG.log(Level.INFO, "Loading class " + className + " from URL " + f.toURI().toURL());
    			
    			URLClassLoader cl = null;
				try {
					cl = URLClassLoader.newInstance(new URL[]{f.toURI().toURL()});
				
	    			// Creates the instance with its no-argument constructor. On success the loader
	    			// stays open, so the class can still load the classes it refers to.
	    			return cl.loadClass(className).newInstance();
    			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IOException e) {
    				// Not in this .jar - continue
    				if (cl != null) {
    					// The loader of a failed jar is closed before the next jar is tried.
    					try { cl.close(); } catch (IOException ce) { LOG.log(Level.FINE, "could not close class loader", ce); }
    				}
    				e.printStackTrace();
    				continue;
    			} 
    		}
    	}
    	
		throw new ClassNotFoundException("Class " + className + " wasn't found in directory " + coboldir);
    }

	@Override
	public void run() {    		
		Object TRXObj = null;
		String className = "";
		boolean success = false;
		// Passed unchanged as the first argument of the program's call method.
		boolean[] completion = new boolean[] { true, true };
		
		try {
    		// Fails with NullPointerException if send was not called first. The catch below then
    		// treats this as a failed transaction.
    		Object[] args = addPcbParameter(currentMessage.getTrx(), pcb, altpcb);
    		com.welbenex.ecs.exec.Context ctx = new com.welbenex.ecs.exec.Context();
    		if (ConfigurationHandler.getInstance().isProvideDbConnectionToTrx()) {
    			LOG.log(Level.INFO, "DB Connection is provided to the transaction");
    			ctx.setJDBCConnection("trxengine", getConnection());
    		} else {
    			LOG.log(Level.INFO, "DB Connection is not provided to the transaction");
    		}
    		
    		ctx.setPackage("cc.heirloom.cobol");
    		// For example, trx "ABC1" becomes cc.heirloom.cobol.abc1.
    		className = ctx.getPackage() + "." + currentMessage.getTrx().toLowerCase();
    		
    		IO.setActiveIO(IO.system());
    		
    		// When TMServer has a context object, the class comes from the current class path.
    		// Otherwise loadClass searches the jars in the configured COBOL directory.
    		if (TMServer.getCtxObj() != null) {
        		Class<?> cls = Class.forName(className);    		
        		TRXObj = cls.getConstructor().newInstance();    	
        		// setup must receive the context, with its optional connection, before call runs
        		// the program.
        		cls.getMethod("setup", com.welbenex.ecs.exec.Context.class).invoke(TRXObj, ctx);
        		cls.getMethod("call", boolean[].class, Object[].class).invoke(TRXObj, completion, args);            		
    		} else {    		
        		TRXObj = loadClass(className);
        		TRXObj.getClass().getMethod("setup", com.welbenex.ecs.exec.Context.class).invoke(TRXObj, ctx);
        		TRXObj.getClass().getMethod("call", boolean[].class, Object[].class).invoke(TRXObj, completion, args);            		
    		}	
    		
    		// Reached only when loading and both invocations returned without throwing.
    		success = true;
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Exception occured during transaction execution", ex);		
		} finally {
			try {
				// Commit or rollback runs even when the program threw, and always before any reply
				// is sent.
				if (getConnection() == null) {
					LOG.log(Level.FINE, "no database connection to commit or roll back");
				} else if (success) {
					LOG.log(Level.INFO, "commit transaction");
					getConnection().commit();
				} else {
					LOG.log(Level.INFO, "rollback transaction");
					getConnection().rollback();
				}
			} catch (SQLException ex) {
				LOG.log(Level.SEVERE, "could not commit/rollback transaction", ex);
			}
		}
		
		try {

			// At most one outcome is sent, in this order of precedence: an error, then a
			// non-purged ALT message, then the IO reply. When nothing was inserted, nothing is
			// sent.
			if (!success) {
				currentMessage.getSender().sendErrorMsg("Error executing transaction " + currentMessage.getTrx() + " with program " + className);
			} else if (isAltMsgInserted() && !isAltMsgPurged()) {
				// The ALT message is dispatched again as a new message whose sender is still the
				// original source.
				MsgFromMPS mpsMessage = new MsgFromMPS(altpcb, altMessageBuffer, currentMessage);
				Dispatcher.getInstance().dispatchMessage(mpsMessage);
			} else if (isMsgInserted()) {
				// The output descriptor has surrounding whitespace trimmed before it reaches the
				// sender.
				currentMessage.getSender().processMpsAnswer(currentMessage.getTrx(), pcb.getOutputDescriptor().trim(), outMessageBuffer, currentMessage.getMessageID());
			}
		} catch (SendException e) {
			LOG.log(Level.SEVERE, "Could not send message", e);
		} finally {
		
			try {
				// Runs on every path, including send failures, so the Dispatcher always learns
				// this session is free.
				Dispatcher.getInstance().sessionIdle(this);
			} catch (MpsSendException e) {
				LOG.log(Level.SEVERE, "could not set current MPS to idle state", e);
			}
		}
	}
	
	private Object[] addPcbParameter(String trxName, PCB pcb, PCB altPcb) throws ConverterException {
		// the PCB list of the program: the IO PCB, then the ALT PCB, 60 bytes each
		return new Object[] { pcb.getPcbByteArray(), altPcb.getPcbByteArray() };
	}
}

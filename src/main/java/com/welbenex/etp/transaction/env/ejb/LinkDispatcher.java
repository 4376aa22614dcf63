package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.smartheap.SmartHeapManager;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommStructure;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;

import jakarta.ejb.EJBException;
import jakarta.ejb.Remove;
import jakarta.ejb.SessionContext;
import jakarta.transaction.UserTransaction;

import java.util.GregorianCalendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class LinkDispatcher implements LinkDispatcherLocal, LinkDispatcherRemote {
    private SessionContext sessionContext;
    private InitialContext context;
    private ProgramManager programManager;
    private UserTransaction userTransaction;
    /**
     * Held between calls: set only by non-sync link calls and cleared by cleanUp.
     */
    private TransactionEnvironment transactionEnvironment;
    private static final String PGM = "LinkDispatcher";

    public LinkDispatcher() {
        
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("In Constructor.");
        }

        // The no-argument constructor does the creation work itself, building one InitialContext
        // and one ProgramManager per bean instance.
        this.ejbCreate3();
    }

    /**
     * Set the SessionContext.
     * @param sessionContext - Session Context
     * @exception EJBException if the method could not set the session context.
     */
    public void setSessionContext(SessionContext sessionContext) throws EJBException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(
                "EJB sessionContext is set by auto EJB initialization");
        }
        // The caller's user id and the user transaction are taken from this context only when it
        // is non-null.
        this.sessionContext = sessionContext;
    }

    private void ejbCreate3() {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("In ejbCreate().");
        }
        try {
            // A NamingException leaves context null. Later lookups, task-number initialization and
            // cleanUp all use it.
            this.context = new InitialContext();
        } catch (NamingException e) {
        }
        this.programManager = new ProgramManager();
    }

    public CommArea link(String transactionId, String programId,
			CommArea commArea, CommChannel commChannel,
			boolean synchronizeOnReturn) {
    	CommStructure c =  new CommStructure();
    	c.setCommArea(commArea);
    	c.setCommChannel(commChannel);
    	
    // Only the CommArea is handed back from the wrapped structure; a replacement channel set on c
    // is not returned to the caller.
    c = link(transactionId, programId, c,
				synchronizeOnReturn);
    	 commArea = c.getCommArea();
    	return commArea;
	}

    public CommArea link(String pTransactionId, String programId,
                         CommArea commArea, boolean deleteDataOnReturn) {

        String transactionId = pTransactionId;

        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO)) {
            // Logging is set up lazily on the first call when either logging flag is on.
            if (!(LogSetup.isLogSetup())) { // only set up the log here if it wasn't already set up
                LogSetup.setup("logdir", "finer");
                LogSetup.LOGGER.finer("Start log.");
            }
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. " + "transactionId=" +
                transactionId + ". programId=" + programId + ". syncOnReturn=" + deleteDataOnReturn);
        }

        if (transactionId == null) {
            // A missing transaction id defaults by mode: CVMI for sync-on-return, CPMI otherwise.
            transactionId = (deleteDataOnReturn) ? "CVMI" : "CPMI";
        }

        TransactionEnvironment transactionEnvironment = this.transactionEnvironment;
        Program program = null;
        BridgeFacility bridgeFacility = null;
        String previousTransactionId = null;

        // save the current transactionId
        if (transactionEnvironment != null) {
            // Kept so that a call made while an environment is stored can put the old transaction
            // id back once this link finishes.
            previousTransactionId = transactionEnvironment.getTransactionId();
        }
        // A fresh task, environment and bridge facility are built for every sync-on-return call
        // and for the first non-sync call. Later non-sync calls reuse the environment kept from
        // the previous call.
        if (deleteDataOnReturn || transactionEnvironment == null) {
            // create an EJB Environment
            Environment environmentInstance = new EJBEnvironment(sessionContext, context);

            String applicationId = (String) environmentInstance.get("applid"); //$NON-NLS-1$
            String systemId = (String) environmentInstance.get("sysid"); //$NON-NLS-1$
            String userId = null;
            if (sessionContext != null) {
                userId = sessionContext.getCallerPrincipal().getName();
            }
            String workstationId = null;
            if (LogSetup.IS_LOGGING) {
                if (applicationId != null) {
                    LogSetup.LOGGER.finer("EJB applId=" + applicationId);
                }
                if (systemId != null) {
                    LogSetup.LOGGER.finer("EJB sysId=" + systemId);
                }
                if (userId != null) {
                    LogSetup.LOGGER.finer("EJB userId=" + userId);
                }

            }
            TaskRetrieveData[] storedData = null;
            
            String taskMode = null;
            if (deleteDataOnReturn) {
                // This is synch on return (CVMI)
                taskMode = "DS";  //$NON-NLS-1$
                }
            else {
                // Task mode is two characters; the trailing space is part of the value, giving the
                // same length as "DS".
                taskMode = "D "; //$NON-NLS-1$
                }
            
            // The task number is drawn from the JNDI counter etp_TaskCounter through this.context,
            // so the naming context must be available whenever a task is created.
            bridgeFacility = new DefaultBridgeFacility(applicationId, systemId, userId, transactionId, workstationId, storedData,
                taskMode);

            // Initialize the task number for the Bridge Facility
            ((DefaultTaskInfo)(bridgeFacility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(this.context,"etp_TaskCounter");
            // Initialize the task's start time GregorianCalendar for the Bridge Facility
            ((DefaultTaskInfo)(bridgeFacility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
            // The user transaction is refreshed from the session context for each new task;
            // without a session context the value from an earlier call is kept.
            if (this.sessionContext != null) {
                this.userTransaction = sessionContext.getUserTransaction();
            }

            // Sync-on-return programs get the raw environment and are given their own transaction
            // environment; only non-sync calls build one here to keep.
            if (deleteDataOnReturn) {
                if (programId == null) {
                    // load the transaction: program is unknown
                    program = this.programManager.getTransaction(transactionId, environmentInstance, bridgeFacility, this.context,
                        this.userTransaction);
                } else {
                    // load the program
                    program = this.programManager.getProgram(transactionId, programId, environmentInstance, bridgeFacility, this.context,
                        this.userTransaction);
                }
            } else {
                // save task data - create a transaction environment to store it
                transactionEnvironment = new com.welbenex.etp.transaction.services.TransactionEnvironment(bridgeFacility,
                    environmentInstance, this.context, this.userTransaction);
                // set the transaction id
                transactionEnvironment.setTransactionId(transactionId);
                //set the initial parm
                if (programId != null) {
                    // For example programId PAY1 reads program.PAY1.initparam through
                    // EJBEnvironment.get, so deploy.properties, stored properties and both JNDI
                    // scopes can supply it.
                    String propname = "program." + programId +".initparam"; //$NON-NLS-1$ //$NON-NLS-2$
                    String initParm = (String) environmentInstance.get(propname);
                    if (initParm != null) {
                        transactionEnvironment.setInitialParameters(initParm);
                    }
                }
            }
        }

        // Non-sync calls always load through the transaction environment, whether it was just
        // created or kept from an earlier call.
        if (!deleteDataOnReturn) {
            // load the Program: transaction data exist
            if (programId == null) {
                // load the transaction: program is unknown
                program = this.programManager.getTransaction(transactionId, transactionEnvironment);
            } else {
                // load the program
                program = this.programManager.getProgram(transactionId, programId, transactionEnvironment);
            }
        }

        if (transactionEnvironment != null) {
            transactionEnvironment.setTransactionId( transactionId);
        }
        // Null only on a sync-on-return call with no stored environment; the program's own
        // environment then receives this bean and the session context.
        if (transactionEnvironment == null) {
            transactionEnvironment = program.getTransactionEnvironment();
            }
        // Set this EJB and its session context into the transaction environment
        transactionEnvironment.setEJBObject(this);
        transactionEnvironment.setSessionContext(sessionContext);

        // SmartHeapManager.get and release are paired through finally, and the program is closed
        // even when link fails.
        try {
            SmartHeapManager.get();
            program.link(commArea, null, deleteDataOnReturn);
        } catch (Exception e) {
            // EJBException is a system exception, so the container marks the current transaction
            // for rollback and discards this bean instance.
            throw new EJBException(e.getMessage(), e);
        } finally {
            // Close
            program.close();
            SmartHeapManager.release();
        }

        // Only non-sync calls keep the environment, so prepare, commit, rollback, abort, end and
        // abend do anything only after such a call.
        if (!deleteDataOnReturn) {
            // save the transaction environment for later calls
            this.transactionEnvironment = program.getTransactionEnvironment();
        }

        // bridgeFacility is set only when a new task was created, so a call reusing the stored
        // environment never replaces the returned CommArea.
        if (bridgeFacility != null) {
            // Has next CommArea changed ?
        	CommArea ca = bridgeFacility.getNextCommArea();
            if (ca != null) {
                commArea = ca;
            }
        }
        
        // The id is restored only when an environment existed before this call.
        if (previousTransactionId != null)
        	// Restore the previous transaction
            if (transactionEnvironment != null)
        	transactionEnvironment.setTransactionId(previousTransactionId);

        return commArea;
    }

    /**
     * Same flow as the CommArea variant, but the channel is passed to the program, and any next
     * CommArea or CommChannel is written back into pCommStructure itself.
     */
    public CommStructure link(String pTransactionId, String programId, CommStructure pCommStructure,
	            boolean deleteDataOnReturn) {
    String transactionId = pTransactionId;
    CommArea commArea = pCommStructure.getCommArea();
    CommChannel commChannel = pCommStructure.getCommChannel();


    if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO)) {
    if (!(LogSetup.isLogSetup())) { // only set up the log here if it wasn't already set up
        LogSetup.setup("logdir", "finer");
        LogSetup.LOGGER.finer("Start log.");
    }
    }
    if (LogSetup.IS_LOGGING) {
    LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. " + "transactionId=" +
    transactionId + ". programId=" + programId + ". syncOnReturn=" + deleteDataOnReturn);
    }

    if (transactionId == null) {
    transactionId = (deleteDataOnReturn) ? "CVMI" : "CPMI";
    }

    TransactionEnvironment transactionEnvironment = this.transactionEnvironment;
    Program program = null;
    BridgeFacility bridgeFacility = null;
    String previousTransactionId = null;

    // save the current transactionId
    if (transactionEnvironment != null) {
    previousTransactionId = transactionEnvironment.getTransactionId();
    }
    if (deleteDataOnReturn || transactionEnvironment == null) {
    // create an EJB Environment
    	Environment environmentInstance = new EJBEnvironment(sessionContext, context);

    String applicationId = (String) environmentInstance.get("applid"); //$NON-NLS-1$
    String systemId = (String) environmentInstance.get("sysid"); //$NON-NLS-1$
    String userId = null;
    if (sessionContext != null) {
    userId = sessionContext.getCallerPrincipal().getName();
    }
    String workstationId = null;
    if (LogSetup.IS_LOGGING) {
    if (applicationId != null) {
    LogSetup.LOGGER.finer("EJB applId=" + applicationId);
    }
    if (systemId != null) {
    LogSetup.LOGGER.finer("EJB sysId=" + systemId);
    }
    if (userId != null) {
    LogSetup.LOGGER.finer("EJB userId=" + userId);
    }

    }
    TaskRetrieveData[] storedData = null;

    String taskMode = null;
    if (deleteDataOnReturn) {
    // This is synch on return (CVMI)
    taskMode = "DS";  //$NON-NLS-1$
    }
    else {
    taskMode = "D "; //$NON-NLS-1$
    }

    bridgeFacility = new DefaultBridgeFacility(applicationId, systemId, userId, transactionId, workstationId, storedData,
    taskMode);

    // Initialize the task number for the Bridge Facility
    ((DefaultTaskInfo)(bridgeFacility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(this.context,"etp_TaskCounter");
    // Initialize the task's start time GregorianCalendar for the Bridge Facility
    ((DefaultTaskInfo)(bridgeFacility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
    if (this.sessionContext != null) {
    this.userTransaction = sessionContext.getUserTransaction();
    }

    if (deleteDataOnReturn) {
    if (programId == null) {
    // load the transaction: program is unknown
    program = this.programManager.getTransaction(transactionId, environmentInstance, bridgeFacility, this.context,
    this.userTransaction);
    } else {
    // load the program
    program = this.programManager.getProgram(transactionId, programId, environmentInstance, bridgeFacility, this.context,
    this.userTransaction);
    }
    } else {
    // save task data - create a transaction environment to store it
    transactionEnvironment = new com.welbenex.etp.transaction.services.TransactionEnvironment(bridgeFacility,
    environmentInstance, this.context, this.userTransaction);
    // set the transaction id
    transactionEnvironment.setTransactionId(transactionId);
    //set the initial parm
    if (programId != null) {
    String propname = "program." + programId +".initparam"; //$NON-NLS-1$ //$NON-NLS-2$
    String initParm = (String) environmentInstance.get(propname);
    if (initParm != null) {
    transactionEnvironment.setInitialParameters(initParm);
    }
    }
    }
    }

    if (!deleteDataOnReturn) {
    // load the Program: transaction data exist
    if (programId == null) {
    // load the transaction: program is unknown
    program = this.programManager.getTransaction(transactionId, transactionEnvironment);
    } else {
    // load the program
    program = this.programManager.getProgram(transactionId, programId, transactionEnvironment);
    }
    }

    if (transactionEnvironment != null) {
    transactionEnvironment.setTransactionId( transactionId);
    }
    if (transactionEnvironment == null) {
    transactionEnvironment = program.getTransactionEnvironment();
    }
    // Set this EJB and its session context into the transaction environment
    transactionEnvironment.setEJBObject(this);
    transactionEnvironment.setSessionContext(sessionContext);

    try {
    SmartHeapManager.get();
    program.link(commArea, commChannel, deleteDataOnReturn);
    } catch (Exception e) {
    throw new EJBException(e.getMessage(), e);
    } finally {
    // Close
    program.close();
    SmartHeapManager.release();
    }

    if (!deleteDataOnReturn) {
    // save the transaction environment for later calls
    this.transactionEnvironment = program.getTransactionEnvironment();
    }

    if (bridgeFacility != null) {
    // Has next CommArea changed ?
    	CommArea ca = bridgeFacility.getNextCommArea();
    if (ca != null) {
    pCommStructure.setCommArea(ca);
    }
    CommChannel cc = bridgeFacility.getNextCommChannel();
    if (cc != null) {
    pCommStructure.setCommChannel(cc);
    }
    }

    if (previousTransactionId != null)
    // Restore the previous transaction
    if (transactionEnvironment != null)
    transactionEnvironment.setTransactionId(previousTransactionId);

    return pCommStructure;
	}


    /**
     * This is the method used by clients to invoke this EJB locally
     * with a given transaction environment.
     */

    public CommArea link(String pTransactionId, String programId,
                         CommArea pCommArea, CommChannel pCommChannel, TransactionEnvironment transEnv) {
        // With a caller-supplied environment there is no new task, no SmartHeapManager pairing and
        // no stored state. The same CommArea object passed in is returned.
        String transactionId = pTransactionId;
        CommArea commArea = pCommArea;
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO)) {
            if (!(LogSetup.isLogSetup())) { // Only set up the log here if it
                                               // wasn't already set up
                System.out.println("LinkDispatcher.link(transid,progid,commArea,transEnv): Start log.");
                LogSetup.setup("logdir", "finer");
                LogSetup.LOGGER.finer("Start log.");
            }
        }

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally. It is the only business method available.parms: s,s,ca,te. "
                + "transactionId=" + transactionId + ". programId=" + programId + ".");
        }

        if (transactionId == null) {
            // Here the default is always CPMI, and the program is always linked in non-sync mode.
            transactionId = "CPMI";
        }

        Program program = null;
        // Try to find the program

        if (programId == null) {
            // load the transaction: program is unknown
            program = this.programManager.getTransaction(transactionId, transEnv);
        } else {
            // load the program
            program = this.programManager.getProgram(transactionId, programId, transEnv);
        }

        try {
            program.link(commArea, pCommChannel, false);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            // Close
            program.close();
        }
        return commArea;
    }

    /**
     * This is the method used by clients to invoke this EJB locally
     * with a given transaction environment.
     */

    public CommArea link(String pTransactionId, String programId,
                         CommArea pCommArea, TransactionEnvironment transEnv) {
        // Same as the variant above, with null passed as the CommChannel.
        String transactionId = pTransactionId;
        CommArea commArea = pCommArea;
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO)) {
            if (!(LogSetup.isLogSetup())) { // Only set up the log here if it
                                               // wasn't already set up
                System.out.println("LinkDispatcher.link(transid,progid,commArea,transEnv): Start log.");
                LogSetup.setup("logdir", "finer");
                LogSetup.LOGGER.finer("Start log.");
            }
        }

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally. It is the only business method available.parms: s,s,ca,te. "
                + "transactionId=" + transactionId + ". programId=" + programId + ".");
        }

        if (transactionId == null) {
            transactionId = "CPMI";
        }

        Program program = null;
        // Try to find the program

        if (programId == null) {
            // load the transaction: program is unknown
            program = this.programManager.getTransaction(transactionId, transEnv);
        } else {
            // load the program
            program = this.programManager.getProgram(transactionId, programId, transEnv);
        }

        try {
            program.link(commArea,null, false);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            // Close
            program.close();
        }
        return commArea;
    }

    /**
     *
     * This implementation of prepare merely calls the prepare method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.
     *
     * @throws EJBException if the method could not complete. */
    public void prepare() throws EJBException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }

        // No-op until a non-sync link has stored an environment on this instance.
        if (transactionEnvironment != null) {
            this.transactionEnvironment.prepare();
        }

    }

    /**
     *
     * This implementation of abort merely calls the abort method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.
     *
     * @throws EJBException if the method could not complete.
      */
    public void abort() throws EJBException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }
        if (transactionEnvironment != null) {
            this.transactionEnvironment.abort();
        }
    }

    /**
     *
     * This implementation of commit merely calls the commit method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.
     *
     * @throws EJBException if the method could not complete.
       */
    public void commit() throws EJBException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }

        if (transactionEnvironment != null) {
            this.transactionEnvironment.commit();
        }
    }

    /**
     *
     * This implementation of rollback merely calls the rollback method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.
     *
     * @throws EJBException if the method could not complete.
        */
    public void rollback() throws EJBException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }

        if (transactionEnvironment != null) {
            this.transactionEnvironment.rollback();
        }
    }

    /**
     *
     * This implementation of end merely calls the end method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.  
     * It also closes its reference to the naming service and NULLs its reference
     * to the TransactionEnvironment member variable.
     *
     * @throws EJBException if the method could not complete.
        */
    @Remove
    public void end() throws EJBException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }

        if (transactionEnvironment != null) {
            this.transactionEnvironment.end();
        }
        // Because of @Remove, the container removes this stateful instance after the method
        // returns; cleanUp runs even when no environment was stored.
        this.cleanUp();
    }

    /**
     *
     * This implementation of abend merely calls the abend method of its
     * transactionEnvironment member instance that was set via an earlier call to
     * link() on the same instance of the EJB.
     * It also closes its reference to the naming service and NULLs its reference
     * to the TransactionEnvironment member variable.
     *
     * @throws EJBException if the method could not complete.
        */
    @Remove
    public void abend() throws EJBException {

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello");
        }

        if (transactionEnvironment != null) {
            this.transactionEnvironment.abend();
        }
        this.cleanUp();
    }

    private void cleanUp() {
        try {
            // A failure to close the naming context is only logged; the references below are
            // cleared regardless.
            this.context.close();
        } catch (NamingException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.severe(e.getMessage());
            }

        }
        this.sessionContext = null;
        // After this, link cannot run on this instance because programManager and context are
        // null.
        this.programManager = null;
        this.transactionEnvironment = null;
        this.userTransaction = null;
        this.context = null;
        return;
    }
}

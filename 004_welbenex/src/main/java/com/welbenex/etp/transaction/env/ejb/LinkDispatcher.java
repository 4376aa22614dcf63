/*
 * Session bean that runs programs and transactions through a ProgramManager and passes the
 * transaction control calls to the environment they ran in. The remote link methods build an
 * EJBEnvironment and a DefaultBridgeFacility from JNDI settings and the caller's identity whenever
 * the call syncs on return or nothing is cached. Otherwise they reuse the TransactionEnvironment
 * that an earlier non-syncing call cached in a field. Every link method wraps a program failure in
 * EJBException and closes the program in a finally block. The local link methods use the
 * environment the caller passes and never touch the cached one, while prepare, commit, rollback,
 * abort, end and abend act only on the cached environment, so they do nothing until a non-syncing
 * remote link has run.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.SmartHeap;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.security.Principal;
import java.util.GregorianCalendar;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * EJB Session Bean that implements the LinkDispatcher, dispatching LINK
 * requests for transactions and programs and forwarding the transaction
 * control calls (prepare, commit, rollback, ...) to the current
 * transaction environment.
 */
public class LinkDispatcher implements LinkDispatcherLocal, LinkDispatcherRemote
{

   /**
    * Constructor must be public; managed by container.
    */
   public LinkDispatcher()
   {
      super();
      if ( LogSetup.IS_LOGGING )
      {
         LogSetup.LOGGER.finer( "In Constructor." );
      }
      // Gives context and the program manager their values; sessionContext is still null here and
      // arrives later through setSessionContext.
      this.ejbCreate3();
   }

   private static final String PGM = "LinkDispatcher";
   /**
    * Null when the InitialContext could not be created; EJBEnvironment lookups and the task
    * counter lookup both go through it.
    */
   private InitialContext context;
   private ProgramManager programManager;
   /**
    * Refreshed from the session context each time a call builds a new facility, then passed to the
    * ProgramManager or to the new TransactionEnvironment.
    */
   private UserTransaction userTransaction;
   /**
    * Set only after a remote link with syncOnReturn false; later remote links reuse it, and the
    * prepare, commit, rollback, abort, end and abend calls act on it.
    */
   private TransactionEnvironment transactionEnvironment;
   /**
    * When null, link calls build facilities without a user id and leave userTransaction unchanged.
    */
   private SessionContext sessionContext;

   /**
    * Called by the container to set the session context.
    */
   public void setSessionContext(SessionContext arg0) throws EJBException
   {
	   if (LogSetup.IS_LOGGING)
	   {
		   LogSetup.LOGGER.finer("EJB sessionContext is set by auto EJB initialization");
	   }
	   // Kept for later link calls, which read the caller principal and user transaction from it
	   // and hand it to the transaction environment.
	   sessionContext = arg0;
   }
   private void ejbCreate3()
   {
      if ( LogSetup.IS_LOGGING )
      {
         LogSetup.LOGGER.finer( "In ejbCreate()." );
      }
      try
      {
         this.context = new InitialContext();
      }
      catch ( NamingException e )
      {
         ; // naming context unavailable; context stays null
      }
      this.programManager = new ProgramManager();
   }

   /*
    * This is the method used by clients to invoke this EJB remotely.
    * 
    * A new environment and facility are built when syncOnReturn is set or when there
    * is no current transaction environment; otherwise the current one is reused.
    */
   @Override
   public CommArea link(String transactionId, String programId, CommArea commArea, CommChannel commChannel, boolean syncOnReturn)
   {
      if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) { // don't overwrite an existing log that was setup elsewhere. 
         LogSetup.setup("logdir", "finer"); 
         LogSetup.LOGGER.finer("Start log.");
      }
      if ( LogSetup.IS_LOGGING )
      {
    	 LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. transactionId=" 
    			                + transactionId + ". programId=" + programId + ". syncOnReturn=" + syncOnReturn);
      }
      if (transactionId == null)
      {
    	  // A missing transaction id becomes CVMI for a syncing call and CPMI otherwise; the
    	  // chosen id then goes to the facility, the environment and the program lookup alike.
    	  transactionId = syncOnReturn ? "CVMI" : "CPMI";
      }
      // Local copy of the cached environment; a new one may replace it below, but the field
      // changes only after a non-syncing link.
      TransactionEnvironment transactionEnvironment = this.transactionEnvironment;
      Program program = null;
      BridgeFacility facility = null;
   	  String oldTransactionId = null;
   	  
   	  // remember the current transaction id so it can be restored after the link
   	  if(transactionEnvironment != null) 
   		  oldTransactionId = transactionEnvironment.getTransactionId();	 

      // A syncing call always builds a fresh environment and facility, and a non-syncing call
      // builds them only when nothing is cached yet; a non-syncing call with a cached environment
      // skips this block, so facility stays null and no next CommArea is taken later.
      if(syncOnReturn || transactionEnvironment == null){
	      // The new environment has no parent and an empty map, so applid and sysid come from
	      // JNDI, first under java:comp/env/ and then under java:app/env/; a key found in neither
	      // gives null.
	      Environment environment = new EJBEnvironment(sessionContext, context);
	      String applId = (String) environment.get("applid");
	      String sysId = (String) environment.get("sysid");
	      String userId = null;
	      if (this.sessionContext != null )
	      {
	         Principal userPrincipal = this.sessionContext.getCallerPrincipal();
	         // The caller principal's name becomes the user id of the facility.
	         userId = userPrincipal.getName();
	      }
	      String qName = null;
	      if (LogSetup.IS_LOGGING) {
	    	  if(applId != null){
	    	      LogSetup.LOGGER.finer("EJB applId=" + applId);
	    	  };
	    	  if(sysId != null){
		       LogSetup.LOGGER.finer("EJB sysId=" + sysId);
	    	      
	    	  };
	    	  if(userId != null){
		       LogSetup.LOGGER.finer("EJB userId=" + userId);
	    	  };
	      }
	      TaskRetrieveData[] retrieveData = null;
	      // The start code is DS for a syncing call and D followed by a space otherwise.
	      String startCode = syncOnReturn ? "DS" : "D ";
	      
	      // Both casts below expect the facility's task information to be a DefaultTaskInfo; the
	      // task number is initialized through JNDI under etp_TaskCounter and the start time is
	      // set to now.
	      facility = new DefaultBridgeFacility( applId, sysId, userId, transactionId, qName, retrieveData, startCode );
	      ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
	      ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
	      if ( this.sessionContext != null )
	      {
	         // Fetched here so that the program or the new environment built next gets the current
	         // user transaction.
	         this.userTransaction = sessionContext.getUserTransaction();
	      }
	      
	      if (syncOnReturn) {
	    	  if (programId == null){
	    		  // A syncing call gets a program built directly from the environment, facility
	    		  // and user transaction; if nothing was cached, the TransactionEnvironment is
	    		  // taken from this program further down.
	    		  program = this.programManager.getTransaction( transactionId, environment, facility, context, this.userTransaction );
	    	  } else {
	    		  program = this.programManager.getProgram( transactionId, programId, environment, facility, context, this.userTransaction );
	    	  }
	      } else {
	    	  /*
	    	   * Build a new transaction environment from the environment and facility.
	    	   */
	          TransactionEnvironment te = new com.welbenex.etp.transaction.services.TransactionEnvironment( facility, environment, context, this.userTransaction);
	          transactionEnvironment = te;
	    	   
	    	  transactionEnvironment.setTransactionId(transactionId);
	          if (programId != null) {
	          	// Optional per-program start parameter; for programId PAY1 the key looked up is
	          	// program.PAY1.initparam.
	          	String initParam = (String)environment.get("program." + programId + ".initparam");
	              if (initParam != null) {
	            	  transactionEnvironment.setInitialParameters(initParam);
	              }
	          }
	      }
	  }
      
      // A non-syncing call looks up its program against the environment in hand, whether it was
      // cached or just built.
      if (!syncOnReturn) {
    	  if (programId == null){
    		  program = this.programManager.getTransaction( transactionId, transactionEnvironment );
    	  } else {
    		  program = this.programManager.getProgram( transactionId, programId, transactionEnvironment );
    	  }
      }
      
      if (transactionEnvironment != null) {
    	  // Applies the requested id to the environment used for this call, including a cached one
    	  // during a syncing call; the old id is put back after the link.
    	  transactionEnvironment.setTransactionId(transactionId);
      }
        
      if(transactionEnvironment == null){ // take the environment the program was created with
    	  transactionEnvironment = program.getTransactionEnvironment();
      }
      // The environment receives this bean and the session context before the program runs.
      transactionEnvironment.setEJBObject(this);
      transactionEnvironment.setSessionContext(this.sessionContext);
      
      try
      {
         // SmartHeap.get is paired with release in the finally block, where the program is also
         // closed, whether link returns or throws.
         SmartHeap.get();
         program.link( commArea, commChannel, syncOnReturn);
      }
      catch ( Exception e )
      {
         // The client sees any failure as an EJBException that keeps the message and the original
         // cause.
         throw new EJBException( e.getMessage(), e );
      }
      finally
      {
         program.close();
         SmartHeap.release();
      }
      if ( ! syncOnReturn )
      {
         // Only non-syncing calls replace the cached environment, using the one the program holds
         // after the link.
         this.transactionEnvironment = program.getTransactionEnvironment();
      }
      if ( facility != null )
      {
         // A facility exists only if this call built one; a CommArea it queued replaces the
         // returned one, otherwise the caller's own object is returned.
         CommArea ca = facility.getNextCommArea();
         if ( ca != null )
         {
            commArea = ca;
         }
      }
      // Example: a first non-syncing link with TX01 caches an environment with id TX01. A second
      // non-syncing link with TX02 reuses it, runs under TX02 and here sets the id back to TX01.
      // On the first call oldTransactionId is null, so nothing is restored.
      if (oldTransactionId != null && transactionEnvironment != null) { /* put the transaction id back if we changed it */
    	  transactionEnvironment.setTransactionId(oldTransactionId);
      }
      
      return commArea;
   }

   /*
    * Same as the link above, without a CommChannel.
    */
   public CommArea link(String transactionId, String programId, CommArea commArea, boolean syncOnReturn) {

	   // Follows the same steps as the remote link that takes a CommChannel, except that the
	   // program receives a null channel.
	   if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) { // don't overwrite an existing log that was setup elsewhere. 
	         LogSetup.setup("logdir", "finer"); 
	         LogSetup.LOGGER.finer("Start log.");
	      }
	      if ( LogSetup.IS_LOGGING )
	      {
	    	 LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. transactionId=" 
	    			                + transactionId + ". programId=" + programId + ". syncOnReturn=" + syncOnReturn);
	      }
	      if (transactionId == null)
	      {
	    	  transactionId = syncOnReturn ? "CVMI" : "CPMI";
	      }
	      
	   	// Reads the same cached field as the other remote link, so calls through either form share
	   	// one cached environment.
	   	TransactionEnvironment transactionEnvironment = this.transactionEnvironment;
	      Program program = null;
	      BridgeFacility facility = null;
	   	  String oldTransactionId = null;
	   	  
	   	  // remember the current transaction id so it can be restored after the link
	   	  if(transactionEnvironment != null) 
	   		  oldTransactionId = transactionEnvironment.getTransactionId();	 

	      if(syncOnReturn || transactionEnvironment == null){
		      Environment environment = new EJBEnvironment(sessionContext, context);
		      String applId = (String) environment.get("applid");
		      String sysId = (String) environment.get("sysid");
		      String userId = null;
		      if (this.sessionContext != null )
		      {
		         Principal userPrincipal = this.sessionContext.getCallerPrincipal();
		         userId = userPrincipal.getName();
		      }
		      String qName = null;
		      if (LogSetup.IS_LOGGING) {
		    	  if(applId != null){
		    	      LogSetup.LOGGER.finer("EJB applId=" + applId);
		    	  };
		    	  if(sysId != null){
			       LogSetup.LOGGER.finer("EJB sysId=" + sysId);
		    	      
		    	  };
		    	  if(userId != null){
			       LogSetup.LOGGER.finer("EJB userId=" + userId);
		    	  };
		      }
		      TaskRetrieveData[] retrieveData = null;
		      String startCode = syncOnReturn ? "DS" : "D ";
		      
		      facility = new DefaultBridgeFacility( applId, sysId, userId, transactionId, qName, retrieveData, startCode );
		      ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
		      ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
		      if ( this.sessionContext != null )
		      {
		         this.userTransaction = sessionContext.getUserTransaction();
		      }
		      
		      if (syncOnReturn) {
		    	  if (programId == null){
		    		  program = this.programManager.getTransaction( transactionId, environment, facility, context, this.userTransaction );
		    	  } else {
		    		  program = this.programManager.getProgram( transactionId, programId, environment, facility, context, this.userTransaction );
		    	  }
		      } else {
		    	  /*
		    	   * Build a new transaction environment from the environment and facility.
		    	   */
		          TransactionEnvironment te = new com.welbenex.etp.transaction.services.TransactionEnvironment( facility, environment, context, this.userTransaction);
		          transactionEnvironment = te;
		    	   
		    	  transactionEnvironment.setTransactionId(transactionId);
		          if (programId != null) {
		          	String initParam = (String)environment.get("program." + programId + ".initparam");
		              if (initParam != null) {
		            	  transactionEnvironment.setInitialParameters(initParam);
		              }
		          }
		      }
		  }
	      
	      if (!syncOnReturn) {
	    	  if (programId == null){
	    		  program = this.programManager.getTransaction( transactionId, transactionEnvironment );
	    	  } else {
	    		  program = this.programManager.getProgram( transactionId, programId, transactionEnvironment );
	    	  }
	      }
	      
	      if (transactionEnvironment != null) {
	    	  transactionEnvironment.setTransactionId(transactionId);
	      }
	        
	      if(transactionEnvironment == null){ // take the environment the program was created with
	    	  transactionEnvironment = program.getTransactionEnvironment();
	      }
	      transactionEnvironment.setEJBObject(this);
	      transactionEnvironment.setSessionContext(this.sessionContext);
	      
	      try
	      {
	         SmartHeap.get();
	         program.link( commArea, null, syncOnReturn);
	      }
	      catch ( Exception e )
	      {
	         throw new EJBException( e.getMessage(), e );
	      }
	      finally
	      {
	         program.close();
	         SmartHeap.release();
	      }
	      if ( ! syncOnReturn )
	      {
	         // The environment cached here is also used by the other remote link and by the
	         // control calls.
	         this.transactionEnvironment = program.getTransactionEnvironment();
	      }
	      if ( facility != null )
	      {
	         CommArea ca = facility.getNextCommArea();
	         if ( ca != null )
	         {
	            commArea = ca;
	         }
	      }
	      if (oldTransactionId != null && transactionEnvironment != null) { /* put the transaction id back if we changed it */
	    	  transactionEnvironment.setTransactionId(oldTransactionId);
	      }
	      
	      return commArea;
  
   }
 
   /*
    * This is the method used by clients to invoke this EJB locally, with a given
    * transaction environment.
    */
   @Override
   public CommArea link( String transactionId, String programId, CommArea commArea, CommChannel commChannel, TransactionEnvironment transactionEnvironment )
   {
      // func is used only as the prefix of the console line printed when logging starts.
      String func ="LinkDispatcher.link(transid,progid,commArea,transEnv): ";
      if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) { // don't overwrite an existing log that was setup elsewhere. 
         System.out.println(func + "Start log.");
         LogSetup.setup("logdir", "finer"); 
         LogSetup.LOGGER.finer("Start log.");
      }

      if ( LogSetup.IS_LOGGING )
      {
    	 LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally." +
    	 		" It is the only business method available." +
    	 		"parms: s,s,ca,te. transactionId=" + transactionId + ". programId=" + programId + "." );
      }
      if (transactionId == null)
      {
    	  // Local calls always run without sync on return, so only the CPMI default applies.
    	  transactionId = "CPMI";
      }
      // Unlike the remote form, no facility is built, the environment is not given this bean or
      // the session context, SmartHeap is not used and the cached field is left alone.
      Program program = null;
      if (programId == null)
      {
         program = this.programManager.getTransaction( transactionId, transactionEnvironment);
      }
      else
      {
         program = this.programManager.getProgram( transactionId, programId, transactionEnvironment );
      }
      try
      {
         program.link( commArea, commChannel, false);
      }
      catch ( Exception e )
      {
         throw new EJBException( e.getMessage(), e );
      }
      finally
      {
         // Closed even when link throws, so the ProgramManager's program does not stay open after
         // a failure.
         program.close();
      }
      // Returns the caller's own CommArea object, because no facility exists here to supply
      // another one.
      return commArea;
   }

   /*
    * Same as the local link above, without a CommChannel.
    */
   @Override
   public CommArea link( String transactionId, String programId, CommArea commArea, TransactionEnvironment transactionEnvironment )
   {
      // Same as the local link that takes a CommChannel, but the program receives a null channel.
      String func ="LinkDispatcher.link(transid,progid,commArea,transEnv): ";
      if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) { // don't overwrite an existing log that was setup elsewhere. 
         System.out.println(func + "Start log.");
         LogSetup.setup("logdir", "finer"); 
         LogSetup.LOGGER.finer("Start log.");
      }

      if ( LogSetup.IS_LOGGING )
      {
    	 LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally." +
    	 		" It is the only business method available." +
    	 		"parms: s,s,ca,te. transactionId=" + transactionId + ". programId=" + programId + "." );
      }
      if (transactionId == null)
      {
    	  transactionId = "CPMI";
      }
      Program program = null;
      if (programId == null)
      {
         program = this.programManager.getTransaction( transactionId, transactionEnvironment);
      }
      else
      {
         program = this.programManager.getProgram( transactionId, programId, transactionEnvironment );
      }
      try
      {
         program.link( commArea, null, false);
      }
      catch ( Exception e )
      {
         throw new EJBException( e.getMessage(), e );
      }
      finally
      {
         program.close();
      }
      return commArea;
   }

   /**
    * Forwards to the environment cached by the last non-syncing remote link and does nothing when
    * none is cached, which includes the case where only local links have run.
    */
   @Override
   public void prepare() throws EJBException
   {

      if (LogSetup.IS_LOGGING )
      {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if ( this.transactionEnvironment != null )
      {
         this.transactionEnvironment.prepare();
      }
   }

   /**
    * Like the other control calls, abort has no effect until a non-syncing remote link has cached
    * an environment.
    */
   @Override
   public void abort() throws EJBException
   {
      if (LogSetup.IS_LOGGING )
      {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if ( this.transactionEnvironment != null )
      {
         this.transactionEnvironment.abort();
      }
   }

   /**
    * Commits only the cached environment, never one that was passed into a local link.
    */
   @Override
   public void commit() throws EJBException
   {
      if (LogSetup.IS_LOGGING )
      {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if ( this.transactionEnvironment != null )
      {
         this.transactionEnvironment.commit();
      }
   }

   /**
    * A syncing remote link never sets the cached field, so its work is not rolled back from here
    * unless an older cached environment exists.
    */
   @Override
   public void rollback() throws EJBException
   {
      if (LogSetup.IS_LOGGING )
      {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if ( this.transactionEnvironment != null )
      {
         this.transactionEnvironment.rollback();
      }
   }
   
   /**
    * Leaves the cached field in place, so later remote links still reuse the same environment
    * after end.
    */
   @Override
   public void end() throws EJBException
   {
      if (LogSetup.IS_LOGGING) {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if (transactionEnvironment != null) {
         transactionEnvironment.end();
      }
   }

   /**
    * Abends the current transaction environment, if any.
    */
   @Override
   public void abend() throws EJBException { 
      if ( LogSetup.IS_LOGGING )
      {
    	  LogSetup.LOGGER.finer( "Hello" );
      }
      if ( this.transactionEnvironment != null )
      {
         this.transactionEnvironment.abend();
      }
   }
}

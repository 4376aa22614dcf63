package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionExceptionSQL;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.services.StartedTaskInfo;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Servlet that renders the terminal page and diagnostic listings of terminals, queues and started tasks.
 */
public class TERMINALServletMT extends ServletCommon {
	private static final Logger LOGGER = Logger.getLogger(TERMINALServletMT.class.getName());
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used both as a servlet-context attribute name and as a JNDI name for the map of transaction
	 * queues keyed by queue name.
	 */
	private static final String APP_SCOPED_TRANS_QUEUES_JNDI     = "appScopedTransQueues";
	/**
	 * Looked up only as a JNDI name, never in the servlet context; names the map of started tasks
	 * keyed by task id.
	 */
	private static final String APP_SCOPED_STARTED_TRANSACTIONS  = "appScopedStartedTransactions";
       
    private boolean externalNamingContext;
   	/**
   	 * Created lazily by getNamingContext and reused by every later request on this servlet
   	 * instance; it stays null while creation fails, so the next call tries again.
   	 */
   	private Context namingContext;

	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		// GET is handled exactly like POST, so every parameter below works in a query string as
		// well.
		doPost(request, response);
		
	}  // End doGet()
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		// Each control parameter is read just before its own check, so the branches that return
		// early never read the ones after them.
		final String     endSessionParam     = request.getParameter("endsession");
		
		// Matched case-insensitively; getSession(false) only ends an existing session instead of
		// creating one just to invalidate it, and the reply is an empty 200.
		if ("yes".equalsIgnoreCase(endSessionParam)) {                // end MT Servlet Session
			
			final HttpSession session = request.getSession(false);
			if (session != null) {
				LOGGER.log(Level.FINE, "invoking session invalidate()");
				session.invalidate();
			}
			// Set some status code to communicate success/failure   
			response.setStatus(HttpServletResponse.SC_OK);
			return;         // Exit now
		}
		
		
		final String     cleanupOrphansParam = request.getParameter("cleanup");
		
		// Reclaims terminal ids whose sessions are gone and reports the count and the remaining
		// pool size as plain text; no session is created on this path.
		if ("yes".equalsIgnoreCase(cleanupOrphansParam)) {            // clean up orphaned terminal IDs

		    // Clean up any orphaned terminal IDs
			final int cleanupCount = HttpSessionCollector.cleanupOrphanedTerminalIds();
			
			// Write response
            final PrintWriter writer = response.getWriter();
            writer.println("Orphaned terminal ID cleanup completed.");
            writer.println("Recovered " + cleanupCount + " terminal IDs.");
            writer.println("Terminal ID pool now has " + HttpSessionCollector.getAvailableTerminalIdCount() + " available.");
            
			// Set some status code to communicate success/failure   
			response.setStatus(HttpServletResponse.SC_OK);
			return;         // Exit now
		}
		
		
		// disconnect and error only affect the default terminal page; logout is acted on right
		// away.
		final String     disconnectedParam = request.getParameter("disconnect");
		final String     basicAuthLogout   = request.getParameter("logout");
		final String     errorParam        = request.getParameter("error");

		// Checked before the session is created, so this request never allocates a session or a
		// terminal id and only answers 401.
		if (basicAuthLogout != null && basicAuthLogout.equalsIgnoreCase("yes")) {
			// Basic auth logout: answer with 401
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		// Get or create the session
		final HttpSession session = request.getSession(true);
		final String existingTermId;
		// Read while holding the session's monitor; for a new session the result is null and is
		// passed to generateTermId as is.
		synchronized (session) {
			existingTermId = (String) session.getAttribute("_existing_term_id");
		}
		// termId marks the caller's row in the terminal listing and is printed into the page
		// title, the page script, the first screen line and the Clear key.
		final String termId   = generateTermId(session, existingTermId, null);
	    
		final PrintWriter pw = response.getWriter();
		final String termids = request.getParameter("termids");
		// Exact, case-sensitive match on yes here and for appQueues, unlike the equalsIgnoreCase
		// checks above.
		if (termids != null && termids.equals("yes")) {
			
			final Map<String, HttpSession> termSessions    = HttpSessionCollector.getSessionsByTermid();
			// Keys are copied into a list so they can be sorted; each session is then fetched
			// again by id, so a terminal removed in between shows as Cleaned.
			final List<String>             sortedTerminals = new ArrayList<String>(termSessions.keySet());
			
			Collections.sort(sortedTerminals);
			for (final String termIdp : sortedTerminals) {
			    final HttpSession s = HttpSessionCollector.getSessionByTerminalId(termIdp);
				final SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				String sessionId = null;
				String dateTime  = null;
				if (s == null) {
					sessionId = "Cleaned";
					dateTime  = "Cleaned";
				} else {
					try {
					    // Only the caller's own session id is printed, and other live sessions
					    // show Active; getLastAccessedTime throws IllegalStateException on an
					    // invalidated session, which is caught below.
					    sessionId = termIdp.equals(termId) ? s.getId() : "Active";
					    dateTime  = df.format(new Date(s.getLastAccessedTime()));
					} catch (IllegalStateException e) {
						sessionId = "Invalidated";
						dateTime  = "Invalidated";
					}
				}
				// Example: with termId T001 the row for T001 starts with ******** instead of
				// Terminal:, and every other row starts with Terminal:.
				if (termIdp.equals(termId)) {
					// Mark the current terminal id
					pw.println("********: "+termIdp + " Session: "+sessionId+" LastUsed: "+dateTime);
				} else {
					pw.println("Terminal: "+termIdp + " Session: "+sessionId+" LastUsed: "+dateTime);
				}
			}
			return;        // Exit now
		}
		

		// Look up the app scoped queue
		
		final String   appQueues = request.getParameter("appQueues");
		
		if (appQueues != null && appQueues.equals("yes")) {               // list queue sizes
		
			ConcurrentHashMap<String,TransactionQueue> tqueue_map = null;
	
            // The servlet context attribute is tried first, and the naming lookup is used only
            // when that attribute is absent.
            final ServletContext servletContext = this.getServletContext();
            if (servletContext != null) {
                tqueue_map = (ConcurrentHashMap<String,TransactionQueue>) servletContext.getAttribute(APP_SCOPED_TRANS_QUEUES_JNDI);
            }
            
            if (tqueue_map == null) {
                try {
                    // A failed lookup is treated like a missing map: nothing is printed and the
                    // branch returns.
                    tqueue_map = (ConcurrentHashMap<String, TransactionQueue>) getNamingContext(null).lookup(APP_SCOPED_TRANS_QUEUES_JNDI);
                } catch (NamingException e) {
                    tqueue_map = null;
                }
            }
	
			if (tqueue_map != null) {
				
				final List<String> keys = new ArrayList<String>(tqueue_map.keySet());
				Collections.sort(keys);
				
				for (final String key : keys) {
					if (key.startsWith("AUTOGEN")) {       // Only list auto-generated queues
						// Strips the prefix for display, so key AUTOGEN_Q1 prints as Q1; a key
						// starting with AUTOGEN but without the underscore prints unchanged.
						final String qid    = key.replaceFirst("AUTOGEN_", "");
						final TransactionQueue tq  = tqueue_map.get(key);
						// An entry removed from the concurrent map between keySet and get counts
						// as size 0 and, like any empty queue, is not printed.
						final int qSize     = (tq == null ? 0 : tq.size());
						if (qSize > 0) {
							// Left-justified in 20 and 10 columns, so Q1 with 5 entries prints Q1
							// padded to 20 characters, then Size: and 5 padded to 10.
							pw.println(String.format("Queue: %-20s Size: %-10d", qid, qSize));
						}
					}
				}
			}
			
			return;        // Exit now
		}
		
		
		// Look up the started tasks
		
		final String startedTaskrequest = request.getParameter("startedTrans");
		
		// When startedTrans is absent the terminal page is rendered; any value, even an empty one,
		// renders the started-task table instead.
		if (startedTaskrequest == null) {
			
	        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
	        pw.println("<html>");
	        pw.println("   <head>");
	        pw.println("      <title>Terminal: "+termId+"</title>");
	        pw.println("      <meta http-equiv=\"Content-Type\"");
	        pw.println("         content=\"text/html; charset=utf-8\">");
	        pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
	        pw.println("      <meta name=\"generator\" content=\"Terminal Page\">");
	        pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
	        pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
	        pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/PT_Mono.css\">");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_keymap.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_interaction.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/bootstrap.min.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/maskedinput.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/autonumeric.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/tabid.js\"></script>");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
	        pw.println("      <script type=\"text/javascript\">");
	        // Assigns the terminal id to the JavaScript variable termId on the page.
	        pw.println("            termId = \""+termId+"\";");
	        
			// With disconnect=yes the page runs logout on load instead of init, and that function
			// requests a URL with logout=yes, a parameter this servlet answers with 401.
			if (disconnectedParam != null && disconnectedParam.equalsIgnoreCase("yes")) {
	            pw.println("            $(document).ready(function() {    logout();});");
		        pw.println("function logout() {\n" + 
		        		"\t \n" + 
		        		"\t// To invalidate a basic auth login:\n" + 
		        		"\t// \n" + 
		        		"\t// \t1. Call this logout function.\n" + 
		        		"\t//\t2. It makes a GET request to an URL with false Basic Auth credentials\n" + 
		        		"\t//\t3. The URL returns a 401 Unauthorized\n" + 
		        		"\t// \t4. Forward to some \"you-are-logged-out\"-page\n" + 
		        		"\t// \t5. Done, the Basic Auth header is invalid now\n" + 
		        		" \n" + 
		        		"\tjQuery.ajax({\n" + 
		        		"            type: \"GET\",\n" + 
		        		"            url: \"/tenant/terminal?logout=yes\",\n" + 
		        		"            async: false,\n" + 
		        		"            username: \"logmeout\",\n" + 
		        		"            password: \"123456\",\n" + 
		        		"            headers: { \"Authorization\": \"Basic xxx\" }\n" + 
		        		"\t})\n" + 
		        		"\t.done(function(){\n" + 
		        		"\t    // If we don't get an error, we actually got an error as we expect an 401!\n" + 
		        		"\t})\n" + 
		        		"\t.fail(function(){\n" + 
		        		"\t    // We expect to get an 401 Unauthorized error! In this case we are successfully\n" + 
		        		"             window.close();            // logged out and we redirect the user\n" + 
		        		"    });\n" + 
		        		" \n" + 
		        		"    return false;\n" + 
		        		"}");
	        } else {
	            pw.println("            $(document).ready(init);");
	        }
	        pw.println("      </script>");
	        pw.println("   </head>");
	        pw.println("   <body>");
	        pw.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
	        pw.println("         <div id=\"screen\">");
	        pw.println("            <div id=\"floatfix\">");
	        pw.println("            \t<div id=\"screenimage\">");
	        // The terminal id is shown on the first screen line whether or not an error is
	        // displayed.
	        pw.println("            \t\t<pre class=\"line1 col2 defaultfg norm len4\">"+termId+"</pre>");
	        

	        // error=yes adds the error screen built from the exception stored in the session; when
	        // none is stored, every text field prints as null and both response codes as 0.
	        if (errorParam != null && errorParam.equalsIgnoreCase("yes")) {
	        	
	        	String errmsg        = null;
		        String abendCode     = null;
		        String dateErr       = null;
		        String timeErr       = null;
		        String progErr       = null;
		        int    responseCode  = 0;
		        int    responseCode2 = 0;
		        String userid        = null;
		        String applid        = null;
		        String termid        = null;
		        String tranidErr     = null;
		        String exceptionText = null;
		        String statementErr  = null;
		        String sqlCode       = null;
		        String sqlState      = null;
		        String sqlErr        = null;
		        
	        	HandledTransactionException ex;
	        	
	        	// Read under the session's monitor, then removed so that a later error=yes request
	        	// does not show the same error again.
	        	synchronized (session) {
	        		ex = (HandledTransactionException)session.getAttribute("_handle_exception");
	        	}
	        	if (ex != null) {
	        		session.removeAttribute("_handle_exception");
	        		
	        		errmsg        = ex.getErrmsg();
	        		abendCode     = ex.getAbendCode();
	        		// One timestamp is split into a yyyy-MM-dd date field and an HH:mm:ss time
	        		// field.
	        		dateErr       = new SimpleDateFormat( "yyyy-MM-dd" ).format(ex.getDateTimeErr());
	        		timeErr       = new SimpleDateFormat( "HH:mm:ss"   ).format(ex.getDateTimeErr());
	        		progErr       = ex.getProgramErr();
	        		responseCode  = ex.getResponseCode();
	        		responseCode2 = ex.getResponseCode2();
	        		userid        = ex.getUserid();
	        		applid        = ex.getApplid();
	        		termid        = ex.getTermid();
	        		tranidErr     = ex.getTranidErr();
	        		exceptionText = ex.getExceptionText();
	        		
	        		// Only the SQL subclass fills the statement and SQL fields; for other
	        		// exceptions they stay null, so Stmt# prints null and the three SQL rows are
	        		// left out.
	        		if (ex instanceof TransactionExceptionSQL) {
		                final TransactionExceptionSQL exSQL = (TransactionExceptionSQL) ex;
		                statementErr = exSQL.getStatementErr();
		                sqlCode      = exSQL.getSqlCode();
		                sqlState     = exSQL.getSqlState();
		                sqlErr       = exSQL.getSqlErr();
	        		}
	        	}
		        
		        pw.println("            \t\t<pre class=\"line3 col13 defaultfg brt len28\">"+errmsg+"</pre>");
		        pw.println("            \t\t<pre class=\"line4 col13 defaultfg norm  len8\">Error : </pre>");
		        pw.println("            \t\t<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">"+abendCode+"</pre>");
		        pw.println("            \t\t<pre class=\"line5 col13 defaultfg norm  len8\">Userid: </pre>");
		        pw.println("            \t\t<pre id=\"USERID\" class=\"line5 col22 defaultfg brt len8\">"+userid+"</pre>");
		        pw.println("            \t\t<pre class=\"line6 col13 defaultfg norm  len8\">Applid: </pre>");
		        pw.println("            \t\t<pre id=\"APPLID\" class=\"line6 col22 defaultfg brt len8\">"+applid+"</pre>");
		        pw.println("            \t\t<pre class=\"line7 col13 defaultfg norm  len8\">Termid: </pre>");
		        pw.println("            \t\t<pre id=\"TERMID\" class=\"line7 col22 defaultfg brt len4\">"+termid+"</pre>");
		        pw.println("            \t\t<pre class=\"line8 col13 defaultfg norm  len8\">Tranid: </pre>");
		        pw.println("            \t\t<pre id=\"TRANID\" class=\"line8 col22 defaultfg brt len4\">"+tranidErr+"</pre>");
		        pw.println("            \t\t<pre class=\"line9 col13 defaultfg norm  len8\">Date  : </pre>");
		        pw.println("            \t\t<pre id=\"DATER\" class=\"line9 col22 defaultfg brt len10\">"+dateErr+"</pre>");
		        pw.println("            \t\t<pre class=\"line10 col13 defaultfg norm len8\">Time  : </pre>");
		        pw.println("            \t\t<pre id=\"TIMER\" class=\"line10 col22 defaultfg brt len8\">"+timeErr+"</pre>");
		        pw.println("            \t\t<pre class=\"line11 col13 defaultfg norm len8\">Prog  : </pre>");
		        pw.println("            \t\t<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">"+progErr+"</pre>");
		        pw.println("            \t\t<pre class=\"line12 col13 defaultfg norm len8\">Stmt# : </pre>");
		        pw.println("            \t\t<pre id=\"ERRC\" class=\"line12 col22 defaultfg brt len10\">"+statementErr+"</pre>");
		        pw.println("            \t\t<pre class=\"line13 col13 defaultfg norm len8\">Resp  : </pre>");
		        pw.println("            \t\t<pre id=\"RESP\" class=\"line13 col22 defaultfg brt len10\">"+responseCode+"</pre>");
		        pw.println("            \t\t<pre class=\"line14 col13 defaultfg norm len8\">Resp2 : </pre>");
		        pw.println("            \t\t<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">"+responseCode2+"</pre>");
		        
		        // Optional if unhandled condition was SQLEXCEPTION
		        if (sqlCode != null) {
		        	pw.println("            \t\t<pre class=\"line15 col13 defaultfg norm len8\">SQLCD : </pre>");
		        	pw.println("            \t\t<pre id=\"SQLCD\" class=\"line15 col22 defaultfg brt len10\">"+sqlCode+"</pre>");
		        }
		        // Each SQL row is emitted independently, so a partly filled SQL exception shows
		        // only the rows that have values.
		        if (sqlState != null) {
		        	pw.println("            \t\t<pre class=\"line16 col13 defaultfg norm len8\">SQLST : </pre>");
		        	pw.println("            \t\t<pre id=\"SQLST\" class=\"line16 col22 defaultfg brt len10\">"+sqlState+"</pre>");
		        }
		        if (sqlErr != null) {
		        	pw.println("            \t\t<pre class=\"line17 col13 defaultfg norm len8\">SQLER : </pre>");
		        	pw.println("            \t\t<pre id=\"SQLER\" class=\"line17 col22 defaultfg brt len79\">"+sqlErr+"</pre>");
		        }
		        
		        pw.println("            \t\t<pre class=\"line20 col6 redfg brt len61\">Press &lt;ENTER&gt; to continue.</pre>");
		        pw.println("            \t\t<pre id=\"ERRMSG\" class=\"line24 col2 defaultfg norm len79\">"+exceptionText+"</pre>");
	        }
	        pw.println("            \t</div>");
	        pw.println("            </div>");
	        pw.println("            <div id=\"floatfix\">");
	        pw.println("            \t<div id=\"buttonpanel\">");
	        // Emits 24 PF keys named DFH_PF1 to DFH_PF24, then 3 PA keys named DFH_PA1 to DFH_PA3;
	        // the browser sends the name of the clicked submit button with the form.
	        for (int i = 1; i <= 24; i++) {
	        	pw.println("            \t\t<input class=\"pkey f"+i+"\" type=\"submit\" name=\"DFH_PF"+i+"\" value=\"PF"+i+"\">");
	        }
	        for (int i = 1; i <= 3; i++) {
	        	pw.println("            \t\t<input class=\"pkey a"+i+"\" type=\"submit\" name=\"DFH_PA"+i+"\" value=\"PA"+i+"\">");
	        }
	        // The Clear key's label includes the terminal id, while its submitted name stays
	        // DFH_CLEAR.
	        pw.println("            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear "+termId+"\">");
	        pw.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
	        pw.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
	        pw.println("            \t</div>");
	        pw.println("            </div>");
	        pw.println("         </div>");
	        pw.println("      </form>");
	        pw.println("   </body>");
	        pw.println("</html>");
	        // Flushed explicitly before returning, so the whole page is written out.
	        pw.flush();
	        return;        // Exit now
	        
		} else {
		    
	        // Started-task table: one visible row per task whose thread is still alive, followed
	        // by a hidden group holding that thread's stack trace, which the row's checkbox
	        // toggles.
	        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
	        pw.println("<html>");
	        pw.println("   <head>");
	        pw.println("      <title>Terminal: "+termId+"</title>");
	        pw.println("      <meta http-equiv=\"Content-Type\"");
	        pw.println("         content=\"text/html; charset=utf-8\">");
	        pw.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
	        pw.println("      <meta name=\"generator\" content=\"Terminal Page\">");
	        pw.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/PT_Mono.css\">");
	        pw.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
	        pw.println("   </head>");
	        pw.println("<style>");
	        pw.println("  table {");
	        pw.println("\twidth: 750px;");
	        pw.println("\tborder-collapse: collapse;");
	        pw.println("\tmargin:50px auto;");
	        pw.println("\t}");
	        pw.println("");
	        pw.println("th { ");
	        pw.println("\tbackground: #3498db;");
	        pw.println("\tcolor: white; ");
	        pw.println("\tfont-weight: bold;");
	        pw.println("\t}");
	        pw.println("");
	        pw.println("td, th { ");
	        pw.println("\tpadding: 10px;");
	        pw.println("\tborder: 1px solid #ccc;");
	        pw.println("\ttext-align: left; ");
	        pw.println("\tfont-size: 18px;");
	        pw.println("\t}");
	        pw.println("");
	        pw.println(".labels tr td {");
	        pw.println("\tbackground-color: #2cc16a;");
	        pw.println("\tfont-weight: bold;");
	        pw.println("\tcolor: #fff;");
	        pw.println("}");
	        pw.println("");
	        pw.println(".label tr td label {");
	        pw.println("\tdisplay: block;");
	        pw.println("}");
	        pw.println("");
	        pw.println(".hide{");
	        pw.println("\tdisplay: none;");
	        pw.println("}");
	        pw.println("");
	        pw.println("[data-toggle=\"toggle\"] {");
	        pw.println("\tdisplay: none;");
	        pw.println("}");
	        pw.println("</style>");
	        pw.println("   <body>");
	        pw.println("<table>");
	        pw.println("<thead>");
	        pw.println("<tr>");
	        pw.println("<th>TranID</th>");
	        pw.println("<th>Task</th>");
	        pw.println("<th>State</th>");
	        pw.println("<th>Priority</th>");
	        pw.println("<th>StartDateTime</th>");
	        pw.println("</tr>");
	        pw.println("</thead>");
	        pw.println("<tbody>");
			
	        // Unlike the queue map, the started-task map is looked up only by name, never from the
	        // servlet context.
	        Context namingContext2 = getNamingContext(null);
	        ConcurrentHashMap<String, StartedTaskInfo> t_map = null;
	        try {
	        	t_map = (ConcurrentHashMap<String, StartedTaskInfo>) namingContext2.lookup(APP_SCOPED_STARTED_TRANSACTIONS);
	        } catch (NamingException e) {
            	t_map = null;
            }
	        
	        // The keys of Thread.getAllStackTraces give a snapshot of the live threads, used to
	        // decide which started tasks still run; the map stays empty when there is no task map.
	        Map<Long, Thread> threadMap = new HashMap<Long, Thread>();
	        if (t_map != null) {
	        	
	        	// Index the live threads by id; started tasks whose thread is gone are removed below
	        	for (Thread t : Thread.getAllStackTraces().keySet()) {
	        		threadMap.put(t.getId(), t);
	        	}
	        	
	        	// Iterating a sorted copy of the keys lets entries be removed from the concurrent
	        	// map during the loop.
	        	final List<String> startedTids = new ArrayList<String>(t_map.keySet());
				Collections.sort(startedTids);
				
				for (final String startedTid : startedTids) {
					
					if (startedTid != null) {
					
						final StartedTaskInfo st = t_map.get(startedTid);
						// A task whose thread id is not among the live threads is treated as
						// finished, and its entry is removed from the shared map in the else
						// branch.
						if (threadMap.containsKey(st.getThreadId())) {
						
							if (st != null) {
								
								final Thread transactionThread = threadMap.get(st.getThreadId());
								
								// State and priority are read at render time and can change before
								// the stack trace is taken below.
								final Thread.State transState = transactionThread.getState();
								final int   priority   = transactionThread.getPriority();
		
								pw.println("<tbody class=\"labels\">");
								pw.println("<tr>");
								// The label and the hidden checkbox share the task id, so clicking
								// the transaction id toggles the checkbox, whose change handler
								// shows or hides the stack rows.
								pw.println("<td> <label for=\""+startedTid+"\">"+st.getTransId()+"</label>");
								pw.println(" <input type=\"checkbox\" name=\""+startedTid+"\" id=\""+startedTid+"\" data-toggle=\"toggle\">");
								pw.println("</td>");
								pw.println("<td>"+startedTid+"</td>");
								pw.println("<td>"+transState+"</td>");
								pw.println("<td>"+priority+"</td>");
								pw.println("<td>"+st.getStartDateTime().toString()+"</td>");
								pw.println("</tr>");
								pw.println("</tbody>");
		
								// The stack is captured separately from the snapshot above; a
								// thread that has ended by now returns an empty array.
								final StackTraceElement[] stackTrace = transactionThread.getStackTrace();
								if (stackTrace.length > 0) {
									pw.println("<tbody class=\"hide\">");
									pw.println("<tr>");
								}
								for (final StackTraceElement ste : stackTrace) {
									pw.println("<td colspan=\"5\">"+ste.toString()+"</td>");
									pw.println("</tr>");
								}
								pw.println("</tbody>");
								
							}
						
						} else {
							// Removes finished tasks from the application-wide map, so viewing
							// this page also prunes it.
							t_map.remove(startedTid);
						}
					}
				}
			}
	        
	        
	        pw.println("</tbody>");
	        pw.println("</table>");
			// The handler toggles the next .hide group after the checkbox's ancestors, which is
			// the stack-trace body following the task's row.
			pw.println("<script id=\"rendered-js\">");
			pw.println("      $(document).ready(function () {");
			pw.println("  $('[data-toggle=\"toggle\"]').change(function () {");
			pw.println("    $(this).parents().next('.hide').toggle();");
			pw.println("  });");
			pw.println("});");
			pw.println("</script>");
	        pw.println("   </body>");
	        pw.println("</html>");
	        pw.flush();
	        return;        // Exit now
		}
	}   // End doPost()
	
	/** Returns the cached naming context, creating an InitialContext on first use.
     * 
     * @param initialProperties environment for the InitialContext; default environment if null or empty
     * @return the naming context, or null if it could not be created
     */
    public Context getNamingContext(final Hashtable<?,?> initialProperties) {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("initialProperties=" + initialProperties);
        // Cached after the first successful creation, so initialProperties only takes effect on
        // the call that creates the context.
        if (namingContext != null) {
            return namingContext;
        }

        try {
            this.externalNamingContext = false;
            // An empty table is treated like null and yields the default environment.
            if (initialProperties == null || initialProperties.isEmpty()) {
                this.namingContext = new InitialContext();
            } else {
                this.namingContext = new InitialContext(initialProperties);
            }
        } catch (NamingException e) {
        }

        return this.namingContext;
    }
    
}  // End public class TERMINALServletMT

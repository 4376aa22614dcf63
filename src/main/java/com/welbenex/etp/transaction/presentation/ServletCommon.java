/*
 * Base servlet that keeps the ServletConfig passed to init and records generated terminal ids in
 * the HTTP session. Generating the term id is delegated to HttpSessionCollector. The result is
 * stored under EXISTING_TERMID with the channel id appended, so each channel of a session keeps
 * its own entry.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.websocket.HttpSessionCollector;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;

public abstract class ServletCommon extends HttpServlet implements Serializable {

	private static final long serialVersionUID = 7345532309183244097L;
	public static final transient String FACILITY_OBJECT="_facility_object";
	public static final transient String HTML_PRESENTER="_html_presenter";
	public static final transient String SERVLET_ENV="_servlet_env";
	public static final transient String PROGRAM_MGR="_program_mgr";
	public static final transient String SESSION_IN_USE="_session_in_use";
	public static final transient String EXISTING_TERMID="_existing_term_id";
	public static final transient String AUTHENTICATED_USERID="_authenticated_user_id";
	
	protected ServletConfig servletConfig;
	
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Kept for subclasses, such as the environment that HTMLServletCommon.getUserId builds; it
        // stays null until init has run.
        this.servletConfig = servletConfig;
	}
    
	protected String generateNewTermId(HttpSession session) {
		return generateTermId(session, null, null);		
	}
	
	protected String generateTermId(HttpSession session, String serverChosenTermId, String channelId) {	
		String originalServerChosenTermId = serverChosenTermId;
		String termGenerated = HttpSessionCollector.generateTermId(session, serverChosenTermId, channelId);
		// A null channel gives the bare key _existing_term_id; channel "web" gives
		// _existing_term_idweb.
		if (channelId == null) channelId = ""; // reformat for naked id
		synchronized (session) {
			session.setAttribute(ServletCommon.EXISTING_TERMID+channelId, termGenerated);			
		}		
		return termGenerated;		
	}

}

package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Tracks the HTTP sessions that are created and destroyed, and the terminal ids
 * associated with them.
 */
public class HttpSessionCollector implements HttpSessionListener {
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
    
    private static final Map<String, String> sessionsByTermId = new ConcurrentHashMap<>();
    private static final Map<String, String> sessionsByTermIdRev = new ConcurrentHashMap<>();
    //Control the internal algorithm for generating the termId
    private static char char1 = 'A';
    private static int char234 = 0;

    /**
     * Invoked whenever a new session is created (not on every http request).
     * Maintains the list of sessions.
     *
     * @param e the session event
     */
    @Override
    public void sessionCreated(HttpSessionEvent e) {
        HttpSession session = e.getSession();
        HttpSessionCollector.sessions.put(session.getId(), session);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent e) {
        HttpSession session = e.getSession(); // get a reference to the destroyed session object
        HttpSessionCollector.sessions.remove(session.getId()); // just remove the reference, no need to invalidate it.
        removeSession(session);
    }

    private void removeSession(HttpSession session) {
        String termId = HttpSessionCollector.sessionsByTermIdRev.get(session.getId());
        if (termId != null) {
            HttpSessionCollector.sessionsByTermId.remove(termId);
            HttpSessionCollector.sessionsByTermIdRev.remove(session.getId());
        }
    }
 
    /**
     *
     * @param session HttpServletRequest session
     * @param termIdIfExists Supply the TermId if you already have one from the session.
     * @return A terminal address of the form letter plus three digits (A001..Z999),
     * cycling after Z999, or the supplied TermId.
     */
    public static synchronized String generateTermId(HttpSession session, String termIdIfExists) {
        String termId = null; 
        if (termIdIfExists == null) {
            HttpSessionCollector.char234 = HttpSessionCollector.char234+1;
            if (HttpSessionCollector.char234 > 999) {
                HttpSessionCollector.char234=1;
                HttpSessionCollector.char1 = (char)((int)HttpSessionCollector.char1+1);
                if (HttpSessionCollector.char1 > 'Z') {
                    HttpSessionCollector.char1='A';
                }
            }
            termId = HttpSessionCollector.char1 + String.format("%03d",HttpSessionCollector.char234);
        } else {
            termId = termIdIfExists;
        }
        updateSessionWithTermId(session,termId);
        return termId;
    }
   
    private static void updateSessionWithTermId(HttpSession session, String termId) {
        HttpSessionCollector.sessionsByTermId.put(termId,session.getId());
        HttpSessionCollector.sessionsByTermIdRev.put(session.getId(),termId); 
    }
    
    public static HttpSession getSessionByTerminalId(String termid) {
        String sessId =  HttpSessionCollector.sessionsByTermId.get(termid);
        if (sessId == null) {
            return null;
        }
        return HttpSessionCollector.sessions.get(sessId);
    }
    
    public static Map<String,String> getSessionsByTermid() {
        return HttpSessionCollector.sessionsByTermId;
    }
}

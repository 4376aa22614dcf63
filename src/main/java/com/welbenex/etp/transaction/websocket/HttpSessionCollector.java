package com.welbenex.etp.transaction.websocket;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the HTTP sessions that are created and destroyed, and the terminal ids
 * associated with them.
 */
public class HttpSessionCollector implements HttpSessionListener {
    /**
     * Keyed by session id. It holds every live HTTP session, with or without a terminal id.
     */
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
    
    /**
     * Kept as mirrors: terminal id to session id, and session id to terminal id. Every put and
     * remove touches both maps.
     */
    private static final Map<String, String> sessionsByTermId = new ConcurrentHashMap<>();
    private static final Map<String, String> sessionsByTermIdRev = new ConcurrentHashMap<>();
    //Control the internal algorithm for generating the termId
    private static char char1 = 'A';
    /**
     * The last number handed out. It is 0 before the first call, so the first id is A001.
     */
    private static int char234 = 0;
    // Terminal ids A001..Z999
    private static final int TERMINAL_ID_POOL_SIZE = 26 * 999;

    /**
     * Starts the terminal ids again at A001, with none in use.
     */
    public static synchronized void initTerminalIds() {
        HttpSessionCollector.char1 = 'A';
        // Only the id maps are cleared; the live HTTP sessions stay tracked.
        HttpSessionCollector.char234 = 0;
        HttpSessionCollector.sessionsByTermId.clear();
        HttpSessionCollector.sessionsByTermIdRev.clear();
    }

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
        // Frees the session's terminal id so it can be handed out again.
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
            termId = nextTermId();
        } else {
            termId = termIdIfExists;
        }
        // A supplied id is bound to this session, replacing whatever session it pointed to before.
        updateSessionWithTermId(session,termId);
        return termId;
    }
   
    private static String nextTermId() {
        // Digits run 1..999, never 000. A999 is followed by B001, and Z999 by A001.
        HttpSessionCollector.char234 = HttpSessionCollector.char234+1;
        if (HttpSessionCollector.char234 > 999) {
            HttpSessionCollector.char234=1;
            HttpSessionCollector.char1 = (char)((int)HttpSessionCollector.char1+1);
            if (HttpSessionCollector.char1 > 'Z') {
                HttpSessionCollector.char1='A';
            }
        }
        // Adding the char to the String gives ids like "C042".
        return HttpSessionCollector.char1 + String.format("%03d",HttpSessionCollector.char234);
    }

    /**
     * Like generateTermId(session, termIdIfExists), but a new terminal id is one that no session holds.
     *
     * @param channelId the browser tab the terminal runs in, or null
     */
    public static synchronized String generateTermId(HttpSession session, String termIdIfExists, String channelId) {
        String termId = termIdIfExists;
        // At most one full cycle is tried. If every id is held, termId stays null and the call
        // below takes the next id in sequence.
        for (int tries = 0; termId == null && tries < TERMINAL_ID_POOL_SIZE; tries++) {
            String next = nextTermId();
            if (!HttpSessionCollector.sessionsByTermId.containsKey(next)) {
                termId = next;
            }
        }
        return generateTermId(session, termId);
    }

    /**
     * Frees the terminal ids whose session is gone.
     *
     * @return the number of terminal ids freed
     */
    public static synchronized int cleanupOrphanedTerminalIds() {
        int count = 0;
        // The ConcurrentHashMap iterator allows removal while iterating, without
        // ConcurrentModificationException.
        for (Map.Entry<String, String> entry : HttpSessionCollector.sessionsByTermId.entrySet()) {
            // An id is orphaned when the session id it maps to is no longer in sessions.
            if (!HttpSessionCollector.sessions.containsKey(entry.getValue())) {
                HttpSessionCollector.sessionsByTermId.remove(entry.getKey());
                HttpSessionCollector.sessionsByTermIdRev.remove(entry.getValue());
                count++;
            }
        }
        return count;
    }

    /**
     * @return how many terminal ids are not held by a session
     */
    public static int getAvailableTerminalIdCount() {
        // With 3 ids held this returns 25974 - 3 = 25971.
        return TERMINAL_ID_POOL_SIZE - HttpSessionCollector.sessionsByTermId.size();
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
        // Returns null also when the id is mapped but its session is gone.
        return HttpSessionCollector.sessions.get(sessId);
    }
    
    public static Map<String,HttpSession> getSessionsByTermid() {
        Map<String, HttpSession> termSessions = new HashMap<>();
        // For an orphaned id the value is null, which HashMap accepts.
        HttpSessionCollector.sessionsByTermId.forEach((termId, sessId) -> termSessions.put(termId, HttpSessionCollector.sessions.get(sessId)));
        return termSessions;
    }
}

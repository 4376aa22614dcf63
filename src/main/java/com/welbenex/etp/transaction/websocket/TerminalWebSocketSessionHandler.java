/*
 * Keeps the open websocket sessions and links terminal ids to sessions in both directions. This
 * lets a server-side sender find the browser that asked for a terminal, and lets a closing session
 * drop its own link.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.websocket.Session;

@ApplicationScoped
public class TerminalWebSocketSessionHandler {

    private List<Session> websocketSessions;
    private Map<String, Session> terminalRequestsByTerminal;
    private Map<Session,String>  terminalRequestsBySession;

    public TerminalWebSocketSessionHandler() {
        websocketSessions = new ArrayList<>();
        terminalRequestsByTerminal = new ConcurrentHashMap<>();
        terminalRequestsBySession = new ConcurrentHashMap<>();
    }

    public void addWebsocketSession(Session s) {
        websocketSessions.add(s);
    }

    public void addTerminalRequest(String t, Session s) {
        terminalRequestsByTerminal.put(t, s);
        terminalRequestsBySession.put(s, t);
    }

    public void removeSession(Session s) {
        websocketSessions.remove(s);
        String t = terminalRequestsBySession.get(s);
        if (t != null) {
            // The two-argument remove deletes the entry only if it still points to this session,
            // so a newer session that claimed the same terminal id keeps its link.
            terminalRequestsByTerminal.remove(t, s);
            terminalRequestsBySession.remove(s);
        }
    }

    //The terminal request may not have arrived yet, so wait up to 5 seconds for it to appear.
    public Session findSession(String terminalId) {
        Session ret=null;
        int count =0;
        // This polls up to 1000 times at 5 ms intervals, about 5 seconds in all, and returns null
        // if no request for the terminal arrives in that time.
        do {
            ret=terminalRequestsByTerminal.get(terminalId);
            if (ret == null) {
                //5ms, 1000 times=5s
                try {
                    Thread.sleep(5L); //sleep 5ms
                } catch (InterruptedException e) {
                    //nothing
                }
            }
        } while ((++count < 1000) && ret==null);
        return ret;
    }
}

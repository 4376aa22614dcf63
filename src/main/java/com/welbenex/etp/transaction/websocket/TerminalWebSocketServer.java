package com.welbenex.etp.transaction.websocket;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.servlet.http.HttpSession;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * This ServerEndpoint lets clients register as a terminal and
 * be told when their session is being asked to get input.
 */
@ApplicationScoped
@ServerEndpoint(value = "/terminalwebsocket", configurator = TerminalWebSocketServer.HttpSessionConfigurator.class)
public class TerminalWebSocketServer {

    private static final String HTTP_SESSION_ID = "httpSessionId";

    private TerminalWebSocketSessionHandler sessionHandler;
    
    @OnOpen
    public void onOpen(Session session) { 
        //Every open is the potential for a new client.
        getSessionHandler().addWebsocketSession(session);
    }
    
    @OnClose
    public void onClose(Session session) {
        getSessionHandler().removeSession(session);
    }
    
    @OnError
    public void onError(Throwable error) {
        Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, error);
    }
    
    //The client sends the terminal id it is requesting to be associated with: one that its HTTP session holds.
    @OnMessage 
    public void onMessage(String message, Session session) {
        String terminalId = message;
        HttpSession owner = HttpSessionCollector.getSessionByTerminalId(terminalId);
        if (owner != null && owner.getId().equals(session.getUserProperties().get(HTTP_SESSION_ID))) {
            getSessionHandler().addTerminalRequest(terminalId, session);
        }
    }
    
    public void sendToTerminal(String terminalId, String transactionId) {
        //Messages take the form "/servlet?transid=tran&scode=SD" where tran = transaction and SD is 
        //used to tell the client that this is for a SCREEN DELIVER operation.
        Session s = getSessionHandler().findSession(terminalId);
        sendToSession(s, "/servlet?transid="+transactionId+"&scode=SD");
    }
    
    /**
    * Sends a text message to the given websocket session.
    * @param session the websocket session.
    * @param message the message to send.
    */
   private void sendToSession(Session session, String message)
   {
      try
      {
         session.getBasicRemote().sendText(message);
      }
      catch (IOException ex)
      {
         Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

    public TerminalWebSocketSessionHandler getSessionHandler() {
        if (sessionHandler == null) {
            sessionHandler = ApplicationContextHelper.getWebsocketSessionHandler();
        }
        return sessionHandler;
    }

    public void setSessionHandler(TerminalWebSocketSessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    /**
     * Keeps the id of the HTTP session that opened the socket, whose terminal ids the socket may ask for.
     */
    public static class HttpSessionConfigurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            HttpSession httpSession = (HttpSession) request.getHttpSession();
            if (httpSession != null) {
                config.getUserProperties().put(HTTP_SESSION_ID, httpSession.getId());
            }
        }
    }
    
    
}

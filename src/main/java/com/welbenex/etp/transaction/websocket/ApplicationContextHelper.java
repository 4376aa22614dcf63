package com.welbenex.etp.transaction.websocket;

/**
 * Hands out the application's single terminal websocket session handler and server, so that code outside the
 * websocket container (the JMS-started LinkMessage) reaches the browsers' sessions that the endpoints registered.
 */
public class ApplicationContextHelper {

    /**
     * Created once when the class loads. Endpoints without their own handler fall back to this
     * one, so every connection shares the same terminal maps.
     */
    private static final TerminalWebSocketSessionHandler sessionHandler = new TerminalWebSocketSessionHandler();

    private static final TerminalWebSocketServer serverInstance = new TerminalWebSocketServer();

    private ApplicationContextHelper() {
    }

    public static TerminalWebSocketSessionHandler getWebsocketSessionHandler() {
        return sessionHandler;
    }

    public static TerminalWebSocketServer getTerminalWebSocketServerInstance() {
        return serverInstance;
    }
}

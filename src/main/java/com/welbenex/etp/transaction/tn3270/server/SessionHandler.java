/*
 * Runs one selector thread for non-blocking sessions and hands ready channels to RequestHandler
 * tasks. Sessions enter through register. Other threads change registrations only by queueing
 * sessions on toRegister or toClose under queueLock and waking the selector, and the loop applies
 * these changes on its own thread. After dispatching a ready key the loop cancels it, so the
 * channel is not selected again until its handler finishes and queues it for re-registration.
 * start must run before any registration, and shutdown closes sessions before stopping the thread
 * and the selector.
 */
package com.welbenex.etp.transaction.tn3270.server;

import com.welbenex.etp.transaction.tn3270.server.terminal.HttpHandler;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionHandler<S extends Session> {

    /**
     * Membership follows Session.equals, which compares remote addresses, so a second session from
     * the same address is not added. Iterating the synchronized set requires holding its lock.
     */
    private Set<S> allSessions = Collections.synchronizedSet(new HashSet<S>());

    private Selector selector;

    private Thread thread;

    /**
     * ArrayDeque is not thread-safe, so both queues are touched only while holding queueLock, in
     * registerAtSelector, unregister and the selector loop.
     */
    private Queue<Session> toRegister = new ArrayDeque<Session>();

    private Queue<Session> toClose = new ArrayDeque<Session>();

    private Object queueLock = new Object();

    /**
     * Volatile so the selector thread sees the false written by shutdown once wakeup returns it
     * from select.
     */
    private volatile boolean shouldRun;

    private static Logger LOG = Logger.getLogger(SessionHandler.class.getName());

    public void register(S session) throws ClosedChannelException {
        // add returns false for a session already present, so only new sessions are queued.
        if (allSessions.add(session)) {
        	registerAtSelector(session);
        }
    }

    /**
     * register the session with the Java Selector
     * 
     * @param session
     */
    void registerAtSelector(Session session) {
        synchronized (queueLock) {
            // The contains check keeps at most one pending entry per remote address. wakeup makes
            // a blocked select return so the loop drains the queue at once.
            if (!toRegister.contains(session)) {
                toRegister.add(session);
                selector.wakeup();
            }
        }
    }

    /**
     * remove the session from the Java NIO Selector
     * @param session
     */
    public void unregister(Session session) {
        // With a valid key, the key is cancelled here and the session is closed later on the
        // selector thread. There, Session.close finds the key invalid and closes the channel
        // itself.
        if (session.cancelKey()) {
            synchronized (queueLock) {
                toClose.add(session);
                selector.wakeup();
            }
        } else {
            // no valid key left, close the session directly
            session.close();
        }
    }

    public void remove(Session session) {
        allSessions.remove(session);
    }

	/**
	 * Opens the selector that registerAtSelector, unregister and Session.register all use, so this
	 * must come first.
	 */
	protected void start() throws IOException {
        shouldRun = true;

        selector = Selector.open();
        thread = new Thread(runner, "Session-Handler");
        thread.start();
    }

    protected Selector getSelector() {
        return selector;
    }

    public int getSessionCount() {
        return allSessions.size();
    }

    public void closeAllSessions() {
        // Iterates a copy because close removes each session from allSessions; terminal sessions
        // get their HttpHandler shut down first.
        for (Session session : getAllSessions()) {
            if (session instanceof TerminalSession) {
                HttpHandler httpHandler = ((TerminalSession) session).getHttpHandler();
                if (httpHandler != null) {
                    httpHandler.shutdown();
                }
            }
            session.close();
        }
    }

    public Iterable<S> getAllSessions() {
        return new ArrayList<S>(allSessions);
    }

    public void shutdown() {
        try {
            // Sessions are closed first so that their queued closes run in the loop's final pass;
            // join waits for that pass before the selector is closed.
            closeAllSessions();
            shouldRun = false;
            selector.wakeup();
            thread.join();
            selector.close();
        } catch (Exception x) {
            LOG.log(Level.WARNING, "shutdown error", x);
        }
    }

    public S getFirstOf(SessionMatcher<S> matcher) {
        // The matcher runs while holding the set's lock, so it should not block on anything that
        // needs allSessions.
        synchronized (allSessions) {
			for (S s : allSessions) {
			    if (matcher.match(s)) {
			        return s;
			    }
			}
        }
        return null;
    }

    public Iterable<S> getAll(SessionMatcher<S> matcher) {
    	List<S> retList = new ArrayList<S>();
    	synchronized (allSessions) {
			for (S s : allSessions) {
			    if (matcher.match(s)) {
			    	retList.add(s);
			    }
			}
		}
    	return retList;
    }

    private Runnable runner = new Runnable() {

        // Sessions whose key was cancelled because their interest ops changed; they are registered
        // again only after selectNow has flushed those keys.
        private List<Session> chgnRegistration = new ArrayList<Session>();

        private Queue<SelectionKey> selectedKeys = new ArrayDeque<SelectionKey>();

        // Runs only under queueLock. Session.register does nothing while a valid key exists, and a
        // registration IOException closes the session.
        private void registerSessions() {
            while (!toRegister.isEmpty()) {
                Session session = toRegister.poll();
                try {
                    // cancel and register later if the interest ops changed
                    if (session.cancelKeyIfInterestChanged()) {
                        LOG.log(Level.FINE, "changing registration of {0}", session.getRemoteAddress());
                        chgnRegistration.add(session);
                    } else {
                        session.register();
                    }
                } catch (IOException x) {
                    LOG.log(Level.WARNING, "unable to register", x);
                    session.close();
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try {
                while (shouldRun) {
                    // The selectNow in the re-registration step may leave keys already selected;
                    // select is skipped then so the loop does not block while channels are ready.
                    if (selector.selectedKeys().isEmpty()) {
                        selector.select();
                    }

                    synchronized (queueLock) {
                        // get the keys from selector
                        selectedKeys.addAll(selector.selectedKeys());
                        selector.selectedKeys().clear();

                        // check keys
                        while (!selectedKeys.isEmpty()) {
                            SelectionKey key = selectedKeys.poll();
                            Session session = (Session) key.attachment();
                            // Keys of closed sessions are dropped here and never registered again.
                            if (key.isValid() && session.isOpen()) {
                                LOG.log(Level.FINE, "channel {0} is ready for i/o",
                                        session.getRemoteAddress());
                                // Flags follow the constructor's order: writable first, then
                                // readable.
                                RequestHandler handler = new RequestHandler((S) session, key.isWritable(), key.isReadable());
                                // avoid that we get this key again next time
                                key.cancel();
                                ThreadPool.getInstance().execute(handler);
                            }
                        }

                        // While stopping, registration is skipped, but the close queue below is
                        // still drained.
                        if (shouldRun) {
                            // register all keys in queue
                            registerSessions();
                            if (!chgnRegistration.isEmpty()) {
                                // flush the cancelled keys before registering again
                                selector.selectNow();
                                toRegister.addAll(chgnRegistration);
                                chgnRegistration.clear();
                                registerSessions();
                            }
                        }
                        while (!toClose.isEmpty()) {
                            toClose.poll().close();
                        }
                    }
                }
            } catch (Exception x) {
                // Any exception ends the loop and the thread, so no session is selected after
                // this.
                LOG.log(Level.SEVERE, "SessionHandler died", x);
            }
        }
    };

    /**
     * Performs the I/O for one selected key and then requests re-registration of its session.
     */
    private class RequestHandler implements Runnable {

        private S session;

        private boolean readAble;

        private boolean writeAble;

        public RequestHandler(S session, boolean writeAble, boolean readAble) {
            this.session = session;
            this.writeAble = writeAble;
            this.readAble = readAble;
        }

        @Override
        public void run() {
            try {
                // Pending data is written only when the key reported writable; Session.send queues
                // any remainder again.
                if (session.isSendQueueNotEmpty()) {
                    if (writeAble) {
                        session.sendFragment();
                    }
                }
                if (readAble) {
                    session.receive();
                }
                // Queues the session so the selector watches it again with OP_READ, plus OP_WRITE
                // while unsent data remains.
                registerAtSelector(session);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "communication error", e);
                // Any failure in sending or receiving closes the session, which removes it and
                // cancels or closes its channel.
                session.close();
            }
        }
    }
}

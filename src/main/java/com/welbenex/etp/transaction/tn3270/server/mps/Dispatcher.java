package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches messages to MpsSessions. The
 * Dispatcher is responsible for sending a message to one idle MpsSession or
 * queing it. MpsSessions that are indicating that they close during the next session
 * idle times are removed.
 */
public class Dispatcher {
    private static Dispatcher instance = new Dispatcher();

    private List<MpsSession> idleSessions = new LinkedList<MpsSession>();
    private List<MpsSession> busySessions = new LinkedList<MpsSession>();
    private List<MpsMessage> waitingMessages = new LinkedList<MpsMessage>();
    private Logger logger;
    private Object lock = new Object();
    private boolean shutdownInProgress;

    public static Dispatcher getInstance() {
        return instance;
    }

    /**
     * Called when an MpsSession terminated this IMS message processing or when
     * this MpsSession is created. If the session wishes to
     * be closed it will be freed otherwise a queued message is assigned.
     * @param session the idle MpsSession
     * @throws MpsSendException if the message cannot be sent to the session
     */
    public void sessionIdle(MpsSession session) throws MpsSendException {
        //this is the only place where we end and release a Session
        //re-initialize it
        if (session.shouldCloseWhenIdle()) {
            session.close();
            return;
        }
        
        session.setGuCalled(false);
	session.setGnCalled(false);
	session.setMsgInserted(false);
	session.setAltMsgInserted(false);
	session.setSpaInserted(false);
	session.setAltSpaInserted(false);
	session.setAltMsgPurged(false);
        MpsMessage msg = null;
        synchronized (lock) {
            markSessionIdle(session);
            if (MPSHandler.getInstance().getMpsMap().get(session.getMpsId()) != session) {
                mpsDisconnected(session); //removed or restarted while it was busy
                return;
            }
            if (!waitingMessages.isEmpty()) {
                int maxcls;
                ListIterator<MpsMessage> i = waitingMessages.listIterator(0);
                while (i.hasNext()) {
                    MpsMessage m = i.next();
                    maxcls = ConfigurationHandler.getInstance().getMaxMps();
                    if (maxcls < 0) { //class is unlimited
                        msg = m;
                        i.remove();
                        break;
                    }
                    if (countRunningTrx(m.getIMSClass(), session.getServerName()) < maxcls) {
                        msg = m; //allowed to go on
                        i.remove();
                        break;
                    }
                }
                if (msg != null) {
                    markSessionBusy(session);
                }
            }
        }
        if (msg != null) {
            //send message to idle session
            msg.setWaitingDuration();
            session.send(msg);
            Thread t = new Thread(session);
            t.setName(session.getMpsId());
            t.start();
            if (getLogger().isLoggable(Level.FINE))
                getLogger().log(Level.FINE, "dispatch " + msg + " to " + session);
        }
    }

    /**
     * Called to dispatch a message to an MpsSession. If an idle session for this message can be found it will be
     * used, otherwise the message is queued (FIFO).
     * @param udmsg the message to dispatch
     */
    public void dispatchMessage(MpsMessage udmsg) throws MpsSendException {
        MpsSession session = null;
        boolean trxLimited = false;
        String sysmsg = null;
        synchronized(lock) {
            int maxcls;
            for (MpsSession s : idleSessions) {
                maxcls = ConfigurationHandler.getInstance().getMaxMps();
                if (maxcls == 0) { //class 0 is allocated on each MPS or it is not allowed at all
                    continue;
                }
                if (maxcls > countRunningTrx(udmsg.getIMSClass(), s.getServerName())) {
                    markSessionBusy(s);
                    session = s;
                    break;
                }
                trxLimited = true;
            }
            if (session == null) {
		short msgclass = udmsg.getIMSClass();
                if (trxLimited || isAnyRunningMPSallowed(msgclass)) {
                    udmsg.setWaitingStart();
                    waitingMessages.add(udmsg);
                    if (getLogger().isLoggable(Level.FINE))
                        getLogger().log(Level.FINE, udmsg + " will be queued. no mps available for class " + msgclass);
                } else {
                    sysmsg = "no mps available for class " + msgclass;
                }
            }
        }

        if (session != null) {
            if (getLogger().isLoggable(Level.FINE))
                getLogger().log(Level.FINE, "send " + udmsg + " to " + session.getServerName());
            session.send(udmsg);
            Thread t = new Thread(session);
            t.setName(session.getMpsId());
            t.start();
        }

        if (sysmsg != null) {
            try {
                udmsg.getSender().sendErrorMsg(sysmsg);
            } catch(SendException e) {
                getLogger().log(Level.WARNING, "can't send sysmsg '" + sysmsg + "to terminal", e);
                udmsg.getSender().close();
            }
            getLogger().log(Level.SEVERE, sysmsg);
        }
    }

    /**
     * Called when an MpsSession disconnects.
     * @param session the disconnecting MpsSession
     */
    void mpsDisconnected(MpsSession session) {
        synchronized(lock) {
            if (!idleSessions.isEmpty()) {
                ListIterator<MpsSession> i = idleSessions.listIterator(0);
                while (i.hasNext()) {
                    if (i.next() == session) {
                        i.remove();
                        return;
                    }
                }
            }
            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> i = busySessions.listIterator(0);
                while (i.hasNext()) {
                    if (i.next() == session) {
                        i.remove();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Called when a TerminalSession is closes. All queued messages are removed,
     * this may cause problems, but without removing them complicated problems can occur.
     * @param session the disconnected TerminalSession
     */
    public void terminalDisconnected(TerminalSession session) {
        List<MpsSession> freedSessionList = new ArrayList<MpsSession>();
        synchronized(lock) {
            if (!waitingMessages.isEmpty()) {
                ListIterator<MpsMessage> i = waitingMessages.listIterator();
                while (i.hasNext()) {
                    MpsMessage tm = i.next();
                    if (tm.getSender() == session && !tm.isPurged()) {
                        i.remove();
                    }
                }
            }
            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> it = busySessions.listIterator(0);
                while (it.hasNext()) {
                    MpsSession s = it.next();
                    if (s.getAssociatedMpsMessageSource() == session) {
                    	it.remove();
                    	freedSessionList.add(s);
                    }
                }
            }
        }

        for (MpsSession s : freedSessionList) {
            s.close();
        }
    }

    /**
     * Prepare a service for shutdown. Sessions to this service will be closed
     * if they are idle or will be closed when idle
     * @param serverName the name of the service
     */
    void closeSessionsWhenIdle(String serverName) {
        closeIdleSessions(serverName, Integer.MAX_VALUE);
    }

    /**
     * Close the number of maxCount sessions. Idle or busy sessions will be included.
     * For the busy sessions it is only indicated that they must close.
     * @param serverName the name of the service
     * @param maxCount the maximum number of sessions to close
     */
    void closeIdleSessions(String serverName, int maxCount) {
        List<MpsSession> s2close = new ArrayList<MpsSession>();

        synchronized(lock) {
            int closeCount = 0;
            for (ListIterator<MpsSession> i = idleSessions.listIterator(); i.hasNext(); ) {
                MpsSession session = i.next();
                if (session.getServerName().equals(serverName)) {
                    i.remove();
                    s2close.add(session);
                    if (++closeCount >= maxCount)
                        break;
                }
            }
            if (closeCount < maxCount) {
                for (ListIterator<MpsSession> i = busySessions.listIterator(); i.hasNext(); ) {
                    MpsSession session = i.next();
                    if (session.getServerName().equals(serverName)) {
                        session.closeWhenIdle();
                        if (++closeCount >= maxCount)
                            break;
                    }
                }
            }
        }

        for (MpsSession session: s2close) {
            session.close(); //idle sessions can be closed immediately
        }
    }

    /**
     * Wait until all MPS sessions are idle.
     */
    public void waitForIdle() {
        synchronized(lock) {
            if (busySessions.size() > 0 || waitingMessages.size() > 0) {
                shutdownInProgress = true;
                try {
                	lock.wait(); //until all MpsSessions are idle
                } catch(InterruptedException e) {}
            }
        }
    }

    /**
     * Number of idle MpsSessions.
     * @return the number idle MpsSessions
     */
    public int getIdleCount() {
        return idleSessions.size();
    }

    /**
     * Number of messages waiting to be sent to an MpsSession.
     * @return the number of messages waiting to be sent to an MpsSession
     */
    public int getWaitingMsgCount() {
        return waitingMessages.size();
    }

    /**
     * Number of busy MpsSessions.
     * @return the number busy MpsSessions
     */
    public int getBusyCount() {
        return busySessions.size();
    }

    private boolean isAnyRunningMPSallowed(int imsclass) {
         synchronized(lock) {
            for (MpsSession s : busySessions) {
		int maxcls = ConfigurationHandler.getInstance().getMaxMps();
                if (maxcls == 0) {
                    continue;
                }
                if (maxcls < 0) {
                    return true; //can be started on any mps --> found the first
                }
                if (countRunningTrx(imsclass, s.getServerName()) < maxcls) {
                    return true; //found the first allowed
                }
            }
        }
        return false;
    }

    /**
     * Counts running transactions for one class
     * @param cls the IMS class
     * @param mpsname the server name of the MpsSessions
     * @return the number of busy sessions running the class on the server
     */
    private int countRunningTrx(int cls, String mpsname) {
        int clsCount = 0;
        synchronized(lock) {
            for (MpsSession session: busySessions) {
                if (session.getCurrentIMSClass() == cls && session.getServerName().equals(mpsname)) {
                    clsCount++;
                }
            }
        }
        return clsCount;
    }

    private void markSessionIdle(MpsSession session) {
        synchronized(lock) {
            if (!busySessions.isEmpty()) {
                ListIterator<MpsSession> i = busySessions.listIterator(0);
                while (i.hasNext()) {
                    if (i.next() == session) {
                        i.remove();
                        break;
                    }
                }
            }

            //make sure that there is no duplicate entry
            for (MpsSession s: idleSessions) {
                if (s == session) {
                    return;
                }
            }
            idleSessions.add(session);

            if (shutdownInProgress && busySessions.size() == 0
            && waitingMessages.size() == 0) {
                lock.notifyAll(); //Dispatcher is idle when all MP-Sessions are idle
            }
        }
    }

    private void markSessionBusy(MpsSession session) {
        synchronized(lock) {
            for (ListIterator<MpsSession> i = idleSessions.listIterator(0); i.hasNext(); ) {
                if (i.next() == session) {
                    i.remove();
                    break;
                }
            }

            ListIterator<MpsSession> i = busySessions.listIterator(0);
            while (i.hasNext()) {
                if (i.next() == session) {
                    return; //already marked as busy, the most of CPU-time this check should return true
                }
            }
            busySessions.add(session);
        }
    }

    /**
     * Return the Information about the session running a transaction
     * @return the information of each busy session
     */
    public List<MPSInfo> getBusySessionInfo(){

	List<MpsSession>l;
	synchronized(lock){
	    l= new ArrayList<>(busySessions);
	}
	List<MPSInfo>li=new ArrayList<>(l.size());
	for(MpsSession lx:l)
	{
	    li.add(lx.getInfo());
	}
	return li;
    }
    
    public int getBusySessionsSize(){
        return busySessions.size();
    }
    
    public int getIdleSessionsSize(){
        return idleSessions.size();
    }
    
    public int getWaitingMessagesSize(){
        return waitingMessages.size();
    }
    
    public List<MpsMessage> getWaitingMessagesCopy(){
            synchronized(lock){
                return new ArrayList<>(waitingMessages);
            }
    }

    
    private Logger getLogger() {
        if (logger == null)
            logger = Logger.getLogger(getClass().getPackage().getName());
        return logger;
    }
}

package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import jakarta.ejb.SessionContext;
import jakarta.servlet.http.HttpSession;
import jakarta.transaction.UserTransaction;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;

/**
 * The environment of one running transaction: its identity, parameters, principal facility, queues and
 * services, and its unit of work.
 */
public interface TransactionEnvironment
{
    /**
     * Unit-of-work steps; the services got through obtainService take part in these.
     */
    void prepare();

    void commit();

    void rollback();

    void abort();

    void end();

    void abend();

    /**
     * Releases what the transaction holds so that the environment can run the next one.
     */
    void cleanse();

    void dump();

    void dump(String text);

    void dump(String module, String text);

    void dump(Throwable throwable);

    String getTransactionId();

    void setTransactionId(String transactionId);

    void setInitialParameters(String initialParameters);

    String getParameter(String key);

    void setParameter(String key, String value);

    Object getObject(String key);

    String getAllEnvironmentKeyValuePairs();

    Environment getEnvironment();

    /**
     * The principal facility carries the next COMMAREA or channel and the XCTL program; see
     * BridgeFacility.
     */
    BridgeFacility getPrincipalFacility();

    UserTransaction getUserTransaction();

    /**
     * properties has the form of a JNDI environment, as the InitialContext constructor takes.
     */
    Context getNamingContext(Hashtable<?, ?> properties);

    HttpSession getHttpSession();

    void setHttpSession(HttpSession session);

    void setEJBObject(Object ejbObject);

    void setSessionContext(SessionContext sessionContext);

    /**
     * @param change 1 when a program is linked to, -1 when it returns, 0 when control is transferred
     */
    void modifyProgramLevel(int change, String programName);

    String getSysId(String sysId);

    /**
     * @return the name under which the resource prefix+name (on the system sysId) is configured, or null
     */
    String getBaseSysidName(String prefix, String sysId, String name);

    boolean exists(String queueName);

    TransactionQueue obtainTransactionQueue(String queueName);

    /**
     * The map type allows lookups and puts from several threads without outside locking.
     */
    ConcurrentHashMap<String, TransactionQueue> getAppTransactionQueues();

    /**
     * @return the task's service of that class, initialized once; the task's syncpoints and end reach it
     */
    <T extends TransactionService> T obtainService(Class<T> type);

    Object getProtocolHandler(String kind, String destination, String defaultProtocol);

    Connection getSqlConnection(String name);

    Object obtainServiceDocument(Object document);

    byte[] getACEE();
}

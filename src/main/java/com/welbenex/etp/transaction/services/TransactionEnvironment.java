package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;
import com.welbenex.etp.transaction.journal.Log4J;
import com.welbenex.etp.transaction.journal.Sysout;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.presentation.HTMLServletEnvironment;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueBase;
import com.welbenex.etp.transaction.queue.TransactionQueueINTRDR;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import jakarta.ejb.SessionContext;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The environment of a running transaction. Queues are kept for the whole application; the environment
 * joins the queues and protocol services that a transaction uses to its unit of work, so that commit,
 * rollback and the end of the transaction reach them.
 */
public class TransactionEnvironment implements com.welbenex.etp.transaction.api.TransactionEnvironment {

	/**
	 * The name under which the application's queues are published in the servlet context.
	 */
	public static final String APP_SCOPED_TRANS_QUEUES = "appScopedTransQueues";

	/**
	 * One map per class loader, shared by every environment, so queues and their items outlive the
	 * transaction that created them; it is concurrent because several transactions reach it at
	 * once.
	 */
	private static final ConcurrentHashMap<String, TransactionQueue> appTransactionQueues = new ConcurrentHashMap<>();

	private final BridgeFacility facility;
	private final Environment environment;
	private final Context namingContext;
	private final UserTransaction userTransaction;
	private final Map<String, String> parameters = new HashMap<>();
	/**
	 * Insertion order is join order, so prepare, commit and rollback reach the queues in the order
	 * they were first obtained; the set makes a queue join only once.
	 */
	private final Set<TransactionQueue> queues = new LinkedHashSet<>();
	/**
	 * Keyed by class name from obtainService, or by "kind.target" from getProtocolHandler, so one
	 * protocol class can serve several destinations.
	 */
	private final Map<String, TransactionService> services = new HashMap<>();
	/**
	 * Keyed by the "sql.<name>." prefix, one connection per name for this transaction.
	 */
	private final Map<String, Connection> connections = new HashMap<>();
	/**
	 * A stack of program names: peek is the program that runs, or null when none was pushed.
	 */
	private final Deque<String> programs = new ArrayDeque<>();
	private String transactionId;
	private String initialParameters;
	private HttpSession httpSession;
	private Object ejbObject;
	private SessionContext sessionContext;

	public TransactionEnvironment(BridgeFacility facility, Environment environment, Context namingContext,
			UserTransaction userTransaction) {
		this.facility = facility;
		this.environment = environment;
		this.namingContext = namingContext;
		this.userTransaction = userTransaction;
		// Only a DefaultBridgeFacility gets JAAS security bound to this environment; any other
		// facility is used as given.
		if (facility instanceof DefaultBridgeFacility) {
			((DefaultBridgeFacility) facility).setUserSecurityInterface(new SecurityJAAS(this));
		}
	}

	/**
	 * Build the environment of a transaction run by the web application itself (start-up programs, ...),
	 * on the deploy properties of the servlet context, and publish the application's queues in that context.
	 */
	public static TransactionEnvironment buildServletTransactionEnvironment(String userid, String transactionId,
			String terminalId, ServletContext context) throws NamingException {
		if (context != null) {
			// The same live map is published, so servlet-side code sees queues as transactions
			// change them.
			context.setAttribute(APP_SCOPED_TRANS_QUEUES, appTransactionQueues);
		}
		return build(userid, transactionId, terminalId, "U");
	}

	/**
	 * Build the environment of a transaction run outside a server, as generated facades do, on the
	 * deploy properties found on the class path.
	 */
	public static TransactionEnvironment buildSimpleTransactionEnvironment(String userid, String transactionId,
			String terminalId) throws NamingException {
		try (InputStream is = TransactionEnvironment.class.getClassLoader().getResourceAsStream("deploy.properties")) {
			// A missing deploy.properties is not an error; the environment then holds whatever
			// HTMLServletEnvironment already has.
			if (is != null) {
				HTMLServletEnvironment.init(is);
			}
		} catch (IOException e) {
			throw new TransactionException(e, "Cannot read deploy.properties", TransactionException.INVREQ);
		}
		// Start code "TD" with a terminal, "U" without one.
		return build(userid, transactionId, terminalId, terminalId == null ? "U" : "TD");
	}

	private static TransactionEnvironment build(String userid, String transactionId, String terminalId,
			String startCode) throws NamingException {
		Environment environment = new HTMLServletEnvironment();
		BridgeFacility facility = new DefaultBridgeFacility((String) environment.get("applid"),
				(String) environment.get("sysid"), userid, transactionId, terminalId, null, startCode);
		// No UserTransaction here, so commit and rollback skip the JTA step.
		TransactionEnvironment env = new TransactionEnvironment(facility, environment, new InitialContext(), null);
		env.setTransactionId(transactionId);
		return env;
	}

	@Override
	public void prepare() {
		for (TransactionQueue queue : queues) {
			queue.prepare();
		}
		for (TransactionService service : services.values()) {
			service.prepare();
		}
	}

	@Override
	public void commit() {
		// Order: queues, services, SQL, then JTA; an exception from any step stops the steps after
		// it.
		for (TransactionQueue queue : queues) {
			queue.commit();
		}
		for (TransactionService service : services.values()) {
			service.commit();
		}
		completeSql(true);
		try {
			// Only an active JTA transaction is committed; any other status is left as it is.
			if (userTransaction != null && userTransaction.getStatus() == Status.STATUS_ACTIVE) {
				userTransaction.commit();
			}
		} catch (Exception e) {
			throw new TransactionException(e);
		}
	}

	@Override
	public void rollback() {
		for (TransactionQueue queue : queues) {
			queue.rollback();
		}
		for (TransactionService service : services.values()) {
			service.rollback();
		}
		completeSql(false);
		try {
			if (userTransaction != null && userTransaction.getStatus() == Status.STATUS_ACTIVE) {
				userTransaction.rollback();
			}
		} catch (Exception e) {
			throw new TransactionException(e);
		}
	}

	@Override
	public void abort() {
		// Back out first; services are told of the abort only after their work is rolled back.
		rollback();
		for (TransactionService service : services.values()) {
			service.abort();
		}
	}

	@Override
	public void end() {
		// Queues are closed but stay in the application map; release only forgets that this
		// transaction joined them.
		for (TransactionQueue queue : queues) {
			queue.end();
			queue.close();
		}
		for (TransactionService service : services.values()) {
			service.end();
		}
		// SQL work is committed before release closes the connections.
		completeSql(true);
		release();
	}

	/**
	 * An abending transaction backs out what it changed in its queues; the queues live on.
	 */
	@Override
	public void abend() {
		for (TransactionQueue queue : queues) {
			queue.rollback();
			queue.close();
		}
		for (TransactionService service : services.values()) {
			service.abend();
		}
		completeSql(false);
		release();
	}

	@Override
	public void cleanse() {
		// Forgets joined queues and the program stack without ending them; services and
		// connections are kept.
		queues.clear();
		programs.clear();
	}

	/**
	 * Commits, or backs out, the work of this transaction's SQL connections; a failed back-out is logged.
	 */
	private void completeSql(boolean commit) {
		for (Connection connection : connections.values()) {
			try {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			} catch (SQLException e) {
				// A failed commit throws and leaves later connections untouched; a failed back-out
				// is only logged, so every other connection is still rolled back.
				if (commit) {
					throw new TransactionException(e, TransactionException.INVREQ, TransactionException.RESP2_SQL_EXCEPTION);
				}
				LogSetup.LOGGER.warning("Cannot roll back the SQL connection: " + e.getMessage());
			}
		}
	}

	private void release() {
		// After this a later obtainTransactionQueue joins and opens the queue again.
		queues.clear();
		services.clear();
		for (Connection connection : connections.values()) {
			try {
				connection.close();
			} catch (SQLException e) {
				LogSetup.LOGGER.warning("Cannot close the SQL connection: " + e.getMessage());
			}
		}
		connections.clear();
	}

	@Override
	public void dump() {
		dump("Transaction: " + transactionId + ", programs: " + programs + ", queues: " + queues.size()
				+ ", services: " + services.keySet());
	}

	@Override
	public void dump(String text) {
		System.err.println(text);
	}

	@Override
	public void dump(String module, String text) {
		System.err.println(module + " " + text);
	}

	/**
	 * A handled abend goes to the terminal's error page; any other exception is dumped with its stack, and
	 * at a browser terminal goes to its error page as the abend of the program that runs.
	 */
	@Override
	public void dump(Throwable throwable) {
		// The session can be shared by concurrent requests, so its attributes are set under its
		// lock.
		if (throwable instanceof HandledTransactionException && httpSession != null) {
			synchronized (httpSession) {
				httpSession.setAttribute("_handle_exception", throwable);
			}
		} else if (throwable != null) {
			throwable.printStackTrace(System.err);
			if (httpSession != null && facility instanceof DefaultBridgeFacility) {
				// Other throwables are wrapped to obtain an abend code and responses; the
				// recursive dump takes the first branch, since the session is set.
				TransactionException abend = throwable instanceof TransactionException ? (TransactionException) throwable
						: new TransactionException(throwable);
				// String.valueOf turns a null message into "null".
				HandledTransactionException handled = new HandledTransactionException(abend.getAbendCode(), String.valueOf(throwable.getMessage()),
						abend.getResponseCode(), programs.peek(), ((DefaultBridgeFacility) facility).getUserId(),
						getParameter("applid"), facility.getCurrentTaskInformation().getTerminalId(), transactionId);
				handled.setResponseCode2(abend.getResponseCode2());
				dump(handled);
			}
		}
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public void setInitialParameters(String initialParameters) {
		this.initialParameters = initialParameters;
	}

	/**
	 * @return a parameter set by the transaction, else the environment's value
	 */
	@Override
	public String getParameter(String key) {
		// A parameter set by the transaction hides the environment's value of the same key.
		String value = parameters.get(key);
		if (value == null && environment != null) {
			Object object = environment.get(key);
			value = object == null ? null : object.toString();
		}
		return value;
	}

	@Override
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public Object getObject(String key) {
		return environment == null ? null : environment.get(key);
	}

	@Override
	public String getAllEnvironmentKeyValuePairs() {
		StringBuilder sb = new StringBuilder(environment == null ? "" : environment.getAllEnvironmentKeyValuePairs());
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// The separator is added only after earlier text: environment "a=1" plus parameter b=2
			// gives "a=1, b=2".
			sb.append(sb.length() > 0 ? ", " : "").append(parameter.getKey()).append('=').append(parameter.getValue());
		}
		return sb.toString();
	}

	@Override
	public Environment getEnvironment() {
		return environment;
	}

	@Override
	public BridgeFacility getPrincipalFacility() {
		return facility;
	}

	@Override
	public UserTransaction getUserTransaction() {
		return userTransaction;
	}

	@Override
	public Context getNamingContext(Hashtable<?, ?> properties) {
		// The shared context is returned only when no properties are given.
		if (properties == null && namingContext != null) {
			return namingContext;
		}
		try {
			return new InitialContext(properties);
		} catch (NamingException e) {
			throw new TransactionException(e, TransactionException.INVREQ, TransactionException.RESP2_NAMING_EXCEPTION);
		}
	}

	@Override
	public HttpSession getHttpSession() {
		return httpSession;
	}

	@Override
	public void setHttpSession(HttpSession httpSession) {
		this.httpSession = httpSession;
	}

	@Override
	public void setEJBObject(Object ejbObject) {
		this.ejbObject = ejbObject;
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}

	@Override
	public void modifyProgramLevel(int change, String programName) {
		// Positive pushes, negative pops, zero replaces the top; poll on an empty stack returns
		// null and does not throw.
		if (change > 0) {
			programs.push(programName);
		} else if (change < 0) {
			programs.poll();
		} else {
			programs.poll();
			programs.push(programName);
		}
	}

	/**
	 * @return the system id when it is this system's (null names this system) or a configured
	 *         {@code sysid.<id>}, else null
	 */
	@Override
	public String getSysId(String sysId) {
		String local = getParameter("sysid");
		// Compared trimmed and ignoring case: with local "SYSA", " sysa " and null both return
		// "SYSA"; remote "B" returns "B" only when "sysid.B" is set.
		if (sysId == null || sysId.trim().equalsIgnoreCase(local)) {
			return local;
		}
		return getParameter("sysid." + sysId.trim()) != null ? sysId.trim() : null;
	}

	/**
	 * @return the name of the resource, prefixed by a remote system id, when {@code prefix + name} is
	 *         configured, else null
	 */
	@Override
	public String getBaseSysidName(String prefix, String sysId, String name) {
		String local = getParameter("sysid");
		// Not trimmed here. Prefix "queue.", sysId "B", name "Q1" checks "queue.B.Q1" and returns
		// "B.Q1"; a local or null sysId checks "queue.Q1".
		String key = (sysId == null || sysId.equalsIgnoreCase(local)) ? name : sysId + "." + name;
		return getParameter(prefix + key) != null ? key : null;
	}

	/**
	 * A queue exists while it holds items: DELETEQ, or the rollback of its first writes, removes it.
	 */
	@Override
	public boolean exists(String queueName) {
		TransactionQueue queue = appTransactionQueues.get(queueName);
		// An empty queue counts as not existing.
		return queue != null && queue.size() > 0;
	}

	/**
	 * The queue of that name, created on first use and joined to this transaction: {@code AUTOGEN_*}
	 * queues and configured ones are kept in memory, a queue configured as {@code intrdr} submits jobs,
	 * one configured with a class name is an instance of that class. A queue without a name is none.
	 */
	@Override
	public TransactionQueue obtainTransactionQueue(String queueName) {
		if (queueName == null) {
			return null;
		}
		TransactionQueue queue = appTransactionQueues.get(queueName);
		// The plain get skips the map's locking when the queue exists; computeIfAbsent makes
		// concurrent first uses share one queue. createQueue runs inside it, so it must not touch
		// appTransactionQueues.
		if (queue == null) {
			queue = appTransactionQueues.computeIfAbsent(queueName, this::createQueue);
		}
		// setEnvironment and open run once per joining transaction, not once per call.
		if (queues.add(queue)) {
			queue.setEnvironment(this);
			queue.open();
		}
		return queue;
	}

	private TransactionQueue createQueue(String queueName) {
		// AUTOGEN_ queues never read configuration.
		String config = queueName.startsWith("AUTOGEN_") ? null : getParameter("queue." + queueName);
		if (config == null || config.isBlank() || config.equalsIgnoreCase("main") || config.equalsIgnoreCase("auxiliary")) {
			return new TransactionQueueBase();
		}
		// The configuration is compared lower-cased; the text after the first colon, trimmed, is
		// passed on, or null when there is no colon.
		if (config.toLowerCase().startsWith(TransactionQueueINTRDR.DEFAULT_SESSION)) {
			int colon = config.indexOf(':');
			return new TransactionQueueINTRDR(colon < 0 ? null : config.substring(colon + 1).trim(), this);
		}
		try {
			// The class needs a no-argument constructor and must be a TransactionQueue; on failure
			// computeIfAbsent stores nothing, so the next call tries again.
			return (TransactionQueue) Class.forName(config.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new TransactionException(e, "Queue " + queueName + " has an unknown class " + config, TransactionException.INVREQ);
		}
	}

	@Override
	public ConcurrentHashMap<String, TransactionQueue> getAppTransactionQueues() {
		return appTransactionQueues;
	}

	/**
	 * The task's service of that class, made and initialized on first use; it joins this transaction.
	 */
	@Override
	public <T extends TransactionService> T obtainService(Class<T> type) {
		TransactionService service = services.get(type.getName());
		if (service == null) {
			try {
				service = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new TransactionException(e, "No service " + type.getName(), TransactionException.INVREQ);
			}
			// initialize runs before the service is stored: if it throws, the next call makes a
			// new instance.
			service.initialize(this);
			services.put(type.getName(), service);
		}
		return type.cast(service);
	}

	/**
	 * The service of a kind (e.g. journal) for a destination {@code protocol:reference}: the class named by
	 * {@code <kind>.protocol.<protocol>}, or the built-in {@code log4j} and {@code sysout} journals. It joins
	 * this transaction.
	 *
	 * @return the service, or null when the protocol has none
	 */
	@Override
	public Object getProtocolHandler(String kind, String destination, String defaultProtocol) {
		// A destination without a colon takes defaultProtocol in front, which must then end with
		// ':': "log4j:" and "APP" give "log4j:APP".
		String target = destination.indexOf(':') >= 0 ? destination : defaultProtocol + destination;
		String protocol = target.substring(0, target.indexOf(':')).toLowerCase();
		String reference = target.substring(target.indexOf(':') + 1);
		// The key keeps the reference, so "journal.log4j:APP" and "journal.log4j:OPS" are separate
		// services.
		String key = kind + "." + target;
		TransactionService service = services.get(key);
		if (service != null) {
			return service;
		}
		// A configured class takes precedence over the built-in journals.
		String className = getParameter(kind + ".protocol." + protocol);
		if (className == null && "journal".equals(kind) && "log4j".equals(protocol)) {
			className = Log4J.class.getName();
		} else if (className == null && "journal".equals(kind) && "sysout".equals(protocol)) {
			className = Sysout.class.getName();
		}
		if (className == null) {
			return null;
		}
		try {
			service = (TransactionService) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new TransactionException(e, "No " + kind + " protocol " + protocol, TransactionException.INVREQ);
		}
		// An empty reference leaves the journal's own default.
		if (service instanceof JournalProtocol && !reference.isEmpty()) {
			((JournalProtocol) service).setReference(reference);
		}
		service.initialize(this);
		services.put(key, service);
		return service;
	}

	/**
	 * A JDBC connection of this transaction, from {@code sql.<name>.url}, {@code .user}, {@code .password}
	 * (name {@code default} when null), committed by SYNCPOINT and the end of the transaction, backed out by
	 * ROLLBACK and abends, closed when the transaction ends.
	 */
	@Override
	public Connection getSqlConnection(String name) {
		// A null name gives "sql.default.", read as "sql.default.url", "sql.default.user" and so
		// on.
		String prefix = "sql." + (name == null ? "default" : name) + ".";
		Connection connection = connections.get(prefix);
		if (connection == null) {
			try {
				String driver = getParameter(prefix + "driver");
				if (driver != null) {
					// Loading the driver class lets it register with DriverManager.
					Class.forName(driver);
				}
				connection = DriverManager.getConnection(getParameter(prefix + "url"), getParameter(prefix + "user"),
						getParameter(prefix + "password"));
				// Auto-commit is off so that completeSql alone decides commit or back-out.
				connection.setAutoCommit(false);
			} catch (SQLException | ClassNotFoundException e) {
				throw new TransactionException(e, TransactionException.INVREQ, TransactionException.RESP2_SQL_EXCEPTION);
			}
			connections.put(prefix, connection);
		}
		return connection;
	}

	/**
	 * The DOCUMENT service: no DOCUMENT command creates a document here, so no token names one.
	 */
	@Override
	public Object obtainServiceDocument(Object document) {
		return (Document) docToken -> null;
	}

	/**
	 * @return the user's security environment element: none without an external security manager
	 */
	@Override
	public byte[] getACEE() {
		return null;
	}
}

/*
 * Serves a browser terminal. Each request marks its session in use, then reuses or builds the
 * terminal's presenter, facility, servlet environment and program manager. It runs transactions
 * through the program manager in a loop, flushing the screen after each one that leaves no handled
 * abend. GET hands over only the old session's terminal id, while POST continues the current
 * session. The JNDI context made in init supplies each UserTransaction and the task counter, and
 * may be null. A failure while building or running prints the stack trace as HTML and ends the
 * session.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.presentation.html.HTMLFormRequest;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalInfo;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommContainer;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.services.NationalLanguage;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.transaction.UserTransaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Runs the transactions of a browser terminal: {@code servlet?transid=XXXX[&commarea=][&channelname=&containername=
 * &containerdata=][&scode=][&syncOnReturn=]} starts one (GET starts afresh), a POST of the screen (the fields,
 * DFH_CURSOR and the DFH_* key) runs the transaction the last one named (RETURN TRANSID), and the screen its
 * programs sent is the answer. The presenter, terminal facility, environment and program manager of a terminal
 * live in its HTTP session, which ends with a transaction that names no next one. An unhandled abend goes
 * to {@code terminal?error=yes}.
 */
public abstract class HTMLServletMT extends HTMLServletCommon {

	private static final long serialVersionUID = 1L;
	/**
	 * Session attribute name: whenever a transaction leaves any value under it, the request
	 * redirects to the error page instead of flushing the screen.
	 */
	public static final String HANDLE_EXCEPTION = "_handle_exception";
	/**
	 * The value stored as SESSION_IN_USE in every session; only whether that attribute is present
	 * is ever tested.
	 */
	private static final Object sessionLockObject = new Object();

	/**
	 * Null when the InitialContext could not be made; then no UserTransaction is looked up and the
	 * task counter gets a null context. Transient, so it is not serialized with the servlet.
	 */
	private transient Context initialContext;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		try {
			this.initialContext = new InitialContext();
		} catch (NamingException e) {
			// A naming failure does not stop the servlet; requests still run without JNDI.
			this.initialContext = null;
		}
	}

	@Override
	public void destroy() {
		if (initialContext != null) {
			try {
				// Close errors are ignored; the field is cleared either way, so a later destroy
				// does nothing.
				initialContext.close();
			} catch (NamingException e) {
			}
			initialContext = null;
		}
	}

	// an exception's stack trace as HTML
	private static String printStackTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		t.printStackTrace(new PrintWriter(stringWriter));
		// & is escaped before < and > so the entities they produce are not escaped again, and \r\n
		// is replaced before \r and \n so one CRLF gives one break, not two.
		String result = stringWriter.toString().trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
		// The first token, up to the first space or the first break if that comes earlier, is put
		// in italics. For "java.lang.NullPointerException<br/>\tat ..." it stops at the break; for
		// "java.lang.IllegalStateException: boom<br/>..." it stops at the space after the colon.
		// With no space at all, index stays -1 and the text comes back without italics.
		int index = result.indexOf(' ');
		int breakIndex = result.indexOf("<br/>");
		if (breakIndex >= 0 && breakIndex < index) {
			index = breakIndex;
		}
		return index > 0 ? "<i>" + result.substring(0, index) + "</i>" + result.substring(index) : result;
	}

	private static char getNatLang(HttpServletRequest request) {
		Locale locale = request.getLocale();
		String suffix = locale == null ? null : NationalLanguage.suffix(locale.toString());
		// '\0' means no one-letter suffix came from the locale; the caller then falls back to the
		// natlang setting.
		return suffix == null || suffix.length() != 1 ? '\0' : suffix.charAt(0);
	}

	private static String getLanguage(HttpServletRequest request) {
		Locale locale = request.getLocale();
		// Null when there is no locale or NationalLanguage.transaction gives none; the caller then
		// falls back to the language setting.
		return locale == null ? null : NationalLanguage.transaction(locale.toString());
	}

	private static byte[] getTermCode() {
		// Two bytes passed to the facility as its terminal code: a fixed terminal type followed by
		// a fixed model.
		final byte DEFAULT_TERMINAL = (byte) 0xFF;
		final byte DEFAULT_MODEL = (byte) 0x00;
		return new byte[] { DEFAULT_TERMINAL, DEFAULT_MODEL };
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// a GET starts a new terminal facility: the session of the last one ends, its terminal id stays
		HttpSession session = request.getSession(false);
		String existingTermId = null;
		if (session != null) {
			// Read before invalidate, since the attributes are gone afterwards.
			existingTermId = (String) session.getAttribute(EXISTING_TERMID);
			session.invalidate();
		}
		run(request, response, existingTermId);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Null makes doPost2 take the terminal id from the current session.
		run(request, response, null);
	}

	private void run(HttpServletRequest request, HttpServletResponse response, String existingTermId)
			throws ServletException, IOException {
		try {
			doPost2(request, response, existingTermId);
		} catch (ServletException | IOException e) {
			LogSetup.LOGGER.log(java.util.logging.Level.SEVERE, "HTMLServlet", e);
			throw e;
		} catch (Throwable t) {
			LogSetup.LOGGER.log(java.util.logging.Level.SEVERE, "HTMLServlet", t);
		}
	}

	protected void doPost2(HttpServletRequest request, HttpServletResponse response, String existingTermIdLocal)
			throws ServletException, IOException {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("ContextPath=" + request.getContextPath());
		}
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		// These headers keep the browser from showing a cached screen; an Expires of 0 is a date
		// in the past.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0L);
		HttpSession session = request.getSession(true);
		// On POST the terminal id comes from this session; on GET the new session has none, so the
		// value from the old session is used.
		if (existingTermIdLocal == null) {
			existingTermIdLocal = (String) session.getAttribute(EXISTING_TERMID);
		}
		// Check and set happen in one synchronized block, so two concurrent requests of a session
		// cannot both pass; the second gets 409 and runs nothing. Every later exit must remove the
		// mark or invalidate the session.
		synchronized (session) {
			if (session.getAttribute(SESSION_IN_USE) != null) {
				response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
				return;
			}
			session.setAttribute(SESSION_IN_USE, sessionLockObject);
		}
		HTMLFormPresenter presenter = null;
		HTMLServletEnvironment servletEnvironment = null;
		ProgramManager programManager = null;
		DefaultTerminalBridgeFacility facility = (DefaultTerminalBridgeFacility) session.getAttribute(FACILITY_OBJECT);
		if (facility != null) {
			// The last transaction named no next one. The mark is removed before invalidating, and
			// the new session must take the mark again before any setup.
			if (facility.getNextTransactionId() == null) {
				// the last transaction named no next one: a new terminal facility in a new session
				facility = null;
				synchronized (session) {
					session.removeAttribute(SESSION_IN_USE);
					session.invalidate();
				}
				session = request.getSession(true);
				synchronized (session) {
					if (session.getAttribute(SESSION_IN_USE) != null) {
						response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
						return;
					}
					session.setAttribute(SESSION_IN_USE, sessionLockObject);
				}
			} else {
				presenter = (HTMLFormPresenter) session.getAttribute(HTML_PRESENTER);
				// The stored objects are rebound to this request and response; the form action is
				// encoded again because encodeURL can add the session id to the URL.
				presenter.updateServletResponseObject(response);
				presenter.getFormProducer().updatePostAction(response.encodeURL(request.getRequestURL().toString()));
				servletEnvironment = (HTMLServletEnvironment) session.getAttribute(SERVLET_ENV);
				servletEnvironment.update(request, response);
				programManager = (ProgramManager) session.getAttribute(PROGRAM_MGR);
			}
		}
		// This is the first request of a session, or the facility was dropped above, so everything
		// is built and stored in the session.
		if (facility == null) {
			try {
				boolean isTrace = false;
				boolean traceToHTML = true;
				BasicFormSetBundleInfoProducer bundleProducer = new BasicFormSetBundleInfoProducer();
				HTMLFormProducer formProducer = new HTMLFormProducer(bundleProducer, response.encodeURL(request.getRequestURL().toString()));
				presenter = new HTMLFormPresenter(formProducer, traceToHTML);
				presenter.updateServletResponseObject(response);
				servletEnvironment = new HTMLServletEnvironment(servletConfig, request, response);
				String uctran = (String) servletEnvironment.get("uctran");
				// Only "yes" or "true", in any case, turn upper case translation on; a missing
				// setting leaves it off.
				boolean isUpperCaseTranslation = "yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran);
				BMSController controller = new BMSController(presenter, isUpperCaseTranslation, isTrace);
				String applId = (String) servletEnvironment.get("applid");
				String sysId = (String) servletEnvironment.get("sysid");
				String userId = getUserId(request, response);
				// User id fallback: the value getUserId gives, else the dfltuser setting, else
				// CICSUSER.
				if (userId == null) {
					userId = (String) servletEnvironment.get("dfltuser");
					if (userId == null) {
						userId = "CICSUSER";
					}
				}
				String transId = "init";
				String transIdOverride = request.getParameter("transid");
				CommArea commArea = null;
				// Without a transid parameter the path info names the transaction: "/MENU" gives
				// "MENU", while a bare "/" gives an empty id that fails the length check below.
				if (transIdOverride == null && request.getPathInfo() != null) {
					transIdOverride = request.getPathInfo().substring(1);
				}
				// Only ids of one to four characters are accepted, cased by the uctran setting, so
				// "menu" becomes "MENU" with translation on. Otherwise "init" runs and the
				// commarea parameter is ignored.
				if (transIdOverride != null && transIdOverride.length() >= 1 && transIdOverride.length() <= 4) {
					transId = isUpperCaseTranslation ? transIdOverride.toUpperCase() : transIdOverride.toLowerCase();
					String commAreaString = request.getParameter("commarea");
					if (commAreaString != null && commAreaString.length() > 0) {
						// Takes the parameter's bytes in the platform default charset; an empty
						// commarea parameter leaves no COMMAREA.
						commArea = new CommArea(commAreaString.getBytes());
					}
				}
				CommChannel commChannel = null;
				String channelName = request.getParameter("channelname");
				// The channel does not depend on a valid transid; it is made even when the
				// container name or data is empty, and then holds no container.
				if (channelName != null && channelName.length() > 0) {
					commChannel = new CommChannel(channelName);
					String containerName = request.getParameter("containername");
					String containerData = request.getParameter("containerdata");
					if (containerName != null && containerName.length() > 0 && containerData != null && containerData.length() > 0) {
						CommContainer commContainer = new CommContainer(containerName);
						commContainer.setContents(containerData.getBytes());
						commChannel.put(commContainer);
					}
				}
				// national language: from the request locale, else the "natlang" setting, else 'E'
				char natlang = getNatLang(request);
				if (natlang == '\0') {
					String natlangText = (String) servletEnvironment.get("natlang");
					// The setting counts only when it is exactly one character long.
					natlang = natlangText != null && natlangText.length() == 1 ? natlangText.charAt(0) : 'E';
				}
				// transaction language: from the request locale, else the "language" setting, else "ENU"
				String language = getLanguage(request);
				if (language == null) {
					language = (String) servletEnvironment.get("language");
					if (language == null) {
						language = "ENU";
					}
				}
				// The same existing terminal id also selects the data
				// RetrieveDataHolder.retrieveData hands to the facility below.
				String termId = generateTermId(session, existingTermIdLocal, null);
				presenter.setTerminalId(termId);
				String startCode = request.getParameter("scode");
				if (startCode == null) {
					// With no scode parameter the task starts as terminal input.
					startCode = "TD";
				}
				int FCI = 1;
				facility = new DefaultTerminalBridgeFacility(applId, sysId, termId, userId, transId, null, RetrieveDataHolder.retrieveData(existingTermIdLocal),
						startCode, FCI, getTermCode(), controller);
				((DefaultTerminalInfo) facility.getTerminalInformation()).setLanguageInUse(language);
				((DefaultTerminalInfo) facility.getTerminalInformation()).setNationalLanguageInUse(natlang);
				// Named as not immediate, yet it still runs in this request, because the do-while
				// body runs once before its condition is tested.
				facility.setNextTransactionId(transId, false);
				// the COMMAREA and channel go to the first link
				facility.setNextCommArea(commArea);
				facility.setNextCommChannel(commChannel);
				programManager = new ProgramManager();
				session.setAttribute(HTML_PRESENTER, presenter);
				session.setAttribute(FACILITY_OBJECT, facility);
				session.setAttribute(SERVLET_ENV, servletEnvironment);
				// Stored so that later POSTs of the session find the same objects and continue.
				session.setAttribute(PROGRAM_MGR, programManager);
			} catch (Throwable t) {
				// On a setup failure the trace becomes the page, and the session, with its in-use
				// mark, is dropped.
				response.getWriter().println(printStackTrace(t));
				session.invalidate();
				return;
			}
		}
		try {
			// The posted fields reach the presenter once, before the loop, so transactions started
			// immediately in the same request see the same form request.
			FormRequest formRequest = new HTMLFormRequest(request);
			presenter.updateFormRequest(formRequest);
			// At least one transaction runs per request; more run only while the last one named
			// its next transaction as immediate.
			do {
				String nextTransactionId = facility.getNextTransactionId();
				// nextTransactionId is never null here: the facility either came with one or was
				// just given one, and the loop repeats only on a non-null id. A per-transaction
				// setting overrides the controller's translation; without one the previous setting
				// stays.
				String uctran = (String) servletEnvironment.get("transaction." + nextTransactionId.toLowerCase() + ".uctran");
				if (uctran != null) {
					facility.getController().setUpperCaseTranslationOnTransaction("yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran));
				}
				CommArea commArea = facility.getNextCommArea();
				CommChannel commChannel = facility.getNextCommChannel();
				// The pending id, COMMAREA and channel are taken and cleared before the link, so
				// afterwards only what the running program names (RETURN TRANSID) is pending. If
				// it names nothing, the loop ends and so does the session.
				facility.setNextTransactionId(null, false);
				facility.setNextCommArea(null);
				facility.setNextCommChannel(null);
				UserTransaction userTransaction = null;
				if (initialContext != null) {
					try {
						// Looked up anew for each transaction; a naming failure leaves it null.
						userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
					} catch (NamingException e) {
					}
				}
				// An undefined transaction or program throws TransactionException here, which the
				// catch below turns into a trace page.
				Program nextTransaction = programManager.getTransaction(nextTransactionId, servletEnvironment, facility, initialContext, userTransaction);
				((DefaultTaskInfo) facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
				((DefaultTaskInfo) facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());
				facility.updateValuesBeforeTransaction(formRequest);
				nextTransaction.getTransactionEnvironment().setHttpSession(session);
				String syncOnReturn = request.getParameter("syncOnReturn");
				// True when the parameter is absent, empty or "true" in any case; "no" or "1" give
				// false. The same request value applies to every transaction of the loop.
				nextTransaction.link(commArea, commChannel, syncOnReturn == null || syncOnReturn.equals("") || Boolean.parseBoolean(syncOnReturn));
				// A handled abend redirects to the error page: the mark is released and the screen
				// is not flushed, but the session and facility stay.
				if (checkHandleException(session, response)) {
					synchronized (session) {
						session.removeAttribute(SESSION_IN_USE);
					}
					return;
				}
				// Sends the screen the programs built during this transaction.
				presenter.flush();
			} while (facility.getNextTransactionId() != null && facility.isNextTransactionImmediate());
		} catch (Throwable t) {
			// Any failure while running ends the session; the next request starts a new terminal
			// facility.
			response.getWriter().println(printStackTrace(t));
			session.invalidate();
			return;
		}
		// Released here only after the loop finished normally.
		synchronized (session) {
			session.removeAttribute(SESSION_IN_USE);
		}
		// With no next transaction the session ends, so the next request builds a new facility.
		if (facility.getNextTransactionId() == null) {
			session.invalidate();
		}
	}

	// an abend the transaction left in the session goes to the terminal's error page
	private boolean checkHandleException(HttpSession session, HttpServletResponse response) throws IOException {
		// Only the presence of the attribute is tested; it is left in the session.
		if (session.getAttribute(HANDLE_EXCEPTION) == null) {
			return false;
		}
		response.sendRedirect("terminal?error=yes");
		return true;
	}

}

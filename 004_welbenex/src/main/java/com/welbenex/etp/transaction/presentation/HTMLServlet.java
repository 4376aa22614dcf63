/*
 * Runs a terminal bridge conversation over HTTP, rendering each screen as an HTML form. Each HTTP
 * session holds four objects under fixed attribute names: a facility, an HTML form presenter, a
 * servlet environment and a program manager. A GET invalidates any current session and passes its
 * stored term id and retrieve data through request attributes into the POST path. doPost2 marks
 * the session as in use so that a concurrent request gets a conflict error. It then builds a new
 * facility from request parameters and environment settings, or reuses the stored one, and links
 * transactions for as long as the program asks for an immediate next one. The session is
 * invalidated once no next transaction remains, and failures are written into the response as an
 * HTML-escaped stack trace.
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
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommContainer;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.services.NationalLanguage;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.Principal;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

@SuppressWarnings("serial")
public class HTMLServlet extends HttpServlet
        implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final transient String PGM = "HTMLServlet";
    public static final transient String FACILITY_OBJECT = "_facility_object";
    private static final transient String HTML_PRESENTER = "_html_presenter";
    private static final transient String SERVLET_ENV = "_servlet_env";
    private static final transient String PROGRAM_MGR = "_program_mgr";
    private static final transient String SESSION_IN_USE = "_session_in_use";    // this session is already in active use - illegal attempt

    public static final transient String EXISTING_TERMID = "_existing_term_id";    // term id kept in the session so saved retrieve data can be looked up later
    /**
     * Marker stored under SESSION_IN_USE; only whether the attribute is present is checked, so any
     * non-null value would serve.
     */
    private static final transient Object sessionLockObject = new Object();
    private static final transient String RETRIEVE_DATA = "_retrieve_data";
    /**
     * When any value is stored under this session attribute, checkHandleException redirects
     * instead of flushing the screen.
     */
    public static final String HANDLE_EXCEPTION = "_handle_exception";

    private ServletConfig servletConfig;
    /**
     * Created in init and left null if the InitialContext constructor throws; doPost2 uses it for
     * the UserTransaction, program and task-counter lookups.
     */
    private Context initialContext;

    //-----------------------------------------------------------------
    // format an exception's stack trace as HTML
    //-----------------------------------------------------------------
    private String printStackTrace(Throwable t)
    {
        // Fallback text, returned unchanged only when closing the writer throws an IOException.
        String result = "Error in Presentation Manager.";
        try
        {
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            result = stringWriter.toString();
            if (result == null)
            {
                return null;
            }
            // The ampersand is escaped first so that the entities added for angle brackets are not
            // escaped a second time.
            result = result.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            stringWriter.close();
            int index = -1;
            String BREAK = "<br/>";
            String lineSep = System.getProperty("line.separator");
            // The platform separator is replaced first, then CRLF before the lone LF and CR, so
            // one CRLF becomes a single break rather than two.
            result = replace(result, lineSep, "<br/>");
            result = replace(result, "\r\n", "<br/>");
            result = replace(result, "\n", "<br/>");
            result = replace(result, "\r", "<br/>");
            // The italic prefix ends at the first space, or earlier at the first break. For
            // example, "java.lang.IllegalStateException: boom" gives an italic
            // "java.lang.IllegalStateException:" followed by the rest.
            index = result.indexOf(' ');
            int breakIndex = result.indexOf("<br/>");
            if (breakIndex >= 0 && breakIndex < index)
            {
                index = breakIndex;
            }
            // The index stays -1 when the text has no space, and then no italics are added even if
            // a break exists.
            if (index > 0)
            {
                String left = "";
                String right = "";
                try
                {
                    left = result.substring(0, index);
                }
                catch (Exception e)
                {
                }
                try
                {
                    right = result.substring(index);
                }
                catch (Exception e)
                {
                }
                result = "<i>" + left + "</i>" + right;
            }
        }
        catch (IOException e)
        {
        }
        return result;
    }

    // replaces every occurrence of from with to
    private String replace(String result, String from, String to)
    {
        // Starting at -1 makes the first search begin at position 0.
        int index = -1;
        while (true)
        {
            // Each later search starts just past the inserted text, so a replacement that contains
            // from is not matched again.
            index = result.indexOf(from, index + 1);
            if (index < 0)
            {
                return result;
            }
            String left = "";
            String right = "";
            try
            {
                // A match at position 0 leaves left empty.
                if (index > 0)
                {
                    left = result.substring(0, index);
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                // A match at the very end gives an empty right part.
                right = result.substring(index + from.length());
            }
            catch (Exception e)
            {
            }
            result = left + to + right;
            index += to.length();
        }
    }

    private void dumpException(Throwable t,
            PrintWriter writer)
    {
        writer.println(printStackTrace(t));
    }

    /**
     * Prefers the authenticated principal's name, then the remote user; it returns null when
     * neither is set, and the caller then falls back to the dfltuser setting.
     */
    private String getUserId(HttpServletRequest request)
    {
        String userId = null;
        Principal p = request.getUserPrincipal();
        if (p != null)
        {
            userId = p.getName();
        }
        if (userId == null)
        {
            userId = request.getRemoteUser();
        }
        return userId;
    }

    /**
     * '\0' means "no language": it is returned when there is no locale or when the mapped suffix
     * is not exactly one character. The caller then uses the natlang setting or 'E'.
     */
    private char getNatLang(HttpServletRequest request)
    {
        Locale locale = request.getLocale();
        if (locale == null)
        {
            return '\0';
        }
        String suffix = NationalLanguage.suffix(locale.toString());
        if (suffix == null || suffix.length() != 1)
        {
            return '\0';
        }
        return suffix.charAt(0);
    }

    /**
     * Returns null when the request has no locale, or whatever null NationalLanguage.transaction
     * returns; doPost2 treats null as absent and falls back to the language setting, then "ENU".
     */
    private String getLanguage(HttpServletRequest request)
    {
        Locale locale = request.getLocale();
        if (locale == null)
        {
            return null;
        }
        String language = NationalLanguage.transaction(locale.toString());
        return language;
    }

    /**
     * Public and static so other code can assign a term id for a session; the stored id is what a
     * later GET reads to fetch retrieve data.
     */
    public static String generateTermId(HttpSession session, String termIdIfExists)
    {
        String termId = termIdIfExists;
        termId = HttpSessionCollector.generateTermId(session, termIdIfExists);	// if no termIdIfExists then assign one not in use
        //
        // we must save the termId in the session so read them at retrieveData-time
        //
        session.setAttribute(EXISTING_TERMID, termId);

        return termId;
    }

    /**
     * Builds a fresh two-byte array on each call, with 0xFF in the first byte and 0x00 in the
     * second, for the facility constructor.
     */
    private byte[] getTermCode()
    {
        byte result[] = new byte[2];
        final byte DEFAULT_TERMINAL = (byte) 0xFF;
        final byte DEFAULT_MODEL = (byte) 0x00;
        result[0] = DEFAULT_TERMINAL;
        result[1] = DEFAULT_MODEL;
        return result;
    }

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("Hello. ");
        }

        // see if this get() followed with a session that we will invalidate - that traced terminal facility is never used again!
        HttpSession session = request.getSession(false);
        String existingTermId = null;
        TaskRetrieveData[] retrieveData = null;
        if (session != null)
        {
            existingTermId = (String) session.getAttribute(EXISTING_TERMID);
            // The retrieve data must be read before the session is invalidated, because attributes
            // are no longer reachable afterwards.
            retrieveData = RetrieveDataHolder.retrieveData(existingTermId);
            session.invalidate();
            session = null;
        }
        // The session is gone, so the old term id and retrieve data travel to doPost2 as request
        // attributes; on a direct POST both attributes are null.
        request.setAttribute(EXISTING_TERMID, existingTermId);
        request.setAttribute(RETRIEVE_DATA, retrieveData);
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        final String func = "HTMLServlet.doPost(): ";
        try
        {
            doPost2(request, response);
        }
        catch (ServletException se)
        {
            System.err.println("HTMLServlet.doPost(): catch (ServletException se). ");
            se.printStackTrace();
            // The original exception is kept as the cause of the new one.
            throw new ServletException(se);
        }
        catch (IOException ioe)
        {
            System.err.println("HTMLServlet.doPost(): catch (IOException ioe). ");
            ioe.printStackTrace();
            // The original IOException is printed above but not attached to the new one.
            throw new IOException();
        }
        catch (Throwable t)
        {
            System.err.println("HTMLServlet.doPost(): catch (Throwable t). ");
            // Any other Throwable is printed to standard error and not rethrown, so the container
            // sees a normal return.
            t.printStackTrace();
        }
    }

    protected void doPost2(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        final String func = "HTMLServlet.doPost2(): ";
        String existingTermIdLocal = (String) request.getAttribute(EXISTING_TERMID);
        TaskRetrieveData retrieveDataLocal[] = (TaskRetrieveData[]) request.getAttribute(RETRIEVE_DATA);
        // Logging is set up lazily on the first request once either logging flag is on and no
        // setup has happened yet.
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup())
        {
            System.out.println(func + "Start log.");
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }

        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("ContextPath=" + request.getContextPath());
        }

        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.logp(Level.FINER, "My HTMLServlet", "doPost()", "my msg");
        }
        // The no-cache headers and the past Expires date make the browser fetch every screen
        // fresh, since each response reflects terminal state.
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0L);
        HttpSession session = request.getSession(true);
        // Falls back to the id stored by generateTermId in this session when the GET path did not
        // supply one.
        if (existingTermIdLocal == null)
        {
            existingTermIdLocal = (String) session.getAttribute(EXISTING_TERMID);
        }
        // The check and the set happen under one lock, so two requests on the same session cannot
        // both pass. The loser gets 409 Conflict and does no work.
        synchronized (session)
        {
            Object check = session.getAttribute(SESSION_IN_USE);
            if (check != null)
            {
                response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
                return;
            }
            session.setAttribute(SESSION_IN_USE, sessionLockObject);
        }
        HTMLFormPresenter presenter = null;
        HTMLServletEnvironment servletEnvironment = null;
        ProgramManager programManager = null;
        DefaultTerminalBridgeFacility facility;
        facility = (DefaultTerminalBridgeFacility) session.getAttribute(FACILITY_OBJECT);
        if (facility != null)
        {
            // A stored facility with no next transaction means the previous conversation ended.
            // The marker is released, the session discarded, and a fresh session claimed under the
            // same in-use rule.
            if (facility.getNextTransactionId() == null)
            {
                // so we can start a new Terminal Bridge. First invalidate the existing session and get a new one!
                facility = null;
                synchronized (session)
                {
                    session.removeAttribute(SESSION_IN_USE);
                    session.invalidate();
                }
                session = request.getSession(true);
                synchronized (session)
                {
                    Object check = session.getAttribute(SESSION_IN_USE);
                    if (check == null)
                    {
                        session.setAttribute(SESSION_IN_USE, sessionLockObject);
                    }
                    else
                    {
                        response.sendError(HttpServletResponse.SC_CONFLICT, "Session already in use");
                        return;
                    }
                }
            }
            else
            {
                // A continuing conversation reuses the stored objects, but they are rebound to
                // this request and response, because they still refer to the ones from the
                // previous request.
                presenter = (HTMLFormPresenter) session.getAttribute(HTML_PRESENTER);
                presenter.updateServletResponseObject(response);
                ((HTMLFormProducer) presenter.getFormProducer()).updatePostAction(response.encodeURL(request.getRequestURL().toString()));
                servletEnvironment = (HTMLServletEnvironment) session.getAttribute(SERVLET_ENV);
                servletEnvironment.update(request, response);
                programManager = (ProgramManager) session.getAttribute(PROGRAM_MGR);
            }
        }
        if (facility == null)
        {
            try
            {
                // Tracing is off for the controller, while the presenter is told to trace into
                // HTML.
                boolean isTrace = false;
                boolean traceToHTML = true;
                BasicFormSetBundleInfoProducer bundleProducer = new BasicFormSetBundleInfoProducer();
                HTMLFormProducer formProducer = new HTMLFormProducer(bundleProducer, response.encodeURL(request.getRequestURL().toString()));
                presenter = new HTMLFormPresenter(formProducer, traceToHTML);
                presenter.updateServletResponseObject(response);
                servletEnvironment = new HTMLServletEnvironment(servletConfig, request, response);
                String uctran = (String) servletEnvironment.get("uctran");
                // The uctran setting counts as on only for "yes" or "true", in any case.
                boolean isUpperCaseTranslation = ("yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran));
                BMSController controller = new BMSController(presenter, isUpperCaseTranslation, isTrace);
                String applId = (String) servletEnvironment.get("applid");
                String sysId = (String) servletEnvironment.get("sysid");
                String userId = getUserId(request);
                // User id order: principal or remote user, then the dfltuser setting, then a fixed
                // default id.
                if (userId == null)
                {
                    userId = (String) servletEnvironment.get("dfltuser");
                    if (userId == null)
                    {
                        userId = "CICSUSER";
                    }
                }
                // "init" is the starting transaction unless a four-character override is given.
                String transId = "init";
                String transIdOverride = request.getParameter("transid");
                CommArea commArea = null;
                if (transIdOverride == null)
                {
                    // Without a transid parameter, the path info is used with its leading slash
                    // removed, so "/ABCD" becomes "ABCD".
                    transIdOverride = request.getPathInfo();
                    if (transIdOverride != null && transIdOverride.startsWith("/"))
                    {
                        transIdOverride = transIdOverride.substring(1);
                    }
                }
                // Only an id of exactly four characters replaces "init"; its case follows the
                // uppercase-translation setting, so "abcd" becomes "ABCD" when it is on. The
                // commarea parameter is read only in this case.
                if (transIdOverride != null && transIdOverride.length() == 4)
                {
                    if (isUpperCaseTranslation)
                    {
                        transId = transIdOverride.toUpperCase();
                    }
                    else
                    {
                        transId = transIdOverride.toLowerCase();
                    }
                    String commAreaString = request.getParameter("commarea");
                    if (commAreaString != null && commAreaString.length() > 0)
                    {
                        // getBytes() with no argument encodes with the platform default charset.
                        commArea = new CommArea(commAreaString.getBytes());
                    }
                }
                CommChannel commChannel = null;
                String channelName = request.getParameter("channelname");
                // A channel is made whenever a channel name is given, but a container is added to
                // it only when both the container name and the data are non-empty.
                if (channelName != null && channelName.length() > 0)
                {
                    commChannel = new CommChannel(channelName);
                    String containerName = request.getParameter("containername");
                    if (containerName != null && containerName.length() > 0)
                    {
                        String containerData = request.getParameter("containerdata");
                        if (containerData != null && containerData.length() > 0)
                        {
                            CommContainer commContainer = new CommContainer(containerName);
                            commContainer.setContents(containerData.getBytes());
                            commChannel.put(commContainer);
                        }
                    }
                }
                // national language: from the request locale, else the "natlang" setting, else 'E'
                char natlang = getNatLang(request);
                if (natlang == '\0')
                {
                    String natlangText = (String) servletEnvironment.get("natlang");
                    if (natlangText != null && natlangText.length() == 1)
                    {
                        natlang = natlangText.charAt(0);
                    }
                    else
                    {
                        natlang = 'E';
                    }
                }

                // transaction language: from the request locale, else the "language" setting, else "ENU"
                String language = getLanguage(request);
                if (language == null)
                {
                    language = (String) servletEnvironment.get("language");
                    if (language == null)
                    {
                        language = "ENU";
                    }
                }
                // Reuses the existing id if there is one and stores the result in the session.
                String termId = HTMLServlet.generateTermId(session, existingTermIdLocal);
                String qName = null;
                String startCode = request.getParameter("scode");
                if (startCode == null)
                {
                    // "TD" is the start code when no scode parameter is sent.
                    startCode = "TD";
                }
                int FCI = 1;
                byte[] termCode = getTermCode();

                facility = new DefaultTerminalBridgeFacility(
                        applId, sysId, termId, userId, transId, qName, retrieveDataLocal, startCode, FCI, termCode,
                        controller);
                //
                // we set the interface language from the transaction term language code
                //
                ((DefaultTerminalInfo) facility.getTerminalInformation()).setLanguageInUse(language);
                //
                // we set the interface langauge to the natlang code from the transaction term language code or, if absent, the default from servlet initialization
                ((DefaultTerminalInfo) facility.getTerminalInformation()).setNationalLanguageInUse(natlang);

                // Seeds the first loop pass with the chosen transaction; false is passed for the
                // immediate flag here, which the do-while loop does not check on its first pass.
                facility.setNextTransactionId(transId, false);
                //
                // seed the comareas and channels so they  can be placed on the current and next link automatically
                facility.setNextCommArea(commArea);
                facility.setNextCommChannel(commChannel);
                programManager = new ProgramManager();
                // Storing all four objects lets the next request on this session take the reuse
                // branch above.
                session.setAttribute(HTML_PRESENTER, presenter);
                session.setAttribute(FACILITY_OBJECT, facility);
                session.setAttribute(SERVLET_ENV, servletEnvironment);
                session.setAttribute(PROGRAM_MGR, programManager);
            }
            catch (Throwable t)
            {
                // Setup failed, so the trace goes to the response and the whole session is
                // discarded, including its in-use marker.
                dumpException(t, response.getWriter());
                if (session != null)
                {
                    session.invalidate();
                    session = null;
                }
                return;
            }
        }
        try
        {
            FormRequest formRequest = new HTMLFormRequest(request);
            presenter.updateFormRequest(formRequest);
            // Each pass takes the next transaction id, commarea and channel, and clears them
            // before linking, so that anything set during the link is what the next pass or
            // request runs. It loops only while the program has set a next id and marked it
            // immediate.
            do
            {
                String nextTransactionId = facility.getNextTransactionId();
                if (nextTransactionId != null)
                {
                    // A per-transaction setting overrides uppercase translation; for a next id of
                    // "ABCD" the key is "transaction.abcd.uctran".
                    String uctran = (String) servletEnvironment.get("transaction." + nextTransactionId.toLowerCase() + ".uctran");
                    if (uctran != null)
                    {
                        boolean ucTranOnTran = ("yes".equalsIgnoreCase(uctran) || "true".equalsIgnoreCase(uctran));
                        facility.getController().setUpperCaseTranslationOnTransaction(ucTranOnTran);
                    }
                }
                CommArea commArea = facility.getNextCommArea();
                CommChannel commChannel = facility.getNextCommChannel();
                facility.setNextTransactionId(null, false);
                facility.setNextCommArea(null);
                facility.setNextCommChannel(null);
                UserTransaction userTransaction = null;
                try
                {
                    // If the lookup fails, userTransaction stays null and is passed on as null.
                    userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
                }
                catch (NamingException e)
                {
                }
                Program nextTransaction = programManager.getTransaction(nextTransactionId, servletEnvironment, facility, initialContext, userTransaction);
                ((DefaultTaskInfo) facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
                ((DefaultTaskInfo) facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());
                facility.updateValuesBeforeTransaction(formRequest);
                nextTransaction.getTransactionEnvironment().setHttpSession(session);
                String syncOnReturn = request.getParameter("syncOnReturn");

                // With no syncOnReturn parameter, or an empty one, true is passed. Otherwise
                // Boolean.parseBoolean applies, so any value but "true" in any case gives false.
                if (syncOnReturn == null || syncOnReturn.equals(""))
                {
                    nextTransaction.link(commArea, commChannel, true);
                }
                else{
                    nextTransaction.link(commArea, commChannel, Boolean.parseBoolean(syncOnReturn));
                }

                // When a redirect was sent, the screen is not flushed and the loop ends; the
                // marker is released here because the normal release below is skipped.
                if (checkHandleException(session, response))
                {
                    session.removeAttribute(SESSION_IN_USE);
                    return; // no further work
                }
                presenter.flush();
            }
            while (facility.getNextTransactionId() != null && facility.isNextTransactionImmediate());
        }
        catch (Throwable t)
        {
            dumpException(t, response.getWriter());
            if (session != null)
            {
                session.invalidate();
                session = null;
            }
            return;
        }
        // The marker is released so the next request on this session can proceed. With no next
        // transaction the conversation is over and the session is discarded, so the following
        // request starts from scratch.
        if (session != null)
        {
            synchronized (session)
            {
                session.removeAttribute(SESSION_IN_USE);
            }
            if (facility.getNextTransactionId() == null)
            {
                session.invalidate();
                session = null;
            }
        }
    }

    /**
     * Returns true after sending a relative redirect to "terminal?error=yes" whenever any value is
     * stored under HANDLE_EXCEPTION. The attribute is left in the session and its value is not
     * inspected, and an IOException from the redirect is rethrown wrapped in a ServletException.
     */
    private boolean checkHandleException(HttpSession session,
            HttpServletResponse response)
            throws ServletException
    {
        boolean handleIt = false;
        Object exception = session.getAttribute(HANDLE_EXCEPTION);
        if (exception != null)
        {
            try
            {
                StringBuilder sb = new StringBuilder("terminal?error=yes");
                response.sendRedirect(sb.toString());
                handleIt = true;
            }
            catch (IOException e)
            {
                throw new ServletException(e);
            }
        }
        return handleIt;
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
        super.init(servletConfig);
        this.servletConfig = servletConfig;
        try
        {
            // A NamingException is ignored and leaves initialContext null.
            this.initialContext = new InitialContext();
        }
        catch (NamingException e)
        {
        }
    }

    @Override
    public void destroy()
    {
        if (initialContext != null)
        {
            try
            {
                initialContext.close();
            }
            catch (NamingException e)
            {
            }
            // Cleared after closing so a second destroy call does nothing.
            initialContext = null;
        }
    }

}

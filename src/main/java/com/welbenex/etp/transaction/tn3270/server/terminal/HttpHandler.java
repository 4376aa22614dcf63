package com.welbenex.etp.transaction.tn3270.server.terminal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code HttpHandler} class is responsible for sending HTTP requests and
 * handling responses from the server to the client as an HTTP based terminal.
 * The messages sent from the client to the server are {@code Telnet3270
 * InboundDataStreams}s or {@code TelnetInitialization}s after they have been
 * translated to HTTP parameters. Messages returned from the server are
 * translated to {@code Telnet3270OutboundDataStream}s before they are sent to
 * the client. The parsing of the Outbound data stream is implemented in the
 * {@code Telnet3270OutboundDataStream} class.
 *
 */
public class HttpHandler {

    // Regex pattern for the name of the mapset fetched from the form element
    // in the HTTP response
    private static final Pattern FORM_NAME_PATTERN = Pattern.compile("<form .*name=\"([A-Za-z0-9]+)\".*>");

    // Regex pattern for the cursor attribute fetched from the hidden
    // DFH_CURSOR input in the HTTP response
    private static final Pattern DFH_CURSOR_PATTERN = Pattern.compile("<input type=\"hidden\" name=\"DFH_CURSOR\" value=\"([A-Za-z0-9]+)\">");

    // Regex pattern for the screen image fetched from the div id=screenimage
    // element in the HTTP response
    private static final Pattern SCREEN_IMAGE_PATTERN = Pattern.compile("<div id=\"screenimage\">(.*?)</div>", Pattern.DOTALL);

    // Regex pattern for the input fields fetched from the HTTP response
    private static final Pattern INPUT_FIELD_PATTERN = Pattern.compile("(<input .*?>)", Pattern.DOTALL);

    // Regex pattern for the number of terminal lines fetched from the HTTP
    // response
    private static final Pattern TERM_LINES_PATTERN = Pattern.compile("var termLines=([A-Za-z0-9]+).*?;");

    // Regex pattern for the number of terminal columns fetched from the HTTP
    // response
    private static final Pattern TERM_COLUMNS_PATTERN = Pattern.compile("var termColumns=([A-Za-z0-9]+).*?;");

    // Regex pattern for the mapset name fetched from the HTTP response
    private static final Pattern MAPSET_NAME_PATTERN = Pattern.compile("var mapSetName=([A-Za-z0-9]+).*?;");

    // Regex pattern for the terminal ID fetched from the HTTP response
    private static final Pattern TERMINAL_ID_PATTERN = Pattern.compile("termId += +\"([A-Za-z0-9]+)\".*?;");

    private static final Logger LOG = Logger.getLogger(HttpHandler.class.getName());

    private ExecutorService executor = null;

    private HttpClient client = null;

    // The termId that is to be disconnected from, which is set when CESF or
    // CSSF is active
    private String disconnectTermId = null;

    /**
     * Constructs a new {@code HttpHandler} object with a {@code HttpClient}
     * supporting HTTP/2 and cookies.
     */
    public HttpHandler() {
        // The client runs its asynchronous work on this single thread. shutdown stops it, after
        // which the handler cannot send again.
        executor = Executors.newSingleThreadExecutor();
        // The CookieManager keeps the session cookie from the first GET so later POSTs stay in the
        // same server session. The POST branch relies on this cookie handler being a
        // CookieManager.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).version(HttpClient.Version.HTTP_2)
                .executor(executor).build();
    }

    /**
     * For testing
     *
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args) throws IOException, InterruptedException {

        Map<Object, Object> parms = new HashMap<>();
        parms.put("transid", "INIT");
        HttpHandler handler = new HttpHandler();
        handler.messageFromTerminal(parms, "http://localhost:8080/olnk/servlet", "GET");

        parms.clear();
        parms.put("btsg", "1");
        parms.put("DFH_CURSOR", "P0101Z1");
        parms.put("P2112Z1", "XX");
        parms.put("DFH_ENTER", "Enter");
        parms.put("P0101Z1", "");
        parms.put("P0106Z1", "");
        parms.put("P0108Z1", "");

        List<String> results = handler.messageFromTerminal(parms, "http://localhost:8080/olnk/servlet", "POST");
        for (String str : results) {
            System.out.println(str);
        }
    }

    /**
     * It sends a request to the server and returns a {@code List} containing
     * the response data. The individual parameters on the form in the response
     * are parsed as well as the data in the input fields. When the {@code GET}
     * method is used, the response is from an {@code Initialization}. When the
     * {@code POST} method is used, the response is from a
     * {@code Inound3270DataStream} and is set to a parameter map and the
     * required cookie is set as a header. If the first item, the HTTP response
     * status is not 200, this is the only item in the list response.
     *
     * @param params The parameters for the HTTP request. For a GET, it is the
     * transaction ID and the COMMAREA. For a POST, it is the parameters from an
     * InboundDataStream.
     * @param url This is the URL of the client's 3270 server, e.g.
     * http://localhost:8080/olnk/servlet
     * @param method The HTTP method, GET or POST
     * @return A {@code List} containing the data from the HTTP response. The
     * data in the list is sent to the client. It is assumed that this list
     * follows the conventions for handling the response, as described in the
     * {@code Telnet3270OutboundDataStream} class.
     * @throws IOException
     * @throws InterruptedException
     */
    public List<String> messageFromTerminal(Map<Object, Object> params, String url, String method) throws IOException, InterruptedException {
        // In the result, index 0 is the HTTP status, followed by terminal lines, terminal columns,
        // mapset name, cursor field and terminal id, then one entry per line of the screen image.
        // For an error page the result is "500", the body and, if found, the RESP/ABCODE text. For
        // any other non-200 status only the status is present.
        List<String> responseFromHost = new ArrayList<>(200);
        HttpRequest request = null;

        // Any other method, including null, takes the POST branch.
        if ("GET".equalsIgnoreCase(method)) {

            // Initial paint
            final String transid = (String) params.get("transid");
            final String commarea = (String) params.get("commarea");
            // the servlet container decodes the query string as UTF-8
            StringBuilder url2Send = new StringBuilder();
            // Without a transid the server is asked for "init".
            url2Send.append("?btsg=1&transid=");
            if (transid != null) {
                url2Send.append(URLEncoder.encode(transid, StandardCharsets.UTF_8));
            } else {
                url2Send.append("init");
            }
            if (commarea != null) {
                url2Send.append("&commarea=" + URLEncoder.encode(commarea, StandardCharsets.UTF_8));
            }

            // Build the HTTP request
            request = HttpRequest
                    .newBuilder()
                    .header("Content-Type", "application/x-www-form-urlencoded;")
                    .uri(URI.create(url + url2Send.toString()))
                    .GET()
                    .build();

        } else {

            // Subsequent paints
            // Extract the JSESSIONID from the cookies stored by the
            // CookieHandler
            String sessionID = "";
            // The last cookie named jsessionid, in any case, wins. Without one the header carries
            // an empty JSESSIONID value.
            CookieManager mgr = (CookieManager) client.cookieHandler().get();
            for (HttpCookie cookie : mgr.getCookieStore().getCookies()) {
                if ("jsessionid".equalsIgnoreCase(cookie.getName())) {
                    sessionID = cookie.getValue();
                }
            }

            // This is sent explicitly as a header, in addition to whatever the CookieManager adds.
            String cookie = "JSESSIONID=" + sessionID;

            // Build the HTTP request
            request = HttpRequest
                    .newBuilder()
                    .header("cookie", cookie)
                    .header("Content-Type", "application/x-www-form-urlencoded;")
                    .uri(URI.create(url + "?btsg=1&tn3270_session=true"))
                    .POST(ofForm(params))
                    .build();
        }

        // Log the request parameters, hiding the password value
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "***** start dumping parameters ******");
            params.forEach((k, v) -> {
                // Only the value of a key equal to "passwd", in any case, is hidden. Keys must be
                // Strings here, or the cast throws when FINE logging is on.
                LOG.log(Level.FINE, k + " " + ("passwd".equalsIgnoreCase((String) k) ? "" : v));
            });
            LOG.log(Level.FINE, "***** end dumping parameters ******");
        }

        // Send the request to the server and record the HTTP status code.
        // This is a synchronous call and should block until the server
        // responds.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(get3270CharsetEnvVariable()));
        // The status is stored as text and later replaced by "500" for error pages.
        responseFromHost.add(String.valueOf(response.statusCode()));

        // If the response is OK, parse the response data and return it
        if (response.statusCode() == 200) {
            String respBody = response.body();

            // If COBOL runtime error or ETP's error text (an abend's error page) returned, return 500
            if (respBody.contains("COBOL runtime error exception") || respBody.contains(" ABCODE(")) {
                // A 200 response that carries a COBOL runtime error or an abend page is turned
                // into a "500" result so the caller treats it as a failure.
                responseFromHost.remove(0);
                responseFromHost.add("500");
                responseFromHost.add(respBody);
                // This captures the text from RESP( through the parenthesised text after
                // ABCODE(...). HTML tags inside it are removed before it is added.
                Pattern pattern = Pattern.compile("RESP\\(.+? +ABCODE\\(.*?\\) +\\(.*?\\)");
                Matcher matcher = pattern.matcher(respBody);
                if (matcher.find()) {
                    String respErrorStat = matcher.group();
                    if (respErrorStat != null) {
                        responseFromHost.add(respErrorStat.replaceAll("<[^>]*>", ""));
                    }
                }

                return responseFromHost;
            }

            // Parse the HTTP response to construct the terminal writes
            String termLines = "";
            // Each value below stays "" when its pattern does not match.
            Matcher matcher = TERM_LINES_PATTERN.matcher(respBody);
            if (matcher.find()) {
                termLines = matcher.group(1);
            }

            String termColumns = "";
            matcher = TERM_COLUMNS_PATTERN.matcher(respBody);
            if (matcher.find()) {
                termColumns = matcher.group(1);
            }

            String mapSetName = "";
            matcher = MAPSET_NAME_PATTERN.matcher(respBody);
            if (matcher.find()) {
                mapSetName = matcher.group(1);
            }

            String termId = "";
            matcher = TERMINAL_ID_PATTERN.matcher(respBody);
            if (matcher.find()) {
                termId = matcher.group(1);
            }

            String formName = "";
            matcher = FORM_NAME_PATTERN.matcher(respBody);
            if (matcher.find()) {
                formName = matcher.group(1);
            }

            String dfhCursor = "";
            matcher = DFH_CURSOR_PATTERN.matcher(respBody);
            if (matcher.find()) {
                dfhCursor = matcher.group(1);
            }

            String screenImage = "";
            matcher = SCREEN_IMAGE_PATTERN.matcher(respBody);
            if (matcher.find()) {
                // The reluctant match ends at the first </div>, so a nested div cuts the screen
                // image short.
                screenImage = matcher.group(1).trim();
            }

            List<String> inputFields = new ArrayList<>();
            if (screenImage.length() > 0) {
                StringBuilder sb = new StringBuilder();
                matcher = INPUT_FIELD_PATTERN.matcher(screenImage);
                // Each input tag is replaced by itself with its line breaks turned into spaces, so
                // the split by lines below keeps every tag on one line.
                while (matcher.find()) {
                    // Flatten each input field found
                    String element = matcher.group(1).replaceAll(System.lineSeparator(), " ");
                    if (element != null) {
                        // quoteReplacement keeps any $ and \ in the tag literal for
                        // appendReplacement.
                        String str = Matcher.quoteReplacement(element);
                        matcher.appendReplacement(sb, str);
                    }
                }
                matcher.appendTail(sb);
                // Splitting uses the platform line separator, so a body with other line endings is
                // not split at them. Arrays.asList gives a fixed-size list, which still allows
                // replaceAll.
                inputFields = Arrays.asList(sb.toString().split(System.lineSeparator()));
                inputFields.replaceAll(String::trim);
            }

            // Build the final data response
            responseFromHost.add(termLines);
            responseFromHost.add(termColumns);
            if (mapSetName != null) {
                responseFromHost.add(mapSetName);
            } else {
                responseFromHost.add(formName);
            }
            responseFromHost.add(dfhCursor);
            if (termId != null) {
                responseFromHost.add(termId);
            } else {
                responseFromHost.add("Axxxx");
            }
            for (String inputField : inputFields) {
                responseFromHost.add(inputField);
            }
            // If CLEARTRM found, check if the terminal ID needs to be recorded
            // for disconnect
            if ("CLEARTRM".equalsIgnoreCase(responseFromHost.get(3))) {
                // Index 3 is the mapset name and index 5 the terminal id. The id is kept for
                // disconnect only when CLEARTRM is the response to a CESF or CSSF transaction.
                String theTrn = (String) params.get("THETRN");
                if (theTrn != null) {
                    if ("cesf".equalsIgnoreCase(theTrn.trim()) || "cssf".equalsIgnoreCase(theTrn.trim())) {
                        setDisconnectTermId(responseFromHost.get(5));
                    }
                }
            }
        }

        return responseFromHost;
    }

    /**
     * It takes a {@code Map} of arguments and converts them into a data form to
     * be used in a HTTP {@code HttpRequest$BodyPublisher}. This method first
     * builds a {@code StringBuilder} object, then iterates through the
     * parameters to be added to the SB, adding an "=" after each key and adding
     * an "&" between entries. It then converts the {@code StringBuilder}
     * parameters to a {@code BodyPublisher}.
     *
     * @param parms The parameters to go into the data form that needs
     * conversion to a {@code BodyPublisher}.
     * @return A {@code BodyPublisher}, which is the parameters in a data form
     * that can be sent to a HTTP server.
     */
    public static HttpRequest.BodyPublisher ofForm(Map<Object, Object> parms) {
        // Keys are written in the map's iteration order, which a HashMap does not fix. Every key
        // is sent as key=value, with "&" between entries.
        var builder = new StringBuilder();
        for (Object key : parms.keySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(encode(key)).append("=");
            Object value = parms.get(key);
            // A field whose companion key_ATTR is "2" is sent with an empty value, because "key="
            // is already written when continue skips the value.
            Object attrValue = parms.get(key + "_ATTR");
            // Leave the value empty if the field's attribute is "2"
            if (attrValue != null && attrValue.toString().equals("2")) {
                continue;
            }
            // An attribute key whose value is "2" is sent with the value 1.
            if (key.toString().contains("_ATTR") && value != null && value.toString().equals("2")) {
                value = 1; // Send an attribute value of "2" as 1
            }
            builder.append(encode(value));
        }
        // The body is encoded with the 3270 charset, unlike the GET query, which uses UTF-8.
        return HttpRequest.BodyPublishers.ofString(builder.toString(), get3270CharsetEnvVariable());
    }

    private static String encode(Object obj) {
        // A null key or value throws here, since toString is called on it.
        return URLEncoder.encode(obj.toString(), get3270CharsetEnvVariable());
    }

    public HttpClient getClient() {
        return client;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Close the handler including it's HttpClient instance.
     */
    public void shutdown() {
        // This waits up to 5 seconds for running tasks, then interrupts them and waits 2 more
        // seconds.
        if (executor != null && !executor.isShutdown()) {
            LOG.log(Level.FINE, "Shutting down HttpHandler executor");
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.log(Level.WARNING, "Executor did not terminate gracefully, forcing shutdown");
                    List<Runnable> pendingTasks = executor.shutdownNow();
                    if (!pendingTasks.isEmpty()) {
                        LOG.log(Level.WARNING, "Executor had " + pendingTasks.size() + " remaining tasks");
                    }
                    // Wait a bit more for tasks to respond to interruption
                    if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                        LOG.log(Level.WARNING, "Executor did not terminate cleanly after forced shutdown");
                    }
                } else {
                    LOG.log(Level.FINE, "HttpHandler executor shut down successfully");
                }
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Interrupted while shutting down executor, forcing shutdown", e);
                executor.shutdownNow();
                Thread.currentThread().interrupt(); // Restore interrupted status
            }
        }
        // Both references are cleared, so messageFromTerminal fails after shutdown and a new
        // handler is needed.
        client = null;
        executor = null;
    }

    /**
     * Check if the handler has been shut down.
     *
     * @return true if the executor is shut down or null
     */
    public boolean isShutdown() {
        // This is also true after shutdown, since the executor is then null.
        return executor == null || executor.isShutdown();
    }

    /**
     * Gets the termID that needs to be disconnected.
     *
     * @return The termID to be disconnected, or null if none is set
     */
    public String getDisconnectTermId() {
        return disconnectTermId;
    }

    /**
     * Sets the termID that needs to be disconnected.
     *
     * @param disconnectTermId The termID to be disconnected
     */
    private void setDisconnectTermId(String disconnectTermId) {
        this.disconnectTermId = disconnectTermId;
    }

    /**
     * This call is made using reflection. With this method, any interactions
     * with terminal buffers on the server will be converted to this charset for
     * consistency. If the method does not exist or the variable is not set
     * properly in the rtsv, a default value of ISO8859_1 will be converted to.
     *
     *
     * @return Charset The charset is converted to or defaults to 'ISO8859-1' if
     * error occurs.
     */
    public static Charset get3270CharsetEnvVariable() {

        String charsetValue = null;
        Charset charset = null;

        Method method = null;
        Class<?> cls = null;
        // The class is looked up by reflection so this handler works without the runtime on the
        // class path. The lookup repeats on every call, including once per form field in encode.
        try {
            // Check if ECSDF is available, if not revert to default
            cls = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
        } catch (ClassNotFoundException e) {

            // If ECSDF isn't present, the default charset is used
            return StandardCharsets.ISO_8859_1;
        }

        try {

            method = cls.getMethod("getGlobalParameter", String.class);
            // A null value, meaning the parameter is not set, falls through to ISO-8859-1.
            charsetValue = (String) method.invoke(null, "3270Charset");

        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e1) {

            // If the variable value can't be read, default charset used
            return StandardCharsets.ISO_8859_1;
        }

        try {
            if (charsetValue != null) {
                // An unknown or illegal charset name throws here and also yields ISO-8859-1.
                charset = Charset.forName(charsetValue);
            }

            if (charset != null) {
                return charset;
            }
        } catch (Exception e) {

            // If the charset name is not valid, default charset used
            return StandardCharsets.ISO_8859_1;
        }

        return StandardCharsets.ISO_8859_1;

    }

}

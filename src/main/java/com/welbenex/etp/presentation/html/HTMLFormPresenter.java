package com.welbenex.etp.presentation.html;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.FormRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Shows the screen of a browser terminal as an HTML page: the page of the terminal (title, style sheets,
 * scripts, {@code var termLines=24;} {@code var termColumns=80;} {@code var mapSetName=X;}
 * {@code termId = "T001";}) around the form on the screen, which writes itself, or around a text screen
 * (SEND TEXT) or an empty one. The page goes to the servlet response at flush; a second flush in the same
 * response replaces the page.
 */
public class HTMLFormPresenter implements FormPresenter {

	private static final int LINES = 24;
	private static final int COLUMNS = 80;

	private final FormProducer formProducer;
	private final boolean traceToHTML;
	private HttpServletResponse response;
	private FormRequest formRequest;
	private Form form;
	private String text;
	private String terminalId = "";
	/**
	 * True once a page has been written into the current response; updateServletResponseObject
	 * clears it.
	 */
	private boolean isFlushed;

	public HTMLFormPresenter(FormProducer formProducer, boolean traceToHTML) {
		this.formProducer = formProducer;
		this.traceToHTML = traceToHTML;
	}

	/** Sets the response the next flush writes to. */
	public void updateServletResponseObject(HttpServletResponse response) {
		this.response = response;
		this.isFlushed = false;
	}

	/** Sets the terminal id the page names. */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public FormProducer getFormProducer() {
		return formProducer;
	}

	public void updateFormRequest(FormRequest formRequest) {
		this.formRequest = formRequest;
	}

	public FormRequest getFormRequest() {
		return formRequest;
	}

	public Form getForm() {
		return form;
	}

	public void show(Form form) {
		this.form = form;
		this.text = null;
	}

	public void showText(String text, boolean erase) {
		this.form = null;
		// Without erase, the new text is merged over the last text screen. A form shown in between
		// sets text to null, so the new text then stands alone.
		this.text = erase || this.text == null ? text : formProducer.mergeText(text, this.text);
	}

	public void flush() throws IOException {
		// a program that answered with WEB SEND has committed the response: no screen follows its content
		if (!isFlushed && response.isCommitted()) {
			return;
		}
		// A second flush before the response is committed drops the earlier page from the buffer,
		// so only the new page is sent.
		if (isFlushed && !response.isCommitted()) {
			response.resetBuffer();
		}
		isFlushed = true;
		StringWriter page = new StringWriter();
		write(new PrintWriter(page));
		if (traceToHTML && LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(page.toString());
		}
		// the page stays in the response's buffer, uncommitted, so that a later flush in this response can replace it
		if (!response.isCommitted()) {
			// The size is counted in UTF-8 bytes, the charset the page declares, not in chars.
			response.setBufferSize(page.toString().getBytes(StandardCharsets.UTF_8).length);
		}
		PrintWriter out = response.getWriter();
		out.print(page);
	}

	private void write(PrintWriter out) throws IOException {
		// This name also becomes a JavaScript variable name in the page script, so it has to be a
		// valid identifier.
		String mapSetName = form != null && form.getFormSetName() != null ? form.getFormSetName() : "TEXT";
		// A nonce comes only from an HTMLFormRequest; without one, the inline script carries no
		// nonce attribute.
		String nonce = formRequest instanceof HTMLFormRequest ? ((HTMLFormRequest) formRequest).getNonce() : null;
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
		out.println("<html>");
		out.println("   <head>");
		out.println("      <title>" + mapSetName + (form != null && form.getName() != null ? " " + form.getName() : "") + " " + terminalId + "</title>");
		out.println("      <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		out.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
		out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
		out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
		out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/PT_Mono.css\">");
		for (String script : new String[] { "etpbms_keymap", "etpbms_interaction", "jquery-2.1.3.min", "bootstrap.min",
				"maskedinput", "autonumeric", "utils", "tabid", "websocket" }) {
			out.println("      <script type=\"text/javascript\" src=\"scripts/" + script + ".js\"></script>");
		}
		out.println("      <script type=\"text/javascript\"" + (nonce == null ? "" : " nonce=\"" + nonce + "\"") + ">");
		// Text and empty screens always use the fixed 24 by 80 size.
		out.println("            var termLines=" + (form != null ? form.getLines() : LINES) + ";");
		out.println("            var termColumns=" + (form != null ? form.getColumns() : COLUMNS) + ";");
		// the map set name stands bare (as the 3270 front end reads it), so it is declared first
		out.println("            var " + mapSetName + "=\"" + mapSetName + "\";");
		out.println("            var mapSetName=" + mapSetName + ";");
		out.println("            termId = \"" + terminalId + "\";");
		out.println("            $(document).ready(init);");
		out.println("      </script>");
		out.println("   </head>");
		out.println("   <body>");
		if (form != null) {
			form.write(out);
		} else {
			writeText(out);
		}
		out.println("   </body>");
		out.println("</html>");
		// The writer is flushed so that the whole page is in the StringWriter before flush reads
		// it.
		out.flush();
	}

	// the text screen: the text in lines of the screen's width (from column 2, after the attribute byte)
	private void writeText(PrintWriter out) {
		out.println("      <form name=\"TEXT\" method=\"POST\" action=\"servlet\">");
		out.println("         <div id=\"screen\">");
		out.println("            <div id=\"floatfix\">");
		out.println("            \t<div id=\"screenimage\">");
		int line = 1;
		// NUL characters show as blanks.
		String rest = text == null ? "" : text.replace('\0', ' ');
		while (rest.length() > 0 && line <= LINES) {
			// A line holds at most 79 characters, since column 1 is the attribute byte. 200
			// characters without a newline give lines of 79, 79 and 42.
			int end = Math.min(rest.length(), COLUMNS - 1);
			int newLine = rest.indexOf('\n');
			if (newLine >= 0 && newLine < end) {
				end = newLine;
			}
			String part = rest.substring(0, end).replace('\r', ' ');
			// A newline that ends a line is consumed. A line split at the width keeps the next
			// character for the following line.
			rest = rest.substring(end < rest.length() && rest.charAt(end) == '\n' ? end + 1 : end);
			out.println("            \t\t<pre class=\"line" + line++ + " col2 defaultfg norm len" + part.length() + " attrb0x30\">"
					+ part.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>");
		}
		out.println("            \t</div>");
		out.println("            </div>");
		writeKeys(out);
		out.println("         </div>");
		out.println("      </form>");
	}

	/**
	 * Writes the keys of a 3270 screen: PF1-24, PA1-3, CLEAR, reset and ENTER.
	 * @param labels the HTML labels of the first PF keys (null or blank: PFn)
	 */
	public static void writeKeys(PrintWriter out, String... labels) {
		out.println("            <div id=\"floatfix\">");
		out.println("            \t<div id=\"buttonpanel\">");
		for (int i = 1; i <= 24; i++) {
			out.println("            \t\t<input class=\"pkey f" + i + "\" type=\"submit\" name=\"DFH_PF" + i + "\" value=\""
					+ (i <= labels.length && labels[i - 1] != null && labels[i - 1].length() > 0 ? labels[i - 1] : "PF" + i) + "\">");
		}
		for (int i = 1; i <= 3; i++) {
			out.println("            \t\t<input class=\"pkey a" + i + "\" type=\"submit\" name=\"DFH_PA" + i + "\" value=\"PA" + i + "\">");
		}
		out.println("            \t\t<input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");
		out.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
		out.println("            \t\t<input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
		out.println("            \t</div>");
		out.println("            </div>");
	}

}

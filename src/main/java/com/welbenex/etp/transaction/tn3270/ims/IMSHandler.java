/*
 * Interprets input from one TN3270 terminal session. An empty first field redraws the home screen,
 * a leading slash selects a built-in command such as /SIGN, /DIS or /KILL, and anything else is
 * treated as a transaction code. That code goes to the Dispatcher, or starts a BMS transaction
 * when the session has an HTTP handler. Listing commands append lines to a shared OutText buffer,
 * and showHomeMask then copies those lines into the start format's text area and sends it. Login
 * and password changes go through the SecurityController singleton and end on the login mask, the
 * configured start transaction or the session screen. Per-terminal state is the last command, the
 * trace flag and whether the next dispatched transaction is the first since login.
 */
package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.security.LogonResult;
import com.welbenex.etp.transaction.tn3270.security.PwdChngFailedException;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.TMServer;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSInfo;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMessage;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsSendException;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsSession;
import com.welbenex.etp.transaction.tn3270.server.mps.MsgFromTerminal;
import com.welbenex.etp.transaction.tn3270.server.terminal.IACHandler;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSendException;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMSHandler {

	private TerminalSession terminalSession = null;
	/**
	 * Lines queued by /DIS, /KILL, /SESS and the usage text; showHomeMask drains as many as fit on
	 * screen, and any remainder stays queued for the next home screen.
	 */
	private OutText out = new OutText();

	/** first transaction after login? */
	private boolean first = true;

	/**
	 * Most recent transaction code or command other than the logon and logoff ones; it is echoed
	 * into the IN field when empty input arrives on the SPGTMIN screen.
	 */
	private String lastCmd = null;

	private Logger logger;

	/** TRACE ON/OFF */
	private boolean traceFlag;

	public IMSHandler(TerminalSession terminalSession) {
		this.terminalSession = terminalSession;
	}

	/**
	 * process input from terminal, either IMS-Command or terminal-message for a
	 * transaction
	 * 
	 * @param msg
	 * @throws TerminalSendException
	 * @throws IMSException
	 * @throws MpsSendException
	 * @throws TrxSecurityException
	 */
	public void processTerminalMessage(MSG msg) throws TerminalSendException, IMSException,
			MpsSendException, TrxSecurityException {

		getLogger().log(Level.FINE, "process MPS-Message ");

		// The first field carries the transaction code or command, trimmed of padding.
		String trx = msg.getContentOfFirstField().trim();

		// logon, sign on, logoff, sign off und rcl immer erlauben

		if (trx == null || "".equals(trx)) {
			// Empty input only redraws the home screen, and the last command is echoed back only
			// when the input came from the SPGTMIN screen.
			showHomeMask("", "SPGTMIN".equals(msg.getLabel()));
			return;
		}

		// Every input except logon, sign on/off, /RCL and /LOGOFF must pass the group check for
		// the session user, including other slash commands; the exempt ones are matched on the
		// whole trimmed string, ignoring case.
		if (!("/LOGON".equalsIgnoreCase(trx) || "/SIGN ON".equalsIgnoreCase(trx)
				|| "/SIGN OFF".equalsIgnoreCase(trx) || "/RCL".equalsIgnoreCase(trx) || "/LOGOFF"
				.equalsIgnoreCase(trx))) {

			if (!SecurityController.getInstance().checkGroup(terminalSession.getUser(), trx)) {
				throw new IMSException("The user " + terminalSession.getUser()
						+ " isn't authorized to execute " + trx + ".");
			}
		}

		// The same exempt set is kept out of lastCmd, so the echoed command stays the last real
		// transaction or command.
		if (!("/LOGON".equalsIgnoreCase(trx) || "/SIGN ON".equalsIgnoreCase(trx)
				|| "/SIGN OFF".equalsIgnoreCase(trx) || "/RCL".equalsIgnoreCase(trx) || "/LOGOFF"
				.equalsIgnoreCase(trx)))
			this.lastCmd = trx;

		if (trx.startsWith("/")) {
			// ims command
			processIMSCommand(trx, msg);
		} else {
			// transaction data
			if (trx.length() > 8) {
				// Transaction codes are cut to eight characters, e.g. 'PAYROLL01' becomes
				// 'PAYROLL0'.
				trx = trx.substring(0, 8).trim();
			}

			// Sessions with an HTTP handler never reach the Dispatcher; the BMS path takes the
			// shortened code instead.
			if (terminalSession.getHttpHandler() != null) {
				// an ETP transaction with BMS screens
				terminalSession.startBmsTransaction(trx);
				return;
			}

			// Input from the SPGTMIN screen is rebuilt as an SPGTM0 message holding only an
			// eight-character TRX field, so none of the home screen's other fields reach the
			// transaction.
			if (msg.getLabel().equals("SPGTMIN")) {
				// create new message with TRX field
				msg = new MSG("SPGTM0", MSG.Type.input);
				MField dumTrxField = MField.createByLabel("TRX");
				dumTrxField.setLength(8);
				dumTrxField.setStringValue(trx);
				msg.addField(dumTrxField);
			}

			MsgFromTerminal tmsg = new MsgFromTerminal(terminalSession, trx, msg, traceFlag);

			// Only the first transaction dispatched after a successful login carries the
			// delete-SPA flag; handleLogin sets first back to true.
			if (first) {
				tmsg.setDeleteSpaFlag();
				first = false;

			}
			Dispatcher.getInstance().dispatchMessage(tmsg);
		}
	}

	private void processIMSCommand(String command, MSG msg) throws IMSException,
			TerminalSendException, MpsSendException, TrxSecurityException {
		getLogger().log(Level.FINE, "process IMS-Command: " + command);

		// Splitting on single spaces turns '/DIS TRAN ALL' into the command word '/DIS' and the
		// queued parameters TRAN and ALL; each sub-handler removes its own arguments from the
		// front.
		Queue<String> params = new ArrayDeque<String>(Arrays.asList(command.split(" ")));
		String ims = params.remove();
		// cut last character if it's a dot
		if (ims.endsWith(".")) {
			// Only the command word loses a trailing dot, so '/DIS.' matches /DIS.
			ims = ims.substring(0, ims.length() - 1);
		}

		if ("/LOGON".equals(ims.toUpperCase())) {
			handleLogin(msg);
		} else if ("/LOGOFF".equals(ims.toUpperCase()) || "/RCL".equals(ims.toUpperCase())) {
			logoff();
		} else if ("/SIGN".equals(ims.toUpperCase())) {
			handleSign(params, msg);
		} else if ("/FOR".equals(ims.toUpperCase())) {
			showFormat(params);
		} else if ("/FORMAT".equals(ims.toUpperCase())) {
			showFormat(params);
		} else if ("/SESS".equals(ims.toUpperCase())) {
			showStartMask();
		} else if ("/DIS".equals(ims.toUpperCase()) || "/DISPLAY".equals(ims.toUpperCase())) {
			displayCommand(params);
		} else if ("/KILL".equals(ims.toUpperCase())) {
			kill(params);
		} else if ("/TRACE".equals(ims.toUpperCase())) {
			trace(params);
		} else if ("/?".equals(ims.toUpperCase()) || "/USAGE".equals(ims.toUpperCase())) {
			printUsage();
			showHomeMask("***", false);
		} else {
			// Command words are compared in upper case, and any word not matched above is rejected
			// here.
			throw new IMSException("unsupported IMS Command: " + ims);
		}
	}

	/**
	 * Ends the terminal session with the given LU name through TMServer, passing the current user,
	 * then reports it on the home screen.
	 */
	private void kill(Queue<String> params) throws IMSException, TerminalSendException {
		if (params.isEmpty())
			throw new IMSException("missing argument for /KILL Command");

		String lun = params.remove().trim();
		TMServer.getInstance().killTerminalSession(lun, terminalSession.getUser());
		out.writeln(lun + " killed");
		out.writeln("by: " + terminalSession.getUser());
		showHomeMask("***", false);
	}

	/**
	 * Sets the flag passed into every later MsgFromTerminal; only ON or OFF, in any case, are
	 * accepted.
	 */
	private void trace(Queue<String> params) throws IMSException, TerminalSendException {
		if (params.isEmpty())
			throw new IMSException("missing argument for /TRACE Command");

		String t = params.remove().trim().toUpperCase();
		if ("ON".equals(t)) {
			traceFlag = true;
		} else if ("OFF".equals(t)) {
			traceFlag = false;
		} else
			throw new IMSException("wrong argument");

		showHomeMask(String.format("TRACE IS %s", traceFlag ? "ON" : "OFF"), false);

	}

	/**
	 * execute /SIGN ON and /SIGN OFF
	 * 
	 * @param params
	 * @throws IMSException
	 * @throws MpsSendException
	 * @throws TerminalSendException
	 * @throws TrxSecurityException
	 */
	private void handleSign(Queue<String> params, MSG msg) throws IMSException,
			TerminalSendException, MpsSendException, TrxSecurityException {

		// /SIGN ON takes the same path as /LOGON, and /SIGN OFF the same as /LOGOFF.
		if (params.isEmpty())
			throw new IMSException("missing argument for /SIGN Command");

		String p1 = params.remove();
		if ("ON".equals(p1.toUpperCase())) {
			handleLogin(msg);
		} else if ("OFF".equals(p1.toUpperCase())) {
			logoff();
		} else {
			throw new IMSException("unsupported argument for /SIGN Command: " + p1);
		}
	}

	/**
	 * Login to IMS via MFS
	 * 
	 * @param msg
	 * @throws TerminalSendException
	 * @throws IMSException
	 * @throws MpsSendException
	 * @throws TrxSecurityException
	 */
	private void handleLogin(MSG msg) throws TerminalSendException, IMSException,
			MpsSendException, TrxSecurityException {
		getLogger().log(Level.FINEST, "MSG: " + msg);

		String user = terminalSession.getUser();
		String pwdmessage = "";

		// logoff if already logged in
		if (user != null) {
			// Any user already on this terminal is logged off first, so a failed login leaves the
			// session without a user.
			SecurityController.getInstance().logoff(user);
			terminalSession.setUser(null);
		}

		// Fields one to four of the login message are read as user, password, new password and
		// tran, each trimmed when present.
		String newUser = msg.getContent(1);
		if (newUser != null)
			newUser = newUser.trim();

		String newPW = msg.getContent(2);
		if (newPW != null)
			newPW = newPW.trim();

		String newNewPW = msg.getContent(3);
		if (newNewPW != null)
			newNewPW = newNewPW.trim();

		String tran = msg.getContent(4);
		if (tran != null)
			tran = tran.trim();

		getLogger().log(Level.FINE, "login user " + newUser);

		try {

			// A non-empty new password triggers a login with the old password, the change and a
			// logoff; newPW then holds the new password so the login below uses it.
			if (newNewPW != null && !"".equals(newNewPW)) {
				// change password
				SecurityController.getInstance().login(newUser, newPW);
				SecurityController.getInstance().chngPassword(newUser, newPW, newNewPW, tran);
				// log off
				newPW = newNewPW;
				SecurityController.getInstance().logoff(newUser);
				pwdmessage = "Password successfully changed.";
			}

			// try Login
			if (SecurityController.getInstance().login(newUser, newPW) == LogonResult.CHG_PWD) {
				// ask for new password
				showLoginMask("please change password", LoginFormat.LoginFormField.NEW_PWD);
			} else {
				// successful login
				terminalSession.setUser(newUser);
				// Marks the next transaction dispatched from this terminal as the first after
				// login.
				first = true;

				getLogger().log(Level.FINE, "authentication successful for user '" + newUser + "' ");

				// switch to startTrx if available, otherwise startFormat within IMS
				String st = ConfigurationHandler.getInstance().getStartTrx();
				// A configured start transaction is run through switchTrx; otherwise the session
				// screen is shown, carrying the password-changed note if one was set.
				if (st != null && !"".equals(st)) {
					switchTrx(st);
				} else {
					showStartMask(pwdmessage);
				}
			}
		} catch (PwdChngFailedException e) {
			// A failed password change reopens the login mask with the cursor on the new-password
			// field.
			getLogger().log(Level.WARNING, "pwd change failed for user '" + newUser + "' ", e);
			showLoginMask(e.getMessage(), LoginFormat.LoginFormField.NEW_PWD);
		} catch (TrxSecurityException e) {
			getLogger().log(Level.WARNING, "authentication failed for user '" + newUser + "' ", e);
			// Any other security failure reopens the login mask with the cursor on the password
			// field and the exception's message.
			showLoginMask(e.getMessage(), LoginFormat.LoginFormField.PWD);
		}
	}

	/**
	 * Login to IMS via ETP
	 * 
	 * @throws TerminalSendException
	 */
	public void showLoginMask(String message, LoginFormat.LoginFormField cursorfield)
			throws TerminalSendException {

		// The login format is installed only when another mask is current, so a redisplay keeps
		// the same LoginFormat object; if no login format is found, the session is closed.
		if (!(terminalSession.getCurrentMask() instanceof LoginFormat)) {
			try {
				FormatStore formatStore = ConfigurationHandler.getInstance().getFormatStore();
				terminalSession.setCurrentMask(formatStore.getLoginFormat());
			} catch (FormatNotFoundException e) {
				getLogger().log(Level.SEVERE, " login FMT not found.", e);
				terminalSession.close();
				return;
			}
		}

		// check startTrx
		String st = ConfigurationHandler.getInstance().getStartTrx();
		// With a start transaction configured, a fixed byte buffer is fed to readMask as though
		// the terminal had sent it, and this method returns without sending the login mask.
		if (st != null && !st.isEmpty()) {
			// create dummy msg from logon screen to trigger startTrx
			byte data[] = { 0, 0, 0, 0, 0, 0x7d, 0, 0, 0, 0 }; // ...125, 0 ...
			ByteBuffer msgFromTerminal = ByteBuffer.wrap(data);
			try {
				terminalSession.readMask(msgFromTerminal);
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, " login start tran" + st + " failed.", e);
				terminalSession.close();
				return;
			}
			return;
		}

		// The cast holds because the branch above either made a LoginFormat current or closed the
		// session and returned.
		LoginFormat lf = (LoginFormat) terminalSession.getCurrentMask();
		lf.requestCursor(cursorfield);
		lf.setMessage(message);
		lf.keepUserAndPwd();

		terminalSession.sendMsgToTerminal(lf.getOutputMsg());
	}

	/**
	 * Copies queued lines into the current mask's text-area fields in order until either side runs
	 * out, and returns true only when every line was placed. With 25 queued lines and 20 fields,
	 * for example, five lines stay in out and false is returned.
	 */
	private boolean writeOutText() {

		Iterator<DField> it = terminalSession.getCurrentMask().getTextArea();

		while (!out.isEmpty() && it.hasNext()) {
			DField field = it.next();
			field.setStringValue(out.remove());
		}

		return out.isEmpty();
	}

	/**
	 * display /SESS screen
	 * 
	 * @throws TerminalSendException
	 */
	public void showStartMask() throws TerminalSendException {

		showStartMask("");
	}

	/**
	 * Queues six lines (server and host, date and time, a blank line, user, LU name, IP address)
	 * and then shows them on the home screen.
	 */
	public void showStartMask(String message) throws TerminalSendException {

		out.writeln("Session status for " + ConfigurationHandler.getInstance().getTmServerName()
				+ " on " + ConfigurationHandler.getInstance().getHostname());
		out.writeln("Date " + ConfigurationHandler.getInstance().getDateString() + "   Time "
				+ ConfigurationHandler.getInstance().getTimeString());
		out.writeln();
		out.writeln("User:    " + terminalSession.getUser());
		out.writeln("Luname:  " + getLuName());
		out.writeln("Ipaddr:  " + terminalSession.getIpAddress());

		showHomeMask(message, false);
	}

	/**
	 * A terminal without a user gets the login mask with the cursor on the user field; otherwise
	 * it gets the home screen.
	 */
	public void clearScreen() throws TerminalSendException {
		if (terminalSession.getUser() == null) {
			showLoginMask("", LoginFormat.LoginFormField.USER);
		} else {
			showHomeMask("", false);
		}
	}

	/**
	 * show transaction output
	 * @param message
	 * @param showLastCmd
	 * @throws TerminalSendException
	 */
	public void showHomeMask(String message, boolean showLastCmd) throws TerminalSendException {
		try {
			FormatStore formatStore = ConfigurationHandler.getInstance().getFormatStore();
			terminalSession.setCurrentMask(formatStore.getStartFormat());
		} catch (FormatNotFoundException e) {
			getLogger().log(Level.SEVERE, " start FMT not found.", e);
			terminalSession.close();
			return;
		}

		// b is false when queued lines did not all fit; the OUT field then starts with '***'
		// before the message.
		boolean b = writeOutText();

		// The output message is built from the start format under the label SPGTMOUT, and its OUT
		// field carries the status line.
		MSG msg = terminalSession.getCurrentMask().getOutputMsg("SPGTMOUT");
		MField field = msg.getMField("OUT");
		field.setStringValue((!b ? "***" : "") + message);

		// The 20-character IN field is added only when a last command exists and the caller asks
		// for it, which processTerminalMessage does for empty input on the SPGTMIN screen.
		if (lastCmd != null && showLastCmd) {
			MField lcfield = MField.createByLabel("IN");
			lcfield.setLength(20);
			lcfield.setStringValue(lastCmd);
			msg.addField(lcfield);
		}

		terminalSession.sendMsgToTerminal(msg);
	}

	/**
	 * show shutdown message on terminal
	 * @throws TerminalSendException
	 */
	public void showShutDownNotification() throws TerminalSendException {
		try {
			FormatStore formatStore = ConfigurationHandler.getInstance().getFormatStore();
			terminalSession.setCurrentMask(formatStore.getStartFormat());
		} catch (FormatNotFoundException e) {
			getLogger().log(Level.SEVERE, " start FMT not found.", e);
			terminalSession.close();
			return;
		}

		// Uses the same start format as the home screen but leaves the queued text untouched and
		// fills only OUT.
		MSG msg = terminalSession.getCurrentMask().getOutputMsg("SPGTMOUT");
		MField field = msg.getMField("OUT");
		field.setStringValue("system shutdown in progress...");

		terminalSession.sendMsgToTerminal(msg);
	}

	public void sendSysMsg(String message) throws TerminalSendException {
		terminalSession.sendSysMsg(message);
	}

	/**
	 * Clears the user only when one is logged on; nothing is sent to the terminal.
	 */
	private void logoff() throws TerminalSendException {
		String user = terminalSession.getUser();
		if (user != null) {
			SecurityController.getInstance().logoff(user);
			terminalSession.setUser(null);
		}
	}

	private void showFormat(Queue<String> params) throws TerminalSendException, IMSException {

		if (params.isEmpty())
			throw new IMSException("missing argument for /FORMAT Command");

		boolean demo = false;
		// The format name is uppercased; an optional second word DEMO, in any case, sets the demo
		// flag, and any other word is dropped.
		String format = params.remove().toUpperCase();

		if (!params.isEmpty()) {
			if (params.remove().toUpperCase().equals("DEMO")) {
				demo = true;
			}
		}

		// A freshly allocated 4096-byte buffer with nothing written into it is passed as the
		// answer data, together with the output message label of the format found under that name.
		ByteBuffer buffer = ByteBuffer.allocate(4096);

		buffer.clear();

		try {
			terminalSession.processMpsAnswer("TODO77", ConfigurationHandler.getInstance()
					.getFormatStore().getFormatByOutputMsg(format).getOutputMsg().getLabel(),
					buffer, demo, 3003);
		} catch (FormatNotFoundException e) {
			// A format missing from the store becomes an IMSException for the caller.
			throw new IMSException("/FORMAT failed", e);
		}

	}

	private void displayCommand(Queue<String> params) throws IMSException, TerminalSendException {

		if (params.isEmpty())
			throw new IMSException("missing argument for /DIS Command");

		// Each recognised /DIS option queues its table in out and then shows the home screen with
		// '***' as the message; SESS and USER share one listing, as do FMT and FOR.
		String arg1 = params.remove();
		if ("STAT".equals(arg1.toUpperCase())) {
			writeStatus();
			showHomeMask("***", false);
		} else if ("TRAN".equals(arg1.toUpperCase())) {
			writeTransaction(params);
			showHomeMask("***", false);
		} else if ("SESS".equals(arg1.toUpperCase()) || "USER".equals(arg1.toUpperCase())) {
			writeSession(params);
			showHomeMask("***", false);
		} else if ("FMT".equals(arg1.toUpperCase()) || "FOR".equals(arg1.toUpperCase())) {
			writeFormats(params);
			showHomeMask("***", false);
		} else if ("CONV".equals(arg1.toUpperCase())) {
			writeConversation(params);
			showHomeMask("***", false);
		} else if ("MPS".equals(arg1.toUpperCase())) {
			writeMPS(params);
			showHomeMask("***", false);
		} else {
			throw new IMSException("unsupported argument for /DIS Command: " + arg1);
		}
	}

	/**
	 * Each row is a label left-aligned in 20 columns followed by a count right-aligned in 7; for
	 * example, a busy count of 3 prints 'MPS BUSY' padded to 20 characters, then six spaces and 3.
	 */
	private void writeStatus() {

		Dispatcher dispatcher = Dispatcher.getInstance();
		out.writeln("RESOURCE              COUNT");
		out.writeln("-----------------------------------------------------");
		out.writeln(String.format("%-20s%7d", "TERMINALS", TMServer.getInstance().getTerminalHandler()
				.getSessionCount()));
		out.writeln(String.format("%-20s%7d", "LUS IN USE", IACHandler.getKnownLuCount()));
		out.writeln(String.format("%-20s%7d", "MPS", MPSHandler.getInstance().getMPSCount()));
		out.writeln(String.format("%-20s%7d", "MPS BUSY", dispatcher.getBusyCount()));
		out.writeln(String.format("%-20s%7d", "MPS IDLE", dispatcher.getIdleCount()));
		out.writeln(String.format("%-20s%7d", "MESSAGES WAITING", dispatcher.getWaitingMsgCount()));
	}

	/**
	 * No argument or ALL lists everything; otherwise only rows whose transaction code equals the
	 * uppercased argument are listed. Running transactions from busy MPS sessions come before
	 * messages still waiting in the queue.
	 */
	private void writeTransaction(Queue<String> params) throws IMSException {

		String spec = null;
		if (!params.isEmpty())
			spec = params.remove().toUpperCase();

		boolean listAll = spec == null || "ALL".equals(spec);

		out.writeln("TRAN      USER      STATUS    MPS     TIME(MS)");
		out.writeln("-----------------------------------------------------");

		for (MPSInfo info : Dispatcher.getInstance().getBusySessionInfo()) {
			if (listAll || spec.equals(info.getTrx())) {
				out.writeln(String.format("%-8s  %-8s  RUNNING   MPS%-4d %8d", info.getTrx(), info.getUser(),
						info.getPid(), info.getRunningTime()));
			}
		}
		for (MpsMessage m : Dispatcher.getInstance().getWaitingMessagesCopy()) {
			if (listAll || spec.equals(m.getTrx())) {
				out.writeln(String.format("%-8s  %-8s  WAITING", m.getTrx(), m.getUser()));
			}
		}
	}

	/**
	 * A session matches the argument by LU name or by user. Logged-on sessions show user and idle
	 * time, sessions without a user show LOGIN, and those with neither a user nor an LU name are
	 * not listed.
	 */
	private void writeSession(Queue<String> params) {

		String spec = null;
		if (!params.isEmpty())
			spec = params.remove().toUpperCase();

		boolean listAll = spec == null || "ALL".equals(spec);

		out.writeln("LUNAME    USER      IDLE      IPDADR      ");
		out.writeln("-----------------------------------------------------");

		for (TerminalSession terminal : TMServer.getInstance().getTerminalHandler()
				.getAllSessions()) {
			if (!listAll && !(spec.equals(terminal.getLuName()) || spec.equals(terminal.getUser()))) {
				continue;
			}
			if (terminal.getUser() != null) {
				out.writeln(String.format("%-8s", terminal.getLuName()) + "  "
						+ String.format("%-8s", terminal.getUser()) + "  "
						+ String.format("%7s", terminal.getIdleTimeString()) + "   "
						+ String.format("%s ", terminal.getIpAddress()));
			} else {
				try {
					if (terminal.getLuName() != null) {
						out.writeln(String.format("%-8s", terminal.getLuName()) + "  LOGIN     "
								+ String.format("%7s", terminal.getIdleTimeString()) + "   "
								+ String.format("%s ", terminal.getIpAddress()));
					}
				} catch (java.lang.NullPointerException e) {
					out.writeln("WRONGLU   UNKNOWN   "
							+ String.format("%7s", terminal.getIdleTimeString()) + "   "
							+ String.format("%s ", terminal.getIpAddress()));
				}
			}
		}
	}

	/**
	 * Lists every format name from the format store; any argument after /DIS FMT is ignored.
	 */
	private void writeFormats(Queue<String> params) {

		out.writeln("FORMAT  ");
		out.writeln("--------");
		for (String f : ConfigurationHandler.getInstance().getFormatStore().getFormatNames()) {
			out.writeln(f);
		}
	}

	private void writeConversation(Queue<String> params) throws IMSException {

		String spec = null;
		if (!params.isEmpty()) {
			spec = params.remove().toUpperCase();
			// The optional filter must be BUSY, IDLE or WAIT; any other word is rejected before a
			// line is queued.
			if (!("BUSY".equals(spec) || "IDLE".equals(spec) || "WAIT".equals(spec)))
				throw new IMSException("unsupported argument for /DIS CONV Command: " + spec);
		}

		out.writeln("LUNAME    USER      STATUS    TRAN");
		out.writeln("-----------------------------------------------------");

		Map<Integer, MPSInfo> busy = getBusyMps();
		List<MpsMessage> waiting = Dispatcher.getInstance().getWaitingMessagesCopy();
		for (TerminalSession terminal : TMServer.getInstance().getTerminalHandler()
				.getAllSessions()) {
			// Sessions without a logged-on user are left out of the table.
			if (terminal.getUser() == null) {
				continue;
			}
			// A terminal starts as IDLE. It becomes BUSY when a busy MPS session's message source
			// is this same terminal object, and WAIT when a queued message was sent by it. Because
			// the waiting loop runs last, a terminal matching both shows WAIT, and the last match
			// supplies the transaction.
			String status = "IDLE";
			String tran = "";
			for (MpsSession mps : MPSHandler.getInstance().getMpsMap().values()) {
				if (busy.containsKey(mps.getPid()) && mps.getAssociatedMpsMessageSource() == terminal) {
					status = "BUSY";
					tran = busy.get(mps.getPid()).getTrx();
				}
			}
			for (MpsMessage m : waiting) {
				if (m.getSender() == terminal) {
					status = "WAIT";
					tran = m.getTrx();
				}
			}
			if (spec == null || spec.equals(status)) {
				out.writeln(String.format("%-8s", terminal.getLuName()) + "  "
						+ String.format("%-8s", terminal.getUser()) + "  "
						+ String.format("%-8s", status) + "  " + tran);
			}
		}
	}

	/**
	 * MPS sessions are ordered by pid through the TreeMap. Each is shown as BUSY with its
	 * transaction, class, user and running time when the busy map holds its pid, otherwise as
	 * IDLE, and the waiting-message total follows.
	 */
	private void writeMPS(Queue<String> params) throws IMSException {

		Map<Integer, MPSInfo> busy = getBusyMps();
		Map<Integer, String> mpsIds = new TreeMap<Integer, String>();
		for (MpsSession mps : MPSHandler.getInstance().getMpsMap().values()) {
			mpsIds.put(mps.getPid(), mps.getMpsId());
		}

		out.writeln("MPS      STATUS  TRAN      CLS  USER      TIME(MS)");
		out.writeln("-----------------------------------------------------");

		for (Map.Entry<Integer, String> mps : mpsIds.entrySet()) {
			MPSInfo info = busy.get(mps.getKey());
			if (info == null) {
				out.writeln(String.format("%-8s IDLE", mps.getValue()));
			} else {
				out.writeln(String.format("%-8s BUSY    %-8s  %3d  %-8s  %8d", mps.getValue(), info.getTrx(),
						info.getImsClass(), info.getUser(), info.getRunningTime()));
			}
		}
		out.writeln();
		out.writeln(Dispatcher.getInstance().getWaitingMsgCount() + " MESSAGES WAITING");
	}

	/**
	 * Indexes busy session info by pid; if two entries share a pid, the later one wins.
	 */
	private Map<Integer, MPSInfo> getBusyMps() {
		Map<Integer, MPSInfo> busy = new HashMap<Integer, MPSInfo>();
		for (MPSInfo info : Dispatcher.getInstance().getBusySessionInfo()) {
			busy.put(info.getPid(), info);
		}
		return busy;
	}

	private void printUsage() {
		out.writeln("Supported IMS Commands and Parameters");
		out.writeln();
		out.writeln("  /?            (command USAGE)");
		out.writeln("  /USAGE        (this display)");
		out.writeln("  /DIS TRAN ALL/{name}");
		out.writeln("  /DIS USER ALL/{name}");
		out.writeln("  /DIS SESS ALL/{name}");
		out.writeln("  /DIS FOR");
		out.writeln("  /DIS STAT");
		out.writeln("  /DIS CONV [BUSY | IDLE | WAIT]");
		out.writeln("  /DIS MPS");
		out.writeln("  /FOR {name}");
		out.writeln("  /KILL {lun}");
		out.writeln("  /RCL ");
		out.writeln("  /SIGN OFF ");
		out.writeln("  /SIGN ON ");
	}

	/**
	 * Runs the start transaction as if the terminal had typed it: a DEFAULT input message with a
	 * 20-character DFLTIN field holding the code goes back through processTerminalMessage, so the
	 * group check, the eight-character cut and first-transaction handling all apply.
	 */
	private void switchTrx(String trx) throws TerminalSendException, IMSException,
			MpsSendException, TrxSecurityException {

		getLogger().log(Level.FINE, "switch transaction " + trx);
		MSG msg = new MSG("DEFAULT", MSG.Type.input);
		MField dumTrxField = MField.createByLabel("DFLTIN");
		dumTrxField.setLength(20);
		msg.addField(dumTrxField);
		msg.setContentOfFirstField(trx);

		processTerminalMessage(msg);
	}

	public String getLuName() {
		return terminalSession.getLuName();
	}

	public String getUser() {
		return terminalSession.getUser();
	}

	/**
	 * The logger is created on first use and reused after that.
	 */
	private Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(IMSHandler.class.getName());
		}
		return logger;
	}

}

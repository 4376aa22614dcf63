package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implement the output to the Log4J using the Apache library.
 *
 */
// =======================================================================
public class Log4J extends JournalProtocol {
    /**
     * These values are codes for jlevel; 0 means the indicator was not recognised and the default
     * branch applies.
     */
    public static final int DEBUG = 1;
    public static final int INFO  = 2;
    public static final int WARN  = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;

    private Logger out;
    private String filename;

    // Obtain the named logger, or the root logger if no name is set.
    // ---------------------------------------------------------
    private void open() {
        if(out == null) {
            if(filename != null) {
                // The reference name picks a Log4j logger by name; it is not opened as a file.
                out = Logger.getLogger(filename);
            } else {
                out = Logger.getRootLogger();
            }
        }
    }

    /**
     * Write the specified data to the journal.
     *
     * The indicator jtypeid value is interpreted when it is two characters:
     *    *D *d *T *t set the DEBUG level.
     *    *I *i set the INFO level.
     *    *W *w set the WARN level.
     *    *E *e set the ERROR level.
     *    *F *f set the FATAL level.
     *    !R !r The operator reply is requested.
     *          This is not supported on this platform. The reply is EXPIRED.
     *          The output will be written at the ERROR level.
     *    !C !c !I !i The output will be written at the ERROR level.
     *    !E !e The output will be written at the WARN level.
     *
     * Output is only produced if the level is enabled in Log4j.
     * Other options are written at the INFO level, prefixed with the jtypeid.
     **/
    // ------------------------------------------------------
    public int writeJournal(TransactionEnvironment env,
                            String jtypeid, String data, String prefix, boolean wait, boolean noSuspend) {
        // The logger is fetched lazily and kept until end() or abend() clears it, so a name set by
        // setReference after the first write only takes effect once the logger is reset.
        open();
        int     jlevel = 0;
        boolean operator = false;
        // A null indicator becomes "**", which matches no case, so it is logged at INFO with the
        // prefix "[**]".
        if(jtypeid == null) {
            jtypeid = "**";
        }
        // Indicators of any length other than two also fall through to the INFO default.
        if(jtypeid.length() == 2) {
            char seperator = jtypeid.charAt(0);
            if(seperator == '*') {
                switch(jtypeid.charAt(1)) {
                    case 'D':
                    case 'd':
                        jlevel = DEBUG;
                        break;

                    case 'T':
                    case 't':
                        jlevel = DEBUG;
                        break;

                    case 'I':
                    case 'i':
                        jlevel = INFO;
                        break;

                    case 'W':
                    case 'w':
                        jlevel = WARN;
                        break;

                    case 'E':
                    case 'e':
                        jlevel = ERROR;
                        break;

                    case 'F':
                    case 'f':
                        jlevel = FATAL;
                        break;
                }
            } else if(seperator == '!') {
                switch(jtypeid.charAt(1)) {
                    case 'R':
                    case 'r':
                        jlevel  = ERROR;
                        operator = true;//Request operator reply
                        break;

                    case 'C':
                    case 'c':
                        jlevel = ERROR;
                        break;

                    case 'E':
                    case 'e':
                        jlevel = WARN;
                        break;

                    case 'I':
                    case 'i':
                        jlevel = ERROR;
                        break;

                }
            }
        }

        // Output the line only if the specified level is at least as important
        // as the logging level set in the Log4J configuration.
        // ------------------------------------------------------------------------
        int reqid = ++this.reqid;
        // The request id is advanced even when the level is disabled and nothing is written, so
        // every call returns a new id.
        switch(jlevel) {
            case DEBUG:
                if(!out.isDebugEnabled()) {
                    return reqid;
                }
                break;

            case INFO:
                if(!out.isInfoEnabled()) {
                    return reqid;
                }
                break;

            case WARN:
                if(!out.isEnabledFor( Level.WARN)) {
                    return reqid;
                }
                break;

            case ERROR:
                if(!out.isEnabledFor( Level.ERROR)) {
                    return reqid;
                }
                break;

            case FATAL:
                if(!out.isEnabledFor( Level.FATAL)) {
                    return reqid;
                }
                break;

            default:
                if(!out.isInfoEnabled()) {
                    return reqid;
                }
                break;
        }

        // Generate the single string that will be logged
        // ----------------------------------------------
        int    taskno     = 0;
        String transid    = "????";
        String termid     = "????";
        // A failure anywhere in collecting task details leaves the defaults: task 0 and "????" for
        // the transaction and terminal.
        try {
            BridgeFacility facility = env.getPrincipalFacility();
            try {
                taskno = facility.getCurrentTaskInformation().getTaskNumber();
            } catch(Exception exc) {
            }
            try {
                transid    = facility.getCurrentTaskInformation().getTransactionId();
            } catch(Exception exc) {
            }
            try {
                termid         = facility.getCurrentTaskInformation().getTerminalId();
                StringBuffer termBuffer = new StringBuffer(16);
                termBuffer.append((int)termid.charAt(0)).append('.')
                   .append((int)termid.charAt(1)).append('.')
                   .append((int)termid.charAt(2)).append('.')
                   .append((int)termid.charAt(3));
                termid = termBuffer.toString();
            } catch(Exception exc) {
            }
        } catch(Throwable thw) {
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("(EIBTASKN ").append(taskno).append(") ");
        buffer.append("(EIBTRMID ").append(termid).append(") ");
        buffer.append("(EIBTRNSID ").append(transid).append(')');
        // No separator is added between the closing parenthesis and the prefix. A null prefix or
        // null data appears as the text "null".
        buffer.append(prefix);
        buffer.append(':');
        buffer.append(data);

        // Write the output using the specified level
        // ------------------------------------------
        String temp = buffer.toString();
        switch(jlevel) {
            case DEBUG:
                out.debug(temp);
                break;

            case INFO:
                out.info(temp);
                break;

            case WARN:
                out.warn(temp);
                break;

            case ERROR:
                out.error(temp);
                break;

            case FATAL:
                out.fatal(temp);
                break;

            default:
                // Unrecognised indicators keep their raw value in brackets, so the original code
                // stays visible in the log.
                out.info("[" + jtypeid + "] " + temp);
                break;
        }
        // This is reached only when ERROR is enabled, because a disabled ERROR level already
        // returned above.
        if(operator) {
            out.error("Operator reply requested, but not possible with this device; EXPIRED will be returned.");
        }

        // Wait for journal write?
        // -----------------------
        if(wait) {
            // The wait happens only after the line has been handed to Log4j.
            waitJournal(env, reqid);
        }

        return reqid;
    }

    public void setReference(String name) {
        filename = name;
    }

    public void initialize(TransactionEnvironment env) {
        String properties = env.getParameter("log4j.properties");
        if(properties != null) {
            // The parameter is read as a properties file name; without it the existing Log4j
            // configuration stays in effect.
            PropertyConfigurator.configure(properties);
        }
    }

    public void service(TransactionEnvironment env, TransactionTags tags, Object[] data) {
    }

    public void prepare() throws TransactionException {
    }

    public void abort() throws TransactionException {
    }

    public void commit() throws TransactionException {
    }

    public void rollback() throws TransactionException {
    }

    /**
     * Dropping the logger makes the next write fetch it again by the current name.
     */
    public void end() {
        commit();
        out = null;
    }

    public void abend() {
        rollback();
        out = null;
    }

    public void dump(TransactionEnvironment env, TransactionTags tags, Object[] data) {
        String module = this.getClass().getName();
        env.dump(module, "Service Active");
        env.dump(module, "Logger  : " + out);
        if(filename != null) {
            env.dump(module, "Filename: '" + filename + "'");
        } else {
            env.dump(module, "Filename: null");
        }
        env.dump(module,    "ReqId   : " + reqid);
    }
}//Log4J

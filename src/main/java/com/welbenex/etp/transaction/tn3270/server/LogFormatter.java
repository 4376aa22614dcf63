/*
 * Formats each log record as one line with month-day, a time with milliseconds, the thread id, the
 * logger name and the formatted message. Any attached throwable's stack trace follows.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		// The timestamp is taken when formatting runs, not from the record.
		pw.printf("%1$tm-%1$td %1$tk.%1$tM.%1$tS.%1$tL %2$d %3$s %4$s",
        Calendar.getInstance(), record.getThreadID(), record.getLoggerName(), formatMessage(record));

		if (record.getThrown() != null) {
			record.getThrown().printStackTrace(pw);
		}

		pw.println();
		return sw.toString();
	}

}

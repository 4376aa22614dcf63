package com.welbenex.etp.transaction.utils;

import com.welbenex.etp.transaction.link.Environment;

/**
 * Reads the transaction timeout settings of the environment:
 * <ul>
 * <li>{@code timeout.enabled=true} runs programs reached by XCTL under the TimeoutMonitor;</li>
 * <li>{@code transaction.<tranid>.timeout}, else {@code program.<name>.timeout}, else {@code timeout.default}
 * give the seconds a program may run (300 when none is set).</li>
 * </ul>
 */
public final class TimeoutUtils
{
    public static final long DEFAULT_TIMEOUT_SECONDS = 300L;

    private TimeoutUtils()
    {
    }

    public static boolean isTimeoutProtectionEnabled(Environment environment)
    {
        // A missing setting becomes "null" and reads as false instead of throwing.
        return "true".equalsIgnoreCase(String.valueOf(environment.get("timeout.enabled")).trim());
    }

    public static long getTimeoutForTransaction(String transactionId, String programName, Environment environment)
    {
        Object value = null;
        if (transactionId != null)
        {
            // Keys are looked up in lower case, so tranid ABCD reads transaction.abcd.timeout.
            value = environment.get("transaction." + transactionId.toLowerCase() + ".timeout");
        }
        if (value == null && programName != null)
        {
            value = environment.get("program." + programName.toLowerCase() + ".timeout");
        }
        if (value == null)
        {
            value = environment.get("timeout.default");
        }
        try
        {
            // A value that is not a whole number, such as "30s", gives 300. It does not fall
            // through to the next setting.
            return value == null ? DEFAULT_TIMEOUT_SECONDS : Long.parseLong(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return DEFAULT_TIMEOUT_SECONDS;
        }
    }
}

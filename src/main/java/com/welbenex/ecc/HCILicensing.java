package com.welbenex.ecc;

import java.text.MessageFormat;
import java.util.Map;

/**
 The HCI messages of the security interface, by message number.
 */
public class HCILicensing {
    /**
     * Keys are the digits after "HCI". Each text carries its full id, including the severity
     * letter.
     */
    private static final Map<Integer, String> MESSAGES = Map.of(
            832, "HCI832S Could not connect to the security server {0} ({1}); RAC is off",
            833, "HCI833I Connected to the security server {0} ({1})",
            834, "HCI834I No security server configured; RAC is off");

    /**
     Format a message.

     @param number Message number
     @param args   Message inserts, can be <code>null</code>
     @return The message text
     */
    public static String Message(Integer number, Object[] args) {
        String text = MESSAGES.get(number);
        // An unknown number gives only "HCI" and the number, with the inserts dropped.
        if (text == null) return "HCI" + number;
        // Null inserts become an empty array. A placeholder with no insert stays as written, e.g.
        // "{0}".
        return MessageFormat.format(text, args == null ? new Object[0] : args);
    }
}

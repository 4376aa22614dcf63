/*
 * Checked exception whose message quotes the format name, e.g. "ABC" with level 2 gives "ABC" not
 * found in folder level 2.
 */
package com.welbenex.etp.transaction.tn3270.exception;

public class FormatNotFoundException extends Exception {

    public FormatNotFoundException(String formatName) {
        super("\"" + formatName + "\" not found");
    }

    public FormatNotFoundException(String formatName, int folderLevel) {
        super("\"" + formatName + "\" not found in folder level " + folderLevel);
    }
}

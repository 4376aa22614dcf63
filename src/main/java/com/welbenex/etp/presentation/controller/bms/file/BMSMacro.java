package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class that encapsulates the macro definitions.  This class is used to read
 * in the map definitions from a BMS file and is used in operations that require
 * a holding structure for macro data until it is inserted into the map,
 * partition, or field.
 */
public class BMSMacro {

    /* macro ID - index into supported macro IDs */
    private static final int DFHMDF = 0;
    private static final int DFHMDI = 1;
    private static final int DFHMSD = 2;
    private static final int DFHPDI = 3;
    private static final int DFHPSD = 4;
    private static final int TITLE  = 5;

    /**
     * Each public ID is an index into supportedMacroIds, so the order of that list must match
     * these constants.
     */
    public static final int FIELD         = DFHMDF;
    public static final int MAP           = DFHMDI;
    public static final int MAP_SET       = DFHMSD;
    public static final int PARTITION     = DFHPDI;
    public static final int PARTITION_SET = DFHPSD;
    public static final int SCREEN_TITLE  = TITLE;

    private static final Pattern PATTERN_LINE_SEPARATOR =
            Pattern.compile(System.lineSeparator()+"+");

    /* list of supported macro IDs */
    private static final List<String> supportedMacroIds = Arrays.asList(
            "DFHMDF", "DFHMDI", "DFHMSD", "DFHPDI", "DFHPSD", "TITLE");

    /*
     * For the macro...
     */
    private String macroName;
    private int macroId;
    private HashMap<String, String> macroKeywords;
    private boolean isFinal;

    /**
     * Constructor for the class.  This is private so only the factory method
     * can create this record.
     * @param macroName Name of macro
     * @param macroId Index id from among supported macro names
     * @param macroKeywords {@link java.util.HashMap} of all keywords and their
     * values in the macro
     */
    private BMSMacro(String macroName,
                     int macroId,
                     HashMap<String, String> macroKeywords) {
        this.macroName = macroName;
        this.macroId = macroId;
        this.macroKeywords = macroKeywords;
    }

    /**
     * Factory method to create instance of this class from the given
     * string.  The string is treated as an macro coming from a BMS file and
     * parsed accordingly.
     * @param bmsMacro String that presumably has a macro in it
     * @return Instance of this class if the input was a valid macro
     * @see #PATTERN_LINE_SEPARATOR
     */
    static BMSMacro createBMSMacro(String bmsMacro) {

        // Null input is rejected the same way as any text that is not a valid macro.
        if (bmsMacro == null) {
            return null;
        }

        /* initialize variables as needed for parsing */
        boolean isFinal = false;  // DFHMSD and DFHPSD only
        String name = null;
        String id = null;
        String operandKey;
        String operandVal = null;
        int macroNameIdx = 0;
        // The first blank separates the label from the macro ID. With no blank, or a leading
        // blank, there is no label, e.g. "MAP1 DFHMDI SIZE=(24,80)" gives name "MAP1" and id
        // "DFHMDI SIZE=(24,80)".
        int i = bmsMacro.indexOf(' ');
        if (i > 0) {
            name = bmsMacro.substring(macroNameIdx, i).trim();
            id = bmsMacro.substring(i).trim();
        } else {
            id = bmsMacro.trim();
        }
        HashMap<String, String> keywords = new HashMap<String, String>();
        i = 0;
        int macroIdIdx = i;
        int len = id.length();
        if (len == 0) {
            return null;
        }
        // A blank must follow the macro ID, so a macro with no operands gives null.
        i = id.indexOf(' ');
        if (i < 0) {
            return null;
        }

        /* determine type of macro first; only supported macros are valid */
        String macroId = id.substring(macroIdIdx, i);
        // An exact, case-sensitive match; the list position becomes the macro ID.
        int macroIdInt = supportedMacroIds.indexOf(macroId);
        if (macroIdInt < 0) {
            return null;
        }

        /* find all the operands in the macro */
        int startIdx;
        int keyIdx;
        int commaIdx;
        int rightParensIdx;
        int leftParensIdx;
        int quoteIdx;
        int prevQuoteIdx;
        // Each pass reads one operand starting after i. It leaves i on the comma or newline that
        // ends that operand, or at -1 to stop.
        do {
            startIdx = i + 1;
            if (startIdx >= len) {
                break;
            }
            keyIdx = id.indexOf('=', startIdx);
            i = keyIdx;
            // No '=' remains. For TITLE the rest of the text is the title, and a leading quote
            // removes both the first and last characters. Otherwise the rest is a bare keyword
            // such as FINAL, with any trailing comma dropped.
            if (keyIdx < 0) {
                /* may be the macro name followed by a CR */
                if (macroIdInt == SCREEN_TITLE) {
                    operandKey = "TITLE";
                    operandVal = id.substring(startIdx).trim();
                    /* strip off enclosing quotes */
                    String firstLetter = operandVal.substring(0, 1);
                    if (firstLetter.equals("'")) {
                        operandVal = operandVal.substring(1,
                                operandVal.length()-1).trim();
                    }
                    operandVal = operandVal.trim();
                } else {
                    /* then we reached the end of this macro */
                    i = id.indexOf('\n', startIdx);
                    if (i < 0) {
                        operandKey = id.substring(startIdx).trim();
                    } else {
                        operandKey = id.substring(startIdx, i-1).trim();
                    }
                    int lastComma = operandKey.length();
                    if (lastComma > 0 &&
                            operandKey.charAt(lastComma - 1) == ',') {
                        operandKey = operandKey.substring(0, lastComma-1);
                    }
                    operandVal = null;
                }
            } else {
                operandKey = id.substring(startIdx, keyIdx).trim();
                startIdx = keyIdx + 1;
                operandVal = id.substring(startIdx).trim();
                // "KEY=" at the very end stores a single blank, unlike a bare keyword, which
                // stores "".
                if (operandVal.length() == 0) {
                    operandVal = " ";
                } else if (operandVal.charAt(0) == '(') {
                    /* possible nested parentheses - find all of them */
                    rightParensIdx = id.indexOf('(', keyIdx);
                    leftParensIdx = id.indexOf(')', rightParensIdx + 1);
                    int leftParensIdx2 = id.indexOf('(', rightParensIdx + 1);
                    // Every '(' found before the current ')' moves the closing index on to the
                    // next ')', so "((1,2),3)" is read whole.
                    while (leftParensIdx2 != -1 &&
                            leftParensIdx2 < leftParensIdx) {
                        leftParensIdx = id.indexOf(')', leftParensIdx + 1);
                        leftParensIdx2 = id.indexOf('(', leftParensIdx2 + 1);
                    }
                    operandVal = id.substring(rightParensIdx, leftParensIdx + 1);
                    // The next operand starts after the following comma; without one, the next
                    // newline; -1 ends the loop.
                    commaIdx = id.indexOf(',', leftParensIdx);
                    if (commaIdx >= 0) {
                        i = commaIdx;
                    } else {
                        i = id.indexOf('\n', leftParensIdx);
                    }
                } else if (operandVal.charAt(0) == '\'') {
                    /* possible nested single quotes - find all of them */
                    quoteIdx = id.indexOf('\'', keyIdx);
                    prevQuoteIdx = id.indexOf('\'', quoteIdx + 1);
                    commaIdx = prevQuoteIdx + 1;
                    while (commaIdx < id.length() && id.charAt(commaIdx) == '\'') {
                        prevQuoteIdx = id.indexOf('\'', prevQuoteIdx + 2);
                        commaIdx = prevQuoteIdx + 1;
                    }
                    rightParensIdx = quoteIdx;
                    leftParensIdx = prevQuoteIdx;
                    operandVal = id.substring(rightParensIdx  + 1, leftParensIdx);

                    /* now we need to remove any doubled quotes embedded in the value */
                    while ((quoteIdx = operandVal.indexOf("''")) >= 0) {
                        operandVal = operandVal.substring(0, quoteIdx) + operandVal.substring(quoteIdx + 1);
                    }
                    commaIdx = id.indexOf(',', leftParensIdx);
                    if (commaIdx >= 0) {
                        i = commaIdx;
                    } else {
                        i = id.indexOf('\n', leftParensIdx);
                    }
                } else {
                    // A plain value ends at the next comma, otherwise the next newline, otherwise
                    // the end of the text.
                    commaIdx = id.indexOf(',', i);
                    if (commaIdx >= 0) {
                        i = commaIdx;
                    } else {
                        i = id.indexOf('\n', i);
                    }
                    if (i < 0) {
                        operandVal = id.substring(startIdx).trim();
                    } else {
                        operandVal = id.substring(startIdx, i).trim();
                    }
                }
            }
            // A bare keyword is stored with "", so containsOperand is true for it.
            if (operandVal == null) {
                operandVal = "";
            }
            // Removes platform line separators so that values continued over lines are joined.
            operandVal = PATTERN_LINE_SEPARATOR.
                    matcher(operandVal).replaceAll("");
            // Keys are upper-cased; a repeated keyword overwrites the earlier value.
            keywords.put(operandKey.toUpperCase(), operandVal);
        } while (i >= 0);

        /*
         * An unnamed macro is only accepted for fields, partitions and
         * titles, or for a map set or partition set with TYPE=FINAL.
         */
        if (name != null || macroIdInt == FIELD || macroIdInt == PARTITION ||
                macroIdInt == SCREEN_TITLE) {
            // accepted as is
        } else if (macroIdInt == MAP_SET || macroIdInt == PARTITION_SET) {
            // Only an unnamed map set or partition set reaches this point. The TYPE value is
            // compared without regard to case.
            if ("FINAL".equalsIgnoreCase(keywords.get("TYPE"))) {
                isFinal = true;
            } else {
                return null;
            }
        } else {
            return null;
        }

        // Upper-cased so that the set lookups, which upper-case the requested name, can match.
        if (name != null) {
            name = name.toUpperCase();
        }

        BMSMacro bmsMacro1 = new BMSMacro(name, macroIdInt, keywords);
        // True only for an unnamed DFHMSD or DFHPSD with TYPE=FINAL; a named one with TYPE=FINAL
        // stays false.
        bmsMacro1.setFinal(isFinal);
        return bmsMacro1;
    }

    public boolean isFinal() {
        return isFinal;
    }
    
    public void setFinal(boolean b) {
        isFinal = b;
    }

    public int getMacroId() {
        return macroId;
    }

    public String getMacroName() {
        return macroName;
    }

    /**
     * The match is exact, and stored keys are upper case.
     */
    public boolean containsOperand(String key) {
        return macroKeywords.containsKey(key);
    }

    public String getOperandValue(String key) {
        return macroKeywords.get(key);
    }

    public Iterator<String> getOperands() {
        // HashMap order is unspecified, not the order of the source text.
        return macroKeywords.keySet().iterator();
    }

    @Override
    public String toString() {
        String lineSeparator;
        
        try {
            // Falls back to "\n" if the property cannot be read.
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception e){
            lineSeparator = "\n";
        }
        
        String b  = "";
        b += "Macro name='" + getMacroName() + "', ";
        // The factory stores only indexes found in supportedMacroIds, so this lookup stays in
        // range.
        b += "id='" + supportedMacroIds.get(getMacroId()) + "'" +
                lineSeparator;
        b += "keywords=" + macroKeywords.toString() + lineSeparator;
        return b;
    }

}

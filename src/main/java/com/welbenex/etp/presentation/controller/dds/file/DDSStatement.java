package com.welbenex.etp.presentation.controller.dds.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A DDS statement: one keyword with its parameters and the conditioning
 * (columns 7-16 of its line and of the condition lines before it) that it holds under.
 * A literal without a keyword (a constant field's text) is taken as DFT('literal').
 */
public class DDSStatement {
    /**
     * DDS columns are 1-based, so each constant subtracts one. The keyword area is columns 45-80
     * and conditioning is columns 7-16.
     */
    private static final int OFFSET = -1;
    private static final int COMMENT_COLUMN = 7 + OFFSET;
    private static final int CONDITIONING_COLUMN_START = 7 + OFFSET;
    private static final int NAME_TYPE_COLUMN = 17 + OFFSET;
    private static final int KEYWORD_ENTRIES_COLUMN_START = 45 + OFFSET;
    private static final int KEYWORD_ENTRIES_COLUMN_END = 80 + OFFSET;
    private static final int CONDITIONING_LENGTH = 10;

    /** Conditioning tokens: AND line, OR line, condition name (then its 8 characters), N (then the indicator). */
    private static final int AND = 100;
    /**
     * Token codes start at 100, above any two-digit indicator number.
     */
    private static final int OR = 101;
    private static final int CONDITION_NAME = 102;
    private static final int NOT = 103;

    /** The display file keywords in alphabetical order: a keyword's index is its position here. */
    private static final List<String> KEYWORDS = Arrays.asList(
        "ALARM", "ALIAS", "ALTHELP", "ALTNAME", "ALTPAGEDWN", "ALTPAGEUP", "ALWGPH", "ALWROL", "ASSUME", "AUTO",
        "BLANKS", "BLINK", "BLKFOLD",
        "CA01", "CA02", "CA03", "CA04", "CA05", "CA06", "CA07", "CA08", "CA09", "CA10", "CA11", "CA12",
        "CA13", "CA14", "CA15", "CA16", "CA17", "CA18", "CA19", "CA20", "CA21", "CA22", "CA23", "CA24", "CCSID",
        "CF01", "CF02", "CF03", "CF04", "CF05", "CF06", "CF07", "CF08", "CF09", "CF10", "CF11", "CF12",
        "CF13", "CF14", "CF15", "CF16", "CF17", "CF18", "CF19", "CF20", "CF21", "CF22", "CF23", "CF24",
        "CHANGE", "CHCACCEL", "CHCAVAIL", "CHCCTL", "CHCSLT", "CHCUNAVAIL", "CHECK", "CHGINPDFT", "CHKMSGID",
        "CHOICE", "CHRID", "CLEAR", "CLRL", "CMP", "CNTFLD", "COLOR", "COMP", "CSRINPONLY", "CSRLOC",
        "DATE", "DATFMT", "DATSEP", "DFT", "DFTVAL", "DLTCHK", "DLTEDT", "DSPATR", "DSPMOD", "DSPRL", "DSPSIZ",
        "DUP", "EDTCDE", "EDTMSK", "EDTWRD", "ENTFLDATR", "ERASE", "ERASEINP", "ERRMSG", "ERRMSGID", "ERRSFL",
        "FLDCSRPRG", "FLTFIXDEC", "FLTPCN", "FRCDTA", "GETRETAIN", "GRDATR", "GRDBOX", "GRDCLR", "GRDLIN",
        "GRDRCD", "HELP", "HLPARA", "HLPBDY", "HLPCLR", "HLPCMDKEY", "HLPDOC", "HLPEXCLD", "HLPFULL", "HLPID",
        "HLPPNLGRP", "HLPRCD", "HLPRTN", "HLPSCHIDX", "HLPSEQ", "HLPSHELF", "HLPTITLE", "HOME", "HTML",
        "INDARA", "INDTXT", "INVITE", "INZINP", "INZRCD", "KEEP", "LOCK", "LOGINP", "LOGOUT", "LOWER",
        "MAPVAL", "MDTOFF", "MLTCHCFLD", "MNUBAR", "MNUBARCHC", "MNUBARDSP", "MNUBARSEP", "MNUBARSW", "MNUCNL",
        "MOUBTN", "MSGALARM", "MSGCON", "MSGID", "MSGLOC", "NOCCSID", "OPENPRT", "OVERLAY", "OVRATR", "OVRDTA",
        "PAGEDOWN", "PAGEUP", "PASSRCD", "PRINT", "PROTECT", "PSHBTNCHC", "PSHBTNFLD", "PULLDOWN", "PUTOVR",
        "PUTRETAIN", "RANGE", "REF", "REFFLD", "RETCMDKEY", "RETKEY", "RETLCKSTS", "RMVWDW", "ROLLDOWN",
        "ROLLUP", "RTNCSRLOC", "RTNDTA", "SETOF", "SETOFF", "SFL", "SFLCHCCTL", "SFLCLR", "SFLCSRPRG",
        "SFLCSRRRN", "SFLCTL", "SFLDLT", "SFLDROP", "SFLDSP", "SFLDSPCTL", "SFLEND", "SFLENTER", "SFLFOLD",
        "SFLINZ", "SFLLIN", "SFLMLTCHC", "SFLMODE", "SFLMSG", "SFLMSGID", "SFLMSGKEY", "SFLMSGRCD",
        "SFLNXTCHG", "SFLPAG", "SFLPGMQ", "SFLRCDNBR", "SFLRNA", "SFLROLVAL", "SFLRTNSEL", "SFLSCROLL",
        "SFLSIZ", "SFLSNGCHC", "SLNO", "SNGCHCFLD", "SYSNAME", "TEXT", "TIME", "TIMFMT", "TIMSEP", "UNLOCK",
        "USER", "USRDFN", "USRDSPMGT", "USRRSTDSP", "VALNUM", "VALUES", "VLDCMDKEY", "WDWBORDER", "WDWTITLE",
        "WINDOW", "WRDWRAP");

    private String conditioning;
    private String keyword;
    private List<String> parameters = new ArrayList<String>();
    private boolean isTrace;

    /**
     * @param conditioning columns 7-16 of the lines conditioning the keyword, one after the other (null or blank: none)
     * @param keywordText the keyword with its parameters, e.g. CA03(03 'Exit'), or a literal; null for conditioning only
     */
    public DDSStatement(String conditioning, String keywordText, boolean isTrace) {
        // A null conditioning is stored as "", so getConditioningString never returns null.
        this.conditioning = conditioning == null ? "" : conditioning;
        this.isTrace = isTrace;
        if (keywordText == null) { return; }
        keywordText = keywordText.trim();
        int open = keywordText.indexOf('(');
        // A quoted literal becomes DFT with the unquoted text: 'Name:' gives DFT with parameter
        // Name:.
        if (keywordText.startsWith("'")) {
            this.keyword = "DFT";
            this.parameters.add(unquote(keywordText));
        } else if (open < 0) {
            this.keyword = keywordText.toUpperCase();
        } else {
            this.keyword = keywordText.substring(0, open).trim().toUpperCase();
            // If the closing parenthesis is missing, the parameters run to the end of the text.
            // CA03(03 'Exit') gives keyword CA03 with parameters 03 and Exit.
            int close = keywordText.lastIndexOf(')');
            tokenize(keywordText.substring(open + 1, close > open ? close : keywordText.length()), this.parameters);
        }
        if (this.isTrace) { trace("keyword " + keyword + " " + parameters + " conditions '" + this.conditioning + "'"); }
    }

    private static final void trace(String txt) {
        System.out.println("DDSStatement: " + txt);
    }

    /**
     * Parses DDS lines (separated by line ends) into one statement per keyword. Comment lines are
     * skipped; a keyword area ending in '+' or '-' continues on the next line (at its first non-blank
     * character for '+', at column 45 for '-'); condition lines without keywords condition the next keyword line.
     */
    public static DDSStatement[] parseDDSLinesIntoDDSStatements(String lines, boolean isTrace) {
        List<DDSStatement> statements = new ArrayList<DDSStatement>();
        String pending = "";
        String text = null;
        String textConditioning = "";
        // Splitting on \r?\n accepts either separator, whatever the caller joined the lines with.
        for (String line : lines.split("\r?\n")) {
            // Lines of six characters or fewer, and lines with '*' in column 7, are skipped
            // entirely. They also leave pending conditioning untouched.
            if (line.length() <= COMMENT_COLUMN || line.charAt(COMMENT_COLUMN) == '*') { continue; }
            String area = line.length() > KEYWORD_ENTRIES_COLUMN_START
                ? line.substring(KEYWORD_ENTRIES_COLUMN_START, Math.min(line.length(), KEYWORD_ENTRIES_COLUMN_END + 1)) : "";
            // Trailing blanks are stripped so that a continuation '+' or '-' is the last
            // character.
            area = stripTrailing(area);
            if (text != null) {
                // continuation of the previous line's keyword area
                char cont = text.charAt(text.length() - 1);
                // The continuation character is dropped. '+' resumes at the next area's first
                // non-blank, and '-' keeps its leading blanks. "TEXT('Hi +" then "   there')"
                // gives TEXT('Hi there'), while with '-' it gives TEXT('Hi    there').
                text = text.substring(0, text.length() - 1) + (cont == '+' ? area.trim() : area);
            } else {
                String cond = getConditioningFromLine(line);
                String nameArea = line.length() > NAME_TYPE_COLUMN
                    ? line.substring(NAME_TYPE_COLUMN, Math.min(line.length(), KEYWORD_ENTRIES_COLUMN_START)) : "";
                if (area.trim().length() == 0) {
                    // A line with nothing in columns 17-44 or the keyword area only carries
                    // conditioning for the next keyword line. A name or type without keywords
                    // drops that pending conditioning.
                    if (nameArea.trim().length() == 0) { pending += cond; } else { pending = ""; }
                    continue;
                }
                text = area;
                // Conditioning from earlier condition-only lines comes first, then this line's
                // own. Continuation lines add none.
                textConditioning = pending + cond;
                pending = "";
            }
            if (text.endsWith("+") || text.endsWith("-")) { continue; }
            for (String entry : splitEntries(text)) {
                statements.add(new DDSStatement(textConditioning, entry, isTrace));
            }
            text = null;
        }
        // The last keyword line still ended in '+' or '-' with nothing after it, so that character
        // is dropped and the text is parsed as is.
        if (text != null) {
            for (String entry : splitEntries(text.substring(0, text.length() - 1))) {
                statements.add(new DDSStatement(textConditioning, entry, isTrace));
            }
        }
        return statements.toArray(new DDSStatement[statements.size()]);
    }

    private static String getConditioningFromLine(String line) {
        // Padding with ten blanks lets a line of 7 to 16 characters yield its conditioning without
        // an index error. Blanks inside are kept so positions stay fixed.
        String part = (line + "          ").substring(CONDITIONING_COLUMN_START, CONDITIONING_COLUMN_START + CONDITIONING_LENGTH);
        return part.trim().length() > 0 ? part : "";
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') { end--; }
        return s.substring(0, end);
    }

    /** Splits a keyword area into its entries: blank separated, parentheses and quotes kept together. */
    private static List<String> splitEntries(String text) {
        List<String> entries = new ArrayList<String>();
        int i = 0;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') { i++; continue; }
            int start = i;
            int depth = 0;
            boolean quoted = false;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                } else if (!quoted && depth <= 0 && c == ' ') {
                    break;
                }
                i++;
            }
            entries.add(text.substring(start, i));
        }
        return entries;
    }

    /** Splits a parameter list at blanks outside quotes and parentheses; quoted values lose their quotes. */
    private static void tokenize(String params, List<String> tokens) {
        for (String token : splitEntries(params)) {
            tokens.add(token.startsWith("'") ? unquote(token) : token);
        }
    }

    private static String unquote(String literal) {
        int end = literal.length() > 1 && literal.endsWith("'") ? literal.length() - 1 : literal.length();
        // 'It''s' gives It's. A lone quote gives "".
        return literal.substring(1, end).replace("''", "'");
    }

    /** @return the keyword's index in the alphabetical list of display file keywords, -1 if it is none */
    public static int getKeywordIndex(String keyword) {
        // The match ignores case and surrounding blanks. Indexes follow list order, so inserting a
        // keyword shifts every later index.
        return keyword == null ? -1 : KEYWORDS.indexOf(keyword.trim().toUpperCase());
    }

    /**
     * Converts conditioning (10 characters a line, columns 7-16) into tokens: per line AND or OR,
     * then per indicator NOT (if N) and the indicator number, or CONDITION_NAME and the 8 characters of columns 9-16.
     * @return the tokens, null if there is no conditioning
     */
    public static int[] getConditioningAsIntTokens(String conditioning) {
        if (conditioning == null || conditioning.trim().length() == 0) { return null; }
        List<Integer> tokens = new ArrayList<Integer>();
        // Each 10-character chunk is one conditioning line. A fully blank chunk adds no token at
        // all.
        for (int l = 0; l < conditioning.length(); l += CONDITIONING_LENGTH) {
            String part = (conditioning.substring(l) + "          ").substring(0, CONDITIONING_LENGTH);
            if (part.trim().length() == 0) { continue; }
            tokens.add(Character.toUpperCase(part.charAt(0)) == 'O' ? OR : AND);
            // A '*' after the first character marks a condition name. Its characters at positions
            // 2-9 are added as char codes.
            if (part.indexOf('*') > 0) {
                tokens.add(CONDITION_NAME);
                for (int c = 2; c < CONDITIONING_LENGTH; c++) { tokens.add((int) part.charAt(c)); }
                continue;
            }
            // Three indicator groups sit at offsets 1, 4 and 7, each an optional N followed by two
            // digits. "ON03 45   " gives OR, NOT, 3, 45.
            for (int g = 1; g < CONDITIONING_LENGTH; g += 3) {
                String digits = part.substring(g + 1, g + 3).trim();
                if (digits.length() == 0) { continue; }
                if (Character.toUpperCase(part.charAt(g)) == 'N') { tokens.add(NOT); }
                try {
                    tokens.add(Integer.parseInt(digits));
                } catch (NumberFormatException e) {
                    // Digits that do not parse are dropped, together with the NOT added just
                    // before them.
                    if (tokens.get(tokens.size() - 1) == NOT) { tokens.remove(tokens.size() - 1); }
                }
            }
        }
        int[] result = new int[tokens.size()];
        for (int i = 0; i < result.length; i++) { result[i] = tokens.get(i); }
        return result;
    }

    public String getKeywordString() { return keyword; }

    public List<String> getParametersAsStringTokens() { return parameters; }

    public int getNumberOfParameters() { return parameters.size(); }

    public String getConditioningString() { return conditioning; }

    public int[] getConditioningAsIntTokens() { return getConditioningAsIntTokens(conditioning); }
}

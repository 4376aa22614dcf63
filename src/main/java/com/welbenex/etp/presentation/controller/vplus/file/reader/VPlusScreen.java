package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The screen of a compiled form (L record), a stream of text and HP terminal escape
 * sequences, laid out as the terminal would show it: text lines of 80 columns and,
 * for each position, the display enhancement in effect when it was written.
 * <p>
 * Sequences understood: ESC &amp;a..r..c / ..c..r (cursor address, absolute or +/- relative;
 * r/R or y/Y row, c/C column), ESC &amp;d&lt;X&gt; (enhancement X, '@' none), ESC [ and ESC ]
 * (start and end of an unprotected field), ESC H (home), CR and LF. Other escape
 * sequences are skipped: ESC &amp;... up to its upper-case letter, ESC ( x and ESC ) x
 * (character sets), ESC x otherwise; so are SO, SI and the other control characters.
 */
public class VPlusScreen {
    static final int COLUMNS = 80;
    static final char ESC = 27;

    /**
     * text and enhancements always hold the same number of lines, since put adds them in pairs;
     * lines exist only down to the last row written, so a screen with no printable characters has
     * none.
     */
    ArrayList<char[]> text = new ArrayList<char[]>();
    ArrayList<char[]> enhancements = new ArrayList<char[]>();

    int row = 0;
    int column = 0;
    char enhancement = '@';
    boolean inField = false;

    /**
     * Lays out the specified screen stream.
     *
     * @param screen the screen, one char a byte
     */
    public void parse(String screen) {
        text.clear();
        enhancements.clear();
        // All cursor and enhancement state is reset, so one instance can lay out several screens
        // one after the other.
        row = 0;
        column = 0;
        enhancement = '@';
        inField = false;

        int length = screen.length();
        int i = 0;
        while (i < length) {
            char c = screen.charAt(i++);

            if (c == ESC) {
                i = escape(screen, i);
            } else if (c == '\r') {
                // CR only returns to column 0 and LF only moves down a row, so a new line at
                // column 0 needs both.
                column = 0;
            } else if (c == '\n') {
                ++row;
            } else if (c >= ' ' && c != 127) {
                put(c);
            }
        }
    }

    /**
     * Handles the escape sequence whose ESC precedes the specified index.
     *
     * @return the index following the sequence
     */
    private int escape(String screen, int i) {
        int length = screen.length();
        if (i >= length)
            return i;

        char c = screen.charAt(i++);
        switch (c) {
            case '[':
                inField = true;
                return i;
            case ']':
                inField = false;
                return i;
            case 'H':
                row = 0;
                column = 0;
                return i;
            case '(':
            case ')':
                // character set designation: one more character
                return Math.min(i + 1, length);
            case '&':
                break;
            default:
                return i;
        }

        if (i >= length)
            return i;

        char kind = screen.charAt(i++);
        if (kind == 'd') {
            if (i < length)
                enhancement = screen.charAt(i++);
            return i;
        }

        // parameters: [+|-]digits followed by a letter, up to an upper-case letter
        int newRow = row;
        int newColumn = column;
        while (i < length) {
            int sign = 0;
            char s = screen.charAt(i);
            if (s == '+' || s == '-') {
                sign = (s == '+') ? 1 : -1;
                ++i;
            }

            int value = 0;
            while (i < length && Character.isDigit(screen.charAt(i)))
                value = value * 10 + (screen.charAt(i++) - '0');

            if (i >= length)
                break;

            char letter = screen.charAt(i++);
            if (kind == 'a') {
                char l = Character.toLowerCase(letter);
                if (l == 'r' || l == 'y')
                    newRow = (sign == 0) ? value : row + sign * value;
                else if (l == 'c')
                    newColumn = (sign == 0) ? value : column + sign * value;
            }

            // A lower-case letter chains another parameter; an upper-case letter or a non-letter
            // ends the sequence and is consumed with it.
            if (Character.isUpperCase(letter) || !Character.isLetter(letter))
                break;
        }

        if (kind == 'a') {
            // The row has no upper bound, and put adds blank lines down to it. The column is held
            // to 0..79, so ESC &a90C lands on column 79.
            row = Math.max(0, newRow);
            column = Math.max(0, Math.min(COLUMNS - 1, newColumn));
        }

        return i;
    }

    /**
     * Writes a character at the cursor and moves the cursor on, to the next line
     * past the last column.
     */
    private void put(char c) {
        while (text.size() <= row) {
            char[] line = new char[COLUMNS];
            char[] enhanceLine = new char[COLUMNS];
            Arrays.fill(line, ' ');
            Arrays.fill(enhanceLine, ' ');
            text.add(line);
            enhancements.add(enhanceLine);
        }

        text.get(row)[column] = c;

        char e = ' ';
        if (enhancement != '@')
            e = enhancement;
        else if (inField)
            e = '_';
        enhancements.get(row)[column] = e;

        // Writing past column 79 wraps to column 0 of the next row.
        if (++column >= COLUMNS) {
            column = 0;
            ++row;
        }
    }

    /**
     * Returns the screen text, one line a screen line, trailing blanks removed.
     *
     * @return the screen text
     */
    @Override
    public String toString() {
        return toString(text);
    }

    /**
     * Returns the enhancement map of the screen, laid out as the text: the enhancement
     * letter of each position, '_' for an unprotected field position without one and a
     * blank for none.
     *
     * @return the enhancement map
     */
    public String toEnhanceString() {
        return toString(enhancements);
    }

    private static String toString(ArrayList<char[]> lines) {
        String lineSep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();

        for (char[] line : lines) {
            int end = line.length;
            while (end > 0 && line[end - 1] == ' ')
                --end;
            sb.append(line, 0, end).append(lineSep);
        }

        return sb.toString();
    }
}

package com.welbenex.etp.presentation.controller.dds.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstraction for a logical DDS record, which consists
 * of a &quot;header&quot; with zero or more record-level statements
 * as well as zero or more fields' statements.
 */
public class DDSRecord {
    /**
     * Columns are 1-based and indexes are 0-based. The name spans columns 19-28 (indexes 18-27),
     * and the location spans columns 39-44 (indexes 38-43).
     */
    private static final int OFFSET = -1;
    private static final int NAME_TYPE_COLUMN = 17 + OFFSET;
    private static final int NAME_COLUMN_START = 19 + OFFSET;
    private static final int NAME_COLUMN_END = NAME_COLUMN_START + 9;
    private static final int LOCATION_COLUMN_START = 39 + OFFSET;
    private static final int LOCATION_COLUMN_END = LOCATION_COLUMN_START + 5;

    private String name;
    private boolean isTrace;
    /**
     * This is replaced by the platform separator in the constructor, which must match the
     * separator DDSFile joined the lines with.
     */
    private String lineSep = "\n";

    /**
     * The record level statements for the DDS record.
     */
    private DDSStatement[] recordLevelStatements;

    /**
     * The fields in the DDS member.
     */
    private List<DDSField> ddsFields;

    /**
     * Constructor based on a set of lines passed as a String with
     * embedded line separators.
     */
    DDSRecord(String recordLine) throws IOException {
        this(recordLine, false);
    }

    /**
     * Constructor based on a set of lines passed as a String with
     * embedded line separators.
     */
    DDSRecord(String recordLine, boolean isTrace) throws IOException {
        if (recordLine == null) {
            recordLine = "";
        }
        try {
            lineSep = System.getProperty("line.separator");
        } catch (Exception e) {
            lineSep = "\n";
        }
        this.isTrace = isTrace;
        String nextLine = null;
        String recSpecs = "";
        int lineStartIndex = 0;
        int fullLength = recordLine.length();
        // Header lines are collected up to the first field line. The record line itself is never a
        // field line, so it always lands in the header.
        while (lineStartIndex < fullLength) {
            nextLine = null;
            int endOfCurrentLine = recordLine.indexOf(lineSep, lineStartIndex);
            int lineSepLength = lineSep.length();
            if (endOfCurrentLine < 0) {
                nextLine = recordLine.substring(lineStartIndex);
                lineStartIndex = recordLine.length();
            } else if (endOfCurrentLine == 0) {
                lineStartIndex += lineSepLength;
                continue;
            } else {
                nextLine = recordLine.substring(lineStartIndex, endOfCurrentLine);
                lineStartIndex = endOfCurrentLine + lineSepLength;
            }
            if (nextLine == null) { break; }
            // After the break, nextLine holds the first field line and lineStartIndex points just
            // past it, which the field loop below relies on.
            if (isFieldLine(nextLine)) {
                // If the next line is actually a field, then break and
                // allow the field statement extraction/parsing to process
                // the current line:
                break;
            }
            recSpecs += nextLine + lineSep;
        }
        // The name comes from the first header line, which is the record line. A line shorter than
        // 19 characters gives a null name.
        int indexOfLineSep = recSpecs.indexOf(lineSep);
        if (indexOfLineSep < 0) {
            this.name = getRecordNameFromLine(recSpecs);
        } else {
            this.name = getRecordNameFromLine(recSpecs.substring(0, indexOfLineSep));
        }
        recordLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements(recSpecs, this.isTrace);
        List<DDSField> fields = new ArrayList<DDSField>();
        // If the header loop ran to the end without meeting a field line, the record keeps an
        // empty field list, not null.
        if (nextLine != null && isFieldLine(nextLine)) {
            String currField = nextLine + lineSep;
            while (lineStartIndex < fullLength) {
                nextLine = null;
                int endOfCurrentLine = recordLine.indexOf(lineSep, lineStartIndex);
                int lineSepLength = lineSep.length();
                if (endOfCurrentLine < 0) {
                    nextLine = recordLine.substring(lineStartIndex);
                    lineStartIndex = recordLine.length();
                } else if (endOfCurrentLine == 0) {
                    lineStartIndex += lineSepLength;
                    continue;
                } else {
                    nextLine = recordLine.substring(lineStartIndex, endOfCurrentLine);
                    lineStartIndex = endOfCurrentLine + lineSepLength;
                }
                if (nextLine == null) { break; }
                // Lines with a blank name type and blank name and location columns continue the
                // current field. Only a new field line closes it.
                if (isFieldLine(nextLine)) {
                    // The next line signals the end of the field statement(s)
                    // for the current field, so parse the current field's statements:
                    fields.add(new DDSField(currField, this.isTrace));
                    currField = "";
                }
                currField += nextLine + lineSep;
            }
            // The last field has no following field line, so it is added after the text runs out.
            fields.add(new DDSField(currField, this.isTrace));
        }
        this.ddsFields = fields;
    }

    private static final void trace(Exception e) {
        trace("An exception occurred, e=");
        e.printStackTrace(System.out);
    }
    private static final void trace(String txt) {
        System.out.println("DDSRecord: " + txt);
    }

    private static boolean isFieldLine(String line) {
        if (line == null) { return false; }
        /**
         * Leverage location-style indexing so we can use
         * the same indices for both name and location:
         */
        if (line.length() <= NAME_TYPE_COLUMN) { return false; }
        // Uppercasing makes a lowercase name type count the same as an uppercase one.
        char nameType = Character.toUpperCase(line.charAt(NAME_TYPE_COLUMN));
        if (nameType == 'K' ||
            nameType == 'O' ||
            nameType == 'S' ||
            nameType == 'J' ||
            nameType == 'H') {
            // If a field is on this line, field name type indicator will be one of the
            // above letters:
            return true;
        }
        // Any other letter, such as the 'R' of a record line, never starts a field.
        if (nameType != ' ') { return false; }
        // Some lines that have a blank field name type character can also denote the
        // start of a field:
        String fieldName = getName(line);
        if (fieldName != null && fieldName.trim().length() > 0) {
            // This line has a name in the correct column, so we can infer this
            // line denotes start of field:
            return true;
        }
        // OK so now we can trigger on field location:
        String fieldLocation = getLocation(line);
        if (fieldLocation != null && fieldLocation.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Return field name extracted from the line at its proper location:
     */
    private static String getName(String line) {
        if (line == null) { return null; }
        if (line.length() <= NAME_COLUMN_START) { return null; }
        // A line ending inside the column range gives whatever is there, which can be shorter than
        // the full width.
        if (line.length() <= (NAME_COLUMN_END + 1)) {
            return line.substring(NAME_COLUMN_START);
        }
        return line.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1);
    }

    /**
     * Return field location extracted from the line at its proper location:
     */
    private static String getLocation(String line) {
        if (line == null) { return null; }
        if (line.length() <= LOCATION_COLUMN_START) { return null; }
        if (line.length() <= (LOCATION_COLUMN_END + 1)) {
            return line.substring(LOCATION_COLUMN_START);
        }
        return line.substring(LOCATION_COLUMN_START, LOCATION_COLUMN_END + 1);
    }

    private String getRecordNameFromLine(String recordSpecsLine) {
        if (recordSpecsLine.length() <= NAME_COLUMN_START) {
            return null;
        }
        if (recordSpecsLine.length() <= (NAME_COLUMN_END + 1)) {
            return recordSpecsLine.substring(NAME_COLUMN_START).trim();
        }
        return recordSpecsLine.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1).trim();
    }

    boolean isTrace() {
        return this.isTrace;
    }

    public String getName() { return name; }

    public DDSStatement[] getRecordLevelStatements() {
        return this.recordLevelStatements;
    }

    List<DDSField> getDDSFields() { return this.ddsFields; }
}

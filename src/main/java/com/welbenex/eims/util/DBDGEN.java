/*
 * Reads DBDGEN macro statements from a file or standard input, checks their order with a small
 * state machine and builds a DBD with its SEGMs and FIELDs; after an error-free run it analyzes
 * the result and serializes it into a DMB file. main parses the command line and calls generate,
 * which joins continuation lines into statements with readStatement, splits operands with split
 * and sub, feeds each statement to process, then runs analyze and createDMB. The state, the
 * listing flag and stream, the DBD and the last SEGM are instance fields shared by these steps, so
 * one instance handles one input. ReadDMB reads such a file back.
 */
package com.welbenex.eims.util;

import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.FIELD;
import com.welbenex.eims.dli.SEGM;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Generates or reads one DBDGEN file (DMB): the DBD macro source (PRINT, DBD, DATASET, SEGM, FIELD,
 * LCHILD, XDFLD, DBDGEN, FINISH, END) made into a DBD, written like a PSB file by PSBGEN.
 * DATASET, LCHILD and XDFLD are checked for their place and not held.
 */
public class DBDGEN {

    /**
     * The order statements must come in: process accepts an operation only in the states listed
     * for it, and generate requires END to have been reached.
     */
    private enum State {
        START,                      /* Beginning                       */
        DBD,                        /* DBD has been seen               */
        DATASET,                    /* DATASET has been seen           */
        SEGM,                       /* SEGM (or one of its FIELD, LCHILD, XDFLD) has been seen */
        DBDGEN,                     /* DBDGEN has been seen            */
        FINISH,                     /* FINISH has been seen            */
        END                         /* END has been seen               */
    }

    private State state = State.START;
    /**
     * Null means not yet decided, so the first PRINT statement may set it; a LISTING= or PRINT=
     * argument sets it beforehand, and then PRINT statements change nothing.
     */
    private Boolean listing = null;
    private PrintStream liststream = System.out;
    /**
     * Dbd is created by the DBD statement; Segm is the segment defined last, which FIELD
     * statements attach to and which addSEGM uses to check hierarchic sequence.
     */
    private DBD Dbd = null;
    private SEGM Segm = null;

    /**
     * Process single DBDGEN statement
     * @param operation  operation from the statement
     * @param parms      HashMap containing the parameters and their values.
     * @return           false = no error
     */
    private boolean process(String operation, HashMap<String, String> parms) {
        // Each rule broken throws IllegalArgumentException, caught below, so one bad statement is
        // reported and reading goes on with the next; generate ORs the returned flags.
        try {
            if (state == State.START && "PRINT".equals(operation)) {
                if (listing == null) {
                    // PRINT with no operands, or with GEN, turns listing on; PRINT NOGEN becomes
                    // the map {NOGEN=NOGEN}, which holds no GEN key, so listing is off.
                    listing = parms.isEmpty() || parms.containsKey("GEN");
                    headerFooter();
                }
            } else if (state == State.START && "DBD".equals(operation)) {
                Dbd = new DBD(required(parms, "NAME", operation));
                state = State.DBD;
            } else if ((state == State.DBD || state == State.SEGM) && "DATASET".equals(operation)) {
                // DATASET only moves the state, so a SEGM may follow it but a FIELD may not.
                state = State.DATASET;
            } else if ((state == State.DBD || state == State.DATASET || state == State.SEGM) && "SEGM".equals(operation)) {
                addSEGM(parms);
                state = State.SEGM;
            } else if (state == State.SEGM && "FIELD".equals(operation)) {
                addFIELD(parms);
            } else if (state == State.SEGM && ("LCHILD".equals(operation) || "XDFLD".equals(operation))) {
                // LCHILD and XDFLD are accepted and dropped; the state stays SEGM so more FIELDs
                // may follow.
                ;
            } else if (state == State.SEGM && "DBDGEN".equals(operation)) {
                state = State.DBDGEN;
            } else if (state == State.DBDGEN && "FINISH".equals(operation)) {
                state = State.FINISH;
            } else if ((state == State.DBDGEN || state == State.FINISH) && "END".equals(operation)) {
                state = State.END;
            } else {
                throw new IllegalArgumentException("invalid DBD operation '" + operation + "' while in state '" + state + "'");
            }
        } catch (IllegalArgumentException e) {
            error(e.getMessage());
            return true;
        }
        return false;
    }

    private void addSEGM(HashMap<String, String> parms) {
        String name = required(parms, "NAME", "SEGM");
        int bytes = number(parms, "BYTES", "SEGM");
        // PARENT may be a bare name or nested lists; PARENT=((A,SNGL)) strips to "(A,SNGL)", whose
        // sub-operand 0 strips again to "A". Without PARENT, or with PARENT=0, the segment is a
        // root.
        String parentName = parms.containsKey("PARENT") ? sub(sub(parms.get("PARENT"), 0), 0) : "0";
        SEGM parent = "0".equals(parentName) ? null : Dbd.find(parentName);
        if (parent == null && !"0".equals(parentName)) {
            throw new IllegalArgumentException("unknown PARENT=" + parentName + " on SEGM " + name);
        }
        if (Dbd.find(name) != null) {
            throw new IllegalArgumentException("SEGM " + name + " defined twice");
        }
        // Exactly one root, and it first: a segment without parent is allowed only while no SEGM
        // exists, and one with a parent only after that.
        if ((parent == null) != (Segm == null)) {
            throw new IllegalArgumentException("SEGM " + name + (parent == null ? " is a second root segment" : " comes before the root segment"));
        }
        // the parent must be on the path to the segment defined last (hierarchic sequence)
        SEGM onPath = Segm;
        // Walks up from the last segment defined; the parent must be that segment or one of its
        // ancestors. After ROOT, A under ROOT and A1 under A, PARENT=A1, A or ROOT is accepted,
        // but a parent that is a sibling left behind is not.
        while (onPath != null && onPath != parent) {
            onPath = onPath.getParent();
        }
        if (onPath != parent) {
            throw new IllegalArgumentException("SEGM " + name + " is out of hierarchic sequence");
        }
        // The insert rule is the second sub-operand: RULES=(,FIRST) gives FIRST; when it is absent
        // or empty the rule is LAST.
        String rule = parms.containsKey("RULES") ? sub(parms.get("RULES"), 1) : "";
        // The root gets 0 and each later segment the count of child segments so far plus one, so
        // the n-th segment after the root gets n, matching its index n-1 in getChildSegs.
        int number = Segm == null ? 0 : Dbd.getChildSegs().size() + 1;
        Segm = new SEGM(name, parent, bytes, rule.isEmpty() ? SEGM.InsertRule.LAST : option(SEGM.InsertRule.class, rule, "RULES", "SEGM"), number);
        Dbd.addSEGM(Segm);
    }

    private void addFIELD(HashMap<String, String> parms) {
        String nameSeq = required(parms, "NAME", "FIELD");
        // NAME=(KEY,SEQ,U) or NAME=(KEY,SEQ) make a unique sequence field, NAME=(KEY,SEQ,M) a
        // non-unique one, and a bare NAME=KEY no sequence field.
        boolean seq = "SEQ".equals(sub(nameSeq, 1));
        int bytes = number(parms, "BYTES", "FIELD");
        int start = number(parms, "START", "FIELD");
        // TYPE defaults to C; the value must match an enum constant exactly, case included.
        FIELD.Type type = parms.containsKey("TYPE") ? option(FIELD.Type.class, parms.get("TYPE"), "TYPE", "FIELD") : FIELD.Type.C;
        Segm.addFIELD(new FIELD(sub(nameSeq, 0), start, bytes, type, seq, seq && !"M".equals(sub(nameSeq, 2))));
    }

    private static String required(HashMap<String, String> parms, String keyword, String operation) {
        String value = parms.get(keyword);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing operand " + keyword + "= on " + operation);
        }
        return value;
    }

    private static int number(HashMap<String, String> parms, String keyword, String operation) {
        String value = required(parms, keyword, operation);
        // Only the first sub-operand counts, so BYTES=(100,50) gives 100; zero, negative and
        // non-numeric values are rejected.
        Integer n = str2int(sub(value, 0));
        if (n == null || n <= 0) {
            throw new IllegalArgumentException("invalid operand " + keyword + "=" + value + " on " + operation);
        }
        return n;
    }

    private static <E extends Enum<E>> E option(Class<E> type, String value, String keyword, String operation) {
        try {
            // The valueOf failure is rethrown with the operand text so that process reports it
            // like any other operand error.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid operand " + keyword + "=" + value + " on " + operation);
        }
    }

    /**
     * @return the parts of a list, split at the commas outside parentheses
     */
    private static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        // The loop runs one position past the end, acting as a closing comma, so the last part is
        // always added; an empty list gives one empty part.
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(list.substring(from, i));
                from = i + 1;
            }
        }
        return parts;
    }

    /**
     * @return sub-operand i of a value "(a,b,...)" (a value without parentheses is its own sub-operand 0), "" if absent
     */
    private static String sub(String value, int i) {
        // Only one outer pair of parentheses is removed; inner ones stay within their part.
        if (value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1);
        }
        List<String> parts = split(value);
        // Parts are trimmed; sub("(A,,B)", 1) and sub("(A,B)", 5) both give "".
        return i < parts.size() ? parts.get(i).trim() : "";
    }

    private boolean listing() {
        return Boolean.TRUE.equals(listing);
    }

    private void error(String msg) {
        System.err.println("DBD File processing error: " + msg);
        if (listing()) {
            liststream.println("DBDGEN ERROR: " + msg);
        }
    }

    /*
     * Do any needed analysis before generating the DMB.
     * Mostly this involves looking for potential trouble.
     */
    private void analyze() {
        // Runs only after input reached END without error, so Dbd and its root segment exist.
        int warns = 0;

        if (listing()) {
            liststream.println();
            liststream.println("DBDGEN ANALYSIS PHASE");
        }
        // The root is put back in front so that every segment is checked, in hierarchic order.
        List<SEGM> segs = new ArrayList<>(Dbd.getChildSegs());
        segs.add(0, Dbd.getRootSeg());
        for (SEGM aSeg : segs) {
            for (FIELD aField : aSeg.getFields()) {
                // START is 1-based, so the field's last byte is START+BYTES-1; START=9,BYTES=4
                // ends at byte 12 and warns for a segment shorter than 12 bytes.
                if (aField.getStart() + aField.getBytes() - 1 > aSeg.getBytes()) {
                    if (listing())
                        liststream.println("DBDGEN WARNING: FIELD '" + aField.getName() + "' EXTENDS BEYOND SEGM '" + aSeg.getName() + "'");
                    warns++;
                }
            }
        }
        if (Dbd.getRootSeg().getFields().stream().noneMatch(f -> f.isSequence() && f.isUnique())) {
            if (listing())
                liststream.println("DBDGEN WARNING: ROOT SEGM '" + Dbd.getRootSeg().getName() + "' HAS NO UNIQUE SEQUENCE FIELD");
            warns++;
        }
        // Warnings only count; generation goes on whatever their number.
        if (segs.size() > 255) {
            if (listing())
                liststream.println("DBDGEN WARNING: MORE THAN 255 SEGMS DEFINED");
            warns++;
        }

        // Final summation of warnings
        if (listing()) {
            liststream.println("DBDGEN KEY LENGTH " + Dbd.getSSAKeySize() + ", MAXIMUM RECORD LENGTH " + Dbd.getMaxRecSize());
            liststream.println("DBDGEN ANALYSIS PHASE " + warns + " WARNINGS DETECTED");
        } else if (warns > 0) {
            System.err.println("DBD CONTAINS " + warns + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");
        }
    }

    /**
     * Create the actual DMB file: the DBD, then each of its segments and their fields
     *
     * @param dmbFilePath full path to DMB file
     * @return true if error
     */
    private boolean createDMB(String dmbFilePath) {
        // Writes the DBD, then each segment followed by its fields, root first; objects already in
        // the DBD's graph are written as back-references by Java serialization.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dmbFilePath))) {
            oos.writeObject(Dbd);
            oos.writeObject(Dbd.getRootSeg());
            for (FIELD aField : Dbd.getRootSeg().getFields()) {
                oos.writeObject(aField);
            }
            for (SEGM aSeg : Dbd.getChildSegs()) {
                oos.writeObject(aSeg);
                for (FIELD aField : aSeg.getFields()) {
                    oos.writeObject(aField);
                }
            }
        } catch (IOException e) {
            error("CANNOT CREATE DMB FILE '" + dmbFilePath + "'");
            return true;
        }
        return false;
    }

    /**
     * Create a DBD object with contents from the DMB file read.
     *
     * @param dmbFilePath full path to DMB file
     * @return the DBD read, or null when the file is not a DMB or cannot be read
     */
    public static DBD ReadDMB(String dmbFilePath) {
        DBD ret = null;
        // Reads objects until the stream ends; EOFException is the normal end and returns the last
        // DBD seen, or null if none was. Any other failure, such as a file that is not a
        // serialized stream, gives null.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dmbFilePath))) {
            while (true) {
                Object o = ois.readObject();
                if (o instanceof DBD) {
                    ret = (DBD) o;
                }
            }
        } catch (EOFException e) {
            return ret;
        } catch (Exception e) {
            System.err.println("CANNOT READ DMB FILE '" + dmbFilePath + "'");
            return null;
        }
    }

    /**
     * @return the number the text holds, or null when it holds none (or is null)
     */
    public static Integer str2int(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Surrounding blanks are dropped: " 12 " gives 12, "12A" gives null.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Output the standard/boiler-plate header.
     */
    private void headerFooter() {
        if (listing()) {
            liststream.println();
            liststream.println("DBDGEN            Acme Systems DBDGEN Utility            " + new SimpleDateFormat().format(new Date()));
            liststream.println();
        }
    }

    /**
     * Reads one statement, with its continuation lines (column 72 not blank), listing each line.
     *
     * @return operation and operands (the label dropped), or null at the end of the input
     */
    private String[] readStatement(BufferedReader rdr) throws IOException {
        String[] stmt = null;
        String line;
        while ((line = rdr.readLine()) != null) {
            if (listing()) {
                liststream.println("DBDGEN INPUT: " + line);
            }
            // Lines starting with '*' are skipped anywhere; blank lines only before a statement
            // starts, which also keeps charAt(0) below from meeting an empty line.
            if (line.startsWith("*") || (stmt == null && line.isBlank())) {
                continue;
            }
            // Columns 1 to 71 hold the statement; column 72 marks a continuation and anything
            // after it is ignored.
            String text = line.length() > 71 ? line.substring(0, 71) : line;
            String[] fields = text.trim().split("\\s+");
            if (stmt == null) {
                // A non-blank column 1 holds a label, so the operation is the second word: "ROOT
                // SEGM NAME=ROOT,BYTES=20" gives SEGM and "NAME=ROOT,BYTES=20". Words after the
                // operands are dropped.
                int op = Character.isWhitespace(text.charAt(0)) ? 0 : 1;
                stmt = new String[] { fields.length > op ? fields[op] : "", fields.length > op + 1 ? fields[op + 1] : "" };
            } else {
                // A continuation line adds its first word directly, so "NAME=(A,SEQ,U)," continued
                // by "BYTES=4" becomes "NAME=(A,SEQ,U),BYTES=4".
                stmt[1] += fields[0];
            }
            // A statement ends at a line of at most 71 characters or one whose column 72 is blank.
            if (line.length() <= 71 || line.charAt(71) == ' ') {
                break;
            }
        }
        return stmt;
    }

    private void generate(String infile, String listfile, String outdir, String outfile) {
        // Setup
        if (listfile != null) {
            try {
                // A LISTING= file that cannot be created turns the listing off rather than
                // stopping the run.
                liststream = new PrintStream(new FileOutputStream(listfile));
            } catch (FileNotFoundException e) {
                System.err.println("Listing file could not be created: " + listfile);
                listing = Boolean.FALSE;
            }
        }
        // Prints the header only when the command line already turned listing on; otherwise a
        // PRINT statement may print it later.
        headerFooter();

        // Open the DBDGEN input
        BufferedReader rdr = null;
        try {
            rdr = new BufferedReader(new InputStreamReader(infile == null ? System.in : new FileInputStream(infile)));
        } catch (FileNotFoundException e) {
            System.err.println("File not found or readable: " + infile);
            System.exit(3);
        }
        boolean RC = false;
        try {
            String[] stmt;
            while ((stmt = readStatement(rdr)) != null) {
                HashMap<String, String> parms = new HashMap<>();
                // Each operand becomes a map entry; a bare word maps to itself, and a keyword
                // given twice keeps its last value.
                for (String nv : split(stmt[1])) {
                    String[] nva = nv.split("=", 2);
                    if (!nv.isEmpty()) {
                        parms.put(nva[0], nva.length == 2 ? nva[1] : nva[0]);
                    }
                }
                // Errors accumulate without stopping, so every faulty statement is reported in one
                // run.
                RC |= process(stmt[0], parms);
            }
            rdr.close();
        } catch (IOException e) {
            error("cannot read the input: " + e.getMessage());
            RC = true;
        }

        // Done reading
        if (!RC && state != State.END) {
            error("input file did not contain an END statement");
            RC = true;
        }

        // Analyze and Generate
        if (RC) {
            error("prior error prevents generation of DMB files");
        } else {
            analyze();
            // Defaults to the DBD name plus ".DMB" in the current directory.
            String dmbFilePath = (outdir == null ? "." : outdir) + File.separator + (outfile == null ? Dbd.getName() + ".DMB" : outfile);
            if (!createDMB(dmbFilePath) && listing()) {
                liststream.println();
                liststream.println("DBDGEN DMB CREATED ('" + dmbFilePath + "')");
                liststream.println();
                headerFooter();
            }
        }
        // The stream is closed only when it is a listing file, never standard output.
        if (liststream != System.out) {
            liststream.close();
        }
    }

    /**
     * @param args the command line arguments: [LISTING=listing-file] [MBR|DATASET=output-dmb-dataset-name]
     *             [DIRECTORY=output-dmb-dataset-location] [PRINT=GEN|NOGEN|...] [input-file]
     */
    public static void main(String[] args) {
        DBDGEN gen = new DBDGEN();
        String infile = null;
        String listfile = null;
        String outdir = null;
        String outfile = null;

        // Parse command line
        for (String arg : args) {
            // "-D" and "-" prefixes are dropped, so -DLISTING=x, -LISTING=x and LISTING=x are the
            // same.
            String[] argNV = arg.split("=", 2);
            String argName = argNV[0];
            if (argName.startsWith("-D")) argName = argName.substring(2);
            if (argName.startsWith("-")) argName = argName.substring(1);

            if (argNV.length == 2 && (argName.equalsIgnoreCase("DATASET") || argName.equalsIgnoreCase("MBR"))) {
                outfile = argNV[1];
            } else if (argNV.length == 2 && argName.equalsIgnoreCase("DIRECTORY")) {
                outdir = argNV[1];
            } else if (argNV.length == 2 && argName.equalsIgnoreCase("LISTING")) {
                listfile = argNV[1];
                gen.listing = Boolean.TRUE;
            } else if (argNV.length == 2 && argName.equalsIgnoreCase("PRINT")) {
                String v = argNV[1];
                // Any value other than 1, true, yes or gen turns listing off.
                gen.listing = "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "gen".equalsIgnoreCase(v);
            } else if (argNV.length == 1 && infile == null && new File(arg).exists()) {
                infile = arg;
            } else {
                System.err.println("Usage: dbdgen [LISTING=listing-file]"
                        + "  [MBR|DATASET=output-dmb-dataset-name] [DIRECTORY=output-dmb-dataset-location] [PRINT=GEN|NOGEN|0|1|YES|NO|TRUE|FALSE] [input-file]");
                System.exit(1);
            }
        }
        gen.generate(infile, listfile, outdir, outfile);
    }

} // class DBDGEN

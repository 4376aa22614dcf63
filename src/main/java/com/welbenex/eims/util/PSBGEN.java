/*
 * Reads PSBGEN source statements from a file or standard input, splits each into label, operation
 * and operands, and turns the operands into a name/value map. It passes each statement through a
 * small state machine that builds PCBs, their SENSEG and SENFLD entries and finally a PSB. If the
 * input reached END with no earlier error, analyze() reports warnings and createPSB() serializes
 * the PSB and its PCB tree as Java objects to the output file. ReadPSB reads such a file back. All
 * progress is kept in static fields that main and the helper methods read and update in turn.
 */
package com.welbenex.eims.util;

import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;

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
import java.util.Iterator;
import java.util.List;

/**
 * Generates or reads one PSBGEN file
 */
@SuppressWarnings("ALL")
public class PSBGEN {

    /**
     * The order in which statements are accepted: PRINT only at START, PCB after START or any PCB
     * content, SENSEG only after a PCB, SENFLD only after a SENSEG, PSBGEN after a SENSEG or
     * SENFLD, and END only after PSBGEN.
     */
    private enum State {
        START,                      /* Beginning                       */
        PCB,                        /* PCB has been seen               */
        SENSEG,                     /* SENSEG has been seen            */
        SENFLD,                     /* SENFLD has been seen            */
        PSBGEN,                     /* PSBGEN has been seen            */
        END                         /* END has been seen               */
    }

    /**
     * While TRUE, main reads the written file back through ReadPSB after generation.
     */
    private static final Boolean DEBUG = Boolean.TRUE;

    private static State state = State.START;
    /**
     * Null means not yet decided, so a PRINT statement in the input may still decide it; once
     * LISTING, PRINT on the command line or setListing sets it, PRINT statements leave it alone.
     */
    private static Boolean listing = null;
    private static String listfile = null;
    private static String outfile = null;
    private static String outdir = null;
    /**
     * Comes from setListing, from the LISTING file opened in main, or defaults to System.out.
     */
    private static PrintStream liststream = null;
    /**
     * The most recent PCB; SENSEG and SENFLD statements are added to it.
     */
    private static PCB Pcb = null;
    /**
     * Gathers every PCB in input order; the PSB is built from this list and createPSB walks it.
     */
    private static List<PCB> pcbList = new ArrayList<>();
    private static PSB Psb = null;


    /**
     * Process single PSBGEN statement
     * @param operation  operation from the statement
     * @param parms      HashMap containing the parameters
     *                   and their (adjusted) values.
     * @return           false = no error
     */

    private static boolean process(String operation, HashMap<String, String> parms) {
    	
        // Only the first deciding PRINT counts. With no operands or with a GEN operand listing is
        // on, otherwise off; for example "PRINT NOGEN" gives {NOGEN=NOGEN}, size 1 with no GEN, so
        // listing becomes FALSE. The header is printed only when listing is turned on here.
        if (state == State.START && "PRINT".equals(operation)) {
            if ( listing == null ) {
                if ( parms.size() != 0 && parms.get("GEN") == null ) {
                    listing = Boolean.FALSE;
                } else {
                    listing = Boolean.TRUE;
                }
                headerFooter();
            }
            state = State.START;
        } else if ((state == State.START || state == State.PCB || state == State.SENSEG || state == State.SENFLD) && "PCB".equals(operation)) {
            // Each PCB statement becomes the new current PCB, so later SENSEG statements attach to
            // it rather than to earlier PCBs.
            Pcb = new PCB(parms.get("TYPE"), parms.get("DBDNAME"), parms.get("PROCOPT"), DBDGEN.str2int(parms.get("KEYLEN")));
            pcbList.add(Pcb);
            state = State.PCB;
        } else if ((state == State.PCB || state == State.SENSEG || state == State.SENFLD) && "SENSEG".equals(operation)) {
            Pcb.addSENSEG(parms.get("NAME"), parms.get("PARENT"), parms.get("PROCOPT"));
            state = State.SENSEG;
        } else if ((state == State.SENSEG || state == State.SENFLD) && "SENFLD".equals(operation)) {
            Pcb.addSENFLD(parms.get("NAME"), DBDGEN.str2int(parms.get("START")), parms.get("REPL"));
            state = State.SENFLD;
        } else if ((state == State.SENSEG || state == State.SENFLD) && "PSBGEN".equals(operation)) {
            // CMPAT defaults to "NO" when the statement omits it; the PSB is given pcbList with
            // every PCB seen so far.
            Psb = new PSB(pcbList, parms.get("PSBNAME"), parms.get("LANG"), parms.getOrDefault("CMPAT", "NO"));

            state = State.PSBGEN;
        } else if (state == State.PSBGEN && "END".equals(operation)) {
            state = State.END;
        } else if (state == State.PCB && ( operation.contains("PCBNAME=") || operation.contains("PROCSEQ") ) ) {
            ;
        } else {
            // Any other operation or out-of-order statement is an error; main ORs the true result
            // into its return code, so reading continues but no PSB is written.
            String msg = "invalid PSB operation '" + operation + "' while in state '" + state.toString() + "'";
            System.err.println("PSB File processing error: " + msg);
            if (Boolean.TRUE.equals(listing)) {
                liststream.println("PSBGEN ERROR: " + msg);
            }
            return true;
        }
        return false;
    }


    /*
     * Do any needed analysis before generating PSB.
     * Mostly this involves looking for potential trouble.
     *
     * @return true if error
     */
    private static boolean analyze() {
        // Counts warnings and the SENSEG and SENFLD totals across all PCBs of the PSB.
        int warns = 0;
        int totnumsensegs = 0;
        int totnumsenflds = 0;

        // listing is unboxed here, so it must be non-null; main sets it before calling.
        if (listing) {
            liststream.println();
        }

        if (listing) liststream.println("PSBGEN ANALYSIS PHASE");
        for(PCB p : Psb.getListOfPcb()) {
            if (p.getSenSegs() != null) {
                for (Iterator<PCB.SENSEG> aSen = p.getSenSegs().iterator(); aSen.hasNext(); ) {
                    PCB.SENSEG aSenSeg = aSen.next();
                    totnumsensegs++;
                    // Reset per SENSEG, so each SENFLD START must be greater than the previous one
                    // in the same segment and the first must be above zero; starts 1, 5, 5 warn on
                    // the third.
                    int lastStart = 0;
                    if (aSenSeg.getSenFlds() != null) {
                        for (Iterator<PCB.SENFLD> aField = aSenSeg.getSenFlds().iterator(); aField.hasNext(); ) {
                            PCB.SENFLD aSenFld = aField.next();
                            totnumsenflds++;
                            if (aSenFld.getStart() <= lastStart) {
                                if (listing)
                                    liststream.println("PSBGEN WARNING: INVALID START ON SENSFLD '" + aSenFld.getName() + "' OF SENSEG '" + aSenSeg.getName() + "'");
                                warns++;
                            }
                        }
                    }
                }
            }
        }
        // The limits apply to totals over the whole PSB, not per PCB.
        if (totnumsensegs > 256) {
            if (listing)
                liststream.println("PSBGEN WARNING: MORE THAN 256 SENSEGS DEFINED");
            warns++;
        }
        if (totnumsenflds > 1000) {
            if (listing)
                liststream.println("PSBGEN WARNING: MORE THAN 1000 SENFLDS DEFINED");
            warns++;
        }

        // Final summation of warnings and errors
        if (listing)
            liststream.println("PSBGEN ANALYSIS PHASE " + warns + " WARNINGS DETECTED");
        else
        if (warns > 0)
            System.err.println("PSB CONTAINS " + warns + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");

        // True when any warning was found; main ignores this, so warnings never stop generation.
        return (warns != 0);
    }


    /**
     * Create the actual PSB file
     *
     * @param psbFilePath full path to PSB file
     * @return true if error
     */
    private static boolean createPSB(String psbFilePath) {

        // Writes the PSB object, then each PCB followed by each of its SENSEGs, each followed by
        // its SENFLDs, in list order.
        File f = new File(psbFilePath);
        try {
            f.createNewFile();
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));

            oos.writeObject(Psb);
            for(PCB thePCB : pcbList) {
                oos.writeObject(thePCB);
                if (thePCB.getSenSegs() != null) {
                    for (Iterator<PCB.SENSEG> aSen = thePCB.getSenSegs().iterator(); aSen.hasNext(); ) {
                        PCB.SENSEG aSenSeg = aSen.next();
                        oos.writeObject(aSenSeg);
                        if (aSenSeg.getSenFlds() != null) {
                            for (Iterator<PCB.SENFLD> aField = aSenSeg.getSenFlds().iterator(); aField.hasNext(); ) {
                                PCB.SENFLD aSenFld = aField.next();
                                oos.writeObject(aSenFld);
                            }
                        }
                    }
                }
            }
            oos.close();
        } catch(Exception e) {
            String msg = "CANNOT CREATE DMB FILE '" + psbFilePath + "'";
            if (listing) {
                liststream.println("PSBGEN:  " + msg);
            }
            // The message also goes to stderr unless the listing already is the console.
            if (liststream != System.out) {
                System.err.println(msg);
            }
            return true;
        }
        return false;
    }

    /**
     * Create a PSB object with contents from
     * the PSB file read.
     *
     * @param psbFilePath full path to PSB file
     * @return the PSB read, or null on error
     */
    public static PSB ReadPSB(String psbFilePath) {
        // Reads objects until end of file; a PSB object becomes the result and a List replaces its
        // PCB list, while other objects are read and skipped. Any failure, including a List read
        // before a PSB, ends in the catch block and null.
        PSB ret = null;
        File f = new File(psbFilePath);
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
            Object o = ois.readObject();
            PCB.SENSEG recent = null;
            while(o != null) {
                if (o instanceof PSB) {
                    ret = (PSB) o;
                } else if (o instanceof List) {
                    ret.setListOfPcb((List<PCB>) o);
                }
                try {
                    o = ois.readObject();
                } catch (EOFException e) {
                    break;
                }
            }
            ois.close();
        } catch(Exception e) {
            String msg = "CANNOT READ DMB FILE '" + psbFilePath + "'";
            // listing may still be null when a caller outside main uses this, so it is compared
            // rather than unboxed.
            if (Boolean.TRUE.equals(listing)) {
                liststream.println("READDMB:  " + msg);
            }
            if (liststream != System.out) {
                System.err.println(msg);
            }
            return null;
        }
        return ret;
    }


    /**
     * Output the standard/boiler-plate header.
     */
    private static void headerFooter() {
        // Printed only when listing is on; the date uses the default locale format.
        if (Boolean.TRUE.equals(listing)) {
            liststream.println();
            liststream.println("PSBGEN            Acme Systems PSBGEN Utility            " + new SimpleDateFormat().format(new Date()));
            liststream.println();
        }
    }

    /**
     * Lets a caller send the listing to its own stream; main keeps this stream when no LISTING
     * file is given.
     */
    public static void setListing(PrintStream sYSPRINT) {
        liststream = sYSPRINT;
        listing = Boolean.TRUE;
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        String argName, argValue, argNV[];
        String infile = null;
        boolean RC;

        // Parse command line
        for ( int i=0; i<args.length; i++ ){
            // Accepts NAME=VALUE or NAME VALUE, where the next argument is consumed as the value.
            argValue=null;
            argNV=args[i].split("=",2);
            if ( argNV.length==1 ) {
                argName=args[i++];
                if ( i<args.length ) argValue=args[i];
            } else {
                argName=argNV[0];
                if ( i<args.length ) argValue=argNV[1];
            }
            // Leading -D or - is stripped, so -DPRINT=GEN, -PRINT GEN and PRINT=GEN are the same.
            if ( argName.startsWith("-D") ) argName=argName.substring(2);
            if ( argName.startsWith("-") ) argName=argName.substring(1);

            if ( argName.equalsIgnoreCase("DATASET") || argName.equalsIgnoreCase("MBR")) {
                outfile = argValue;
            } else if ( argName.equalsIgnoreCase("DIRECTORY") ) {
                outdir = argValue;
            } else if ( argName.equalsIgnoreCase("LISTING")) {
                listfile = argValue;
                listing = Boolean.TRUE;
            } else if ( argName.equalsIgnoreCase("PRINT") ) {
                // 1, true, yes and gen turn listing on; any other value, including NO and NOGEN,
                // turns it off.
                if ( "1".equals(argValue) || "true".equalsIgnoreCase(argValue) || "yes".equalsIgnoreCase(argValue) || "gen".equalsIgnoreCase(argValue)) {
                    listing = Boolean.TRUE;
                } else {
                    listing = Boolean.FALSE;
                }
            } else if ( new File(argName).exists() && infile==null && argValue==null ){
                infile = argName;
            } else {
                System.err.println("Usage: psbgen [LISTING=listing-file]"
                        + "  [MBR|DATASET=output-psb-dataset-name] [DIRECTORY=output-psb-dataset-location] [PRINT=GEN|NOGEN|0|1|YES|NO|TRUE|FALSE] [input-file]");
                System.exit(1);
            }
        }

        // Setup
        if (listfile != null) {
            try {
                // If the file can't be created, listing is turned off and liststream stays as it
                // was.
                liststream = new PrintStream(new FileOutputStream(listfile));
            }
            catch(FileNotFoundException e) {
                System.err.println("Listing file could not be created: "+listfile);
                listing = Boolean.FALSE;
            }
        } else {
            if (liststream == null) {
                liststream = System.out;
            }
        }
        headerFooter();

        // Open the PSBGEN input
        BufferedReader rdr = null;
        // Without an input file the statements are read from standard input.
        if ( infile == null ){
            rdr = new BufferedReader(new InputStreamReader(System.in));
        } else {
        	try {
                rdr = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
            } catch (FileNotFoundException e) {
                System.err.println("File not found or readable: " + infile);
                System.exit(3);
            }
        }
        RC = false;
        try {
            String line;
            while ((line = rdr.readLine()) != null) {
                // Lines starting with * are comments and are skipped without being echoed.
                if ( line.length() > 0 && line.charAt(0) == '*' ) continue;
                HashMap<String, String> parms = new HashMap<String, String>();
                // Element 0 is the label, an empty string when the line starts with blanks,
                // element 1 the operation and element 2 the operands; "  PCB TYPE=DB,DBDNAME=X"
                // gives ["", "PCB", "TYPE=DB,DBDNAME=X"].
                String[] labelOpParms = line.split("\\s+");
                if ( line.length() > 72 && line.charAt(70)!=' ' ) {
                    // Drop the continuation character in column 72
                    labelOpParms = ( line.substring(0,71) + " " + line.substring(72) ).split("\\s+");
                }
                while (true) {
                    String name = null;
                    String value = null;
                    if ( labelOpParms.length >= 3 ) {
                        // Splits on commas outside parentheses, so "NAME=(A,B),X=Y" gives
                        // "NAME=(A,B)" and "X=Y".
                        for ( String nv : labelOpParms[2].split(",(?=(?:[^(]*\\([^)]*\\))*[^)]*$)") ) {
                            // A piece without '=' becomes a flag named after itself when no value
                            // has been seen on this line, else it is appended to the previous
                            // value; "PROCOPT=A,G" stores PROCOPT as "A,G".
                            String[] nva = nv.split("=", 2);
                            if (nva.length == 2) {
                                name = nva[0];
                                value = nva[1];
                            } else {
                                if (value == null) {
                                    value = name = nva[0];
                                } else {
                                    // Because of commas, have to combine them back together :-(
                                    value = value + "," + nva[0];
                                }
                            }
                            parms.put(name, value);
                        }
                    } // if ( labelOpParms.length >= 3 )
                    // See if statement continues onto next line
                    // Could have inline comments on the end...
                    if (line.length() > 72 && line.charAt(71) != ' ') {
                        if (Boolean.TRUE.equals(listing)) {
                            liststream.println("PSBGEN INPUT: " + line);
                        }
                        line = rdr.readLine();
                        if (line == null)
                            break;
                        if (line.length() > 0 && line.charAt(0) == '*') {
                            if(Boolean.TRUE.equals(listing))
                                liststream.println("PSBGEN INPUT: " + line);
                            // Continuation comments before continuing statement...
                            while (( line = rdr.readLine() ) != null && line.length() > 0 && line.charAt(0) == '*') {
                                if(Boolean.TRUE.equals(listing))
                                    liststream.println("PSBGEN INPUT: " + line);
                            }
                            if (line == null)
                                break;
                        }
                        labelOpParms = ( labelOpParms[0]+" "+labelOpParms[1]+" "+line ).split("\\s+");
                    } else {
                        break;
                    }
                }
                // Only the last physical line of a continued statement is echoed here; earlier
                // ones were echoed above.
                if (Boolean.TRUE.equals(listing)) {
                    liststream.println("PSBGEN INPUT: " + line);
                }

                // Blank lines and lines whose label starts with * are not processed.
                if (!line.trim().isEmpty() && (labelOpParms[0].length() < 1 || labelOpParms[0].charAt(0) != '*')) {
                    // OR keeps any earlier error, so one bad statement blocks generation.
                    RC |= process(labelOpParms[1], parms);
                }
            } // while ( ( line = rdr.readLine() ) != null )
        } catch (IOException e) {
        	
        }

        // Done reading
        if (listing == null) listing = Boolean.FALSE;
        // A missing END counts as an error only when nothing else has failed.
        if (!RC && state != State.END) {
            String msg = "input file did not contain an END statement";
            System.err.println("PSB File processing error: " + msg);
            if (listing) {
                liststream.println ("PSBGEN ERROR: " + msg);
            }
            RC = true;
        }

        // Analyze and Generate
        if (RC) {
            String msg = "prior error prevents generation of PSB files";
            System.err.println("PSB File processing error: " + msg);
            if (listing) liststream.println("PSBGEN ERROR: " + msg);
        } else {
            // Warnings from analyze are reported but generation still goes ahead.
            analyze();
            if ( outdir == null ) outdir = ".";
            // Defaults give "./<PSBNAME>.PSB".
            if ( outfile == null ) outfile = Psb.getPsbName() + ".PSB";
            String psbFilePath = outdir + File.separator + outfile;
            RC = createPSB(psbFilePath);
            if (!RC && listing) {
                liststream.println();
                liststream.println("PSBGEN PSB CREATED ('" + psbFilePath + "')");
                liststream.println();
                headerFooter();
            }
            if ( DEBUG == Boolean.TRUE ) {
                // The PSB read back is discarded; this only checks that the file can be read.
                ReadPSB (psbFilePath);
                System.out.println("");
            }
        }

    } // public static void main(String[] args)


} // class PSBGEN


// end of PSBGEN

/* vim: set et ts=4 ai: */

/*
 * Runs a COBOL DL/I batch program in-process and shares the IMS DB structures it needs with other
 * callers. main parses 'DLI,program,psb' arguments, loads the DLITCBL entry class by reflection,
 * reads the PSB and matching DBDs from the '+'-separated IMS datasets, and opens the DB data
 * files. It then builds one PCB memory group per PCB and invokes call(Context, parameterList) with
 * them, turning exits into a return code. initITG repeats that data setup without invoking
 * anything, while init and init(String) build similar state from online transaction deploy
 * settings. All state is static, so getPSB, getDBD, getFile, getDBName and the other getters read
 * whatever the last setup path stored.
 */
package com.welbenex.eims.util;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICallableProgram;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, so one set of state is shared by every caller in the JVM.
 */
public class DFSRRC00 {
	
	/**
	 * Program name passed to Context.setupContext when the entry point is invoked.
	 */
	private static final String name = "DFSRRC00";
    /**
     * Argument pieces from main after splitting on quotes and commas; cleared at the start of each
     * main run and indexed by DLI, PGMNAME and PSBNAME.
     */
    private static ArrayList<String> AllArgs = new ArrayList<String>();
    
    private static final int DLI		= 0;	// Parameter index 0 must be 'DLI'
    private static final int PGMNAME	= 1;	// Parameter index #1 is the IMS program name
    private static final int PSBNAME	= 2;	// Parameter index #2 is the PSB that IMS program uses for access to IMS data

    /**
     * True once init() has built state from deploy settings; main also sets it, so later lazy
     * getters skip the deploy-setting lookup and use main's state.
     */
    private static boolean initted = false;
	/**
	 * Per-PSB results of init(String); only a true entry short-circuits a later call.
	 */
	private static HashMap<String,Boolean>	initMap			= new HashMap<String,Boolean>();
    
	/**
	 * Registry keyed by a PSB or DBD name plus a suffix: _PSB, _DBD, _PCB, _PSBGroup or
	 * _COBOLFile. Several keys can point at the same object, as when one data file serves both a
	 * PSB and its DBD.
	 */
	private static HashMap<String,Object>	instanceMap		= new HashMap<String,Object>();
    /**
     * Instance of the loaded DLITCBL class that main invokes.
     */
    private static ICallableProgram			DLIProgram		= null;
	/**
	 * The call(Context, parameterList) method found on that class; null until main finds a match.
	 */
	private static Method					DLITCBLMethod	= null;
	
	 private static String 		PsbName			= null;
	 private static String 		PgmName			= null;
	 private static PSB			Psb				= null;
	 private static DBD			Dbd				= null;
	 private static COBOLFile	cobolFile		= null;
	 /**
	  * Destination for every diagnostic; standard error until setListing replaces it.
	  */
	 private static PrintStream liststream 		= System.err;
	 /**
	  * Status of the latest main run: the program's own return code, an exit status, or 196 on an
	  * invocation failure.
	  */
	 private static int 		returnCode		= 0;
	 /**
	  * Lets checkExit record only the first exit status of a run; main resets it.
	  */
	 private static boolean 	firstExit 		= true;
	 /**
	  * Group built from the first PCB of the current PSB; getDBName reads its leading DBD-NAME
	  * bytes.
	  */
	 private static Variable 	PSB_Group = null;
	 /**
	  * One group per PCB, with an IO PCB first when the PSB is compat; main passes these as the
	  * program's parameters.
	  */
	 private static List<Variable> listOfPcbGroups = null;

	/**
	 * init() runs before the swap, so any messages it prints go to the previous stream; the new
	 * stream is set even when init fails.
	 */
	public static void setListing(PrintStream listing) {
	
		if (!initted) init();
		liststream = listing;
	}
	/**
	 * Returns null rather than the stream when lazy initialisation fails.
	 */
	public static PrintStream getListing() {
		
		if (!initted && !init()) return null;
		return liststream;
	}
	/**
	 * Looks in the registry first, then falls back to the current PSB when its name matches;
	 * either way it returns a new PSB built from the stored one, and null on a miss or failed
	 * init. A null name reaches name.equals and throws when the registry misses and a current PSB
	 * exists.
	 */
	public static PSB getPSB(String name) {
		
		if (!initted && !init()) return null;
		if (instanceMap.containsKey(name+"_PSB")) return new PSB((PSB)instanceMap.get(name+"_PSB"));
		if (Psb != null && name.equals(Psb.getPsbName())) return new PSB(Psb);
		return null;
	}
	/**
	 * Same lookup order as getPSB: registry entry name_DBD first, then the current DBD by name,
	 * each returned as a new DBD built from the stored one.
	 */
	public static DBD getDBD(String name) {

		if (!initted && !init()) return null;
		if (instanceMap.containsKey(name+"_DBD")) return new DBD((DBD)instanceMap.get(name+"_DBD"));
		if (Dbd != null && name.equals(Dbd.getName())) return new DBD(Dbd);
		return null;
	}
	/**
	 * Unlike getPSB and getDBD, this hands back the stored file object itself; the fallback
	 * matches the name against the current DBD, not a PSB.
	 */
	public static COBOLFile getFile(String name) {
		
		if (!initted && !init()) return null;
		if (instanceMap.containsKey(name+"_COBOLFile")) return (COBOLFile)instanceMap.get(name+"_COBOLFile");
		if (Dbd != null && name.equals(Dbd.getName())) return cobolFile;
		return null;
	}
	/**
	 * Though it reads as a query, it runs init(psbName), which on first success opens files and
	 * fills the registry.
	 */
	public static boolean isInitted(String psbName) {
		
		return init(psbName);
	}
	/**
	 * Returns an empty string when no group exists yet. DBD-NAME occupies bytes 0 to 7 of the
	 * group, so the first eight characters of its text, trimmed, give the DBD name.
	 */
	public static String getDBName() {
		if (!initted && !init()) return null;
		if (PSB_Group == null) return "";
		return PSB_Group.toText().substring(0, 8).trim();
	}
	
	/**
	 * Builds a single PCB mask from the first PCB of the PSB, in its own memory of 36 bytes plus
	 * the key feedback length. Layout: DBD-NAME 0-7, SEG-LEVEL 8-9, STATUS-CODE 10-11,
	 * PROC-OPTIONS 12-15, RESERVED-DLI 16-19, SEG-NAME 20-27, LENGTH-FB-KEY 28-31, NUMB-SENS-SEGS
	 * 32-35, then KEY-FB-AREA. A key length of 20 gives a 56-byte group. An empty PCB list makes
	 * get(0) throw.
	 */
	private static Variable createPSBGroup(PSB psb)
	{
		PCB pcb = (PCB)psb.getListOfPcb().get(0);
		Memory _memory = new UnbufferedMemory(36 + pcb.getLengthFbKey(),"PCB");
		Variable dbd_name_OF_pcb_name = new Variable();
		Variable seg_level_OF_pcb_name = new Variable();
		Variable status_code_OF_pcb_name = new Variable();
		Variable proc_options_OF_pcb_name = new Variable();
		Binary reserved_dli_OF_pcb_name = new Binary();
		Variable seg_name_OF_pcb_name = new Variable();
		Binary length_fb_key_OF_pcb_name = new Binary();
		Binary numb_sens_segs_OF_pcb_name = new Binary();
		Variable key_fb_area_OF_pcb_name = new Variable();
		Variable pcb_name = new Variable();
		// Each field passes pcb_name in the parent slot and the following field in the next slot,
		// chaining the fields in layout order. DBD-NAME is given the PCB's DBD name, and
		// LENGTH-FB-KEY is given the key length as text.
		dbd_name_OF_pcb_name.declare(_memory, 0, 8, "DBD-NAME", null, pcb.getDbdName(), pcb_name, null, seg_level_OF_pcb_name, 0);
		seg_level_OF_pcb_name.declare(_memory, 8, 2, "SEG-LEVEL", null, null, pcb_name, null, status_code_OF_pcb_name, 0);
		status_code_OF_pcb_name.declare(_memory, 10, 2, "STATUS-CODE", null, null, pcb_name, null, proc_options_OF_pcb_name, 0);
		proc_options_OF_pcb_name.declare(_memory, 12, 4, "PROC-OPTIONS", null, null, pcb_name, null, reserved_dli_OF_pcb_name, 0);
		reserved_dli_OF_pcb_name.declare(_memory, 16, 4, "RESERVED-DLI", 5, null, pcb_name, null, seg_name_OF_pcb_name, 0x4400000);
		seg_name_OF_pcb_name.declare(_memory, 20, 8, "SEG-NAME", null, null, pcb_name, null, length_fb_key_OF_pcb_name, 0);
		length_fb_key_OF_pcb_name.declare(_memory, 28, 4, "LENGTH-FB-KEY", 5, ""+pcb.getLengthFbKey(), pcb_name, null, numb_sens_segs_OF_pcb_name, 0x4400000);
		numb_sens_segs_OF_pcb_name.declare(_memory, 32, 4, "NUMB-SENS-SEGS", 5, null, pcb_name, null, key_fb_area_OF_pcb_name, 0x4400000);
		key_fb_area_OF_pcb_name.declare(_memory, 36, pcb.getLengthFbKey(), "KEY-FB-AREA", null, null, pcb_name, null, null, 0);
		// Declared last, the group spans the whole area from offset 0 and names DBD-NAME as its
		// first member, so its text view covers every field.
		pcb_name.declare(_memory, 0, 36 + pcb.getLengthFbKey(), "PCB-NAME", null, null, null, dbd_name_OF_pcb_name, null, 0);
		return pcb_name;
	}

	/**
	 * Builds the program's parameter list: each PCB gets its own memory with the same layout as
	 * createPSBGroup, sized 36 plus its key length. The counter i names each memory PCB_n. With
	 * compat YES the IO PCB takes PCB_1, so two database PCBs become PCB_2 and PCB_3; without it
	 * they are PCB_1 and PCB_2.
	 */
	private static List<Variable> createPCBGroups(PSB psb)
	{
		List<Variable> pcbGroupVars = new ArrayList<Variable>(psb.getListOfPcb().size());
		int i=0;
		// Case-insensitive match; a null compat value counts as no.
		if("YES".equalsIgnoreCase(psb.getCompat())) {
			pcbGroupVars.add(createIOPcbGroupVariable());
			i++;
		}
		for(PCB pcb :psb.getListOfPcb()) 
		{
			// Incremented before naming, so numbering starts at 1, or at 2 after an IO PCB.
			i++;
			Memory _memory = new UnbufferedMemory(36 + pcb.getLengthFbKey(),"PCB_"+i);
			Variable dbd_name_OF_pcb_name = new Variable();
			Variable seg_level_OF_pcb_name = new Variable();
			Variable status_code_OF_pcb_name = new Variable();
			Variable proc_options_OF_pcb_name = new Variable();
			Binary reserved_dli_OF_pcb_name = new Binary();
			Variable seg_name_OF_pcb_name = new Variable();
			Binary length_fb_key_OF_pcb_name = new Binary();
			Binary numb_sens_segs_OF_pcb_name = new Binary();
			Variable key_fb_area_OF_pcb_name = new Variable();
			Variable pcb_name = new Variable();
			dbd_name_OF_pcb_name.declare(_memory, 0, 8, "DBD-NAME", null, pcb.getDbdName(), pcb_name, null, seg_level_OF_pcb_name, 0);
			seg_level_OF_pcb_name.declare(_memory, 8, 2, "SEG-LEVEL", null, null, pcb_name, null, status_code_OF_pcb_name, 0);
			status_code_OF_pcb_name.declare(_memory, 10, 2, "STATUS-CODE", null, null, pcb_name, null, proc_options_OF_pcb_name, 0);
			proc_options_OF_pcb_name.declare(_memory, 12, 4, "PROC-OPTIONS", null, null, pcb_name, null, reserved_dli_OF_pcb_name, 0);
			reserved_dli_OF_pcb_name.declare(_memory, 16, 4, "RESERVED-DLI", 5, null, pcb_name, null, seg_name_OF_pcb_name, 0x4400000);
			seg_name_OF_pcb_name.declare(_memory, 20, 8, "SEG-NAME", null, null, pcb_name, null, length_fb_key_OF_pcb_name, 0);
			length_fb_key_OF_pcb_name.declare(_memory, 28, 4, "LENGTH-FB-KEY", 5, ""+pcb.getLengthFbKey(), pcb_name, null, numb_sens_segs_OF_pcb_name, 0x4400000);
			numb_sens_segs_OF_pcb_name.declare(_memory, 32, 4, "NUMB-SENS-SEGS", 5, null, pcb_name, null, key_fb_area_OF_pcb_name, 0x4400000);
			key_fb_area_OF_pcb_name.declare(_memory, 36, pcb.getLengthFbKey(), "KEY-FB-AREA", null, null, pcb_name, null, null, 0);
			pcb_name.declare(_memory, 0, 36 + pcb.getLengthFbKey(), "PCB-NAME", null, null, null, dbd_name_OF_pcb_name, null, 0);
			pcbGroupVars.add(pcb_name);
		}
		
		return pcbGroupVars;
	}
	
	/**
	 * IO PCB mask with a fixed 100-byte key area, 136 bytes in all, and 'IO-PCB' given as its DBD
	 * name. Its memory is always labelled PCB_1, which matches its place as the first entry built
	 * by createPCBGroups.
	 */
	private static Variable createIOPcbGroupVariable() {
		Memory _memory = new UnbufferedMemory(136,"PCB_1");
		Variable dbd_name_OF_pcb_name = new Variable();
		Variable seg_level_OF_pcb_name = new Variable();
		Variable status_code_OF_pcb_name = new Variable();
		Variable proc_options_OF_pcb_name = new Variable();
		Binary reserved_dli_OF_pcb_name = new Binary();
		Variable seg_name_OF_pcb_name = new Variable();
		Binary length_fb_key_OF_pcb_name = new Binary();
		Binary numb_sens_segs_OF_pcb_name = new Binary();
		Variable key_fb_area_OF_pcb_name = new Variable();
		Variable pcb_name = new Variable();
		dbd_name_OF_pcb_name.declare(_memory, 0, 8, "DBD-NAME", null, "IO-PCB", pcb_name, null, seg_level_OF_pcb_name, 0);
		seg_level_OF_pcb_name.declare(_memory, 8, 2, "SEG-LEVEL", null, null, pcb_name, null, status_code_OF_pcb_name, 0);
		status_code_OF_pcb_name.declare(_memory, 10, 2, "STATUS-CODE", null, null, pcb_name, null, proc_options_OF_pcb_name, 0);
		proc_options_OF_pcb_name.declare(_memory, 12, 4, "PROC-OPTIONS", null, null, pcb_name, null, reserved_dli_OF_pcb_name, 0);
		reserved_dli_OF_pcb_name.declare(_memory, 16, 4, "RESERVED-DLI", 5, null, pcb_name, null, seg_name_OF_pcb_name, 0x4400000);
		seg_name_OF_pcb_name.declare(_memory, 20, 8, "SEG-NAME", null, null, pcb_name, null, length_fb_key_OF_pcb_name, 0);
		length_fb_key_OF_pcb_name.declare(_memory, 28, 4, "LENGTH-FB-KEY", 5, "100", pcb_name, null, numb_sens_segs_OF_pcb_name, 0x4400000);
		numb_sens_segs_OF_pcb_name.declare(_memory, 32, 4, "NUMB-SENS-SEGS", 5, null, pcb_name, null, key_fb_area_OF_pcb_name, 0x4400000);
		key_fb_area_OF_pcb_name.declare(_memory, 36, 100, "KEY-FB-AREA", null, null, pcb_name, null, null, 0);
		pcb_name.declare(_memory, 0, 136, "IO-PCB", null, null, null, dbd_name_OF_pcb_name, null, 0);
		return pcb_name;
	}
	
    /**
     * Installed by main for the duration of the program call, so that an exit inside the program
     * becomes an exception instead of ending the JVM.
     */
    public static class SecurityManagerOn extends SecurityManager {
    	
    	/**
    	 * Label of the last check that ran.
    	 */
    	String whichOne = null;
    	
        @Override
        public void checkExit(int status)
        {
        	// Only the first exit status of a run is copied into returnCode; later exits still
        	// throw.
        	if (firstExit)
        	{
            	whichOne = "exit " + status;
        		returnCode = status;
        		firstExit = false;
        	}
            // Both comparisons are between fixed strings that differ, so the condition holds and
            // the exception is thrown on every exit check; main parses the status back out of the
            // message.
            if (!"DFSRRC00".equals("IKJEFT1B") && !"DFSRRC00".equals("IKJEFT01"))
                throw new SecurityException( ""+status );  // blocks the JVM exit and carries the exit status as the exception message
        }
        /**
         * Both overrides leave every permission granted, which is what lets main put the previous
         * security manager back afterwards.
         */
        @Override
        public void checkPermission(Permission perm)
        {
        	whichOne = "checkPermission 1";
        }
        @Override
        public void checkPermission(Permission perm, Object context)
        {
        	whichOne = "checkPermission 2";
        }
    }
    
    /**
     *  Set once the online IMS DB environment is found unusable, so later init attempts fail at once.
     */
    private static boolean batchEnvironment = false;
	/**
	 * Lazily builds the shared state from online deploy settings, where the imsdb.mapping.DB, DMB
	 * and PSB parameters name the data file, DMB and PSB. Each failure prints a message, sets
	 * batchEnvironment and returns false, so every later call returns false at once without
	 * retrying. On success it fills cobolFile, Psb, Dbd, PSB_Group and listOfPcbGroups and sets
	 * initted.
	 */
	private static boolean init()
	{
        if (initted)
        	return true;
        if (batchEnvironment)
        	return false;
        
		try {
			// A missing online environment shows up either as a null environment or, when its
			// classes are absent from the classpath, as NoClassDefFoundError; both lead to the
			// batch assumption.
			if (Program.GetTransactionEnvironment() == null) {
				DFSRRC00.liststream.println("DFSRRC00: IMS DB Warning: ETP (online) transaction environment not available, assuming EBP (batch) environment.");
				batchEnvironment = true;
				return false;
			}
		}
		catch (NoClassDefFoundError e) {
			DFSRRC00.liststream.println("DFSRRC00: IMS DB Warning: ETP transaction (online) environment not available, assuming EBP (batch) environment.");
			batchEnvironment = true;
			return false;
		}
        
        String IMSDBEnabled = Program.GetTransactionEnvironment().getParameter("imsdb.enabled");
        // Anything but 'true' in any letter case, including a missing value, leaves IMS DB
        // disabled.
        if (!"true".equalsIgnoreCase(IMSDBEnabled)) {
        	DFSRRC00.liststream.println("DFSRRC00: IMS DB Error: Must enable and configure IMS DB in ETP deploy settings, IMS DB tab");
			batchEnvironment = true;
			return false;
        }
        String DDNameDB = Program.GetTransactionEnvironment().getParameter("imsdb.mapping.DB");
        String DDNameDMB = Program.GetTransactionEnvironment().getParameter("imsdb.mapping.DMB");
        String DDNamePSB = Program.GetTransactionEnvironment().getParameter("imsdb.mapping.PSB");
        if (DDNameDB == null || DDNameDMB == null || DDNamePSB == null) {
        	DFSRRC00.liststream.println("DFSRRC00: IMS DB Error: Must provide ETP deploy settings 'imsdb.mapping.DB', 'imsdb.mapping.DMB' and 'imsdb.mapping.PSB'");
			batchEnvironment = true;
			return false;
        }
        
        // Copy sql.* environment entries into system properties
        Environment environment = Program.GetTransactionEnvironment().getEnvironment();
        // Entries are joined with ', ', and each is split at its first '='. For 'sql.user=app,
        // sql.trace, other=1', property sql.user becomes 'app', sql.trace is set to its own name,
        // and other is ignored.
        String keyValuePairs = environment.getAllEnvironmentKeyValuePairs();
        if (keyValuePairs != null) {
        	for (String one : keyValuePairs.split(", ")) {
        		if (one.startsWith("sql.")) {
            		String[] pair = one.split("=", 2);
            		if (pair.length == 2)
                        System.setProperty(pair[0], pair[1].trim());
            		else
                        System.setProperty(pair[0].trim(), pair[0].trim());
        		}
        	}
        }
        
        // The DB dataset must load as an indexed file; a missing or non-indexed dataset fails
        // here, before any open.
        DCB cobolDCB = DCBFactory.getInstance();
        cobolDCB.setDatasetNamePath(DDNameDB); 
        cobolDCB.loadDCB(false);
        if (!cobolDCB.isIndexed()) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: '" + DDNameDB + "' "+"NOT FOUND OR NOT AN IMS DB");
			batchEnvironment = true;
			return false;
        }
        cobolFile = new COBOLFile(cobolDCB);
        // Opened read-write and kept in cobolFile, which getFile hands out for the current DBD.
        if (!cobolFile.open(COBOLFile.Mode.READWRITE)) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DATA '" + DDNameDB + "'");
			batchEnvironment = true;
			return false;
        }
        
        // Read the named DDNAME PSB
        Psb = PSBGEN.ReadPSB(DDNamePSB);
        if (Psb == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB PSB file '" + DDNamePSB + "'");
			batchEnvironment = true;
			return false;
        }
        
        Dbd = DBDGEN.ReadDMB(DDNameDMB);
        if (Dbd == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DMB file '" + DDNameDMB + "'");
			batchEnvironment = true;
			return false;
        }
        
        // Built only after the PSB loads, since both groups read its PCB list.
        PSB_Group = createPSBGroup(Psb);
		listOfPcbGroups = createPCBGroups(Psb);
        
        initted = true;
        return initted;
	}
	/**
	 * Per-PSB variant that reads imsdb.<psb>.DB, DMB and PSB. On success it stores the PSB, DBD,
	 * PSB group and open file in the registry under both the PSB name and the DBD name, leaving
	 * the static Psb, Dbd and cobolFile untouched. For psbName 'PAYPSB' with a DMB named 'PAYDB',
	 * the keys PAYPSB_PSB and PAYDB_PSB refer to the same PSB.
	 */
	private static boolean init(String psbName)
	{
        // getOrDefault yields false for an unknown name, so only a recorded success returns early;
        // failures are never recorded.
        if (initMap.getOrDefault(psbName, false))
        	return initMap.get(psbName);
        if (batchEnvironment)
        	return false;
        
		try {
			if (Program.GetTransactionEnvironment() == null) {
				DFSRRC00.liststream.println("DFSRRC00: IMS DB Warning: ETP (online) transaction environment not available, assuming EBP (batch) environment.");
				batchEnvironment = true;
				return false;
			}
		}
		catch (NoClassDefFoundError e) {
			DFSRRC00.liststream.println("DFSRRC00: IMS DB Warning: ETP transaction (online) environment not available, assuming EBP (batch) environment.");
			batchEnvironment = true;
			return false;
		}
        
        String IMSDBEnabled = Program.GetTransactionEnvironment().getParameter("imsdb.enabled");
        if (!"true".equalsIgnoreCase(IMSDBEnabled)) {
        	DFSRRC00.liststream.println("DFSRRC00: IMS DB Error: Must enable and configure IMS DB in ETP deploy settings, IMS DB tab");
			batchEnvironment = true;
			return false;
        }
        String DDNameDB = Program.GetTransactionEnvironment().getParameter("imsdb."+psbName+".DB");
        String DDNameDMB = Program.GetTransactionEnvironment().getParameter("imsdb."+psbName+".DMB");
        String DDNamePSB = Program.GetTransactionEnvironment().getParameter("imsdb."+psbName+".PSB");
        // Unlike the other failures, missing per-PSB settings do not set batchEnvironment, so
        // another PSB name can still initialise.
        if (DDNameDB == null || DDNameDMB == null || DDNamePSB == null) {
        	DFSRRC00.liststream.println("DFSRRC00: IMS DB Error: Must provide ETP deploy settings "
        			+"'imsdb."+psbName+".DB"+"', "
        			+"'imsdb."+psbName+".DMB"+"' and "
        			+"'imsdb."+psbName+".PSB"+"'");
			return false;
        }
        
        // Copy sql.* environment entries into system properties
        Environment environment = Program.GetTransactionEnvironment().getEnvironment();
        String keyValuePairs = environment.getAllEnvironmentKeyValuePairs();
        if (keyValuePairs != null) {
        	for (String one : keyValuePairs.split(", ")) {
        		if (one.startsWith("sql.")) {
            		String[] pair = one.split("=", 2);
            		if (pair.length == 2)
                        System.setProperty(pair[0], pair[1].trim());
            		else
                        System.setProperty(pair[0].trim(), pair[0].trim());
        		}
        	}
        }
        
        DCB cobolDCB = DCBFactory.getInstance();
        cobolDCB.setDatasetNamePath(DDNameDB); 
        cobolDCB.loadDCB(false);
        if (!cobolDCB.isIndexed()) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: '" + DDNameDB + "' "+"NOT FOUND OR NOT AN IMS DB");
			batchEnvironment = true;
			return false;
        }
        // This local file shadows the static cobolFile and reaches callers only through the
        // registry.
        COBOLFile cobolFile = new COBOLFile(cobolDCB);
        if (!cobolFile.open(COBOLFile.Mode.READWRITE)) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DATA '" + DDNameDB + "'");
			batchEnvironment = true;
			return false;
        }
        
        // Read the named DDNAME PSB
        PSB psb = PSBGEN.ReadPSB(DDNamePSB);
        if (psb == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB PSB file '" + DDNamePSB + "'");
			batchEnvironment = true;
			return false;
        }
        
        DBD dbd = DBDGEN.ReadDMB(DDNameDMB);
        if (dbd == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DMB file '" + DDNameDMB + "'");
			batchEnvironment = true;
			return false;
        }
        
        Variable psb_Group	 = createPSBGroup(psb);
        createPCBGroups(psb);
        
        instanceMap.put(psbName + "_PSB",  		psb);
        instanceMap.put(psbName + "_DBD",  		dbd);
        instanceMap.put(psbName + "_PSBGroup",  psb_Group);
        instanceMap.put(psbName + "_COBOLFile",	cobolFile);
        
        instanceMap.put(dbd.getName() + "_PSB",  	psb);
        instanceMap.put(dbd.getName() + "_DBD",  	dbd);
        instanceMap.put(dbd.getName() + "_PSBGroup",psb_Group);
        instanceMap.put(dbd.getName() + "_COBOLFile",cobolFile);
        
        // Recorded only after every earlier step has succeeded.
        initMap.put(psbName, true);
        return initMap.get(psbName);
	}
	
    /**
     * Sets up the same shared state as main from the IMS and DB system properties, without loading
     * or invoking a program. It takes the first readable PSB in the IMS concatenation whatever its
     * name and sets PsbName from it, whereas main accepts only the requested PSB name. Each error
     * prints a message and returns, leaving whatever was set up to that point.
     */
    public	static void initITG() {

        // The lower-case property is tried before the upper-case one; the value lists datasets
        // joined by '+'.
        String IMSDDCardDSNs = System.getProperty("ims");
        if (IMSDDCardDSNs == null)	IMSDDCardDSNs = System.getProperty("IMS");
        if (IMSDDCardDSNs == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply 'IMS' Data Definition assignment indicating datasets containing DBM and PSB data structures generated from DBDGEN and PSBGEN utilities");
			return;
        }
        
        String IMSDB = System.getProperty("db");
        if (IMSDB == null)	IMSDB = System.getProperty("DB");
        
        if (IMSDB == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply 'DB' Data Definition assignment indicating datasets the IMS DB for this PSB");
			return;
        }
        
        DCB cobolDCB = DCBFactory.getInstance();
        cobolDCB.setDatasetNamePath(IMSDB); 
        cobolDCB.loadDCB(false);
        // The file opened from the DB property is mapped later to any DBD whose name appears in
        // the DB path.
        cobolFile = new COBOLFile(cobolDCB);
        if (!cobolFile.open(COBOLFile.Mode.READWRITE)) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DATA '" + IMSDB + "'");
			return;
        }
        
        // Each dataset is tried as a PSB; those that do not read as one are skipped, and the first
        // that does ends the loop.
        for (String anIMSPath : IMSDDCardDSNs.split("\\+")) {
            // Read the named DDNAME PSB
            Psb = PSBGEN.ReadPSB(anIMSPath);
            if (Psb == null) continue;
            
            // Put the PSB record in a map for easy retrieval
            instanceMap.put(Psb.getPsbName() + "_PSB", Psb);
    		PsbName	= Psb.getPsbName();	// set the actual PSB name now
    		break;
        }

        if (Psb == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply a PSB named '" + PsbName + "' in the concatenated DD 'IMS' (DSN='" + IMSDDCardDSNs + "')");
			return;
        }
        
        // Collects each distinct DBD name used by the PCBs in order of first use, registering the
        // first PCB for each DBD under name_PCB.
        List<String> listOfDbdNames = new ArrayList<String>();
        for (PCB p : Psb.getListOfPcb()) {
        	if (!listOfDbdNames.contains(p.getDbdName())) {
        		listOfDbdNames.add(p.getDbdName());
        		instanceMap.put(p.getDbdName() + "_PCB", p);
        	}
        }
        
        // A DBD is kept when its name equals the program name, the PSB name, or any DBD used by
        // the PSB. Every kept DBD is registered, and the first in concatenation order becomes Dbd.
        // PgmName here is whatever an earlier main run left, possibly null, in which case only the
        // other two tests can match.
        DBD primaryDbd = null;
        for (String anIMSPath : IMSDDCardDSNs.split("\\+")) {
            Dbd = DBDGEN.ReadDMB(anIMSPath);
            if (Dbd == null) continue;
            if (
            		// is named after the program
            		Dbd.getName().equals(PgmName) ||
            		// is associated with the PSB of interest
            		Dbd.getName().equals(PsbName) ||
            		// is a DBD referenced by any PCB in that PSB
            		listOfDbdNames.contains(Dbd.getName())
            		)
            {
            	// the first matching DBD in the concatenation becomes the primary DBD
            	if (primaryDbd == null) primaryDbd = Dbd;
	            instanceMap.put(Dbd.getName() + "_DBD", Dbd);
            }
        }
        Dbd = primaryDbd;
        
        if (Dbd == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply a DMB named '" + PgmName + "' or '" + PsbName + "' in the concatenated DD 'IMS' (DSN='" + IMSDDCardDSNs + "')");
        	return;
        } 

        // Other databases are looked for beside the DB dataset: a VDB: or vdb: prefix is dropped,
        // the parent directory taken, and 'VDB:' put back. For DB 'VDB:/data/ims/CUSTDB' the
        // prefix is 'VDB:/data/ims', so DBD ORDERDB is looked for at 'VDB:/data/ims/ORDERDB' when
        // the separator is '/'.
        String IMS_DB_TO_OPEN_PREFIX = "VDB:" + Paths.get(IMSDB.replaceFirst("^(VDB|vdb):", "")).getParent().toString();
        for (String db : listOfDbdNames) {
        	// A plain substring test, so the main DB file is reused for any DBD name found
        	// anywhere in the DB path text.
        	if (IMSDB.contains(db)) {
        		instanceMap.put(db + "_COBOLFile", cobolFile);
        	} else {
        		String IMS_DB_TO_OPEN = IMS_DB_TO_OPEN_PREFIX + File.separator + db;
        		// Check for the data set name/path
        		boolean dbExists = DCB.exists(db, IMS_DB_TO_OPEN);
        		
        		// Absent databases are skipped silently, so their _COBOLFile key stays unset and
        		// getFile returns null for them unless the current DBD matches.
        		if (!dbExists) {
        			continue;
        		}
        		DCB tempDCB = DCBFactory.getInstance(db, IMS_DB_TO_OPEN);
        		tempDCB.loadDCB(false);
        		COBOLFile tempCobolFile = new COBOLFile(tempDCB);

        		// A file that cannot be opened only produces a warning; setup goes on with the
        		// remaining databases.
        		if (!tempCobolFile.open(COBOLFile.Mode.READWRITE)) {
        			DFSRRC00.liststream.println("DFSRRC00: Warning: Could not open IMS DB DATA '" + IMS_DB_TO_OPEN + "'");
        			continue;
        		}
        		instanceMap.put(db + "_COBOLFile", tempCobolFile);
        	}
        }
        
        PSB_Group = createPSBGroup(Psb);
		listOfPcbGroups = createPCBGroups(Psb);
        
        return;
    }
	
	/**
	 * Batch entry point that expects the arguments DLI, a program name and an optional PSB name,
	 * which defaults to 'PSB'. It loads the DLITCBL entry class, prepares the databases as initITG
	 * does but for the named PSB, then invokes the entry with one PCB group per parameter. The
	 * outcome is left in returnCode for getReturnCode; on a setup error main prints a message and
	 * returns without invoking anything.
	 */
	public static void main(String[] args)
	{
		returnCode = 0;
		firstExit = true;
		// Marks lazy init as done, so getters called from the running program use the state built
		// here instead of reading deploy settings.
		initted = true;
		
		// Expand the arguments into a storage table for processing
		AllArgs.clear();
		// Each argument is split on single quotes, then each piece on commas, and every resulting
		// piece becomes an entry. 'DLI,MYPGM,MYPSB' gives DLI, MYPGM, MYPSB. "DLI,'MY-PGM',MYPSB"
		// gives DLI, MY-PGM, an empty entry, then MYPSB, because the piece ',MYPSB' left after the
		// quote starts with a comma.
		for (String arg : args) {
			// split each argument on single quotes, then each piece on commas
			for (String quoteSeparated : arg.split("'")) {
				for (String commaSeparated : quoteSeparated.split(",")) {
					AllArgs.add(commaSeparated);
				}
			}
		}
		// Requires an exact, case-sensitive match.
		if (AllArgs.size() <= 0 || !AllArgs.get(0).equals("DLI")) {
			DFSRRC00.liststream.println("DFSRRC00: Error: argument 0 must be 'DLI'");
			return;
		}
		
		// Next, get the program name
		// the program itself is always entered through the COBOL entry point DLITCBL
		PgmName = null;
		// The program name serves only for DBD matching and messages; the class loaded below is
		// fixed.
		if (AllArgs.size() > PGMNAME) {
			PgmName = AllArgs.get(PGMNAME);
			// Java identifiers cannot contain dashes, so change them to underscores
			PgmName = PgmName.replace("-", "_");
		}
		if (PgmName == null || PgmName.isEmpty()) {
			DFSRRC00.liststream.println("DFSRRC00: Error: argument 1 '" + (AllArgs.size() > PGMNAME ? AllArgs.get(PGMNAME) : "") + "' no IMS DLITCBL entry point defined in program");
			return;
		}
        try
        {
        	// The entry class is always DLITCBL, looked up first as 'dlitcbl' and then as
        	// 'DLITCBL'; if both lookups miss, control reaches the ClassNotFoundException handler.
        	String entryPgm = "DLITCBL";
        	Class<?> clazz = null;
            try {
            	// try the lowercased class name first
                clazz = Class.forName(entryPgm.toLowerCase());
            } catch (ClassNotFoundException z) {
            	// then the exact class name text supplied
                clazz = Class.forName(entryPgm);
            }
            // The class must implement ICallableProgram before it is instantiated.
            boolean ret = (com.welbenex.ecs.exec.ICallableProgram.class).isAssignableFrom(clazz);
            if (!ret) {
                DFSRRC00.liststream.println("DFSRRC00: Error: Entry point '" + entryPgm + "' not an Elastic COBOL program. A");
                return;
            }

            // get an instance of it
            try {
				// Instantiation failures are reported but do not stop main; DLIProgram keeps
				// whatever value it already had.
				DLIProgram = (ICallableProgram) clazz.newInstance();
			} catch (InstantiationException e) {
                DFSRRC00.liststream.println("DFSRRC00: Error: Entry point '" + entryPgm + "' not an Elastic COBOL program. B " + e.toString());
			} catch (IllegalAccessException f) {
                DFSRRC00.liststream.println("DFSRRC00: Error: Entry point '" + entryPgm + "' not an Elastic COBOL program. C " + f.toString());
			}
            
            // find the call(Context, parameterList) method
            try {
            	// Only methods the class declares itself are searched, not inherited ones; the
            	// first method named call that takes a Context and a parameterList is used.
            	Method allMethods[] = clazz.getDeclaredMethods();
            	for (Method aMethod : allMethods) {
            		if (aMethod.getName().equals("call") &&
                		aMethod.getParameterTypes().length == 2 &&
                		aMethod.getParameterTypes()[0].getName().equals("com.welbenex.ecs.exec.Context") &&
                		aMethod.getParameterTypes()[1].getName().equals("com.welbenex.ecs.exec.parameterList")
            			) {
                        DLITCBLMethod = aMethod;
                        break;
            		}
            	}
            	if (DLITCBLMethod == null) {
            		DFSRRC00.liststream.println("DFSRRC00: Error: Entry point '" + entryPgm + "' not an Elastic COBOL program. D");
                    return;
            	}
            }
            catch (SecurityException e) {
                DFSRRC00.liststream.println("DFSRRC00: Error: Unable to reflect information about your " + entryPgm + " ENTRY point. E " + e.toString());
                return;
            }
        }
        catch (ClassNotFoundException g)
        {
            DFSRRC00.liststream.println("DFSRRC00: Error: User IMS DB program not found; COBOL ENTRY point '" + "DLITCBL" + "' (Java class '" + "dlitcbl" + "') not found in classpath. F " + g.toString());
            return;
        }

 		// PSB name defaults to "PSB" unless given as argument 2
 		PsbName	= "PSB";
 		// Index 2 is PSBNAME; an empty piece at that index becomes the PSB name as it is.
 		if (AllArgs.size() > PSBNAME)
 			PsbName	= AllArgs.get(PSBNAME);

        String IMSDDCardDSNs = System.getProperty("ims");
        if (IMSDDCardDSNs == null)	IMSDDCardDSNs = System.getProperty("IMS");
        if (IMSDDCardDSNs == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply 'IMS' Data Definition assignment indicating datasets containing DBM and PSB data structures generated from DBDGEN and PSBGEN utilities");
			return;
        }
        
        String IMSDB = System.getProperty("db");
        if (IMSDB == null)	IMSDB = System.getProperty("DB");
        
        if (IMSDB == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply 'DB' Data Definition assignment indicating datasets the IMS DB for this PSB");
			return;
        }
        
        DCB cobolDCB = DCBFactory.getInstance();
        cobolDCB.setDatasetNamePath(IMSDB); 
        cobolDCB.loadDCB(false);
        cobolFile = new COBOLFile(cobolDCB);
        if (!cobolFile.open(COBOLFile.Mode.READWRITE)) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Could not open IMS DB DATA '" + IMSDB + "'");
			return;
        }
        
        // Only a PSB whose name equals PsbName is accepted; others are cleared, so Psb ends up
        // null if none matches.
        for (String anIMSPath : IMSDDCardDSNs.split("\\+")) {
            // Read the named DDNAME PSB
            Psb = PSBGEN.ReadPSB(anIMSPath);
            if (Psb == null || !Psb.getPsbName().equals(PsbName)) {
            	Psb = null;
            	continue;
            }
            
            // Put the PSB record in a map for easy retrieval
            getInstanceMap().put(Psb.getPsbName() + "_PSB", Psb);
    		break;
        }

        if (Psb == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply a PSB named '" + PsbName + "' in the concatenated DD 'IMS' (DSN='" + IMSDDCardDSNs + "')");
			return;
        }
        
        List<String> listOfDbdNames = new ArrayList<String>();
        for (PCB p : Psb.getListOfPcb()) {
        	if (!listOfDbdNames.contains(p.getDbdName())) {
        		listOfDbdNames.add(p.getDbdName());
        		getInstanceMap().put(p.getDbdName() + "_PCB", p);
        	}
        }
        
        DBD primaryDbd = null;
        for (String anIMSPath : IMSDDCardDSNs.split("\\+")) {
            Dbd = DBDGEN.ReadDMB(anIMSPath);
            if (Dbd == null) continue;
            if (
            		// is named after the program
            		Dbd.getName().equals(PgmName) ||
            		// is associated with the PSB of interest
            		Dbd.getName().equals(PsbName) ||
            		// is a DBD referenced by any PCB in that PSB
            		listOfDbdNames.contains(Dbd.getName())
            		)
            {
            	// the first matching DBD in the concatenation becomes the primary DBD
            	if (primaryDbd == null) primaryDbd = Dbd;
	            getInstanceMap().put(Dbd.getName() + "_DBD", Dbd);
            }
        }
        Dbd = primaryDbd;
        
        if (Dbd == null) {
        	DFSRRC00.liststream.println("DFSRRC00: Error: Must supply a DMB named '" + PgmName + "' or '" + PsbName + "' in the concatenated DD 'IMS' (DSN='" + IMSDDCardDSNs + "')");
        	return;
        } 

        String IMS_DB_TO_OPEN_PREFIX = "VDB:" + Paths.get(IMSDB.replaceFirst("^(VDB|vdb):", "")).getParent().toString();
        for (String db : listOfDbdNames) {
        	if (IMSDB.contains(db)) {
        		getInstanceMap().put(db + "_COBOLFile", cobolFile);
        	} else {
        		String IMS_DB_TO_OPEN = IMS_DB_TO_OPEN_PREFIX + File.separator + db;
        		// Check for the data set name/path
        		boolean dbExists = DCB.exists(db, IMS_DB_TO_OPEN);
        		
        		if (!dbExists) {
        			continue;
        		}
        		DCB tempDCB = DCBFactory.getInstance(db, IMS_DB_TO_OPEN);
        		tempDCB.loadDCB(false);
        		COBOLFile tempCobolFile = new COBOLFile(tempDCB);

        		if (!tempCobolFile.open(COBOLFile.Mode.READWRITE)) {
        			DFSRRC00.liststream.println("DFSRRC00: Warning: Could not open IMS DB DATA '" + IMS_DB_TO_OPEN + "'");
        			continue;
        		}
        		getInstanceMap().put(db + "_COBOLFile", tempCobolFile);
        	}
        }
        
        PSB_Group = createPSBGroup(Psb);
		listOfPcbGroups = createPCBGroups(Psb);
		// Each PCB group becomes one call parameter, in PSB order with an IO PCB first when
		// compat; every entry in the parallel reference array is set to true.
		Object[] pcbParms = listOfPcbGroups.toArray(new Object[0]);
		boolean pcbParmRefs[] = new boolean[pcbParms.length];
		Arrays.fill(pcbParmRefs, true);
        
		// The current manager is saved so it can be restored once the call completes.
		SecurityManager origSecMgr = System.getSecurityManager();
		System.setSecurityManager(new SecurityManagerOn());

        try {
        	Context ourContext = new Context();
        	ourContext.setupContext(null, DFSRRC00.name, null);

            // The result decides returnCode: a null result takes the Context's return code if it
            // has one, a Variable or Integer result is converted, and anything else gives 0.
            Object rcObj = (Object) DLITCBLMethod.invoke(DLIProgram, ourContext, new parameterList(pcbParms, pcbParmRefs));
            if (rcObj == null && ourContext.getReturnCode() != null)
    			returnCode = ourContext.getReturnCode().toInt();
            else if (rcObj instanceof Variable)
    			returnCode = ((Variable)rcObj).toInt();
            else if (rcObj instanceof Integer)
    			returnCode = (Integer)rcObj;
            else
            	returnCode = 0;
        }
        
        catch (IllegalAccessException h)
        {
            DFSRRC00.liststream.println("DFSRRC00: Error: program " + DLIProgram + " cannot access "+"DLITCBL" + " entry point " + h.toString());
			// 196 marks a failure to run the entry point itself.
			returnCode = 196;
        }
        catch (IllegalArgumentException i)
        {
            DFSRRC00.liststream.println("DFSRRC00: Error: program " + DLIProgram + " "+"DLITCBL" + " entry point has incorrect signature " + i.toString());
			returnCode = 196;
        }
        catch (InvocationTargetException j)
        {
            // An exit inside the program arrives here wrapped, with the exit status as its
            // message, so exit(8) gives returnCode 8; a non-numeric message gives 196.
            if (j.getCause() instanceof SecurityException) {
    	        try {
    	            returnCode = Integer.parseInt(j.getCause().getMessage());
    	        } catch (NumberFormatException f) {
    				returnCode = 196;
    	        }
            } else {
                DFSRRC00.liststream.println("DFSRRC00: Error: program " + DLIProgram + " exception occurred within "+"DLITCBL" + " entry point " + j.toString());
    			returnCode = 196;
            }
        }
        // SecurityManagerOn.checkExit() turns an exit into a SecurityException carrying the exit status
        catch (SecurityException e) {
	        // Applies the same status parsing to a SecurityException raised in the try block
	        // outside the reflective call.
	        try {
	            returnCode = Integer.parseInt(e.getMessage());
	        } catch (NumberFormatException f) {
				returnCode = 196;
	        }
        }
        // Reached after a normal return and after each of the handlers above, since every one of
        // them falls through.
        System.setSecurityManager(origSecMgr);
	}
	
	/**
	 * Holds 0 until main or an exit check sets it.
	 */
	public static int getReturnCode()
	{
		return returnCode;
	}
	public static String getPsbName()
	{
		return PsbName;
	}
	
	public static String getPgmName()
	{
		return PgmName;
	}
	
	/**
	 * Returns the registry itself, so changes a caller makes are seen by every lookup in this
	 * class.
	 */
	public static HashMap<String,Object> getInstanceMap() {
		return instanceMap;
	}
	/**
	 * Replaces the registry outright; entries added by earlier setup stay only in the old map.
	 */
	public static void setInstanceMap(HashMap<String,Object> instanceMap) {
		DFSRRC00.instanceMap = instanceMap;
	}
	/**
	 * Returns the map of per-PSB init results itself.
	 */
	public static HashMap<String,Boolean> getInitMap() {
		return initMap;
	}
	/**
	 * Null until main, initITG or init() has built the groups; init(String) never sets this field.
	 */
	public static List<Variable> getListOfPcbGroups() {
		return listOfPcbGroups;
	}
}

/*
 * Answers an inquiry about a file by filling in the caller's tag values. The FILE or DATASET tag
 * gives a name, which is mapped through "file." environment parameters and trimmed of a prefix and
 * a suffix. The code then checks whether a resource or file with that name can be opened. Whether
 * it was found picks the value for each requested attribute tag. When it is not found, key length,
 * key position, record format, record size and base name can come from "<name>-…" entries in DCB
 * properties or environment parameters. The remaining operations do nothing, and dump adds only a
 * fixed note, so no state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Transaction Service for File Control
 * 
 * This service provides a default implementation for the API File interface.
 */
public class File 
	extends DefaultTransactionService 
	implements com.welbenex.etp.transaction.api.File
{

	/** Private method to resolve the file name mapped by the "file." parameter, if any
	 */
	private String getFilename(
			TransactionEnvironment te,
			String fname)
	{
		// The raw name is logged at finer level only when logging is enabled.
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello. filename=" + fname + ". ");
		
		// A null name is passed through, so inquireFile returns without writing any tag.
		if (fname == null) return null;
		String ret = fname.trim();
		// The lookup tries the exact trimmed name before the lowercased one: for " Cust ",
		// "file.Cust" is tried and then "file.cust". If neither parameter is set, the trimmed name
		// itself is the result.
		String ret0 = te.getParameter("file." + ret);
		if (ret0 != null) return ret0;
		String ret1 = te.getParameter("file." + ret.toLowerCase());
		if (ret1 != null) return ret1;
		return ret;
	}
	
	/**
	 * @see com.welbenex.etp.transaction.api.File#inquireFile(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void inquireFile(
			final TransactionEnvironment te,
			TransactionTags tags,
			Object[] tagValues) 
	{
		// This stays null unless DCB database mode supplies properties; the per-name lookups below
		// then use environment parameters alone.
		Properties ikp = null;
		
		  // find the DATASET or FILE
		  int ixDataset = tags.indexOf("FILE");
		  // FILE takes precedence over DATASET; if neither tag was requested, no tag value is
		  // written.
		  if (ixDataset < 0) ixDataset = tags.indexOf("DATASET");
		  if (ixDataset >= 0)
		  {
		    String fname = ParameterParser.toString(tagValues[ixDataset]);
		    // Found-file answers report this name as the caller gave it, not the mapped and
		    // trimmed one.
		    final String fname0 = fname; // name as given, before lookup

		    fname = getFilename(te, fname);
		    // A mapping to an empty string also ends the inquiry with every tag left as passed in.
		    if (fname == null || fname.isEmpty()) return;
		    
		    // Only the first ':' counts and everything before it is dropped; then everything from
		    // the last ';' onward is cut. Example: "DD:/data/cust.dat;1" becomes
		    // "/data/cust.dat;1" and then "/data/cust.dat", while "a:b:c" keeps "b:c".
		    int ind = fname.indexOf(':');
		    if (ind >= 0)
		    {
		      fname = fname.substring(ind+1);
		    }
		    
		    int ind2 = fname.lastIndexOf(';');


		    if (ind2 >= 0)
		    {
		      fname = fname.substring(0, ind2);
		    }
		    
		    // The stream serves only as an existence probe: its content is never read, and it is
		    // closed after all tags are written.
		    InputStream is = null;
		    // If the own class loader throws, the system class loader is tried next, and if that
		    // also throws, a plain filesystem path is tried.
		    try
		    {
		      is = this.getClass().getClassLoader().getResourceAsStream(fname);
		    }
		    catch (RuntimeException re) { try {
			    is = ClassLoader.getSystemResourceAsStream(fname);
			    }
			    catch (RuntimeException re2) { try {
				    is = new FileInputStream(fname);
			    }
			    catch (FileNotFoundException fnf) { } 
			    }
		    }
		    // A loader that finds nothing returns null rather than throwing, so the same fallbacks
		    // are repeated here in the same order: system class loader, then filesystem path.
		    if (is == null)
		    {
		      try { is = ClassLoader.getSystemResourceAsStream(fname); } catch (RuntimeException re) { }
		    }
		    if (is == null)
		    {
		      try { is = new FileInputStream(fname); } catch (FileNotFoundException fnf) { }
		    }
		    // In DCB database mode the trimmed name is passed as both arguments, and the returned
		    // properties take priority over environment parameters in the lookups below.
		    if (DCBFactory.isModeDcbDB())
		    {
		      ikp = DCBFactory.getInstance(fname, fname, false).getProperties();
		    }
		    
		    // values below are CICS CVDA codes
		    int ixaccessMethod = tags.indexOf("ACCESSMETHOD");
		    // Each attribute is written only if its tag was requested. For most attributes,
		    // whether the probe found the file selects one of two fixed codes.
		    if (ixaccessMethod >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixaccessMethod]).fromInt(6);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixaccessMethod]).fromInt(1);
		      }
		    }
		    int ixadd = tags.indexOf("ADD");
		    if (ixadd >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixadd]).fromInt(41);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixadd]).fromInt(42);
		      }
		    }
		    int ixbName = tags.indexOf("BASEDSNAME");
		    if (ixbName >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixbName]).fromText(fname0);
		      }
		      else
		      {
		        String ret = null;
		        // The property value wins, with the environment parameter "<name>-relate" as its
		        // default. If both are absent, the trimmed name is reported.
		        if (ikp != null) ret = ikp.getProperty(fname + "-relate", te.getParameter(fname + "-relate"));
		        else ret = te.getParameter(fname + "-relate");
		    	if (ret != null)
		    	{
		          ((IDatatype)tagValues[ixbName]).fromText(ret);
		    	}
		    	else
		    	{
			        ((IDatatype)tagValues[ixbName]).fromText(fname);
		    		
		    	}
		      }
		    }
		    int ixbn = tags.indexOf("BASENAME");
		    // BASENAME, DISPOSITION and EMPTYSTATUS are written only for a found file; otherwise
		    // the caller's values stay unchanged.
		    if (ixbn >= 0 && is != null)
		    {
		      ((IDatatype)tagValues[ixbn]).fromText(fname0);
		    }
		    int ixblkfmt = tags.indexOf("BLOCKFORMAT");
		    if (ixblkfmt >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixblkfmt]).fromInt(16);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixblkfmt]).fromInt(17);
		      }
		    }
		    int ixblkkeylen = tags.indexOf("BLOCKKEYLEN");
		    // Block key length and block size are reported as zero whether or not the file was
		    // found.
		    if (ixblkkeylen >= 0)
		    {
		      ((IDatatype)tagValues[ixblkkeylen]).fromInt(0);
		    }
		    int ixblkszsub = tags.indexOf("BLOCKSIZE");
		    if (ixblkszsub >= 0)
		    {
		      ((IDatatype)tagValues[ixblkszsub]).fromInt(0);
		    }
		    int ixbrowse = tags.indexOf("BROWSE");
		    if (ixbrowse >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixbrowse]).fromInt(39);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixbrowse]).fromInt(40);
		      }
		    }
		    int ixcurrent = tags.indexOf("DELETE");
		    if (ixcurrent >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixcurrent]).fromInt(43);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixcurrent]).fromInt(44);
		      }
		    }
		    int ixdisp = tags.indexOf("DISPOSITION");
		    if (ixdisp >= 0 && is != null)
		    {
		      ((IDatatype)tagValues[ixdisp]).fromInt(27);
		    }
		    int ixds = tags.indexOf("DSNAME");
		    if (ixds >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixds]).fromText(fname0);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixds]).fromText(fname);
		      }
		    }
		    int ixemptystatus = tags.indexOf("EMPTYSTATUS");
		    if (ixemptystatus >= 0 && is != null)
		    {
		      ((IDatatype)tagValues[ixemptystatus]).fromInt(32);
		    }
		    int ixenabledstatus = tags.indexOf("ENABLEDSTATUS");
		    if (ixenabledstatus >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixenabledstatus]).fromInt(23);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixenabledstatus]).fromInt(24);
		      }
		    }
		    // Exclusive, forward-recovery status and journal number get the same constants in both
		    // cases.
		    int ixexclusive = tags.indexOf("EXCLUSIVE");
		    if (ixexclusive >= 0)
		    {
		      ((IDatatype)tagValues[ixexclusive]).fromInt(1);
		    }
		    int ixfwdrecstatus = tags.indexOf("FWDRECSTATUS");
		    if (ixfwdrecstatus >= 0)
		    {
		      ((IDatatype)tagValues[ixfwdrecstatus]).fromInt(361);
		    }
		    int ixjournal = tags.indexOf("JOURNALNUM");
		    if (ixjournal >= 0)
		    {
		      ((IDatatype)tagValues[ixjournal]).fromInt(0);
		    }
		    int ixklen = tags.indexOf("KEYLENGTH");
		    if (ixklen >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixklen]).fromInt(1);
		      }
		      else
		      {
		        // The key length is looked up only for a file that was not found. For example,
		        // "<name>-keylen"=8 yields 8, and no entry yields 0.
		        String ret = null;
	    	    if (ikp != null) ret = ikp.getProperty(fname + "-keylen", te.getParameter(fname + "-keylen"));
		        else ret = te.getParameter(fname + "-keylen");
		        // Integer.valueOf throws NumberFormatException on a non-numeric value, and that
		        // exception propagates out of inquireFile.
		        if (ret != null)
		        {
		          ((IDatatype)tagValues[ixklen]).fromInt(Integer.valueOf(ret));
			    } 
		        else
		        {
		          ((IDatatype)tagValues[ixklen]).fromInt(0);
		        }
		      }
		    }
		    int ixkoff = tags.indexOf("KEYPOSITION");
		    if (ixkoff >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixkoff]).fromInt(2);
		      }
		      else
		      {
		        // The key position follows the same lookup, using "<name>-keyoff", with 0 when no
		        // entry is set.
		        String ret = null;
	    	    if (ikp != null) ret = ikp.getProperty(fname + "-keyoff", te.getParameter(fname + "-keyoff"));
		        else ret = te.getParameter(fname + "-keyoff");
		        if (ret != null)
		        {
		          ((IDatatype)tagValues[ixkoff]).fromInt(Integer.valueOf(ret));
				}
		        else
		        {
			      ((IDatatype)tagValues[ixkoff]).fromInt(0);
		        }
		      }
		    }
		    int ixlsrpid = tags.indexOf("LSRPOOLID");
		    if (ixlsrpid >= 0)
		    {
		      ((IDatatype)tagValues[ixlsrpid]).fromInt(0);
		    }
		    int ixmnr = tags.indexOf("MAXNUMRECS");
		    if (ixmnr >= 0)
		    {
		      ((IDatatype)tagValues[ixmnr]).fromInt(0);
		    }
		    int ixobj = tags.indexOf("OBJECT");
		    if (ixobj >= 0)
		    {
		      ((IDatatype)tagValues[ixobj]).fromInt(10);
		    }
		    int ixops = tags.indexOf("OPENSTATUS");
		    if (ixops >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixops]).fromInt(18);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixops]).fromInt(19);
		      }
		    }
		    int ixread = tags.indexOf("READ");
		    if (ixread >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixread]).fromInt(35);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixread]).fromInt(36);
		      }
		    }
		    int ixrf = tags.indexOf("RECORDFORMAT");
		    if (ixrf >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixrf]).fromInt(13);
		      }
		      else
		      {
		        String ret = null;
	    	    if (ikp != null) ret = ikp.getProperty(fname + "-recfm", te.getParameter(fname + "-recfm"));
		        else ret = te.getParameter(fname + "-recfm");
	    	    // "V" in any case and a missing entry both give the same code as a found file, "F"
	    	    // gives a second code, and any other value gives a third.
	    	    if (ret != null)
		        {
	    	      if (ret.equalsIgnoreCase("V")) ((IDatatype)tagValues[ixrf]).fromInt(13);
	    	      else if (ret.equalsIgnoreCase("F")) ((IDatatype)tagValues[ixrf]).fromInt(12);
	    	      else ((IDatatype)tagValues[ixrf]).fromInt(14);
		        }
	    	    else ((IDatatype)tagValues[ixrf]).fromInt(13);
		      }
		    }
		    int ixrl = tags.indexOf("RECORDSIZE");
		    if (ixrl >= 0)
		    {
		      // A found file is reported with a fixed record size of 2000; the file itself is not
		      // measured.
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixrl]).fromInt(2000);
		      }
		      else
		      {
		        // For a missing file, "<name>-lrecl" supplies the size, with the same parse rule
		        // as the key length, and 0 when unset.
		        String ret = null;
	    	    if (ikp != null) ret = ikp.getProperty(fname + "-lrecl", te.getParameter(fname + "-lrecl"));
		        else ret = te.getParameter(fname + "-lrecl");
		        if (ret != null)
		        {
		          ((IDatatype)tagValues[ixrl]).fromInt(Integer.valueOf(ret));
			    } 
		        else
		        {
		          ((IDatatype)tagValues[ixrl]).fromInt(0);
		        }
		      }
		    }
		    int ixrs = tags.indexOf("RECOVSTATUS");
		    if (ixrs >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixrs]).fromInt(29);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixrs]).fromInt(30);
		      }
		    }
		    // These remaining attributes are constants that do not depend on the probe.
		    int ixreltype = tags.indexOf("RELTYPE");
		    if (ixreltype >= 0)
		    {
		      ((IDatatype)tagValues[ixreltype]).fromInt(1);
		    }
		    int ixrname = tags.indexOf("REMOTENAME");
		    if (ixrname >= 0)
		    {
		      ((IDatatype)tagValues[ixrname]).fromInt(0);
		    }
		    int ixrsys = tags.indexOf("REMOTESYSTEM");
		    if (ixrsys >= 0)
		    {
		      ((IDatatype)tagValues[ixrsys]).fromInt(0);
		    }
		    int ixstrings = tags.indexOf("STRINGS");
		    if (ixstrings >= 0)
		    {
		      ((IDatatype)tagValues[ixstrings]).fromInt(1);
		    }
		    int ixtable = tags.indexOf("TABLE");
		    if (ixtable >= 0)
		    {
		      ((IDatatype)tagValues[ixtable]).fromInt(100);
		    }
		    int ixtype = tags.indexOf("TYPE");
		    if (ixtype >= 0)
		    {
		      ((IDatatype)tagValues[ixtype]).fromInt(8);
		    }
		    int ixupdate = tags.indexOf("UPDATE");
		    if (ixupdate >= 0)
		    {
		      if (is != null)
		      {
		        ((IDatatype)tagValues[ixupdate]).fromInt(37);
		      }
		      else
		      {
		        ((IDatatype)tagValues[ixupdate]).fromInt(38);
		      }
		    }
		    
		    // The IOException is ignored because every requested tag has already been written.
		    if (is != null)
		    {
		      try { is.close(); } catch (IOException ex) { }
		    }
		  }		
	}

	/**
	 * @see com.welbenex.etp.transaction.api.File#setFile(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void setFile(
			TransactionEnvironment te,
			TransactionTags tags,
			Object[] tagValues) 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.File#discardFile(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void discardFile(
			TransactionEnvironment te,
			TransactionTags tags,
			Object[] tagValues) 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#prepare()
	 */
	@Override
	public void prepare() throws TransactionException 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#abort()
	 */
	@Override
	public void abort() throws TransactionException 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#commit()
	 */
	@Override
	public void commit() throws TransactionException 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#rollback()
	 */
	@Override
	public void rollback() throws TransactionException 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#end()
	 */
	@Override
	public void end() 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#abend()
	 */
	@Override
	public void abend() 
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.TransactionService#dump(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void dump(
			TransactionEnvironment te, 
			TransactionTags tags, 
			Object[] tagValues) 
	{
		// The fixed note is added after the inherited dump output because this service keeps no
		// per-instance state.
		super.dump(te, tags, tagValues);
		te.dump(this.getClass().getName(), "INQUIRE FILE - no state'");
	}
}

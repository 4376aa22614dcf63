/*
 * Loads a fixed-column DDS source file into memory and turns its file, record and field levels
 * into display objects. file_init copies every line into one string, actualFile, and records in
 * recordOffsets where each line with 'R' in the name-type column starts; readLine then walks that
 * string through filePointer, skipping comment lines and short lines. init loads the file once,
 * collects everything before the first record line as file-level statements, and leaves the
 * pointer at record 0. The seek, read and readNext methods move filePointer and
 * currentRecordIndex, which all callers share. getDisplayRecordObject parses one record into
 * record and field objects, convertStatementsToMethods applies each keyword statement to them by
 * its keyword index, and RecordCache keeps built record objects for reuse with reference counts
 * and priorities.
 */
package com.welbenex.dds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
DDSFile
<br><br>
A <code>DDSFile</code> reads a DDS source file and builds the display file, record and
field objects described by it.
 <br/><br/>
Suggested to process DDS, one might wish to extend this DDSFile object.
 <br/><br/>
The column constants are zero based character indexes into a DDS source line:
<br/><br/>
COMMENT_COLUMN: an asterisk here marks a comment line
<br/>
CONDITIONING_COLUMN_START..END: the conditioning of the line
<br/>
NAME_TYPE_COLUMN: contains an 'R' when a record level entry starts
<br/>
NAME_COLUMN_START..END: the record format name at record level, field name at field level
<br/>
REFERENCE_COLUMN: the reference column
<br/>
LENGTH_COLUMN_START..END: length of the field
<br/>
DATATYPE_COLUMN: data type of the field
<br/>
DECIMAL_POSITIONS_COLUMN_START..END: number of positions past the decimal point
<br/>
USAGE_COLUMN: usage of the field
<br/>
LINE_COLUMN_START..END: line at which the field begins
<br/>
POSITION_COLUMN_START..END: position at which the field begins
<br/>
KEYWORD_ENTRIES_COLUMN_START..END: the DDS keywords for the line
<br/>
*/
public class DDSFile
{
	public final static boolean debugMode = false;

	/**
	 * Does not consult debugMode itself: every call prints to standard output with a 'DDSFile: '
	 * prefix, so any quieting has to happen at the call site.
	 */
	public final static void debug(String s)
	{
		System.out.println("DDSFile: " + s);
	}

	/**
	 * Prints the verbose progress messages of init and readFileLevelEntries; each of those calls
	 * is guarded by the static verbose flag, and this method prints whatever it is given.
	 */
	public static void output(String s)
	{
		System.out.println(s);
	}
	
	/**
	 * Non-static inner class, so allocate can call the enclosing DDSFile's getDisplayRecordObject
	 * to build an object that is not cached yet. Entries are keyed by format name exactly as
	 * passed in. The reference count and priority live inside each DisplayRecordObject; the cache
	 * only reads and adjusts them.
	 */
	class RecordCache
	{
		/**
		 * Upper bound on the number of entries. Zero or less turns caching off, because allocate
		 * only stores entries and deallocate only counts down when size is positive.
		 */
		private int size;
		
		/**
		 * Format name to record object. Hashtable throws NullPointerException on a null key, so
		 * the outer allocate methods replace a null name with the first record's name before they
		 * call in.
		 */
		Hashtable<String,DisplayRecordObject> cache;
		
		/**
		 * The size is also passed to Hashtable as its initial capacity, but that does not limit
		 * how many entries the table can hold; allocate enforces the limit by comparing
		 * cache.size() with size.
		 */
		RecordCache(int size)
		{
			cache = new Hashtable<String,DisplayRecordObject>(size);
			this.size = size;
		}

	    final int getCacheSize()
	    {
	        return size;
	    }

	    /**
	     * Calls free on every cached object and then empties the table. Reference counts are
	     * ignored, so objects that callers still hold are freed as well.
	     */
	    final void flush()
	    {
	        Enumeration<DisplayRecordObject> fs = cache.elements();
	        while (fs.hasMoreElements())
	        {
	            DisplayRecordObject fc = (DisplayRecordObject)fs.nextElement();
	            if (fc != null)
	            {
	                fc.free();
	            }
	        }
	        cache.clear();
	    }

		/**
		 * Eviction scans every entry, considers only those with a reference count of zero, and
		 * picks the one with the strictly lowest priority. That object is freed and removed.
		 * Example: unreferenced entries with priorities 3, 1 and 7 give the one with 1. If every
		 * entry is referenced, nothing is removed and false tells allocate there is no room. Among
		 * equal priorities the first one met in Hashtable enumeration order wins, and that order
		 * is not specified.
		 */
		private final boolean flushLowestPriorityNonReferencedRecords()
		{
			// The search starts at 500000, so an entry whose priority has reached 500000 or more
			// is never chosen for eviction.
			int lowestPriority = 500000;
			DisplayRecordObject lowestFormatCache = null;
			Enumeration<DisplayRecordObject> fs = cache.elements();
			while (fs.hasMoreElements())
			{
				DisplayRecordObject fc = (DisplayRecordObject)fs.nextElement();
				int refCount = fc.getReferenceCount();
				if (refCount == 0)
				{
					int curPriority = fc.getPriority();
					if (curPriority < lowestPriority)
					{
						lowestPriority = curPriority;
						lowestFormatCache = fc;
					}
				}
			}
			
			if (lowestFormatCache != null)
			{
				String formatName = lowestFormatCache.getName();
				lowestFormatCache.free();
				cache.remove(formatName);
				return true;
			}
			return false;
		}		

	    /**
	     * Returns the object cached under formatName, or builds one through the enclosing
	     * getDisplayRecordObject. Building rereads the record from the file, so it moves the
	     * shared filePointer and currentRecordIndex. Null is returned only when no record could be
	     * built. Every object returned, cached or not, has its priority and reference count raised
	     * by one, and deallocate is the call that lowers the count again.
	     */
	    final DisplayRecordObject allocate(String formatName) 
	    {
	        boolean fromCache = false;
			
			DisplayRecordObject formatCache = (DisplayRecordObject)(cache.get(formatName));
	        if (formatCache == null)
	        {
				// This getDisplayRecordObject is the outer DDSFile method. Its lookup ignores
				// case, while the table key is the name as given, so 'abc' and 'ABC' can end up as
				// two cache entries for one record.
				formatCache = getDisplayRecordObject(formatName);
				if (formatCache == null)
				{
					return null;
				}
				
	        } 
			else 
			{
				fromCache = true;
	        }
			
			// A newly built object is stored only when caching is on and there is room, or room
			// can be made. Example with size 12: with 11 entries it is put at once. With 12
			// entries it is put only if an unreferenced entry was evicted. If all 12 are
			// referenced, it is returned without being cached, and deallocate later frees it,
			// because cache.get(name) is not that object.
			if (!fromCache)
			{
				int size = getCacheSize();
		        if (size > 0)
		        {
		            // Entries are only added while there is room, so the table never grows past
		            // size and the equality test is enough to detect a full cache.
		            if (size == cache.size())
		            {
						if (flushLowestPriorityNonReferencedRecords())
						{
			                // cache is full, recycle object
			                cache.put(formatName, formatCache);
						}
		                
		            } else 
					{
						// use new object
						cache.put(formatName, formatCache);
		            }
		        }
			}
			// Priority rises on every allocate, whether it was a hit or a miss, so formats
			// requested often survive eviction longer. Nothing in this class ever lowers a
			// priority.
			formatCache.increasePriority();
			formatCache.increaseReferenceCount();
	        return formatCache;
	    }
		
	    /**
	     * Releases one reference. For the object currently cached under its own name, the count
	     * drops by one, is clamped at zero so extra calls cannot push it negative, and the object
	     * stays cached for reuse; true is returned. Any other object is freed at once and false is
	     * returned. That covers caching turned off, a null name, and an instance that is not the
	     * cached one, such as an object a full cache handed out uncached.
	     */
	    final boolean deallocate(DisplayRecordObject formatCache) 
	    {
			if (formatCache == null)
			{
				return false;
			}
	        int size = getCacheSize();
	        String formatName = formatCache.getName();
	        // The comparison is by identity (==): a different object under the same name is freed,
	        // not counted down.
	        if ((formatName != null) && (size > 0) && (cache.get(formatName) == formatCache))
	        {
				int refCount = formatCache.getReferenceCount();
				refCount--;
				if (refCount < 0)
				{
					refCount = 0;
				}
				formatCache.setReferenceCount(refCount);
				return true;
	        } else 
			{
				// Don't leak objects!
				formatCache.free();
	        }
			return false;
	    }
		
	    @Override
	    public final String toString()
	    {
			return "A bunch of cache values";
	    }
	}

	/**
	 * Capacity given to a DDSFile's RecordCache when the cache is first created. The value is read
	 * at that moment, so changing it affects only caches created later.
	 */
	private static int RECORD_CACHE_SIZE = 12;

	/**
	 * File kinds for setType. The reading and conversion code in this class does not branch on the
	 * type; it is only stored and returned by getType.
	 */
	public static final int PHYSICAL_FILE_TYPE	= 1;
	public static final int LOGICAL_FILE_TYPE	= 2;
	public static final int DISPLAY_TYPE		= 3;
	public static final int PRINTER_TYPE		= 4;
	public static final int ICF_TYPE			= 5;
	
	public static final int DEFAULT_TYPE = DISPLAY_TYPE;

	public static final int OFFSET = -1;

	/**
	 * COMMENT_COLUMN and CONDITIONING_COLUMN_START are both 6, so the comment asterisk shares the
	 * first conditioning position. readLine tests this index and drops any line of 6 characters or
	 * fewer.
	 */
	public static final int COMMENT_COLUMN = 6;

	/**
	 * Each START..END pair below is an inclusive, zero-based range. NAME_COLUMN 18..27 covers 10
	 * characters, which is why getName uses substring(18, 28); NAME_TYPE_COLUMN 16 is the index
	 * isRecordLine and file_init test for 'R'.
	 */
	public static final int CONDITIONING_COLUMN_START = 6;
	public static final int CONDITIONING_COLUMN_END = 15;
	public static final int NAME_TYPE_COLUMN = 16;
	public static final int NAME_COLUMN_START = 18;
	public static final int NAME_COLUMN_END = 27;
	public static final int REFERENCE_COLUMN = 28;
	public static final int LENGTH_COLUMN_START = 29;
	public static final int LENGTH_COLUMN_END = 33;
	public static final int DATATYPE_COLUMN = 34;
	public static final int DECIMAL_POSITIONS_COLUMN_START = 35;
	public static final int DECIMAL_POSITIONS_COLUMN_END = 36;
	public static final int USAGE_COLUMN = 37;
	/**
	 * LOCATION_COLUMN 38..43 spans the LINE columns 38..40 and the POSITION columns 41..43, so
	 * getLocation returns up to 6 characters holding both.
	 */
	public static final int LOCATION_COLUMN_START = 38;
	public static final int LOCATION_COLUMN_END = 43;
	public static final int LINE_COLUMN_START = 38;
	public static final int LINE_COLUMN_END = 40;
	public static final int POSITION_COLUMN_START = 41;
	public static final int POSITION_COLUMN_END = 43;
	public static final int KEYWORD_ENTRIES_COLUMN_START = 44;
	public static final int KEYWORD_ENTRIES_COLUMN_END = 79;

	/**
	 * Static: the constructors call setVerbose, so creating any DDSFile, even with verbose false,
	 * changes logging for every instance.
	 */
	private static boolean verbose = false;

	/**
	 * Created on the first allocate call, not in the constructor.
	 */
	private RecordCache recordCache = null;
	private int type = DEFAULT_TYPE;
	private String filename = null;
	/**
	 * Cached by getFirstRecordsFormatName and kept across close.
	 */
	private String firstRecordsFormatName = null;
	/**
	 * Text of every non-comment line before the first record line, each followed by lineSep. It is
	 * null until init runs and reset to null by close.
	 */
	private String fileLevelEntries = null;
	private boolean initialized = false;
	/**
	 * Statements parsed from fileLevelEntries. Null until init succeeds; close does not clear
	 * them, and the next init replaces them.
	 */
	private DDSStatement[] statements = null;
	/**
	 * Zero-based index of the record at filePointer, with -1 meaning no position yet.
	 * seekToBeginning and seek(int) trust it to skip work, so every method that moves filePointer
	 * onto a record keeps this value in step.
	 */
	private int currentRecordIndex = -1;
	/**
	 * Used both to join lines in file_init and to split them in file_readLine, so the two always
	 * agree, whatever line endings the file had on disk.
	 */
	private String lineSep = "\n";

	// whole source file held in memory, with the offsets of its record lines
	private String actualFile = null;
	private int numberOfRecordOffsets = 0;
	/**
	 * Character offsets into actualFile, one per line with 'R' or 'r' at index 16, in file order.
	 * Entry i is where record i starts, which is how seek(String) sets currentRecordIndex. The
	 * array has room for 1024 offsets.
	 */
	private int[] recordOffsets = new int[1024];
	/**
	 * Character index into actualFile of the next line to read. It is stored as a long but cast to
	 * int for every String call.
	 */
	private long filePointer = 0L;

	/**
	 * With no file name, getBufferedReader returns null, so init fails and every reading method
	 * returns false or null until setFilename supplies a name.
	 */
	public DDSFile()
	{
		this(null, false, DEFAULT_TYPE);
	}

	public DDSFile(String filename)
	{
		this(filename, false, DEFAULT_TYPE);
	}

	public DDSFile(String filename, boolean verbose)
	{
		this(filename, verbose, DEFAULT_TYPE);
	}

	/**
	 * Only stores settings; nothing is read until the first call that needs init.
	 */
	public DDSFile(String filename, boolean verbose, int type)
	{
		try
		{
			// System.getProperty can throw SecurityException when a security manager forbids the
			// lookup; the fallback keeps a usable separator in that case.
			lineSep = System.getProperty("line.separator");
		}
		catch (Exception e)
		{
			lineSep = "\n";
		}
		setVerbose(verbose);
		setFilename(filename);
		setType(type);
	}

	/**
	 * Lazy loader called at the top of the public reading methods, and a no-op once loading has
	 * succeeded. It loads the whole file, reads the file-level entries from offset 0, and then
	 * moves to record 0. Any failure after loading discards the content with file_close and
	 * returns false. Exceptions are swallowed and also end in false.
	 */
	private boolean init()
	{
		if (initialized)
		{
			return true;
		}
		
		try
		{
			if (verbose)
			{
				output("Attempting to open DDS file '" + filename + "'");
			}
			if (!file_init(filename))
			{
				if (verbose)
				{
					output("File does not exist");
				}
				return false;
			}
			
			if (!readFileLevelEntries())
			{
				if (verbose)
				{
					output("Unable to read file level entries");
				}
				file_close();
				return false;
			}
			// initialized must be set before seekToBeginning, because seekToBeginning calls init
			// itself. Otherwise init would run again, reread the file-level entries from the wrong
			// place and call seekToBeginning once more, without end.
			initialized = true;
			
			// readFileLevelEntries has already consumed the first record line, so the pointer must
			// be moved back to that line's start. A file without any record line fails here even
			// though its file-level entries were read.
			if (!seekToBeginning())
			{
				if (verbose)
				{
					output("Could not seeked to beginning record");
				}
				initialized = false;
				file_close();
				return false;
			}
			if (verbose)
			{
				output("DDS file successfully opened");
			}
			return true;
		}
		catch (Exception e)
		{}
		return false;
	}

	// tries the name as given, the upper case name, then the lower case name as files, then the upper and lower case names as class path resources
	private BufferedReader getBufferedReader(String filename)
	{
		if (filename == null)
		{
			return null;
		}

		// The name is trimmed before every attempt. The class path lookups try only the upper and
		// lower case forms, not the name as given. getResourceAsStream returns null for a missing
		// resource, and InputStreamReader throws on a null stream; that exception is what moves on
		// to the next attempt. Every reader decodes with the platform default charset.
		filename = filename.trim();

		try
		{
			return new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
		}
		catch (Exception e)
		{}

		try
		{
			return new BufferedReader(new InputStreamReader(new FileInputStream(filename.toUpperCase())));
		}
		catch (Exception e)
		{}

		try
		{
			return new BufferedReader(new InputStreamReader(new FileInputStream(filename.toLowerCase())));
		}
		catch (Exception e)
		{}

		try
		{
			InputStream is = getClass().getClassLoader().getResourceAsStream(filename.toUpperCase());
			return new BufferedReader(new InputStreamReader(is));
		}
		catch (Exception e)
		{}
		try
		{
			InputStream is = getClass().getClassLoader().getResourceAsStream(filename.toLowerCase());
			return new BufferedReader(new InputStreamReader(is));
		}
		catch (Exception e)
		{}
		return null;
	}
	
	/**
	 * Reads from the current pointer, which init has set to offset 0, up to the first record line,
	 * and collects each non-comment line into fileLevelEntries. Returns false only when no
	 * readable line exists at all. If the very first line is a record line, fileLevelEntries stays
	 * empty. The record line that ends the loop has already been read, so the pointer is left just
	 * after it.
	 */
	private boolean readFileLevelEntries()
	{
		String line = readLine();
		if (line == null)
		{
			if (verbose)
			{
				output("Could not read first line");
			}
			return false;
		}

		// Starts as an empty string rather than null, so the first += does not put the text 'null'
		// in front of the entries.
		fileLevelEntries = "";
		
		while (true)
		{
			if (isRecordLine(line))
			{
				break;
			}
			fileLevelEntries += line + lineSep;
			line = readLine();
			if (line == null)
			{
				break;
			}
		}
		
		// The statements are parsed once here; getStatements later returns this array without
		// parsing again.
		statements = DDSStatement.parseDDSLinesIntoDDSStatements(fileLevelEntries);
		return true;
	}
	
	public static void setVerbose(boolean verbose)
	{
		DDSFile.verbose = verbose;
	}
	
	public static boolean getVerbose()
	{
		return verbose;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	// type may be: PHYSICAL_FILE_TYPE, LOGICAL_FILE_TYPE, DISPLAY_TYPE, PRINTER_TYPE, ICF_TYPE
	public int getType()
	{
		return type;
	}
	
    /**
     * Triggers the lazy load. Returns null if the file cannot be loaded. After close, the next
     * call loads and parses the file again, because close clears initialized.
     */
    public DDSStatement[] getStatements()
	{
		if (!initialized)
		{
			// ignore return value, false means it is not initialized
			init();
		}
		return statements;
	}

	/**
	 * Drops the in-memory copy and resets the position, so the next reading call reloads the file
	 * from disk. statements, firstRecordsFormatName, displayFileObject and recordCache keep their
	 * values. A file that was never initialized counts as already closed and returns true.
	 */
	public boolean close()
	{
		if (!initialized)
		{
			return true;
		}

		try
		{
			file_close();
		}
		catch (Exception e)
		{
			return false;
		}

		currentRecordIndex = -1;
		initialized = false;
		fileLevelEntries = null;
		return true;
	}

	/**
	 * Tests existence by fully loading the file. True therefore also requires at least one
	 * non-comment line and at least one record line.
	 */
	public boolean exists()
	{
		return init();
	}

	public String getFileLevelEntries()
	{
		if (!init())
		{
			return null;
		}
		return fileLevelEntries;
	}
	
	// FILE Functions - File Implementation
	private boolean file_init(String filename)
	{
		if (actualFile != null)
		{
			return true;
		}
		BufferedReader r = getBufferedReader(filename);
		if (r == null)
		{
			return false;
		}
		
		// build list of R lines, and actual file
		int offset = 0;
		String line;
		int lineSepLength = lineSep.length();
		numberOfRecordOffsets = 0;
		StringBuffer sb = new StringBuffer(1024);

        char ch;
		while (true)
		{
			try
			{
				line = r.readLine();
			}
			catch (Exception e)
			{
				break;
			}
			if (line == null)
			{
				break;
			}

			try
			{
				// Index 16 is NAME_TYPE_COLUMN. A line of 16 characters or fewer throws here and
				// is not recorded as a record.
				ch = line.charAt(16);
				if ((ch == 'R') || (ch == 'r'))
				{
					recordOffsets[numberOfRecordOffsets++] = offset;
				}
			}
			catch (Exception e)
			{
				// line not long enough
			}
			
			sb.append(line);
			sb.append(lineSep);
			
			offset += (line.length() + lineSepLength);
		}
		
		actualFile = sb.toString();
		
		try
		{
			r.close();
		}
		catch (Exception e)
		{
		}
		r = null;
		
		if (actualFile == null)
		{
			return false;
		}
		return true;
	}
	
	// always succeeds, the position is only checked when reading
	private boolean file_seek(long position)
	{
		filePointer = position;
		return true;
	}
	
	private long file_getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Forgets the content, the position and the record offsets, but not currentRecordIndex; close
	 * resets that separately.
	 */
	private void file_close()
	{
		actualFile = null;
		filePointer = 0;
		numberOfRecordOffsets = 0;
	}
	
	/**
	 * Returns the text from filePointer up to the next lineSep and moves the pointer past the
	 * separator. Example: with actualFile 'AB\nCD\n' and pointer 0, it returns 'AB' and moves the
	 * pointer to 3; the next call returns 'CD' with the pointer at 6; then null, because 6 equals
	 * the length. A pointer outside the string gives null instead of throwing.
	 */
	private String file_readLine()
	{
		if (actualFile == null)
		{
			return null;
		}
		String s = null;
		if ((filePointer < 0) || (filePointer >= actualFile.length()))
		{
			return null;
		}

		int index = actualFile.indexOf(lineSep, (int)filePointer);
		if (index < 0)
		{
			s = actualFile.substring((int)filePointer);
			filePointer = actualFile.length();
		}
		else
		{
			s = actualFile.substring((int)filePointer, index);
			filePointer = (index + lineSep.length());
		}
		return s;
	}

	/**
	 * Returns the next line that is longer than COMMENT_COLUMN and has no '*' at that index.
	 * Example: an empty line, a 6-character line and a line with '*' at index 6 are all skipped.
	 * Null means the end of the content or no loaded file.
	 */
	private String readLine()
	{
		String line = null;
		int commentCode;
		try
		{
			while (true) // skip comment lines and lines too short to hold the comment column
			{
				line = file_readLine();
				if (line == null)
				{
					return null;
				}
				if (line.length() > COMMENT_COLUMN)
				{
					commentCode = line.charAt(COMMENT_COLUMN);
					if (commentCode != '*')
					{
						return line;
					}				
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	// Rx is a record line
	private boolean isRecordLine(String line)
	{
		try
		{
			char ch = line.charAt(16);
			if ((ch == 'R') || (ch == 'r'))
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
    /**
     * Returns the name columns 18..27 untrimmed, or less when the line is shorter. Example: a
     * 25-character line gives its last 7 characters, a 40-character line gives characters 18 to
     * 27, and a line of 18 characters or fewer gives null.
     */
    public static String getName(String s)
	{
		String name = null;
		if ((s != null) && (s.length() > 18))
		{
			if (s.length() <= 28)
			{
				name = s.substring(18);
			}
			else
			{
				name = s.substring(18, 28);
			}
		}
		return name;
	}
	
    /**
     * Same pattern for columns 38..43. Example: a 41-character line gives its last 3 characters, a
     * 50-character line gives characters 38 to 43, and a line of 38 characters or fewer gives
     * null.
     */
    public static String getLocation(String s)
	{
		String location = null;
		if ((s != null) && (s.length() > 38))
		{
			if (s.length() <= 44)
			{
				location = s.substring(38);
			}
			else
			{
				location = s.substring(38, 44);
			}
		}
		return location;
	}

	/**
	 * Both sides are trimmed and compared ignoring case, so 'abc' matches a name column holding
	 * 'ABC' followed by blanks. A null name, or a line too short to hold a name, never matches.
	 */
	public static boolean isNamed(String name, String s)
	{
		if (name == null)
		{
			return false;
		}
		
		String lineName = getName(s);
		if (lineName == null)
		{
			return false;
		}
	
		return (name.trim()).equalsIgnoreCase(lineName.trim());
	}

	/**
	 * Moves the pointer to the first record line and sets currentRecordIndex to 0; it returns
	 * false when loading fails or no record line exists.
	 */
	public boolean seekToBeginning()
	{
		if (!init())
		{
			return false;
		}
		
		// This shortcut trusts currentRecordIndex to match filePointer. The seek methods and
		// readNext update both together.
		if (currentRecordIndex == 0)
		{
			// no seek to do
			return true;
		}
		
		try
		{
			file_seek(0);

			// position holds the pointer from before each readLine, so it can point at comment
			// lines that readLine skipped ahead of the record line. That does no harm, because the
			// next readLine skips them again.
			long position = 0; // starting file pointer location of DDS
			String line = readLine();
			if (line == null)
			{
				return false;
			}
			boolean found = false;
			do
			{
				if (isRecordLine(line))
				{
					file_seek(position);
					found = true;
					break;
				}
				position = file_getFilePointer();
				line = readLine();
			} while (line != null);
			// No record line was found: the pointer is left at the end of the content and
			// currentRecordIndex is unchanged.
			if (!found)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		currentRecordIndex = 0;
		return true;
	}
	
	/*
	Locate the next record line, false upon failure, true upon success
	*/
	public boolean seekToNext()
	{
		// With no position yet, this goes to record 0 instead of stepping forward, so a first call
		// yields index 0, not 1. When the pointer is not on a record line, or no later record line
		// exists, it returns false, leaves the pointer where scanning stopped and does not change
		// the index. Example: with three records and the pointer on record 2, the scan runs off
		// the end and returns false.
		if (currentRecordIndex < 0)
		{
			return seekToBeginning();
		}
		
		if (!init())
		{
			return false;
		}
		
		long position = -1;
		try
		{
			// First go past the record line the file pointer is at.
			String line = readLine();
			if (line == null)
			{
				return false;
			}
			
			// The line just read does not start a record, so false is returned with the pointer
			// left just after that line.
			if (!isRecordLine(line))
			{
				return false;
			}
			
			while (true)
			{
				// The position is saved before each read so that, when the next record line turns
				// up, the pointer can be put back in front of it.
				position = file_getFilePointer();
				line = readLine();
				if (line == null)
				{
					return false;
				}
				
				if (isRecordLine(line))
				{
					// at new R record line
					file_seek(position); // back to start of R line
					break;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}

		currentRecordIndex++;
		return true;
	}
	
	/*
	Positions at the record with the given zero based index.
	*/
	public boolean seek(int recordIndex)
	{
		// Example: from index 5, seek(2) goes back to record 0 and then calls seekToNext twice,
		// arriving at index 2. An index past the last record returns false, with the pointer at
		// the end and currentRecordIndex at the last record actually reached.
		if (!init())
		{
			return false;
		}

		if (currentRecordIndex == recordIndex)
		{
			// already there
			return true;
		}
		
		// This is a brute force method, starting again at the first record.
		if (!seekToBeginning())
		{
			return false;
		}
	
		for	(int i = 0; i < recordIndex; i++)
		{
			if (!seekToNext())
			{
				return false;
			}
		}
		currentRecordIndex = recordIndex;
		return true;
	}
	
	// Positions at the record line whose format name matches, ignoring case
	public boolean seek(String formatName)
	{
		// Finds the record through the offsets that file_init collected instead of scanning every
		// line. Record lines are tried in file order and the first match wins, so with duplicate
		// names the earliest record is used. Its position in recordOffsets becomes
		// currentRecordIndex. If no name matches, false is returned with the pointer just after
		// the last record line examined.
		if (!init())
		{
			return false;
		}	

		for (int i = 0; i < numberOfRecordOffsets; i++)
		{
			// The line at each offset is read to test its name, and the pointer is then put back
			// on the matching offset so the next read starts with this record line.
			file_seek(recordOffsets[i]);
			String line = readLine();
			if (line == null)
			{
				return false;
			}
			if (isNamed(formatName, line))
			{
				file_seek(recordOffsets[i]);
				currentRecordIndex = i;
				return true;
			}
		}
		return false;
	}

	/*
	Assumes the file pointer is just before the 'R' record line.  Without tracking
	the file pointer is restored to that line, with tracking it is left at the
	start of the last line read.
	*/	
	private String getRecord()
	{
		return getRecord(false);
	}

	/**
	 * Collects the record line and every following line up to, but not including, the next record
	 * line or the end of the content, each followed by lineSep; comment lines are dropped by
	 * readLine. Returns null when the pointer is not on a record line or loading fails.
	 */
	private String getRecord(boolean track)
	{
		if (!init())
		{
			return null;
		}
		long position = 0;
		try
		{
			position = file_getFilePointer();
			String line = readLine();
			if (line == null)
			{
				return null;
			}

			if (!isRecordLine(line))
			{
				return null;
			}
			
			StringBuffer sb = new StringBuffer(1024);
			while (true)
			{
				sb.append(line);
				sb.append(lineSep);
				// With track on, position follows the pointer. After the loop it therefore sits
				// just before the record line that stopped the loop, or at the end of the content,
				// ready for the next read.
				if (track)
				{
					position = file_getFilePointer();
				}
				line = readLine();
				if (line == null)
				{
					break;
				}
				
				if (isRecordLine(line))
				{
					break;
				}
			}
			// With track off, this restores the record's start, so repeated read() calls return
			// the same record.
			file_seek(position);
			return sb.toString();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Tracking variant of read, used only by readNext; it leaves the pointer on the following
	 * record.
	 */
	private DDSRecord read(boolean track)
	{
		String record = getRecord(track);
		if (record == null)
		{
			return null;
		}
		return new DDSRecord(record);
	}

	/**
	 * Reads the record at the pointer without moving it and leaves currentRecordIndex alone.
	 * Returns null when the pointer is not on a record line or loading fails.
	 */
	public DDSRecord read()
	{
		String record = getRecord();
		if (record == null)
		{
			return null;
		}
		return new DDSRecord(record);
	}

	/*
	Note read( int ) and read( String ) do not use readNext versions so
	as to allow read follow by readNext to work properly on second record
	format.
	*/
	public DDSRecord read(int recordIndex)
	{
		if (!seek(recordIndex))
		{
			return null;
		}
		return read();
	}

	public DDSRecord read(String formatName)
	{
		if (!seek(formatName))
		{
			return null;
		}
		return read();
	}
	
	/**
	 * Returns the record at the pointer, moves to the next one and counts currentRecordIndex up
	 * when it is known. Example: after read(0), readNext returns record 0 and leaves index 1, and
	 * a second call returns record 1. On the last record it still returns that record and moves to
	 * the end; the following call returns null.
	 */
	public DDSRecord readNext()
	{
		DDSRecord ddsRecord = read(true);
		if (ddsRecord == null)
		{
			return null;
		}
		// A negative index means the position is not known, so it is not counted up.
		if (currentRecordIndex >= 0)
		{
			currentRecordIndex++;
		}
		return ddsRecord;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
	
	/*
	Builds the DisplayFileObject from the file level entries once, then returns the same object.
	*/
	public DisplayFileObject getDisplayFileObject()
	{
		if (displayFileObject != null)
		{
			return displayFileObject;
		}
		displayFileObject = new DisplayFileObject();
		// getStatements may load the file at this point. A null array counts as success in
		// convertStatementsToMethods, so a file that cannot be loaded still yields an empty
		// DisplayFileObject.
		if (!convertStatementsToMethods(getStatements(), displayFileObject))
		{
			return null;
		}
		return displayFileObject;
	}

	/**
	 * Created lazily and shared as the file-level parent of every record and field object this
	 * instance builds; close does not reset it.
	 */
	protected DisplayFileObject displayFileObject = null;
	
	/*
	Returns the format name of the first record, reading it once and remembering it.
	*/
	public String getFirstRecordsFormatName()
	{
		if (firstRecordsFormatName != null)
		{
			return firstRecordsFormatName;
		}
		// read(0) moves the shared position to record 0 as a side effect.
		DDSRecord ddsRecord = read(0);
		if (ddsRecord == null)
		{
			return null;
		}
		firstRecordsFormatName = ddsRecord.getName();
		return firstRecordsFormatName;	
	}

	/*
	Allocate the DisplayRecordObject of the record following the named record from the cache.
	If the name is null, then the first record name is used.
	*/
	public DisplayRecordObject allocateDisplayRecordObjectAfter(String formatName)
	{
		// The cache is created here on first use, sized from RECORD_CACHE_SIZE at that moment.
		if (recordCache == null)
		{
			recordCache = new RecordCache(RECORD_CACHE_SIZE);
		}
	
		if (formatName == null)
		{
			formatName = getFirstRecordsFormatName();
			if (formatName == null)
			{
				return null;
			}
		}
		
		// First seek to the record that has the desired name.
		if (read(formatName) == null)
		{
			return null;
		}
		
		// Go to the next record.
		readNext();
		
		// Get the record.
		DDSRecord ddsRecord2 = readNext();
		if (ddsRecord2 == null)
		{
			return null;
		}
		// Only the name is kept. allocate returns the cached object or rebuilds the record by that
		// name, which moves the shared position again.
		formatName = ddsRecord2.getName();
		return recordCache.allocate(formatName);	
	}

	/*
	Allocate the DisplayRecordObject of the named record from the cache.  When the cache is
	full, the unreferenced object with the lowest priority is flushed out.
	If the name is null, then the first record name is used.
	*/
	public DisplayRecordObject allocateDisplayRecordObject(String formatName)
	{
		if (recordCache == null)
		{
			recordCache = new RecordCache(RECORD_CACHE_SIZE);
		}
		
		if (formatName == null)
		{
			formatName = getFirstRecordsFormatName();
			if (formatName == null)
			{
				return null;
			}
		}
		
		// The cache looks the name up exactly as given, while a miss is built through a
		// case-insensitive search, so names that differ only in case get separate cache entries.
		return recordCache.allocate(formatName);	
	}

	public boolean deallocateDisplayRecordObject(DisplayRecordObject object)
	{
		// With no cache, nothing was ever allocated through this file; false is returned and the
		// object is not freed.
		if (recordCache != null)
		{
			return recordCache.deallocate(object);
		}
		return false;
	}
	
	// No object caching.
	public DisplayRecordObject getDisplayRecordObjectAfter(String recordName)
	{
		// Each call builds a fresh object tree from the file, and the caller owns the result.
		return getDisplayRecordObject(recordName, true);
	}
	
	public DisplayRecordObject getDisplayRecordObject(String recordName)
	{
		return getDisplayRecordObject(recordName, false);
	}

	/**
	 * Builds a complete record object. It finds the record by name ignoring case, or record 0 for
	 * a null name, and optionally steps to the record after it. It then converts the record-level
	 * statements, followed by one DisplayFieldObject per field in file order, each converted as it
	 * is created. Any conversion failure returns null and drops the partly built tree. Every
	 * object gets the shared DisplayFileObject, created here if needed, as its file.
	 */
	private DisplayRecordObject getDisplayRecordObject(String recordName, boolean after)
	{
		DisplayRecordObject displayRecordObject = null;
		DDSRecord ddsRecord;
		if (recordName == null)
		{
			ddsRecord = read(0);
		}
		else
		{
			ddsRecord = read(recordName);
		}
		
		if (ddsRecord == null)
		{
			return null;
		}
		if (after)
		{
			// Do 2, one needed for getting one after the named record, second
			// needed for not getting a duplicate of the same record name.
			readNext();
			ddsRecord = readNext();
			if (ddsRecord == null)
			{
				return null;
			}
		}
		
		// build up all of the entries for the record object
		displayRecordObject = new DisplayRecordObject( getDisplayFileObject(), ddsRecord);
		DDSStatement[] recordStatements = ddsRecord.getStatements();
		if (!convertStatementsToMethods(recordStatements, displayRecordObject))
		{
			return null;
		}

		// Fields are collected first because setFieldsAndInitialize receives them as one array,
		// and it is called exactly once for each record object.
		Vector<DisplayFieldObject> fields = new Vector<DisplayFieldObject>();

		while(true)
		{
			// DDSRecord.readNext hands out the record's fields one after another and returns null
			// after the last one.
			DDSField field = ddsRecord.readNext();
			if (field == null)
			{
				break;
			}

			DisplayFieldObject displayField = new DisplayFieldObject(
				getDisplayFileObject(), displayRecordObject, field);

			DDSStatement[] fieldStatements = field.getStatements();
			if (!convertStatementsToMethods( fieldStatements, displayField ))
			{
				return null;
			}
			fields.addElement(displayField);
		}
		
		// A record without fields is initialized with null rather than with an empty array.
		if (fields.size() > 0)
		{
			DisplayFieldObject[] temp = new DisplayFieldObject[fields.size()];
			fields.copyInto(temp);
			displayRecordObject.setFieldsAndInitialize( temp );
		}
		else
		{
			displayRecordObject.setFieldsAndInitialize(null);
		}
		
		return displayRecordObject;
	}
	
	/*
	Applies the statements to the file, record or field object by keyword index.
	Unknown keywords are ignored; a wrong number or form of parameters returns false.
	Indicators 01 to 99 given as parameters of record and field keywords are also
	added as response indicators.
	*/
	public static boolean convertStatementsToMethods(DDSStatement[] attrs, DisplayObject meta)
	{
		// A null statement array has nothing to apply and counts as success.
		if (attrs == null)
		{
			return true;
		}

		Vector paramStrings;
		int i, numberOfParameters, keywordIndex, number, secondNumber;
		String firstParam;
		int[] ints;
		String[] strings;
		boolean flag, secondFlag;
		
		// Statements are applied in order. A false return stops at the failing statement and
		// leaves the earlier ones already applied to meta. A meta of any other DisplayObject type
		// matches none of the three branches and is left untouched, with true returned.
		for (i = 0; i < attrs.length; i++)
		{
			DDSStatement attr = attrs[i];
			
			// keywordIndex is a number provided by DDSStatement. Only the numbers listed in a
			// switch have any effect; the others fall to default and are skipped. ints holds the
			// statement's conditioning and is passed to the setters that take it. Many setters
			// receive parameters cast straight to String from the Vector.
			keywordIndex = attr.getKeywordIndex();
			numberOfParameters = attr.getNumberOfParameters();
			paramStrings = attr.getParametersAsStringTokens();
			ints = attr.getConditioningAsIntTokens();
			
			// At file level no response indicators are registered, even where a keyword takes an
			// indicator number; the record and field branches below do register them.
			if (meta instanceof DisplayFileObject)
			{
				DisplayFileObject metadata = (DisplayFileObject)meta;
				switch (keywordIndex)
				{
					// With no parameter the value is 1. With one, the first two characters are
					// dropped and the rest is parsed, so a four-character parameter ending in 05
					// gives 5. A value that fails here fails the whole conversion, unlike most
					// keywords below, which fall back to -1.
					case 2:
						if (numberOfParameters == 0)
						{
							metadata.setAltHelp(1);
						}
						else if (numberOfParameters == 1)
						{
							try
							{
								metadata.setAltHelp(Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2)));
							}
							catch (Exception e)
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					// Cases 4 and 5 follow the same pattern as case 2, with defaults of 8 and 7
					// when no parameter is given.
					case 4:
						if (numberOfParameters == 0)
						{
							metadata.setAltPageDown(8);
						}
						else if (numberOfParameters == 1)
						{
							try
							{
								metadata.setAltPageDown(Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2)));
							}
							catch (Exception e)
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					case 5:
						if (numberOfParameters == 0)
						{
							metadata.setAltPageUp(7);
						}
						else if (numberOfParameters == 1)
						{
							try
							{
								metadata.setAltPageUp(Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2)));
							}
							catch (Exception e)
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					// A single parameter 'RA', 'RAB' or 'RAZ', compared ignoring case, maps to the
					// code 'ER', 'RB' or 'RZ'. Two parameters must be 'RA' followed by 'RAB' or
					// 'RAZ' and give both codes; for example 'RA', 'RAZ' gives {'ER', 'RZ'}. Any
					// other value or count fails.
					case 9:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if ("RA".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER" });
							}
							else if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RZ" });
							}
							else
							{
								return false;
							}
						}
						else if (numberOfParameters == 2)
						{
							if (!("RA".equalsIgnoreCase((String)paramStrings.elementAt(0))))
							{
								return false;
							}
							firstParam = (String)paramStrings.elementAt(1);
							if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RZ" });
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					// command attention keys 1 to 24
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// command function keys 1 to 24
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
					case 60:
					case 61:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// All parameters are copied in order, and at least one is required.
					// Vector.copyInto throws when the array is shorter than the vector, so
					// numberOfParameters must match the size of paramStrings here and in every
					// other copyInto below.
					case 68:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setCheckValidation(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// The >= 0 test holds for any non-negative count, so setChangeInputDefaults
					// always receives an array, empty when there are no parameters; this keyword
					// never fails.
					case 69:
						strings = null;
						if (numberOfParameters >= 0)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
						}
						metadata.setChangeInputDefaults(strings);
						break;
					// Same zero, one or two parameter handling as the command key cases: an
					// indicator number or -1, then optional text.
					case 73:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnClearKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnClearKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnClearKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// A flag keyword: it takes no parameters, and any parameter fails the whole
					// conversion. Cases 90, 101, 119, 130, 132, 150, 155, 223, 225 and 231 work
					// the same way.
					case 79:
						if (numberOfParameters == 0)
						{
							metadata.setCursorMovementToInputFieldsOnly(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 90:
						if (numberOfParameters == 0)
						{
							metadata.setDisplayRightToLeft(true);
						}
						else
						{
							return false;
						}
						break;
					// One or more parameters are passed on as a new DisplaySize built from the
					// copied strings.
					case 91:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setDisplaySizeAttributes(new DisplaySize(strings));
						}
						else
						{
							return false;
						}
						break;
					// Zero to three parameters; with none, setEntryFieldAttributes gets an empty
					// array, not null.
					case 96:
						if (numberOfParameters >= 0 && numberOfParameters < 4)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
							metadata.setEntryFieldAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 101:
						if (numberOfParameters == 0)
						{
							metadata.setUseSystemSuppliedErrorSubfile(true);
						}
						else
						{
							return false;
						}
						break;
					case 112:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnHelpKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnHelpKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnHelpKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// Exactly three parameters, passed as text in their given order.
					case 117:
						if (numberOfParameters == 3)
						{
							metadata.setHelpDocument(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					case 119:
						if (numberOfParameters == 0)
						{
							metadata.setUseFullScreenHelpPanelGroupText(true);
						}
						else
						{
							return false;
						}
						break;
					// The second parameter is optional and passed as null when absent.
					case 122:
						if (numberOfParameters == 1)
						{
							metadata.setHelpRecord(ints, (String)paramStrings.elementAt(0), null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setHelpRecord(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 123:
						if (numberOfParameters == 0)
						{
							metadata.setHelpReturn(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setHelpReturn(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setHelpReturn(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 124:
						if (numberOfParameters == 1)
						{
							metadata.setHelpSearchIndexObject((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 126:
						if (numberOfParameters == 1)
						{
							metadata.setInfoSeekerFunctionBookshelf((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 127:
						if (numberOfParameters == 1)
						{
							metadata.setHelpTitle((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 128:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnHomeKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnHomeKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnHomeKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 130:
						if (numberOfParameters == 0)
						{
							metadata.setUseSeparateIndicatorArea(true);
						}
						else
						{
							return false;
						}
						break;
					// Exactly two parameters: an indicator number, -1 if it does not parse, and
					// its text.
					case 131:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setDescriptiveTextForIndicator(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 132:
						if (numberOfParameters == 0)
						{
							metadata.setInvite(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// Adds validation code 'LC' with null conditioning, so any conditioning on
					// this statement is not passed on.
					case 139:
						if (numberOfParameters == 0)
						{
							metadata.setCheckValidation(null, new String[] { "LC" });
						}
						else
						{
							return false;
						}
						break;
					// Defaults to 10. With a parameter, the first two characters are dropped
					// before parsing; a failed parse keeps 10 instead of failing, so a
					// four-character value ending in 03 gives 3.
					case 147:
						if (numberOfParameters == 0)
						{
							metadata.setSwitchToMenuBarKey(ints, 10);
						}
						else if (numberOfParameters == 1)
						{
							number = 10;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setSwitchToMenuBarKey(ints, number);
						}
						else
						{
							return false;
						}
						break;
					// The first number defaults to 12 and uses the same two-character trim. The
					// optional second parameter is an indicator, -1 when absent or not numeric.
					case 148:
						if (numberOfParameters == 0)
						{
							metadata.setMenuCancelKey(ints, 12, -1);
						}
						else if (numberOfParameters == 1)
						{
							number = 12;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setMenuCancelKey(ints, number, -1);
						}
						else if (numberOfParameters == 2)
						{
							number = 12;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							secondNumber = -1;
							try
							{
								secondNumber = Integer.parseInt((String)paramStrings.elementAt(1));
							}
							catch (Exception e)
							{}
							metadata.setMenuCancelKey(ints, number, secondNumber);
						}
						else
						{
							return false;
						}
						break;
					case 150:
						if (numberOfParameters == 0)
						{
							metadata.setEnableMessageAlarm(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// Exactly one numeric parameter; a value that does not parse fails the
					// conversion.
					case 153:
						if (numberOfParameters == 1)
						{
							try
							{
								metadata.setMessageLineLocation(Integer.parseInt((String)paramStrings.elementAt(0)));
							}
							catch (Exception e)
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					case 155:
						if (numberOfParameters == 0)
						{
							metadata.setKeepPrinterFileOpen(true);
						}
						else
						{
							return false;
						}
						break;
					// Two keyword numbers share one handler; cases 160 and 176 do the same for
					// page up.
					case 159:
					case 177:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPageDownKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnPageDownKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnPageDownKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 160:
					case 176:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPageUpKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnPageUpKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnPageUpKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 161:
						if (numberOfParameters == 1)
						{
							metadata.setPassedRecordFormat((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// A single parameter is either an indicator or text. When parsing fails or
					// gives zero or less, the raw parameter is passed as text with -1. Example:
					// '25' gives (25, null, null), while a non-numeric word gives (-1, that word,
					// null). With two parameters, the second is passed as the fourth argument.
					case 162:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPrintKey(ints, -1, null, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number <= 0)
							{
								metadata.setNotifyOnPrintKey(ints, -1, (String)paramStrings.elementAt(0), null);
							}
							else
							{
								metadata.setNotifyOnPrintKey(ints, number, null, null);
							}
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnPrintKey(ints, number, null, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 223:
						if (numberOfParameters == 0)
						{
							metadata.setUserDisplayManagement(true);
						}
						else
						{
							return false;
						}
						break;
					case 225:
						if (numberOfParameters == 0)
						{
							metadata.setValidateNumeric(true);
						}
						else
						{
							return false;
						}
						break;
					// No conditioning is passed: an indicator number, -1 if it does not parse, and
					// optional text.
					case 227:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnValidCommandKey(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setNotifyOnValidCommandKey(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// One to three parameters, copied in order; none, or four or more, fail.
					case 228:
						if (numberOfParameters > 0 && numberOfParameters < 4)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setWindowBorderAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 231:
						if (numberOfParameters == 0)
						{
							metadata.setWordWrap(true);
						}
						else
						{
							return false;
						}
						break;
					default:
						break;
				}
			}
			else if (meta instanceof DisplayRecordObject)
			{
				// Wherever a record-level keyword takes an indicator number, a value from 1 to 99
				// is also registered with addResponseIndicator before the setter is called. A
				// value of 0, the -1 from a failed parse, or 100 and above is still passed to the
				// setter but is not registered.
				DisplayRecordObject metadata = (DisplayRecordObject)meta;
				switch (keywordIndex)
				{
					case 0:
						if (numberOfParameters == 0)
						{
							metadata.setEnableAlarm(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 3:
						if (numberOfParameters == 1)
						{
							metadata.setAlternateRecordName((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 7:
						if (numberOfParameters == 0)
						{
							metadata.setAllowRoll(true);
						}
						else
						{
							return false;
						}
						break;
					case 8:
						if (numberOfParameters == 0)
						{
							metadata.setAssumeRecordIsOnDisplay(true);
						}
						else
						{
							return false;
						}
						break;
					case 9:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if ("RA".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER" });
							}
							else if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RZ" });
							}
							else
							{
								return false;
							}
						}
						else if (numberOfParameters == 2)
						{
							if (!("RA".equalsIgnoreCase((String)paramStrings.elementAt(0))))
							{
								return false;
							}
							firstParam = (String)paramStrings.elementAt(1);
							if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RZ" });
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					case 11:
						if (numberOfParameters == 0)
						{
							metadata.setCursorBlink(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// command attention keys 1 to 24
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							// Example: '03' parses to 3 and is registered; '100' parses to 100, is
							// passed on, but is not registered.
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnCommandAttentionKey(ints, keywordIndex - 13 + 1, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// command function keys 1 to 24
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
					case 60:
					case 61:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnCommandFunctionKey(ints, keywordIndex - 38 + 1, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// The indicator is required and the text optional; zero parameters fail.
					case 62:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setChange(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setChange(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 68:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setCheckValidation(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 69:
						strings = null;
						if (numberOfParameters >= 0)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
						}
						metadata.setChangeInputDefaults(strings);
						break;
					case 73:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnClearKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnClearKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnClearKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// A parameter starting with '*' is passed as text with -1. Anything else is
					// parsed as a number, -1 if that fails, and passed with null text.
					case 74:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if (firstParam != null && firstParam.length() > 0 && firstParam.charAt(0) == '*')
							{
								metadata.setClearLinesBeforeRecordIsDisplayed(-1, firstParam);
							}
							else
							{
								number = -1;
								try
								{
									number = Integer.parseInt((String)paramStrings.elementAt(0));
								}
								catch (Exception e)
								{}
								metadata.setClearLinesBeforeRecordIsDisplayed(number, null);
							}
						}
						else
						{
							return false;
						}
						break;
					case 79:
						if (numberOfParameters == 0)
						{
							metadata.setCursorMovementToInputFieldsOnly(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// Exactly two parameters, both passed as text.
					case 80:
						if (numberOfParameters == 2)
						{
							metadata.setCursorLocationUsingFields(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 89:
						if (numberOfParameters == 1)
						{
							metadata.setDisplayMode(ints, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 96:
						if (numberOfParameters >= 0 && numberOfParameters < 4)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
							metadata.setEntryFieldAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// One or more parameters, copied in order.
					case 97:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setEraseRecordsFromDisplay(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// An optional single parameter, passed as null when absent.
					case 98:
						if (numberOfParameters == 0)
						{
							metadata.setEraseInputFieldsFromDisplay(ints, null);
						}
						else if (numberOfParameters == 1)
						{
							metadata.setEraseInputFieldsFromDisplay(ints, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 105:
						if (numberOfParameters == 0)
						{
							metadata.setForceFlushAfterWrite(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 106:
						if (numberOfParameters == 0)
						{
							metadata.setGetRetain(true);
						}
						else
						{
							return false;
						}
						break;
					case 112:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnHelpKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnHelpKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnHelpKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 115:
						if (numberOfParameters == 0)
						{
							metadata.setClearActiveHelpSpecificationsList(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 116:
						if (numberOfParameters == 0)
						{
							metadata.setReturnControlOnCommandKeyOnHelpRecord(true);
						}
						else
						{
							return false;
						}
						break;
					case 123:
						if (numberOfParameters == 0)
						{
							metadata.setHelpReturn(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setHelpReturn(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setHelpReturn(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// Here the first parameter is text and the second the number, the reverse of
					// most keywords; the number is not registered as an indicator.
					case 125:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(1));
							}
							catch (Exception e)
							{}
							metadata.setHelpSequencing((String)paramStrings.elementAt(0), number);
						}
						else
						{
							return false;
						}
						break;
					case 127:
						if (numberOfParameters == 1)
						{
							metadata.setHelpTitle((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 128:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnHomeKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnHomeKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnHomeKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 131:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setDescriptiveTextForIndicator(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 132:
						if (numberOfParameters == 0)
						{
							metadata.setInvite(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 133:
						if (numberOfParameters == 0)
						{
							metadata.setInitializeInput(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 134:
						if (numberOfParameters == 0)
						{
							metadata.setInitializeRecord(true);
						}
						else
						{
							return false;
						}
						break;
					case 135:
						if (numberOfParameters == 0)
						{
							metadata.setKeepDisplayAfterClose(true);
						}
						else
						{
							return false;
						}
						break;
					case 136:
						if (numberOfParameters == 0)
						{
							metadata.setKeepKeyboardLockedAfterOutput(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 137:
						if (numberOfParameters == 0)
						{
							metadata.setLogInput(true);
						}
						else
						{
							return false;
						}
						break;
					case 138:
						if (numberOfParameters == 0)
						{
							metadata.setLogOutput(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 139:
						if (numberOfParameters == 0)
						{
							metadata.setCheckValidation(null, new String[] { "LC" });
						}
						else
						{
							return false;
						}
						break;
					// With no parameter, '*UNPR' is passed.
					case 141:
						if (numberOfParameters == 0)
						{
							metadata.setModifiedDataTagsOffForInputFieldsOnDisplay(ints, "*UNPR");
						}
						else if (numberOfParameters == 1)
						{
							metadata.setModifiedDataTagsOffForInputFieldsOnDisplay(ints, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// The first flag is true unless the single parameter does not start with '*S';
					// an exception during the test leaves it true. Example: a parameter beginning
					// '*S' gives true, any other gives false. The second argument is always true.
					case 143:
						if (numberOfParameters == 0)
						{
							metadata.setMenuBar(true, true);
						}
						else if (numberOfParameters == 1)
						{
							flag = true;
							try
							{
								flag = ((String)paramStrings.elementAt(0)).startsWith("*S");
							}
							catch (Exception e)
							{}
							metadata.setMenuBar(flag, true);
						}
						else
						{
							return false;
						}
						break;
					// The count decides which argument slots are filled: one parameter goes to the
					// last slot, two fill the first two, three fill all three, and none leave all
					// null.
					case 145:
						if (numberOfParameters == 0)
						{
							metadata.setMenuBarDisplay(ints, null, null, null);
						}
						else if (numberOfParameters == 1)
						{
							metadata.setMenuBarDisplay(ints, null, null, (String)paramStrings.elementAt(0));
						}
						else if (numberOfParameters == 2)
						{
							metadata.setMenuBarDisplay(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
						}
						else if (numberOfParameters == 3)
						{
							metadata.setMenuBarDisplay(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					case 147:
						if (numberOfParameters == 0)
						{
							metadata.setSwitchToMenuBarKey(ints, 10);
						}
						else if (numberOfParameters == 1)
						{
							number = 10;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setSwitchToMenuBarKey(ints, number);
						}
						else
						{
							return false;
						}
						break;
					case 148:
						if (numberOfParameters == 0)
						{
							metadata.setMenuCancelKey(ints, 12, -1);
						}
						else if (numberOfParameters == 1)
						{
							number = 12;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setMenuCancelKey(ints, number, -1);
						}
						else if (numberOfParameters == 2)
						{
							number = 12;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							secondNumber = -1;
							try
							{
								secondNumber = Integer.parseInt((String)paramStrings.elementAt(1));
							}
							catch (Exception e)
							{}
							if (secondNumber > 0 && secondNumber < 100)
							{
								metadata.addResponseIndicator(secondNumber);
							}
							metadata.setMenuCancelKey(ints, number, secondNumber);
						}
						else
						{
							return false;
						}
						break;
					case 150:
						if (numberOfParameters == 0)
						{
							metadata.setEnableMessageAlarm(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 156:
						if (numberOfParameters == 0)
						{
							metadata.setOverlay(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 157:
						if (numberOfParameters == 0)
						{
							metadata.setOverrideAttribute(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 158:
						if (numberOfParameters == 0)
						{
							metadata.setOverrideData(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 159:
					case 177:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPageDownKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnPageDownKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnPageDownKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 160:
					case 176:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPageUpKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnPageUpKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnPageUpKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// Same single-parameter rule as at file level: a number of zero or less passes
					// the raw parameter as text. A number from 1 to 99 is registered as well.
					case 162:
						if (numberOfParameters == 0)
						{
							metadata.setNotifyOnPrintKey(ints, -1, null, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							if (number <= 0)
							{
								metadata.setNotifyOnPrintKey(ints, -1, (String)paramStrings.elementAt(0), null);
							}
							else
							{
								metadata.setNotifyOnPrintKey(ints, number, null, null);
							}
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnPrintKey(ints, number, null, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 163:
						if (numberOfParameters == 0)
						{
							metadata.setProtect(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// With no parameters, '*SLTIND' and then '*NORSTCSR' are applied; with one,
					// only that parameter is applied.
					case 166:
						if (numberOfParameters == 0)
						{
							metadata.setPullDownMenuForMenuBar("*SLTIND");
							metadata.setPullDownMenuForMenuBar("*NORSTCSR");
						}
						else if (numberOfParameters == 1)
						{
							metadata.setPullDownMenuForMenuBar((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 167:
						if (numberOfParameters == 0)
						{
							metadata.setPutWithExplicitOverride(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 168:
						if (numberOfParameters == 0)
						{
							metadata.setPutRetain(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 172:
						if (numberOfParameters == 0)
						{
							metadata.setRetainCommandKeys(true);
						}
						else
						{
							return false;
						}
						break;
					case 173:
						if (numberOfParameters == 0)
						{
							metadata.setRetainFunctionKeys(true);
						}
						else
						{
							return false;
						}
						break;
					case 174:
						if (numberOfParameters == 0)
						{
							metadata.setRetainLockStatus(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 175:
						if (numberOfParameters == 0)
						{
							metadata.setRemoveExistingWindowsBeforeDisplay(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// Two to five parameters, copied in order.
					case 178:
						if (numberOfParameters > 1 && numberOfParameters < 6)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setReturnCursorLocation(strings);
						}
						else
						{
							return false;
						}
						break;
					case 179:
						if (numberOfParameters == 0)
						{
							metadata.setReturnData(true);
						}
						else
						{
							return false;
						}
						break;
					// Two keyword numbers share one handler.
					case 180:
					case 181:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setOffIndicator(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setOffIndicator(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 182:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileRecord(true);
						}
						else
						{
							return false;
						}
						break;
					case 184:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileClear(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 186:
						if (numberOfParameters == 1)
						{
							metadata.setSubfileReturnCursorRelativeRecordNumber((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 187:
						if (numberOfParameters == 1)
						{
							metadata.setSubfileControlRecord((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 188:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileDelete(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// The first two characters are dropped before parsing, with -1 when that
					// fails; cases 193 and 194 parse the same way.
					case 189:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setSubfileDrop(ints, number);
						}
						else
						{
							return false;
						}
						break;
					case 190:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileDisplay(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 191:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileDisplayControl(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// With no parameter, '*PLUS' is passed with no second part.
					case 192:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileEnd(ints, "*PLUS", null);
						}
						else if (numberOfParameters == 1)
						{
							metadata.setSubfileEnd(ints, (String)paramStrings.elementAt(0), null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setSubfileEnd(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 193:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setSubfileUseEnterAsPageUp(number);
						}
						else
						{
							return false;
						}
						break;
					case 194:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt(((String)paramStrings.elementAt(0)).substring(2));
							}
							catch (Exception e)
							{}
							metadata.setSubfileFoldKey(ints, number);
						}
						else
						{
							return false;
						}
						break;
					case 195:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileInitialize(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// Defaults to 1 when the value does not parse.
					case 196:
						if (numberOfParameters == 1)
						{
							number = 1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setSubfileLine(number);
						}
						else
						{
							return false;
						}
						break;
					// With no parameters the setter gets null, not an empty array, unlike case 96;
					// cases 212, 229 and 230 do the same.
					case 197:
						if (numberOfParameters >= 0 && numberOfParameters < 4)
						{
							strings = null;
							if (numberOfParameters > 0)
							{
								strings = new String[numberOfParameters];
								paramStrings.copyInto(strings);
							}
							metadata.setSubfileMultipleChoiceSelectionList(strings);
						}
						else
						{
							return false;
						}
						break;
					case 198:
						if (numberOfParameters == 1)
						{
							metadata.setSubfileGetMode((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// The text comes first and the indicator second.
					case 199:
						if (numberOfParameters == 1)
						{
							metadata.setSubfileMessage(ints, -1, (String)paramStrings.elementAt(0));
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(1));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setSubfileMessage(ints, number, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// With two parameters there is no indicator and no data. With three, the third
					// is message data if it starts with '&', and an indicator otherwise. With
					// four, the third is the indicator and the fourth the data. Example: (A, B,
					// '&X') gives (-1, A, B, '&X'), and (A, B, '40') gives (40, A, B, null) and
					// registers 40.
					case 200:
						if (numberOfParameters == 2)
						{
							metadata.setSubfileMessageID(ints, -1, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
						}
						else if (numberOfParameters == 3)
						{
							// third parameter is either a message data field (&name) or an indicator
							firstParam = (String)paramStrings.elementAt(2);
							if (firstParam != null && firstParam.length() > 0 && firstParam.charAt(0) == '&')
							{
								metadata.setSubfileMessageID(ints, -1, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), firstParam);
							}
							else
							{
								number = -1;
								try
								{
									number = Integer.parseInt(firstParam);
								}
								catch (Exception e)
								{}
								if (number > 0 && number < 100)
								{
									metadata.addResponseIndicator(number);
								}
								metadata.setSubfileMessageID(ints, number, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
							}
						}
						else if (numberOfParameters == 4)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(2));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setSubfileMessageID(ints, number, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(3));
						}
						else
						{
							return false;
						}
						break;
					case 202:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setSubfileMessageRecord(number);
						}
						else
						{
							return false;
						}
						break;
					case 203:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileNextChanged(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 204:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setSubfilePage(number);
						}
						else
						{
							return false;
						}
						break;
					case 207:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileRecordsNotActive(true);
						}
						else
						{
							return false;
						}
						break;
					case 209:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileReturnSelectedChoices(true);
						}
						else
						{
							return false;
						}
						break;
					// A parameter starting with '&' is passed as a name with -1; otherwise it is
					// parsed as a number, -1 if that fails, and passed with null.
					case 211:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if (firstParam != null && firstParam.length() > 0 && firstParam.charAt(0) == '&')
							{
								metadata.setSubfileSize(-1, firstParam);
							}
							else
							{
								number = -1;
								try
								{
									number = Integer.parseInt((String)paramStrings.elementAt(0));
								}
								catch (Exception e)
								{}
								metadata.setSubfileSize(number, null);
							}
						}
						else
						{
							return false;
						}
						break;
					case 212:
						if (numberOfParameters >= 0 && numberOfParameters < 4)
						{
							strings = null;
							if (numberOfParameters > 0)
							{
								strings = new String[numberOfParameters];
								paramStrings.copyInto(strings);
							}
							metadata.setSubfileSingleChoiceSelectionList(strings);
						}
						else
						{
							return false;
						}
						break;
					// A parameter starting with '*' stores -2, which keeps it apart from the -1 of
					// a failed parse.
					case 213:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if (firstParam != null && firstParam.length() > 0 && firstParam.charAt(0) == '*')
							{
								metadata.setStartingLineNumber(-2);
							}
							else
							{
								number = -1;
								try
								{
									number = Integer.parseInt((String)paramStrings.elementAt(0));
								}
								catch (Exception e)
								{}
								metadata.setStartingLineNumber(number);
							}
						}
						else
						{
							return false;
						}
						break;
					case 216:
						if (numberOfParameters == 1)
						{
							metadata.setTextDescription((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// With no parameters, {'*ERASE'} is supplied. One or two parameters are
					// copied; three or more fail.
					case 220:
						if (numberOfParameters >= 0 && numberOfParameters < 3)
						{
							strings = null;
							if (numberOfParameters > 0)
							{
								strings = new String[numberOfParameters];
								paramStrings.copyInto(strings);
							}
							if (numberOfParameters == 0)
							{
								strings = new String[] { "*ERASE" };
							}
							metadata.setUnlockAfterInput(strings);
						}
						else
						{
							return false;
						}
						break;
					case 222:
						if (numberOfParameters == 0)
						{
							metadata.setUserDefinedRecord(true);
						}
						else
						{
							return false;
						}
						break;
					case 224:
						if (numberOfParameters == 0)
						{
							metadata.setUserRestoreDisplay(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 225:
						if (numberOfParameters == 0)
						{
							metadata.setValidateNumeric(true);
						}
						else
						{
							return false;
						}
						break;
					case 227:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnValidCommandKey(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setNotifyOnValidCommandKey(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 228:
						if (numberOfParameters > 0 && numberOfParameters < 4)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setWindowBorderAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// Zero to five parameters; null when there are none.
					case 229:
						if (numberOfParameters >= 0 && numberOfParameters < 6)
						{
							strings = null;
							if (numberOfParameters > 0)
							{
								strings = new String[numberOfParameters];
								paramStrings.copyInto(strings);
							}
							metadata.setWindowTitle(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 230:
						if (numberOfParameters >= 0 && numberOfParameters < 6)
						{
							strings = null;
							if (numberOfParameters > 0)
							{
								strings = new String[numberOfParameters];
								paramStrings.copyInto(strings);
							}
							metadata.setWindow(strings);
						}
						else
						{
							return false;
						}
						break;
					case 231:
						if (numberOfParameters == 0)
						{
							metadata.setWordWrap(true);
						}
						else
						{
							return false;
						}
						break;
					default:
						break;
				}
			}
			else if (meta instanceof DisplayFieldObject)
			{
				// Field-level handling. Keywords that take an indicator register values from 1 to
				// 99 as at record level; number-and-text keywords such as 63, 65 and 151 do not.
				DisplayFieldObject metadata = (DisplayFieldObject)meta;
				switch (keywordIndex)
				{
					case 1:
						if (numberOfParameters == 1)
						{
							metadata.setAlias((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 9:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if ("RA".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER" });
							}
							else if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "RZ" });
							}
							else
							{
								return false;
							}
						}
						else if (numberOfParameters == 2)
						{
							if (!("RA".equalsIgnoreCase((String)paramStrings.elementAt(0))))
							{
								return false;
							}
							firstParam = (String)paramStrings.elementAt(1);
							if ("RAB".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RB" });
							}
							else if ("RAZ".equalsIgnoreCase(firstParam))
							{
								metadata.setCheckValidation(ints, new String[] { "ER", "RZ" });
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}
						break;
					// The indicator is required and the text optional.
					case 10:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setBlanks(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setBlanks(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 12:
						if (numberOfParameters == 0)
						{
							metadata.setBlankFold(true);
						}
						else
						{
							return false;
						}
						break;
					case 62:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setChange(number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setChange(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// A number, -1 if it does not parse, then text; nothing is registered.
					case 63:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setChoiceAcceleratorText(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					// One or two parameters; cases 66 and 67 apply the same rule.
					case 64:
						if (numberOfParameters > 0 && numberOfParameters < 3)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setChoiceAttributesWhenAvailable(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// Exactly two or four parameters. Three fail, and with two the last two
					// arguments are null.
					case 65:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setChoiceControl(number, (String)paramStrings.elementAt(1), null, null);
						}
						else if (numberOfParameters == 4)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setChoiceControl(number, (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2), (String)paramStrings.elementAt(3));
						}
						else
						{
							return false;
						}
						break;
					case 66:
						if (numberOfParameters > 0 && numberOfParameters < 3)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setChoiceAttributesWhenSelected(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 67:
						if (numberOfParameters > 0 && numberOfParameters < 3)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setChoiceAttributesWhenUnavailable(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 68:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setCheckValidation(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 69:
						strings = null;
						if (numberOfParameters >= 0)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
						}
						metadata.setChangeInputDefaults(strings);
						break;
					case 70:
						if (numberOfParameters == 2)
						{
							metadata.setCheckMessageID((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
						}
						else if (numberOfParameters == 3)
						{
							metadata.setCheckMessageID((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					// The flag is true only when the third parameter equals '*SPACEB', ignoring
					// case; any other third value is dropped.
					case 71:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setSelectionFieldChoice(ints, number, (String)paramStrings.elementAt(1), false);
						}
						else if (numberOfParameters == 3)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							firstParam = (String)paramStrings.elementAt(2);
							boolean spaceDefault = false;
							if ("*SPACEB".equalsIgnoreCase(firstParam))
							{
								spaceDefault = true;
							}
							metadata.setSelectionFieldChoice(ints, number, (String)paramStrings.elementAt(1), spaceDefault);
						}
						else
						{
							return false;
						}
						break;
					case 72:
						if (numberOfParameters == 0)
						{
							metadata.setTranslateOnMismatchedCharacterID(true);
						}
						else
						{
							return false;
						}
						break;
					// Two keyword numbers share one handler, with exactly two parameters.
					case 75:
					case 78:
						if (numberOfParameters == 2)
						{
							metadata.setCompare((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 76:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setContinuedEntryField(number);
						}
						else
						{
							return false;
						}
						break;
					case 77:
						if (numberOfParameters == 1)
						{
							metadata.setFieldColor(ints, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// With no parameter, or a single unrecognized one, setDate(true, false) is
					// called. A single '*YY' gives (true, true) and '*SYS' gives (false, false).
					// With two, the first flag is false only for '*SYS' and the second is true
					// only for '*YY'. Example: ('*SYS', '*YY') gives (false, true).
					case 81:
						if (numberOfParameters == 0)
						{
							metadata.setDate(true, false);
						}
						else if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							if ("*Y".equalsIgnoreCase(firstParam))
							{
								metadata.setDate(true, false);
							}
							else if ("*YY".equalsIgnoreCase(firstParam))
							{
								metadata.setDate(true, true);
							}
							else if ("*SYS".equalsIgnoreCase(firstParam))
							{
								metadata.setDate(false, false);
							}
							else
							{
								metadata.setDate(true, false);
							}
						}
						else if (numberOfParameters == 2)
						{
							flag = true;
							if ("*SYS".equalsIgnoreCase((String)paramStrings.elementAt(0)))
							{
								flag = false;
							}
							secondFlag = false;
							if ("*YY".equalsIgnoreCase((String)paramStrings.elementAt(1)))
							{
								secondFlag = true;
							}
							metadata.setDate(flag, secondFlag);
						}
						else
						{
							return false;
						}
						break;
					case 82:
						if (numberOfParameters == 1)
						{
							metadata.setDateFormat((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 83:
						if (numberOfParameters == 1)
						{
							metadata.setDateSeparator((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 84:
						if (numberOfParameters == 1)
						{
							metadata.setDefault((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 85:
						if (numberOfParameters == 1)
						{
							metadata.setInitialDefaultValue(ints, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 86:
						if (numberOfParameters == 0)
						{
							metadata.setDeleteReferenceCheckKeywords(true);
						}
						else
						{
							return false;
						}
						break;
					case 87:
						if (numberOfParameters == 0)
						{
							metadata.setDeleteReferenceEditKeywords(true);
						}
						else
						{
							return false;
						}
						break;
					case 88:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setDisplayAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 92:
						if (numberOfParameters == 0)
						{
							metadata.setActivateDupKey(ints, -1, null);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setActivateDupKey(ints, number, null);
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setActivateDupKey(ints, number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 93:
						if (numberOfParameters == 1)
						{
							metadata.setEditCode((String)paramStrings.elementAt(0), null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setEditCode((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 94:
						if (numberOfParameters == 1)
						{
							metadata.setEditMask((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 95:
						if (numberOfParameters == 1)
						{
							metadata.setEditWord((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 96:
						if (numberOfParameters >= 0 && numberOfParameters < 4)
						{
							strings = new String[numberOfParameters];
							if (numberOfParameters > 0)
							{
								paramStrings.copyInto(strings);
							}
							metadata.setEntryFieldAttributes(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					// The text comes first and the indicator second; with one parameter the
					// indicator is -1.
					case 99:
						if (numberOfParameters == 1)
						{
							metadata.setErrorMessage(ints, -1, (String)paramStrings.elementAt(0));
						}
						else if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(1));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setErrorMessage(ints, number, (String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					// Same two, three or four parameter rule as the record-level case 200, with
					// field error messages.
					case 100:
						if (numberOfParameters == 2)
						{
							metadata.setErrorMessageID(ints, -1, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
						}
						else if (numberOfParameters == 3)
						{
							// third parameter is either a message data field (&name) or an indicator
							firstParam = (String)paramStrings.elementAt(2);
							if (firstParam != null && firstParam.length() > 0 && firstParam.charAt(0) == '&')
							{
								metadata.setErrorMessageID(ints, -1, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), firstParam);
							}
							else
							{
								number = -1;
								try
								{
									number = Integer.parseInt(firstParam);
								}
								catch (Exception e)
								{}
								if (number > 0 && number < 100)
								{
									metadata.addResponseIndicator(number);
								}
								metadata.setErrorMessageID(ints, number, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), null);
							}
						}
						else if (numberOfParameters == 4)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(2));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setErrorMessageID(ints, number, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(3));
						}
						else
						{
							return false;
						}
						break;
					case 102:
						if (numberOfParameters == 1)
						{
							metadata.setCursorProgressionField((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 103:
						if (numberOfParameters == 0)
						{
							metadata.setFloatingPointToFixedDecimal(true);
						}
						else
						{
							return false;
						}
						break;
					// Double precision unless the parameter is '*SINGLE', ignoring case.
					case 104:
						if (numberOfParameters == 1)
						{
							firstParam = (String)paramStrings.elementAt(0);
							boolean doublePrecision = true;
							if ("*SINGLE".equalsIgnoreCase(firstParam))
							{
								doublePrecision = false;
							}
							metadata.setFloatingPointIsDoublePrecision(doublePrecision);
						}
						else
						{
							return false;
						}
						break;
					case 113:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setHelpArea(strings);
						}
						else
						{
							return false;
						}
						break;
					case 114:
						if (numberOfParameters == 0)
						{
							metadata.setHelpBoundary(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 117:
						if (numberOfParameters == 3)
						{
							metadata.setHelpDocument(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					case 118:
						if (numberOfParameters == 0)
						{
							metadata.setHelpExcluded(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 120:
						if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setHelpID(number);
						}
						else
						{
							return false;
						}
						break;
					case 122:
						if (numberOfParameters == 1)
						{
							metadata.setHelpRecord(ints, (String)paramStrings.elementAt(0), null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setHelpRecord(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 129:
						if (numberOfParameters == 1)
						{
							metadata.setHTML((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 131:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							if (number > 0 && number < 100)
							{
								metadata.addResponseIndicator(number);
							}
							metadata.setDescriptiveTextForIndicator(number, (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 139:
						if (numberOfParameters == 0)
						{
							metadata.setCheckValidation(null, new String[] { "LC" });
						}
						else
						{
							return false;
						}
						break;
					case 140:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setMapValues(strings);
						}
						else
						{
							return false;
						}
						break;
					// Any count is accepted: none passes null, otherwise all parameters are
					// passed. Cases 165 and 214 work the same way.
					case 142:
						if (numberOfParameters == 0)
						{
							metadata.setMultipleChoiceField(null);
						}
						else
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setMultipleChoiceField(strings);
						}
						break;
					case 144:
						if (numberOfParameters == 3)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setMenuBarChoice(ints, number, (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2), null);
						}
						else if (numberOfParameters == 4)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setMenuBarChoice(ints, number, (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2), (String)paramStrings.elementAt(3));
						}
						else
						{
							return false;
						}
						break;
					case 146:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setMenuBarSeparator(ints, strings);
						}
						else
						{
							return false;
						}
						break;
					case 151:
						if (numberOfParameters == 3)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setMessageConstant(ints, number, (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					// A single parameter passes three nulls. Two fill the last two slots, and
					// three fill all three in order.
					case 152:
						if (numberOfParameters == 1)
						{
							metadata.setMessageID(ints, null, null, null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setMessageID(ints, null, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else if (numberOfParameters == 3)
						{
							metadata.setMessageID(ints, (String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2));
						}
						else
						{
							return false;
						}
						break;
					case 154:
						if (numberOfParameters == 0)
						{
							metadata.setNoCCSID(true);
						}
						else
						{
							return false;
						}
						break;
					case 157:
						if (numberOfParameters == 0)
						{
							metadata.setOverrideAttribute(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 158:
						if (numberOfParameters == 0)
						{
							metadata.setOverrideData(ints, true);
						}
						else
						{
							return false;
						}
						break;
					// With two parameters, the text is passed with the flag false. With three,
					// '*SPACEB' sets the flag and passes null as the third argument, while any
					// other value is passed as that argument. With four, the third parameter is
					// passed and the flag is true.
					case 164:
						if (numberOfParameters == 2)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setPushButtonFieldChoice(ints, number, (String)paramStrings.elementAt(1), null, false);
						}
						else if (numberOfParameters == 3)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							firstParam = (String)paramStrings.elementAt(2);
							if ("*SPACEB".equalsIgnoreCase(firstParam))
							{
								metadata.setPushButtonFieldChoice(ints, number, (String)paramStrings.elementAt(1), null, true);
							}
							else
							{
								metadata.setPushButtonFieldChoice(ints, number, (String)paramStrings.elementAt(1), firstParam, false);
							}
						}
						else if (numberOfParameters == 4)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setPushButtonFieldChoice(ints, number, (String)paramStrings.elementAt(1), (String)paramStrings.elementAt(2), true);
						}
						else
						{
							return false;
						}
						break;
					case 165:
						if (numberOfParameters == 0)
						{
							metadata.setPushButtonField(null);
						}
						else
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setPushButtonField(strings);
						}
						break;
					case 168:
						if (numberOfParameters == 0)
						{
							metadata.setPutRetain(ints, true);
						}
						else
						{
							return false;
						}
						break;
					case 169:
						if (numberOfParameters == 2)
						{
							metadata.setRange((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 183:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileChoiceControl(null, null);
						}
						else if (numberOfParameters == 1)
						{
							metadata.setSubfileChoiceControl((String)paramStrings.elementAt(0), null);
						}
						else if (numberOfParameters == 2)
						{
							metadata.setSubfileChoiceControl((String)paramStrings.elementAt(0), (String)paramStrings.elementAt(1));
						}
						else
						{
							return false;
						}
						break;
					case 185:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileCursorProgression(true);
						}
						else
						{
							return false;
						}
						break;
					case 201:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileMessageKey(true);
						}
						else
						{
							return false;
						}
						break;
					// With no parameter, 10 is passed; a parameter that does not parse gives -1.
					case 205:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileProgramMessageQueue(10);
						}
						else if (numberOfParameters == 1)
						{
							number = -1;
							try
							{
								number = Integer.parseInt((String)paramStrings.elementAt(0));
							}
							catch (Exception e)
							{}
							metadata.setSubfileProgramMessageQueue(number);
						}
						else
						{
							return false;
						}
						break;
					// No parameter gives (false, false). One gives (false, true) for '*TOP' and
					// (true, false) otherwise. Two give (true, true), whatever they are.
					case 206:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileRecordNumber(false, false);
						}
						else if (numberOfParameters == 1)
						{
							if ("*TOP".equalsIgnoreCase((String)paramStrings.elementAt(0)))
							{
								metadata.setSubfileRecordNumber(false, true);
							}
							else
							{
								metadata.setSubfileRecordNumber(true, false);
							}
						}
						else if (numberOfParameters == 2)
						{
							metadata.setSubfileRecordNumber(true, true);
						}
						else
						{
							return false;
						}
						break;
					case 208:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileRollValue(true);
						}
						else
						{
							return false;
						}
						break;
					case 210:
						if (numberOfParameters == 0)
						{
							metadata.setSubfileScroll(true);
						}
						else
						{
							return false;
						}
						break;
					case 214:
						if (numberOfParameters == 0)
						{
							metadata.setSingleChoiceSelectionField(null);
						}
						else
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setSingleChoiceSelectionField(strings);
						}
						break;
					case 215:
						if (numberOfParameters == 0)
						{
							metadata.setSystemName(true);
						}
						else
						{
							return false;
						}
						break;
					case 216:
						if (numberOfParameters == 1)
						{
							metadata.setTextDescription((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 217:
						if (numberOfParameters == 0)
						{
							metadata.setTime(true);
						}
						else
						{
							return false;
						}
						break;
					case 218:
						if (numberOfParameters == 1)
						{
							metadata.setTimeFormat((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 219:
						if (numberOfParameters == 1)
						{
							metadata.setTimeSeparator((String)paramStrings.elementAt(0));
						}
						else
						{
							return false;
						}
						break;
					case 221:
						if (numberOfParameters == 0)
						{
							metadata.setUser(true);
						}
						else
						{
							return false;
						}
						break;
					case 225:
						if (numberOfParameters == 0)
						{
							metadata.setValidateNumeric(true);
						}
						else
						{
							return false;
						}
						break;
					case 226:
						if (numberOfParameters > 0)
						{
							strings = new String[numberOfParameters];
							paramStrings.copyInto(strings);
							metadata.setValues(strings);
						}
						else
						{
							return false;
						}
						break;
					case 231:
						if (numberOfParameters == 0)
						{
							metadata.setWordWrap(true);
						}
						else
						{
							return false;
						}
						break;
					default:
						break;
				}
			}
		}
		// Every statement was either applied or skipped as an unknown keyword.
		return true;
	}
}

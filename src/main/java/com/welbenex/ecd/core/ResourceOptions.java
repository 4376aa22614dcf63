/*
 * Reads layered .properties files that describe option categories and options, builds sorted
 * category and option arrays from their keys, and answers per-option queries for type,
 * descriptions, default, initial value, value list, mutex list, enablement and grouping.
 * Subclasses supply the options directory, the base filename and a type prefix. The constructor
 * reads the files, so those abstract getters run before any subclass field initializer. Stored
 * option values live as Eclipse persistent resource properties or launch configuration attributes
 * under keys of the form <type>.<category>.<option>.value, and a per-resource use_global flag can
 * redirect reads to the project. getParameters walks the sorted options, expands each stored value
 * into its parameter description with escape substitution, and builds a command-line string that
 * getParameterArrayFromParameterString can split back into arguments.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Abstract base whose state is the merged description Properties plus two arrays built from them
 * once, in the constructor: categories and, in the same order, each category's option names.
 */
public abstract class ResourceOptions {
	/**
	 * Prefix used in the debug messages written by getParameter.
	 */
	public static final String PGM = "ResourceOptions";

	// Option telling a resource to use the global (project) settings.
	public static final String USE_GLOBAL_SETTING = "use_global";

	// Additional parameters option.
	public static final String ADDITIONAL_PARAMS = "additional";

	// Option types (prefix).
	// These are used in the .properties description file.
	public static final String TYPE_PREFIX_LIMITED = "LIMITED";
	/**
	 * A type string in the description file is either a bare type such as "TEXT" or a prefix, one
	 * space and a type, such as "REPEATABLE FILENAME"; isOptionOfPrefixType compares only the part
	 * before the first space.
	 */
	public static final String TYPE_PREFIX_REPEATABLE = "REPEATABLE";
	/**
	 * getParameters treats both REPEATABLE and LIMITED_REPEATABLE options as multi-valued and
	 * emits one parameter per comma-separated value. The comparison uses the whole prefix word, so
	 * "LIMITED" does not match "LIMITED_REPEATABLE TEXT".
	 */
	public static final String TYPE_PREFIX_LIMITED_REPEATABLE = "LIMITED_REPEATABLE";

	// Option types.
	// These are used in the .properties description file.
	public static final String TYPE_BOOLEAN = "BOOLEAN";
	public static final String TYPE_INTEGER = "INTEGER";
	public static final String TYPE_REAL = "REAL";
	public static final String TYPE_TEXT = "TEXT";
	public static final String TYPE_FILENAME = "FILENAME";
	public static final String TYPE_DIRECTORY = "DIRECTORY";
	public static final String TYPE_PATH = "PATH";
	public static final String TYPE_FONTNAME = "FONTNAME";
	public static final String TYPE_FONT = "FONT";
	/**
	 * Options of this type are dropped while the option lists are built, so they never reach
	 * getOptions or getParameters.
	 */
	public static final String TYPE_COMMAND = "COMMAND";

	// Property types.
	protected static final String PROPERTY_TYPE = "type";
	/**
	 * Each suffix ends a description key, either category.<suffix> or category.option.<suffix>. A
	 * category is discovered from its short_desc key and an option from its type key; group
	 * metadata uses group.<name>.<suffix>.
	 */
	protected static final String PROPERTY_SHORT_DESC = "short_desc";
	protected static final String PROPERTY_LONG_DESC = "long_desc";
	protected static final String PROPERTY_DEFAULT_VALUE = "default_value";
	protected static final String PROPERTY_INITIAL_VALUE = "initial_value";
	protected static final String PROPERTY_VALUE_LIST = "value_list";
	protected static final String PROPERTY_MUTEX_LIST = "mutex_list";
	protected static final String PROPERTY_ENABLE = "enable";
	protected static final String PROPERTY_PARAM_DESC = "parameter_desc";
	protected static final String PROPERTY_SCOPE = "scope";
	protected static final String PROPERTY_GROUP = "group";
	/**
	 * The value is parsed as a number for sorting. A missing or unparsable order sorts as 65535,
	 * which in practice puts the entry last.
	 */
	protected static final String PROPERTY_ORDER = "order";
	/**
	 * The full stored key is <resource option type>.<category>.<option>.value, as built in
	 * getOptionValue, getParameters and copySettings.
	 */
	public static final  String PROPERTY_VALUE = "value"; // Not used in options file, but maintained in the persistent property file.

	// Group types.
	protected static final String GROUP_TYPE_PREFIX = "MUTEX";
	public static final String GROUP_TYPE_PANEL = "PANEL";
	public static final String GROUP_TYPE_TAB = "TAB";

	// Scope Types.
	public static final String SCOPE_TYPE_LOCAL = "LOCAL";
	public static final String SCOPE_TYPE_GLOBAL = "GLOBAL";

	// String array value representing a NULL value for an attribute.
	public static final String NULL_VALUE = "__NULL_VALUE"; // Must be all caps!.

	// Escape value.
	public static final String ESC_VALUE = "@";

	// Escape values that get translated to the local workbench eclipse directories.
	public static final String ESC_LISTING_DIR = "%LISTDIR%"; // Assume LISTINGS is all upper case.
	/**
	 * The escape tokens are matched case-insensitively, because getParameterDesc upper-cases the
	 * text before it searches it; that only works if the constants themselves are upper case.
	 * getEclipseEnv strips the two % signs to form environment variable names, so "%COPYLIB%"
	 * becomes COPYLIB.
	 */
	public static final String ESC_COPYLIB_DIR = "%COPYLIB%"; // Assume COPYLIB is all upper case.
	public static final String ESC_RESOURCES_DIR = "%RESRC%"; // Assume RESOURCES is all upper case.
	public static final String ESC_CBLSRC_DIR = "%CBLSRC%"; // Assume CBLSRC is all upper case.
	public static final String ESC_JAVASRC_DIR = "%JAVASRC%"; // Assume JAVASRC is all upper case.
	public static final String ESC_INTERMEDIATE_DIR = "%INTR%"; // Assume INTR is all upper case.
	public static final String ESC_PROJECT_DIR = "%PROJ%"; // Assume PROJ is all upper case.
	public static final String ESC_WORKSPACE_DIR = "%WORKSPACE_LOC%"; // Assume WORKSPACE_LOC is all upper case.
	public static final String ESC_WORK_DIR = "%WRKDIR%"; // Assume WRKDIR is all upper case.
	public static final String ESC_QUOTE = "%QUOTE%"; // Assume QUOTE is all upper case (used for path names that contain spaces).
	/**
	 * This token cannot be mistaken for %COPYLIB%, because here the closing % follows the S.
	 * Replacing %COPYLIB% first therefore leaves %COPYLIBS% intact, and the same holds for %RESRC%
	 * and %RESRCS%.
	 */
	public static final String ESC_COPYLIB_DIRS = "%COPYLIBS%"; // Assume COPYLIBS is all upper case (used for multi directory switches).
	public static final String ESC_RESOURCES_DIRS = "%RESRCS%"; // Assume RESOURCES is all upper case (used for multi directory switches).

	/**
	 * Static, and assigned by every constructor. convertNewLines reads it when inserting
	 * separators, so that method depends on an instance having been created.
	 */
	protected static String lineSep = null;

	/**
	 * The merged result of the default, language and region description files; stays null when the
	 * options directory is missing or none of the files exist.
	 */
	protected Properties properties;

	//// Categories.
	protected String[] resourceOptionCategories;

	//// Options per category.
	protected String[][] resourceOptions;

	/**
	 * Called from the constructor through initOptionSettings; it must not depend on fields that
	 * the subclass initializes itself, because those are still unset at that point.
	 */
	protected abstract String getOptionsLocation();
	/**
	 * Base name without extension; locale suffixes and ".properties" are appended to it in
	 * getOptionsProperties(File).
	 */
	protected abstract String getOptionsFilename();
	/**
	 * Leading segment of every persisted key, so that different option sets stored on the same
	 * resource do not collide.
	 */
	public abstract String getResourceOptionType();

	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public ResourceOptions ()
	{
		// System.getProperty can throw a SecurityException; in that case, or when the property is
		// absent, "\n" is used instead.
		try {lineSep = System.getProperty("line.separator");} catch (Exception e) {}
		if ( lineSep == null )
			lineSep = "\n";
		// Loads and indexes the description files right away, so every getter works on the state
		// fixed at construction.
		initOptionSettings();
	}

	/**
	 * Files are layered into one Properties object, later files overriding earlier ones key by
	 * key. For base name "opts", language "en" and region "US" the files are opts.properties,
	 * opts_en.properties and opts_en_US.properties. If user.region is unset, the third name
	 * becomes opts_en_null.properties.
	 */
	private Properties getOptionsProperties(File defaultOptionsDir)
	{
		String language = System.getProperty("user.language");
		String region = System.getProperty("user.region");
		Properties properties = null;

		String filename = getOptionsFilename();

		// Get default properties. These will be replaced by properties
		// higher up if they exist. Those can likewise be overridden.
		File defaultPropertiesFile = 
				new File(defaultOptionsDir,filename + ".properties");
		// properties stays null until the first existing file, and loadOptionsProperties creates
		// the object at that point. A missing default file therefore still lets a language or
		// region file start the set.
		if ( defaultPropertiesFile.exists() )
			properties = loadOptionsProperties(properties,defaultPropertiesFile);

		// Override with the current language.
		File languagePropertiesFile = 
				new File(defaultOptionsDir,filename + "_" + language + ".properties");
		if ( languagePropertiesFile.exists() )
			properties = loadOptionsProperties(properties,languagePropertiesFile);

		// Override with the current region.
		File regionPropertiesFile = 
				new File(defaultOptionsDir,filename + "_" + language + "_" + region + ".properties");
		if ( regionPropertiesFile.exists() )
			properties = loadOptionsProperties(properties,regionPropertiesFile);

		// Null when none of the three files exist.
		return properties;
	}

	protected Properties getOptionsProperties()
	{
		return properties;
	}

	/**
	 * Every description string, descriptions included, passes through here, so a literal "::" or
	 * "//" in any value is rewritten to the platform path or file separator. A missing key or a
	 * missing Properties object both yield null.
	 */
	private String getOptionsProperty(String propertyName)
	{
		Properties optionsProperties = getOptionsProperties();
		if ( optionsProperties == null )
			return null;

		String value = (String)optionsProperties.get(propertyName);
		if ( value == null )
			return null;

		// Example on Windows: "a//b::c//d" becomes "a//b;c//d" after the first step and "a\b;c\d"
		// after the second.
		return convertFileSeparators(convertPathSeparators(value));
	}

	/**
	 * Merges one file into the given Properties, creating it if null. A read failure is logged and
	 * whatever was loaded before is returned, which may still be null.
	 */
	private static Properties loadOptionsProperties(Properties optionsProperties, File optionsFile)
	{
		FileInputStream optionsFileStream = null;

		try {
			optionsFileStream = new FileInputStream(optionsFile);
			// Created only after the stream opens, so a file that cannot be opened does not turn a
			// null result into an empty object.
			if ( optionsProperties == null )
				optionsProperties = new Properties();
			optionsProperties.load(optionsFileStream);
		}
		catch(Exception e) {
			CobolCore.log(e);
		}finally {
			try {
				if ( optionsFileStream != null )
					optionsFileStream.close();
			}catch (IOException e) {}
		}
		// A failed load can leave keys from earlier files plus any keys read from this file before
		// the error.
		return optionsProperties;
	}

	// Replace all occurrences of \n with the line separator currently applicable to the system we're running on.
	public static String convertNewLines(String s) {
		// Replaces actual newline characters, which Properties.load produces from \n escapes in
		// the file. With lineSep "\r\n", "a\nb" becomes "a\r\nb"; null stays null.
		if ( s == null )
			return null;
		int index = 0;
		for ( ; ; ) {
			index = s.indexOf('\n',index);
			if ( index < 0 )
				break;
			if ( index + 1 == s.length() ) {
				s =
						s.substring(0, index) +
						lineSep;
				break;
			}
			s =
					s.substring(0, index) +
					lineSep +
					s.substring(index+1);
			// The scan jumps past the inserted separator. When lineSep is "\r\n", its own \n would
			// otherwise be found again on every pass and the loop would never end.
			index += lineSep.length();
		}
		return s;
	}

	// Replace all occurrences of // with the file separator currently applicable to the system we're running on.
	public static String convertFileSeparators(String s) {
		// Collapses each "//" pair into File.separator. Example on Windows: "a//b//c" becomes
		// "a\b//c" and then "a\b\c".
		if ( s == null )
			return null;
		int index = 0;
		for ( ; ; ) {
			index = s.indexOf("//",index);
			if ( index < 0 )
				break;
			if ( index + 2 == s.length() ) {
				s =
						s.substring(0, index) +
						File.separator;
				break;
			}
			s =
					s.substring(0, index) +
					File.separator +
					s.substring(index+2);
			// Resumes two characters past the start of the match. In "a/b//c" on Unix the second
			// pair starts at 3, so after "a//b//c" yields "a/b//c" the search from 3 still finds
			// it.
			index += 2;
		}
		return s;
	}

	// Replace all occurrences of :: with the path separator currently applicable to the system we're running on.
	public static String convertPathSeparators(String s) {
		// Collapses each "::" pair into File.pathSeparator. For example, "x::y" becomes "x:y" on
		// Unix and "x;y" on Windows.
		if ( s == null )
			return null;
		int index = 0;
		for ( ; ; ) {
			index = s.indexOf("::",index);
			if ( index < 0 )
				break;
			if ( index + 2 == s.length() ) {
				s =
						s.substring(0, index) +
						File.pathSeparator;
				break;
			}
			s =
					s.substring(0, index) +
					File.pathSeparator +
					s.substring(index+2);
			// Same resume rule as convertFileSeparators: the next search starts two characters
			// past the start of the replaced pair.
			index += 2;
		}
		return s;
	}

	/**
	 * When the location is not an existing directory, or no description file is found, properties
	 * and both arrays stay null. getCategories then returns null, and every caller that checks for
	 * it does nothing.
	 */
	private void initOptionSettings() {

		String optionsLocation = getOptionsLocation();
		File optionsDir = new File(optionsLocation);
		// File.isDirectory is false for a missing path, so a bad location is not an error here.
		if ( optionsDir.isDirectory() ) {
			properties = getOptionsProperties(optionsDir);
			if ( properties != null )
				initCategoriesAndOptions();
		}
	}

	/**
	 * Bubble sort of the categories by their order property. It swaps options[k] together with
	 * categories[k] so each option row stays aligned with its category. options must be at least
	 * as long as categories, which initCategoriesAndOptions ensures.
	 */
	private final void sortByOrder(String[] categories, String[][] options) {
		if ( categories == null )
			return;
		String cat1, cat2;
		String order1Str, order2Str;
		int order1, order2;
		String[] tmpOptions;
		// A swap happens only when the left order is strictly greater, so categories with equal or
		// missing orders keep the order in which the Properties keys were enumerated.
		for ( int j = categories.length - 1; j >= 0; j-- ) {
			for ( int k = 0; k < j; k++ ) {
				cat1 = categories[k];
				cat2 = categories[k+1];
				order1Str = getCategoryOrder(cat1);
				order2Str = getCategoryOrder(cat2);
				// Example: orders "2", missing and "1" sort to 1, 2 and then the missing one,
				// which ranks as 65535.
				if ( order1Str == null )
					order1 = 65535;
				else {
					try { order1 = Integer.valueOf(order1Str);}
					catch (Exception e ) {
						order1 = 65535;
					}
				}
				if ( order2Str == null )
					order2 = 65535;
				else {
					try { order2 = Integer.valueOf(order2Str);}
					catch (Exception e ) {
						order2 = 65535;
					}
				}
				// Equal orders do not swap, which keeps the sort stable.
				if ( order1 <= order2 )
					continue;
				// Swap categories and options.
				categories[k] = cat2;
				categories[k+1] = cat1;
				tmpOptions = options[k];
				options[k] = options[k+1];
				options[k+1] = tmpOptions;
			}
		}
	}

	/**
	 * Sorts one category's options in place, using a float key. An option with a group takes the
	 * key "<group order>.<option order>", so grouped options cluster by group order. Example:
	 * group order 3 with option order 2 gives 3.2, and an ungrouped option with order 5 gives 5.0.
	 */
	private final String[] sortByOrder(String category, String[] options) {
		if ( options == null )
			return null;
		String option1, option2;
		String order1Str, order2Str;
		float order1, order2;
		String optionGroup;
		for ( int j = options.length - 1; j >= 0; j-- ) {
			for ( int k = 0; k < j; k++ ) {
				option1 = options[k];
				option2 = options[k+1];

				// If the group has no order or the option has no order, the string becomes
				// "null.2" or "3.null". Float.valueOf rejects it, and the option then ranks as
				// 65535.
				optionGroup = getOptionGroup(category,option1);
				if ( optionGroup == null )
					order1Str = getOptionOrder(category,option1);
				else
					order1Str = getGroupOrder(optionGroup) + "." + getOptionOrder(category,option1);
				optionGroup = getOptionGroup(category,option2);
				if ( optionGroup == null )
					order2Str = getOptionOrder(category,option2);
				else
					order2Str = getGroupOrder(optionGroup) + "." + getOptionOrder(category,option2);

				// The decimal reading means that within group 3, option order 10 ("3.10" = 3.1)
				// sorts before option order 2 ("3.2").
				if ( order1Str == null )
					order1 = 65535.0F;
				else {
					try { order1 = Float.valueOf(order1Str);}
					catch (Exception e ) {
						order1 = 65535.0F;
					}
				}
				if ( order2Str == null )
					order2 = 65535.0F;
				else {
					try { order2 = Float.valueOf(order2Str);}
					catch (Exception e ) {
						order2 = 65535.0F;
					}
				}
				// Strictly-greater swaps only, so options with equal keys keep their discovery
				// order.
				if ( order1 <= order2 )
					continue;
				// Swap options.
				options[k] = option2;
				options[k+1] = option1;
			}
		}
		return options;
	}

	/**
	 * In-place ascending bubble sort using String.compareTo. It is case-sensitive, so "B" sorts
	 * before "a". The same array is returned.
	 */
	private final static String[] sort(String[] values) {
		if ( values == null )
			return null;
		String string1, string2;
		for ( int j = values.length - 1; j >= 0; j-- ) {
			for ( int k = 0; k < j; k++ ) {
				string1 = values[k];
				string2 = values[k+1];
				if ( string1.compareTo(string2) <= 0 )
					continue;
				values[k] = string2;
				values[k+1] = string1;
			}
		}
		return values;
	}

	/**
	 * Shorthand that neither sorts nor upper-cases.
	 */
	public static String[] getStringArrayFromValue(String value) {
		return getStringArrayFromValue(value,false,false);
	}

	/**
	 * Splits on commas and trims each piece. StringTokenizer yields no token between adjacent
	 * commas, so "a,,b" gives ["a","b"], while "a, ,b" gives ["a","","b"]. With both flags set, "
	 * b , a" gives ["A","B"].
	 */
	public static String[] getStringArrayFromValue(String value, boolean sorted, boolean uppercased) {
		if ( value == null )
			return null;
		Vector<String> v = new Vector<String>();
		StringTokenizer st = new StringTokenizer(value,",");
		String s;

		while ( st.hasMoreTokens() ) {
			s = st.nextToken().trim(); // Remove leading and trailing spaces.
			if ( uppercased )
				s = s.toUpperCase();
			v.addElement(s);
		}
		int numElements = v.size();
		// Null comes back both for null input and for a string made only of commas, or for an
		// empty one.
		if ( numElements == 0 )
			return null;
		String[] strs = new String[numElements];
		v.copyInto(strs);

		if ( sorted )
			strs = sort(strs);

		return strs;
	}

	/**
	 * Joins with ", ". getStringArrayFromValue trims the pieces again, so the two round-trip. An
	 * empty array gives "" rather than null.
	 */
	public static String getValueFromStringArray(String[] strs) {
		if ( strs == null )
			return null;
		int numElements = strs.length;
		StringBuffer stringbuf = new StringBuffer();

		for ( int j = 0; j < numElements; j++ ) {
			if ( j > 0 )
				stringbuf.append(", ");
			stringbuf.append(strs[j]);
		}

		return stringbuf.toString();
	}

	/**
	 * Splits on the platform path separator and trims each entry. For example, "/a : /b" on Unix
	 * gives ["/a","/b"]. Empty input gives null.
	 */
	public static String[] getPathEntriesFromValue(String value) {
		if ( value == null )
			return null;
		Vector<String> v = new Vector<String>();
		// Empty entries vanish here because the tokenizer skips adjacent separators.
		StringTokenizer st = new StringTokenizer(value,File.pathSeparator);
		String s;

		while ( st.hasMoreTokens() ) {
			s = st.nextToken().trim(); // Remove leading and trailing spaces.
			v.addElement(s);
		}
		int numElements = v.size();
		if ( numElements == 0 )
			return null;
		String[] strs = new String[numElements];
		v.copyInto(strs);

		return strs;
	}

	/**
	 * Returns true for every string, so any enable value other than "false" or "true" still
	 * enables the category or option.
	 */
	private static boolean isInVersionRange(String versionStr) {

		return true;
	}

	/**
	 * Scans every description key, lower-cased, to discover categories and options. A key with one
	 * period that ends in ".short_desc" declares a category. A key with two or more periods that
	 * ends in ".type" declares an option: "Compile.Debug.type" yields category "compile" and
	 * option "debug".
	 */
	private void initCategoriesAndOptions()
	{
		String str;
		int index, index1;

		// Reset first, so a load that finds no categories leaves both arrays null rather than
		// stale.
		resourceOptionCategories = null;
		resourceOptions = null;

		Vector<String> categories = new Vector<String>();
		String category;
		Vector<String> options = null;
		String option;
		Vector<Vector<String>> categoryOptions = new Vector<Vector<String>>();
		int categoryIndex;
		// Built once so the one-period branch can test it without concatenating on every key.
		final String shortDescSuffix = "." + PROPERTY_SHORT_DESC;

		//// Enumerate the keys.
		Enumeration<?> enu = properties.propertyNames();

		/// Gather all the resource option categories and the resource options for each category.
		while ( enu.hasMoreElements() ) {
			str = (String)enu.nextElement();
			// Names are lower-cased here. Later lookups build keys from these names and Properties
			// keys are case-sensitive, so the description files must spell category and option
			// names in lower case for their other properties to be found.
			str = str.toLowerCase();
			try {

				// Find the first period.
				index = str.indexOf('.');
				if ( index < 0 )
					continue; // no period.

				// Find the second period.
				index1 = str.indexOf('.',index+1);
				// Exactly one period: only a short_desc key declares a category here; other
				// category-level keys such as order or enable are read later by name.
				if ( index1 < 0 ) {
					if ( ! str.endsWith(shortDescSuffix) )
						continue;
					category = str.substring(0, index);
					if ( ! isCategoryEnabled(category) )
						continue;
					// Keys come in no particular order, and an option's type key may already have
					// added the category, so duplicates are ignored.
					if ( categories.contains(category) )
						continue;
					categories.addElement(category);
					continue;
				}

				if ( ! str.endsWith(".type") )
					continue;

				// Only the first two segments are used. "a.b.c.type" registers option "b" in
				// category "a".
				category = str.substring(0, index);

				// The "group" category is a dummy grouping to hold common
				// mutually exclusive options to be sorted by group.
				if ( "group".equalsIgnoreCase(category) )
					continue;

				if ( ! isCategoryEnabled(category) )
					continue;
				// The category may appear first through one of its options, before its short_desc
				// key has been seen.
				categoryIndex = categories.indexOf(category);
				if ( categoryIndex < 0 ) {
					categoryIndex = categories.size();
					categories.addElement(category);
				}

				// categoryOptions is indexed like categories. setSize pads it with nulls so the
				// slot exists; for example, category index 3 with size 1 grows it to 4, with slots
				// 1 to 3 null.
				if ( categoryIndex >= categoryOptions.size() )
					categoryOptions.setSize(categoryIndex+1);
				options = (Vector<String>)categoryOptions.elementAt(categoryIndex);
				if ( options == null ) {
					options = new Vector<String>();
					categoryOptions.setElementAt(options,categoryIndex);
				}
				// The option name is the text between the first and second periods.
				option = str.substring(index+1,index1);
				if ( ! isOptionEnabled(category,option) )
					continue;

				// The enabled check and the COMMAND check both use the lower-cased names, so their
				// keys must be lower case as well.
				if ( isOptionOfType(category,option,ResourceOptions.TYPE_COMMAND) )
					continue; // skip this command type.

				options.addElement(option);

			}catch (Exception e) {}
		}

		/// Transfer the category names into the resourceOptionCategories array;
		int numCategories = categories.size();
		// No categories: both arrays stay null.
		if ( numCategories == 0 )
			return; // no categories.
		resourceOptionCategories = new String[numCategories];
		categories.copyInto(resourceOptionCategories);

		/// Transfer the options for each category into the resourceOptions array;
		resourceOptions = new String[numCategories][];
		// Categories found only through short_desc keys may lie past the end of categoryOptions,
		// where elementAt throws. Every later category also has no options, so the outer catch
		// ending the loop loses nothing; their rows stay null.
		try {
			for ( int j = 0; j < numCategories; j++ ) {
				// A null or empty option list leaves resourceOptions[j] null, and getOptions
				// returns null for that category.
				options = (Vector<String>)categoryOptions.elementAt(j);
				if ( options != null ) {
					int numOptions = options.size();
					if ( numOptions == 0 )
						continue; // No options for the category.
					resourceOptions[j] = new String[numOptions];
					options.copyInto(resourceOptions[j]);
					// Sort the options for this category.
					try { resourceOptions[j] = sortByOrder(resourceOptionCategories[j],resourceOptions[j]);}
					catch (Exception e ) {}
				}
			}
		}catch (Exception e) {}

		// Sort the categories and options.
		sortByOrder(resourceOptionCategories,resourceOptions);

	}

	/**
	 * Case-insensitive linear search; -1 for a null name, no categories or no match.
	 */
	private int getCategoryIndex(String category) {
		String[] categories = getCategories();
		if ( category == null || categories == null )
			return -1;
		int numCategories = categories.length;
		for ( int j = 0; j < numCategories; j++ ) {
			if ( category.equalsIgnoreCase(categories[j]) ) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * An out-of-range index or missing categories yield null. Every index-based overload passes
	 * through here and getOption, so a bad index builds keys such as "null.null.type" that
	 * normally match nothing.
	 */
	public String getCategory(int index)
	{
		String category = null;
		try { category = resourceOptionCategories[index];}
		catch (Exception e) {}
		return category;
	}

	public String[] getCategories()
	{
		return resourceOptionCategories;
	}

	/**
	 * Returns an empty array, never null, when there are no categories.
	 */
	public String[] getCategoryShortDescriptions() {
		String[] categories = getCategories();
		int numElements = 0;
		if ( categories != null )
			numElements = categories.length;
		String[] descriptions = new String[numElements];
		for ( int j = 0; j < numElements; j++ )
			descriptions[j] = getCategoryShortDescription(categories[j]);
		return descriptions;
	}

	public String getCategoryShortDescription(String category)
	{
		return getOptionsProperty(category + "."
				+ ResourceOptions.PROPERTY_SHORT_DESC);
	}

	public String getCategoryLongDescription(int index)
	{
		String category = getCategory(index);

		return getCategoryLongDescription(category);
	}

	/**
	 * Newlines are converted to the platform separator for display; short descriptions are not.
	 */
	public String getCategoryLongDescription(String category)
	{
		String str = getOptionsProperty(category + "."
				+ ResourceOptions.PROPERTY_LONG_DESC);
		return convertNewLines(str);
	}

	public boolean isCategoryEnabled(int index)
	{
		String category = getCategory(index);

		return isCategoryEnabled(category);
	}

	/**
	 * No enable key means enabled; "true" or "false" are taken case-insensitively. Any other text
	 * goes to isInVersionRange. Called during loading too, when it reads only the Properties.
	 */
	public boolean isCategoryEnabled(String category)
	{
		String detailsStr = getOptionsProperty(category + "."
				+ ResourceOptions.PROPERTY_ENABLE);

		if ( detailsStr == null )
			return true;

		if ( "false".equalsIgnoreCase(detailsStr) )
			return false;
		if ( "true".equalsIgnoreCase(detailsStr) )
			return true;

		// Must be a version range - Enable tab if in range.
		return isInVersionRange(detailsStr);
	}

	public String getCategoryOrder(String category)
	{
		return getOptionsProperty(category + "."
				+ ResourceOptions.PROPERTY_ORDER);
	}

	/**
	 * The row is null for a category without options. Callers such as getParameters and
	 * copySettings skip such rows.
	 */
	public String[] getOptions(int index)
	{
		String[] options = null;

		if ( index < 0 || index >= resourceOptions.length )
			return null;

		options = resourceOptions[index];
		return options;

	}

	/**
	 * The name matches case-insensitively; an unknown name returns null.
	 */
	public String[] getOptions(String category)
	{
		int index = getCategoryIndex(category);

		if ( index < 0 )
			return null;

		return resourceOptions[index];
	}

	public String getOption(String category,int optionIndex) {
		String[] options = getOptions(category);

		if ( options == null )
			return null;

		if ( optionIndex < 0 || optionIndex >= options.length )
			return null;

		return options[optionIndex];
	}

	public String getOption(int categoryIndex,int optionIndex) {
		String[] options = getOptions(categoryIndex);

		if ( options == null )
			return null;

		if ( optionIndex < 0 || optionIndex >= options.length )
			return null;

		return options[optionIndex];
	}

	/**
	 * Example: for "LIMITED_REPEATABLE TEXT", the prefix "limited_repeatable" matches and "TEXT"
	 * does not. A bare type such as "BOOLEAN" has no prefix and always returns false. A null type
	 * matches only a null prefix.
	 */
	public static boolean isOptionOfPrefixType(String optionType, String type) {
		// The option type is of the form:
		//		<option type> <limited options>
		if ( optionType == null )
			return type == null ? true : false;
		int index = optionType.indexOf(' ');
		if ( index < 0 ) // No prefix - just the type.
			return false;
		return optionType.substring(0, index).equalsIgnoreCase(type);
	}

	/**
	 * The category and option names resolved from the indexes go to the three-String overload,
	 * which looks up the stored type.
	 */
	public boolean isOptionOfPrefixType(int categoryIndex,int optionIndex, String prefixType)
	{
		return isOptionOfPrefixType(getCategory(categoryIndex),getOption(categoryIndex,optionIndex),prefixType);
	}

	public boolean isOptionOfPrefixType(String category,int optionIndex, String prefixType)
	{
		return isOptionOfPrefixType(category,getOption(category,optionIndex),prefixType);
	}

	public boolean isOptionOfPrefixType(String category,String option, String prefixType)
	{
		String type = getOptionType(category,option);
		if ( type == null )
			return false;
		return isOptionOfPrefixType(type,prefixType);
	}

	/**
	 * Example: "REPEATABLE FILENAME" is of type FILENAME, and a bare "BOOLEAN" is of type BOOLEAN.
	 * Everything after the first space is compared as one string, case-insensitively.
	 */
	public static boolean isOptionOfType(String optionType, String type) {
		// The option type is of the form:
		//		<prefix Type option> <option type>
		// or it just a <option type>
		if ( optionType == null )
			return type == null ? true : false;
		int index = optionType.indexOf(' ');
		if ( index < 0 ) // No prefix - just the type.
			return optionType.equalsIgnoreCase(type);
		return optionType.substring(index+1).equalsIgnoreCase(type);
	}

	public boolean isOptionOfType(int categoryIndex,int optionIndex, String comparitorType)
	{
		return isOptionOfType(getCategory(categoryIndex),getOption(categoryIndex,optionIndex),comparitorType);
	}

	public boolean isOptionOfType(String category,int optionIndex, String comparitorType)
	{
		return isOptionOfType(category,getOption(category,optionIndex),comparitorType);
	}

	public boolean isOptionOfType(String category,String option, String comparitorType)
	{
		String type = getOptionType(category,option);
		if ( type == null )
			return false;
		return isOptionOfType(type,comparitorType);
	}

	/**
	 * Each entry lines up with getOptions(categoryIndex); a category without options gives an
	 * empty array.
	 */
	public String[] getOptionTypes(int categoryIndex)
	{
		String[] options = getOptions(categoryIndex);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] types = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			types[j] = getOptionType(categoryIndex,j);
		return types;
	}

	public String[] getOptionTypes(String category)
	{
		String[] options = getOptions(category);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] types = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			types[j] = getOptionType(category,j);
		return types;
	}

	public String getOptionType(int categoryIndex, int optionIndex)
	{
		return getOptionType(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionType(String category, int optionIndex)
	{
		return getOptionType(category,getOption(category,optionIndex));
	}

	/**
	 * The type is upper-cased so the prefix and type tests, and callers comparing against the
	 * TYPE_ constants, work whatever the file's case.
	 */
	public String getOptionType(String category, String option)
	{
		String type = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_TYPE);
		if ( type == null )
			return null;
		return type.toUpperCase();
	}

	public String[] getOptionShortDescriptions(int categoryIndex)
	{
		String[] options = getOptions(categoryIndex);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] descriptions = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			descriptions[j] = getOptionShortDescription(categoryIndex,j);
		return descriptions;
	}

	public String[] getOptionShortDescriptions(String category)
	{
		String[] options = getOptions(category);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] descriptions = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			descriptions[j] = getOptionShortDescription(category,j);
		return descriptions;
	}

	public String getOptionShortDescription(int categoryIndex,int optionIndex)
	{
		return getOptionShortDescription(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionShortDescription(String category,int optionIndex)
	{
		return getOptionShortDescription(category,getOption(category,optionIndex));
	}

	public String getOptionShortDescription(String category,String option)
	{
		return getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_SHORT_DESC);
	}

	public String[] getOptionLongDescriptions(int categoryIndex)
	{
		String[] options = getOptions(categoryIndex);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] descriptions = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			descriptions[j] = getOptionLongDescription(categoryIndex,j);
		return descriptions;
	}

	public String[] getOptionLongDescriptions(String category)
	{
		String[] options = getOptions(category);
		int numOptions = 0;
		if ( options != null )
			numOptions = options.length;
		String[] descriptions = new String[numOptions];
		for ( int j = 0; j < numOptions; j++ )
			descriptions[j] = getOptionLongDescription(category,j);
		return descriptions;
	}

	public String getOptionLongDescription(int categoryIndex,int optionIndex)
	{
		return getOptionLongDescription(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionLongDescription(String category,int optionIndex)
	{
		return getOptionLongDescription(category,getOption(category,optionIndex));
	}

	public String getOptionLongDescription(String category,String option)
	{
		String str = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_LONG_DESC);
		return convertNewLines(str);
	}

	public String getOptionDefaultValue(int categoryIndex,int optionIndex)
	{
		return getOptionDefaultValue(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionDefaultValue(String category,int optionIndex)
	{
		return getOptionDefaultValue(category,getOption(category,optionIndex));
	}

	public String getOptionDefaultValue(String category,String option)
	{
		String str = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_DEFAULT_VALUE);
		return str;
	}

	public String getOptionInitialValue(int categoryIndex,int optionIndex)
	{
		return getOptionInitialValue(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionInitialValue(String category,int optionIndex)
	{
		return getOptionInitialValue(category,getOption(category,optionIndex));
	}

	public String getOptionInitialValue(String category,String option)
	{
		String str = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_INITIAL_VALUE);
		return str;
	}

	public String[] getOptionValueList(int categoryIndex,int optionIndex)
	{
		return getOptionValueList(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String[] getOptionValueList(String category,int optionIndex)
	{
		return getOptionValueList(category,getOption(category,optionIndex));
	}

	/**
	 * The value list is comma-separated. Entries of the form label=value are what
	 * getValueFromValueList and getLabelFromValueList look through.
	 */
	public String[] getOptionValueList(String category,String option)
	{
		String str = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_VALUE_LIST);
		if ( str == null )
			return null;

		return getStringArrayFromValue(str);
	}

	public String[][] getOptionMutexList(int categoryIndex,int optionIndex)
	{
		return getOptionMutexList(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String[][] getOptionMutexList(String category,int optionIndex)
	{
		return getOptionMutexList(category,getOption(category,optionIndex));
	}

	/**
	 * Entries are either "option", meaning the same category, or "category.option", split at the
	 * first period. For category "compile", "debug, link.static" gives
	 * [["compile","link"],["debug","static"]]: row 0 holds categories and row 1 holds options.
	 */
	public String[][] getOptionMutexList(String category,String option)
	{
		String str = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_MUTEX_LIST);
		if ( str == null )
			return null;

		String[] mutexList = getStringArrayFromValue(str);
		if ( mutexList == null )
			return null; // No entries in the list.

		int numEntries = mutexList.length;

		// Both rows have one slot per list entry, so index j in each describes the same excluded
		// option.
		String[][] mutualExclusiveOptions = new String[2][];
		mutualExclusiveOptions[0] = new String[numEntries]; // mutex categories.
		mutualExclusiveOptions[1] = new String[numEntries]; // mutex options.

		String mutexCategory = category; // default to same category as option.
		String mutexOption;

		int index;
		for ( int j = 0; j < numEntries; j++ ) {
			str = mutexList[j];
			mutexCategory = category; // reset to default for each iteration.
			index = str.indexOf('.');
			if ( index >= 0 ) {
				mutexCategory = str.substring(0,index);
				try {mutexOption = str.substring(index+1);} catch (Exception e) {mutexOption = option;} // reset to default if substring fails.
			} else
				mutexOption = str;
			mutualExclusiveOptions[0][j] = mutexCategory;
			mutualExclusiveOptions[1][j] = mutexOption;
		}

		return mutualExclusiveOptions;
	}

	public boolean isOptionEnabled(int categoryIndex,int optionIndex)
	{
		return isOptionEnabled(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public boolean isOptionEnabled(String category,int optionIndex)
	{
		return isOptionEnabled(category,getOption(category,optionIndex));
	}

	/**
	 * Same rules as isCategoryEnabled: missing or unrecognised values enable the option, and only
	 * "false" disables it.
	 */
	public boolean isOptionEnabled(String category,String option)
	{
		String detailsStr = getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_ENABLE);

		if ( detailsStr == null )
			return true;

		if ( "false".equalsIgnoreCase(detailsStr) )
			return false;
		if ( "true".equalsIgnoreCase(detailsStr) )
			return true;

		// Must be a version range - Enable option if in range.
		return isInVersionRange(detailsStr);
	}

	public String getOptionParameterDescription(int categoryIndex,int optionIndex)
	{
		return getOptionParameterDescription(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionParameterDescription(String category,int optionIndex)
	{
		return getOptionParameterDescription(category,getOption(category,optionIndex));
	}

	public String getOptionParameterDescription(String category,String option)
	{
		return getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_PARAM_DESC);
	}

	/**
	 * Used by the option sort to build each option's ordering key.
	 */
	private String getOptionOrder(String category,String option)
	{
		return getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_ORDER);
	}

	public String getOptionScope(int categoryIndex,int optionIndex)
	{
		return getOptionScope(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionScope(String category,int optionIndex)
	{
		return getOptionScope(category,getOption(category,optionIndex));
	}

	public String getOptionScope(String category,String option)
	{
		return getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_SCOPE);
	}

	public String getOptionGroup(int categoryIndex,int optionIndex)
	{
		return getOptionGroup(getCategory(categoryIndex),getOption(categoryIndex,optionIndex));
	}

	public String getOptionGroup(String category,int optionIndex)
	{
		return getOptionGroup(category,getOption(category,optionIndex));
	}

	public String getOptionGroup(String category,String option)
	{
		return getOptionsProperty(category + "." + option + "."
				+ ResourceOptions.PROPERTY_GROUP);
	}

	/**
	 * Group metadata keys start with "group.", which is why initCategoriesAndOptions skips the
	 * "group" category.
	 */
	public String getGroupType(String group)
	{
		return getOptionsProperty("group." + group + "."
				+ ResourceOptions.PROPERTY_TYPE);
	}

	public String getGroupShortDescription(String group)
	{
		return getOptionsProperty("group." + group + "."
				+ ResourceOptions.PROPERTY_SHORT_DESC);
	}

	public String getGroupLongDescription(String group)
	{
		return getOptionsProperty("group." + group + "."
				+ ResourceOptions.PROPERTY_LONG_DESC);
	}

	public String getGroupScope(String group)
	{
		return getOptionsProperty("group." + group + "."
				+ ResourceOptions.PROPERTY_SCOPE);
	}

	private String getGroupOrder(String group)
	{
		return getOptionsProperty("group." + group + "."
				+ ResourceOptions.PROPERTY_ORDER);
	}

	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static String getPersistentProperty(ILaunchConfiguration launchConfig, String key)
	{
		// The attribute name is the plug-in qualifier, a colon and the key. A CoreException gives
		// null, the same as a missing attribute.
		if ( launchConfig == null)
			return null;
		try {
			return launchConfig.getAttribute("com.welbenex.ecd.core:" + key, (String)null);
		} catch (CoreException e) {
			return null;
		}
	}
	//////////////////////////////////////////////////////////////
	public static String getPersistentProperty(IResource resource, String key)
	{
		if ( resource == null)
			return null;
		try {
			// Stored under a QualifiedName with the same qualifier used for launch attributes, so
			// the same key reads the same logical setting from either store.
			return resource.getPersistentProperty(new QualifiedName("com.welbenex.ecd.core",key));
		} catch (CoreException e) {
			return null;
		}
	}
	//////////////////////////////////////////////////////////////
	public String getPersistentProperty(IResource project, IResource resource, String key)
	{
		// A null resource means the project itself. A non-project resource whose own use_global
		// flag is absent or true reads from the project instead. For example, a file with no
		// <type>.use_global property returns the project's value.
		if ( resource == null)
			resource = project;
		if ( ! (resource instanceof IProject) ) {
			// Check if this resource is using global properties in which case, return the project settings instead.
			boolean useGlobal =
					getPersistentBooleanProperty(resource, getResourceOptionType() + "." + USE_GLOBAL_SETTING,true); // default is use global properties.
			if ( useGlobal )
				resource = project;
		}
		try {
			return resource.getPersistentProperty(new QualifiedName("com.welbenex.ecd.core",key));
		} catch (CoreException e) {
			return null;
		}
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static void setPersistentProperty(ILaunchConfiguration launchConfig, String key, String value)
			throws CoreException
	{
		// A configuration that is not a working copy fails the cast, and then nothing is written
		// and no error is raised.
		try {((ILaunchConfigurationWorkingCopy)launchConfig).setAttribute("com.welbenex.ecd.core:" + key, value);} catch (ClassCastException e) {}
	}
	//////////////////////////////////////////////////////////////
	public static void setPersistentProperty(IResource resource, String key, String value)
			throws CoreException
			{
		// Eclipse removes a persistent property when the value is null; setOptionsToDefaults uses
		// this to clear settings.
		resource.setPersistentProperty(new QualifiedName("com.welbenex.ecd.core",key), value);
			}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static boolean getPersistentBooleanProperty(IResource resource, String key)
	{
		// With no default given, a missing flag reads as false.
		return getPersistentBooleanProperty(resource,key,false);
	}
	//////////////////////////////////////////////////////////////
	public static boolean getPersistentBooleanProperty(ILaunchConfiguration launchConfig, String key)
	{
		return getPersistentBooleanProperty(launchConfig, key, false);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public boolean getPersistentBooleanProperty(IResource project, IResource resource, String key, boolean isDefault)
	{
		if ( resource == null)
			resource = project;
		if ( ! (resource instanceof IProject) ) {
			// Check if this resource is using global properties in which case, return the project settings instead.
			boolean useGlobal =
					getPersistentBooleanProperty(resource, getResourceOptionType() + "." + USE_GLOBAL_SETTING,true); // default is use global properties.
			if ( useGlobal )
				resource = project;
		}
		// After the same use_global redirection as getPersistentProperty, the flag is read from
		// the chosen resource with the caller's default.
		return getPersistentBooleanProperty(resource, key, isDefault);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////

	public static boolean getPersistentBooleanProperty(ILaunchConfiguration launchConfig, String key, boolean isDefault)
	{
		String str = getPersistentProperty(launchConfig, key);
		if ( str == null )
			return isDefault;
		// Boolean.valueOf is true only for "true" in any case; any other stored text, such as
		// "yes", reads as false rather than as the default.
		try {return Boolean.valueOf(str);} catch (Exception e) {return isDefault;}
	}
	//////////////////////////////////////////////////////////////
	public static boolean getPersistentBooleanProperty(IResource resource, String key, boolean isDefault)
	{
		String str = getPersistentProperty(resource, key);
		if ( str == null )
			return isDefault;
		try {return Boolean.valueOf(str);} catch (Exception e) {return isDefault;}
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public void setOptionValue(IProject project, ILaunchConfiguration config, String key, String value) throws CoreException 
	{
		// A null config is ignored. With no project the value is always written. Otherwise it is
		// written only when the config's own use_global attribute is explicitly not "true",
		// because by default the config follows the project.
		if ( config == null )
			return;
		if ( project == null )
			setPersistentProperty(config,key,value);
		else {
			// Read from the configuration with default true, so a config without the attribute
			// never receives values here.
			boolean useGlobal =
					getPersistentBooleanProperty(config, getResourceOptionType() + "." + USE_GLOBAL_SETTING,true); // default is use global properties.
			if ( useGlobal )
				return; // Don't set properties at the project level for this resource.
			setPersistentProperty(config,key,value);
		}
	}
	//////////////////////////////////////////////////////////////
	public void setOptionValue(IProject project, IResource resource, String key, String value)
			throws CoreException 
	{
		// Projects are always written. A file or folder is written only when its use_global flag
		// is stored and is not "true"; otherwise the call does nothing.
		if ( resource == null )
			resource = project;
		if ( ! (resource instanceof IProject) ) {
			// Check if this resource is using global properties in which case, nothing is set for it.
			boolean useGlobal =
					getPersistentBooleanProperty(resource, getResourceOptionType() + "." + USE_GLOBAL_SETTING,true); // default is use global properties.
			if ( useGlobal )
				return; // Don't set properties at the project level for this resource.
		}
		setPersistentProperty(resource,key,value);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public String getOptionValue(ILaunchConfiguration config, int categoryIndex, int optionIndex)
	{
		// Reads straight from the configuration with no use_global redirection; the key is built
		// from the index-resolved category and option names.
		return getPersistentProperty(config,
				getResourceOptionType() + "." +
						getCategory(categoryIndex) + "." +
						getOption (categoryIndex,optionIndex) + "." +
						PROPERTY_VALUE);
	}
	//////////////////////////////////////////////////////////////
	public String getOptionValue(IResource resource, int categoryIndex, int optionIndex)
	{
		return getPersistentProperty(resource,
				getResourceOptionType() + "." +
						getCategory(categoryIndex) + "." +
						getOption (categoryIndex,optionIndex) + "." +
						PROPERTY_VALUE);
	}
	//////////////////////////////////////////////////////////////
	public String getOptionValue(IProject project, IResource resource, int categoryIndex, int optionIndex)
	{
		// A null project gives null. Otherwise the resource resolves as in getPersistentProperty,
		// and the value is read from the chosen resource.
		if ( project == null )
			return null;
		if ( resource == null )
			resource = project;
		if ( ! (resource instanceof IProject) ) {
			// Check if this resource is using global properties in which case, return the project settings instead.
			boolean useGlobal =
					getPersistentBooleanProperty(resource, getResourceOptionType() + "." + USE_GLOBAL_SETTING,true); // default is use global properties.
			if ( useGlobal )
				resource = project;
		}
		return getOptionValue(resource,categoryIndex,optionIndex);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public void setOptionsToDefaults(IProject project, IResource resource, int categoryIndex) throws CoreException
	{
		// Resets one category: the resource's use_global flag and each of that category's option
		// values are deleted by writing null. The additional-parameters value is left as it is.
		if ( resource == null )
			resource = project;
		// Removing use_global makes later reads default to true, so the resource follows the
		// project again.
		if ( ! (resource instanceof IProject) ) {
			// Clear the resource's use global setting so it falls back to the default.
			setPersistentProperty(resource, getResourceOptionType() + "." + USE_GLOBAL_SETTING, null);
		}
		String category = getCategory(categoryIndex);
		if ( category == null )
			return;
		String[] options = getOptions(category);
		if ( options == null )
			return;
		// The key spelled out with ".value" is the same one PROPERTY_VALUE produces in the
		// getters.
		int numOptions = options.length;
		for ( int j = 0; j < numOptions; j++ )
			setPersistentProperty(resource,getResourceOptionType() + "." + category + "." + options[j] + ".value",null);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public static String convertProjectEscapeToProjectLocation(IProject project, String path) {
		// A null project gives null. A null path is not checked.
		if ( project == null )
			return null;

		// Replace special project directory escape value with the absolute path.
		String proj = project.getFullPath().toString(); // project is a "/" relative path.
		if ( proj == null )
			proj = "";
		int size = ESC_PROJECT_DIR.length();
		int index;
		String upperCasePath;
		while ( true ) {
			upperCasePath = path.toUpperCase();
			index = upperCasePath.indexOf(ESC_PROJECT_DIR);
			if ( index < 0 )
				break;
			// A token at the very end is replaced with nothing after it; the loop then searches
			// the whole string again from the start.
			if ( index == path.length() - size ) {
				path = path.substring(0, index) + proj;
				continue;
			}
			path = path.substring(0, index) + proj +
					path.substring(index+size);
		}
		return new Path(path).toString();
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	private static String getParameterDesc(String parameterDesc, String directory, String escValue) {
		// Replaces every case-insensitive occurrence of escValue with directory. For example,
		// "-I@" with escValue "@" and directory "/x" gives "-I/x". A null directory deletes the
		// token, a null description becomes "", and any exception logs and returns the input
		// unchanged.
		if ( parameterDesc == null )
			parameterDesc = "";
		if ( escValue == null )
			return parameterDesc;
		// Kept so that a failure part way through returns the text as it was passed in, not a
		// half-substituted one.
		String origParameterDesc = parameterDesc;
		try {
			if ( directory == null )
				directory = ""; // remove the escape value.

			int size = escValue.length();
			int index = -1;
			int start = 0;
			String upperCaseparameterDesc;
			while ( true ) {
				upperCaseparameterDesc = parameterDesc.toUpperCase();
				// After each replacement, the search resumes past the inserted text, so a
				// replacement that itself contains the token is not expanded again. For example,
				// "-D@" with value "x@y" becomes "-Dx@y": start moves to 5 and finds nothing more.
				index = upperCaseparameterDesc.indexOf(escValue,start);
				if ( index < 0 )
					break;
				// Resume searching after the inserted text so it is not scanned again.
				start = index + directory.length();
				if ( index == parameterDesc.length() - size ) {
					parameterDesc = parameterDesc.substring(0, index) + directory;
					continue;
				}
				parameterDesc = parameterDesc.substring(0, index) + directory +
						parameterDesc.substring(index+size);
			}
		}catch (Exception e) {CobolCore.log(e); return origParameterDesc;}
		// The description with every occurrence of the token replaced.
		return parameterDesc;

	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	// Builds environment variable settings for the escape directories of the project.
	public static String[] getEclipseEnv(IProject project)
	{
		// Returns null when the project is null or does not exist.
		String[] environment = null;

		if ( project == null || ! project.exists() )
			return null;

		// Entries take the form NAME=absolute OS path. Any folder that CobolCore.getFolderResource
		// does not return is left out.
		ArrayList<String> list = new ArrayList<String>();

		// %LISTDIR% -> project/listings directory.
		IResource dir = (CobolCore.getFolderResource(project, CobolCore.getListingFolder(project))); 
		// The variable name is the escape token without its % signs: %LISTDIR% gives
		// LISTDIR=<listings folder path>.
		if ( dir != null )
			list.add(ESC_LISTING_DIR.substring(1, ESC_LISTING_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %COPYLIB% -> project/copylibs directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project))); 
		if ( dir != null )
			list.add(ESC_COPYLIB_DIR.substring(1, ESC_COPYLIB_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString()); 

		// %RESRC% -> project/resources directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project)));
		if ( dir != null )
			list.add(ESC_RESOURCES_DIR.substring(1, ESC_RESOURCES_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %WRKDIR% -> project/working directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getWorkingDirFolder(project)));
		if ( dir != null )
			list.add(ESC_WORK_DIR.substring(1, ESC_WORK_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %PROJ% -> project directory.
		dir = project;
		// The project entry is added whenever the method gets this far, because project was
		// already checked to be non-null.
		if ( dir != null )
			list.add(ESC_PROJECT_DIR.substring(1, ESC_PROJECT_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %WORKSPACE_LOC% -> workspace directory.
		if ( dir != null )
			list.add(ESC_WORKSPACE_DIR.substring(1, ESC_WORKSPACE_DIR.length()-1) + "=" +
					URIUtil.toPath(
							project.getWorkspace().getRoot().getLocationURI()).toOSString());

		// %CBLSRC% -> project/CobolResources directory.
		dir  = (CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project)));
		if ( dir != null )
			list.add(ESC_CBLSRC_DIR.substring(1, ESC_CBLSRC_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %JAVASRC% -> project/JavaResources directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getJavaSourceFolder(project)));
		if ( dir != null )
			list.add(ESC_JAVASRC_DIR.substring(1, ESC_JAVASRC_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		// %INTR% -> project/intermediate directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project)));
		if ( dir != null )
			list.add(ESC_INTERMEDIATE_DIR.substring(1, ESC_INTERMEDIATE_DIR.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());

		String str = "";

		IProject[] refProjects = null;
		// A failure to read references is logged and treated as no references.
		try {refProjects = project.getReferencedProjects();} catch (CoreException e) {CobolCore.log(e);}

		// %COPYLIBS% -> All copylibs directories in the project and project references.
		if ( refProjects == null || refProjects.length == 0 ) {
			// With no references, COPYLIBS holds just this project's copylib folder.
			dir = CobolCore.getFolderResource(project,CobolCore.getCopylibFolder(project));
			if ( dir != null ) {
				list.add(ESC_COPYLIB_DIRS.substring(1, ESC_COPYLIB_DIRS.length()-1) + "=" + URIUtil.toPath(dir.getLocationURI()).toOSString());
			}
		} else {
			// With references, the list starts from this project's own folder; if that folder is
			// missing, no COPYLIBS entry is written even when referenced projects have one.
			dir = CobolCore.getFolderResource(project,CobolCore.getCopylibFolder(project));
			if ( dir != null ) {
				str = "" + URIUtil.toPath(dir.getLocationURI()).toOSString();
				IProject refProject;
				for ( int j = 0, limit = refProjects.length; j < limit; j++ ) {
					refProject = refProjects[j];
					// References to the project itself, and to projects that
					// CobolCore.isCobolProject rejects, are skipped. The rest are appended with
					// the platform path separator, for example "/w/p/copy:/w/q/copy" on Unix.
					if ( refProject == project || ! CobolCore.isCobolProject(refProject) )
						continue;
					dir = CobolCore.getFolderResource(refProject,CobolCore.getCopylibFolder(refProject));
					if ( dir != null )
						str += File.pathSeparatorChar +
								URIUtil.toPath(dir.getLocationURI()).toOSString();
				}
				// The joined list is added under the name COPYLIBS; the RESRCS block below builds
				// its list the same way.
				list.add(ESC_COPYLIB_DIRS.substring(1, ESC_COPYLIB_DIRS.length()-1) + "=" + str);
			}
		}

		// %RESRCS% -> All resources directories in the project and project references.
		if ( refProjects == null || refProjects.length == 0 ) {
			dir = CobolCore.getFolderResource(project,CobolCore.getResourcesFolder(project));
			if ( dir != null ) {
				list.add(ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length()-1) + "=" +	URIUtil.toPath(dir.getLocationURI()).toOSString());
			}
		} else {
			dir = CobolCore.getFolderResource(project,CobolCore.getResourcesFolder(project));
			if ( dir != null ) {
				str = "" + URIUtil.toPath(dir.getLocationURI()).toOSString();
				IProject refProject;
				for ( int j = 0, limit = refProjects.length; j < limit; j++ ) {
					refProject = refProjects[j];
					if ( refProject == project || ! CobolCore.isCobolProject(refProject) )
						continue;
					dir = CobolCore.getFolderResource(refProject,CobolCore.getResourcesFolder(refProject));
					if ( dir != null )
						str += File.pathSeparatorChar +
								URIUtil.toPath(dir.getLocationURI()).toOSString();
				}
				list.add(ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length()-1) + "=" + str);
			}
		}

		// CLASSPATH and PATH are passed on from this process's environment when set.
		String envar = System.getenv("CLASSPATH");
		if ( envar != null )
			list.add("CLASSPATH=" + System.getenv("CLASSPATH") );
		envar = System.getenv("PATH");
		if ( envar != null )
			list.add("PATH=" + envar);

		// Null only if no entry at all was added.
		if ( list.isEmpty() )
			return null;

		environment = new String[list.size()];
		environment = list.toArray(environment);

		return environment;
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	// This replaces the %PROJ% escape value with the absolute path to the current eclipse project.
	// It also replaces the escape value of @ with the specified value string.
	private static String getParameter(IProject project, String parameterDesc, String value, boolean replaceDirs)
	{
		// With replaceDirs, the @ value is inserted first and the directory escapes are applied to
		// the whole result. A value that contains %PROJ% or a similar token is expanded too.
		if ( CobolCore.debugMode )
			CobolCore.debug(PGM + ".getParameter(): project=" + project +
					". parameterDesc=" + parameterDesc +
					". value=" + value +
					". substitutePaths=" + replaceDirs +
					".");
		// A null description gives null, which the caller appends as text.
		if ( parameterDesc == null)
			return null;

		// The value is substituted for every @; a null value deletes the @ tokens.
		parameterDesc = getParameterDesc(parameterDesc,value,ESC_VALUE);

		// Without directory replacement, or without an existing project, only the @ substitution
		// applies.
		if ( ! replaceDirs || project == null || ! project.exists() )
			return parameterDesc;

		if ( CobolCore.debugMode )
			CobolCore.debug(PGM + ".getParameter(): parameterDesc=" + parameterDesc);

		IResource dir;
		
		// %LISTDIR% -> project/listings directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getListingFolder(project))); 
		// Each folder escape is replaced with the folder's absolute OS path; an escape whose
		// folder is not returned stays in the text.
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_LISTING_DIR);

		// %COPYLIB% -> project/copylibs directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project))); 
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_COPYLIB_DIR);

		// %RESRC% -> project/resources directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project)));
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_RESOURCES_DIR);

		// %WRKDIR% -> project/working directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getWorkingDirFolder(project)));
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_WORK_DIR);

		// %PROJ% -> project directory.
		dir = project;
		// The project escape always resolves here, because the project was checked to exist above.
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_PROJECT_DIR);

		// %WORKSPACE_LOC% -> workspace directory.
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,
					URIUtil.toPath(project.getWorkspace().getRoot().getLocationURI()).toOSString(),ESC_WORKSPACE_DIR);

		// %CBLSRC% -> project/CobolResources directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project)));
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_CBLSRC_DIR);

		// %JAVASRC% -> project/JavaResources directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getJavaSourceFolder(project)));
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_JAVASRC_DIR);

		// %INTR% -> project/intermediate directory.
		dir = (CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project)));
		if ( dir != null )
			parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_INTERMEDIATE_DIR);

		// Check if spaces allowed in path names and quote the name accordingly.
		String quote = "";
		// Example: "-o %QUOTE%%WRKDIR%/@%QUOTE%" with value "a.out" becomes -o "/w/p/work/a.out"
		// when spaces are allowed. When they are not, the %QUOTE% tokens are deleted and the
		// result is -o /w/p/work/a.out.
		if ( CobolCore.spacesAllowedInPath() )
			quote = "\"";
		// Substituted after the folder escapes, so quote tokens placed around those escapes end up
		// around the expanded paths.
		parameterDesc = getParameterDesc(parameterDesc,quote,ESC_QUOTE);

		String str = "";

		// The reference handling matches getEclipseEnv, with the joined list substituted for the
		// token instead of added as a variable.
		IProject[] refProjects = null;
		try {refProjects = project.getReferencedProjects();} catch (CoreException e) {CobolCore.log(e);}

		// %COPYLIBS% -> All copylibs directories in the project and project references.
		if ( refProjects == null || refProjects.length == 0 ) {
			dir = CobolCore.getFolderResource(project,CobolCore.getCopylibFolder(project));
			if ( dir != null ) {
				parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_COPYLIB_DIRS);
			}
		} else {
			// If this project has no copylib folder, %COPYLIBS% stays unreplaced even when
			// references have one.
			dir = CobolCore.getFolderResource(project,CobolCore.getCopylibFolder(project));
			if ( dir != null ) {
				str = "" + URIUtil.toPath(dir.getLocationURI()).toOSString();
				IProject refProject;
				for ( int j = 0, limit = refProjects.length; j < limit; j++ ) {
					refProject = refProjects[j];
					if ( refProject == project || ! CobolCore.isCobolProject(refProject) )
						continue;
					dir = CobolCore.getFolderResource(refProject,CobolCore.getCopylibFolder(refProject));
					if ( dir != null )
						str += File.pathSeparatorChar +
								URIUtil.toPath(dir.getLocationURI()).toOSString();
				}
				// The joined path list replaces every %COPYLIBS%; the %RESRCS% block below does
				// the same for resources folders.
				parameterDesc = getParameterDesc(parameterDesc,str,ESC_COPYLIB_DIRS);
			}
		}

		// %RESRCS% -> All resources directories in the project and project references.
		if ( refProjects == null || refProjects.length == 0 ) {
			dir = CobolCore.getFolderResource(project,CobolCore.getResourcesFolder(project));
			if ( dir != null ) {
				parameterDesc = getParameterDesc(parameterDesc,URIUtil.toPath(dir.getLocationURI()).toOSString(),ESC_RESOURCES_DIRS);
			}
		} else {
			dir = CobolCore.getFolderResource(project,CobolCore.getResourcesFolder(project));
			if ( dir != null ) {
				str = "" + URIUtil.toPath(dir.getLocationURI()).toOSString();
				IProject refProject;
				for ( int j = 0, limit = refProjects.length; j < limit; j++ ) {
					refProject = refProjects[j];
					if ( refProject == project || ! CobolCore.isCobolProject(refProject) )
						continue;
					dir = CobolCore.getFolderResource(refProject,CobolCore.getResourcesFolder(refProject));
					if ( dir != null )
						str += File.pathSeparatorChar +
								URIUtil.toPath(dir.getLocationURI()).toOSString();
				}
				parameterDesc = getParameterDesc(parameterDesc,str,ESC_RESOURCES_DIRS);
			}
		}

		return parameterDesc;

	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public String getValueFromValueList(String label, int categoryIndex, int optionIndex)
	{
		// Entries take the form label=value, split at the first '='. With a value list of "Low=1,
		// High=3", the label "high" gives "3". The comparison is case-insensitive and the first
		// match wins.
		String[] values = getOptionValueList(categoryIndex,optionIndex);
		if ( values == null )
			return null;
		String value;
		int index;
		for ( String string : values ) {
			value = null;
			if ( string == null )
				continue;
			// Entries without '=' are skipped. Entries come from a comma split, so neither labels
			// nor values can contain commas.
			index = string.indexOf('=');
			if ( index < 0 )
				continue;
			try {value = string.substring(index+1).trim();} catch (Exception e) {continue;}
			// The label is trimmed before comparing, so "High = 3" also matches.
			if ( string.substring(0,index).trim().equalsIgnoreCase(label) )
				return value;
		}
		return null;
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public String getLabelFromValueList(String value, int categoryIndex, int optionIndex)
	{
		// The reverse lookup: "3" in "Low=1, High=3" gives "High". The value is compared
		// case-insensitively and the first match wins.
		String[] values = getOptionValueList(categoryIndex,optionIndex);
		if ( values == null )
			return null;
		String label;
		int index;
		for ( String string : values ) {
			if ( string == null )
				continue;
			index = string.indexOf('=');
			if ( index < 0 )
				continue;
			try {label = string.substring(index+1).trim();} catch (Exception e) {continue;}
			// The label is returned trimmed, as it was compared in getValueFromValueList.
			if ( label.equalsIgnoreCase(value) )
				return string.substring(0,index).trim();
		}
		return null;
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public void copySettings(IProject sourceResource, ILaunchConfigurationWorkingCopy targetLaunchConfig)
	{
		// Copies each enabled option's stored project value, and then the additional-parameters
		// value, into the launch configuration under the same keys. The use_global flag is not
		// copied.
		String key;
		String value;
		String[] categories = getCategories();
		if ( categories == null )
			return;
		int numCategories = categories.length;
		int j;

		String category;
		String[] options;

		// Copy all category and option values.
		for ( j = 0; j < numCategories; j++ ) {
			category = categories[j];
			options = getOptions(j);
			if ( options == null )
				continue;
			for ( String option : options ) {
				if ( ! isOptionEnabled(category,option) )
					continue;
				// Options that are not enabled are skipped before their key is built, so their
				// values are not copied.
				key = getResourceOptionType() + "." + category + "." + option + "." + PROPERTY_VALUE;
				value = getPersistentProperty(sourceResource,key);
				// The identity test is a shortcut; equalsIgnoreCase also catches an equal string
				// stored in a different case. Either way the marker is written as null.
				if ( value == NULL_VALUE || NULL_VALUE.equalsIgnoreCase(value) )
					value = null;
				try {
					setPersistentProperty(targetLaunchConfig,key,value);
				} catch (CoreException e) {
					CobolCore.log(e);
				}
			}
		}

		// Copy the "additional" value.
		key = getResourceOptionType() + "." + ADDITIONAL_PARAMS;
		// The additional-parameters key has no category or option segment: <type>.additional.
		value = getPersistentProperty(sourceResource,key);
		if ( value == NULL_VALUE || NULL_VALUE.equalsIgnoreCase(value) )
			value = null;
		try {
			setPersistentProperty(targetLaunchConfig,key,value);
		} catch (CoreException e) {
			CobolCore.log(e);
		}

	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project,
			ILaunchConfiguration config,
			Hashtable<Object,Object> defaultHashtable)
	{
		// The config-based wrappers pass a null resource, and the resource-based ones pass a null
		// config, to the five-argument method.
		return getParameters(config,project,null,defaultHashtable,true);
	}
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project,
			IResource resource,
			Hashtable<Object,Object> defaultHashtable)
	{
		return getParameters(null,project,resource,defaultHashtable,true);
	}
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project,
			ILaunchConfiguration config,
			Hashtable<Object,Object> defaultHashtable,
			boolean replaceDirs)
	{
		return getParameters(config,project,null,defaultHashtable,replaceDirs);
	}
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project,
			IResource resource,
			Hashtable<Object,Object> defaultHashtable,
			boolean replaceDirs)
	{
		return getParameters(null,project,resource,defaultHashtable,replaceDirs);
	}
	//////////////////////////////////////////////////////////////
	public String getParameters(ILaunchConfiguration config,
			IProject project,
			IResource resource,
			Hashtable<Object,Object> defaultHashtable,
			boolean replaceDirs)
	{
		// Builds the parameter string. Values come first from defaultHashtable, then from the
		// config, or from the resource or project depending on use_global. Each enabled,
		// non-default value is expanded through getParameter, and additional parameters are
		// appended at the end.
		String key;
		String value;

		// With neither a config nor a resource, the project itself is the source.
		if ( config == null && resource == null )
			resource = project;

		boolean useGlobal;
		// A null resource with a config is not an IProject, so a launch configuration also goes
		// through the use_global check below.
		if ( resource instanceof IProject )
			useGlobal = false; // Project resources always use local settings - not global settings.
		else {
			// The use_global flag is looked up in the table, then in the config or the resource. A
			// missing value or NULL_VALUE means global.
			key = getResourceOptionType() + "." + USE_GLOBAL_SETTING;
			value = null;
			if ( defaultHashtable != null )
				value = (String)defaultHashtable.get(key);
			if ( value == null )
				if ( config != null )
					value = getPersistentProperty(config,key);
				else
					value = getPersistentProperty(resource,key);
			if ( value == null )
				useGlobal = true; // default is global resource.
			else if ( value == NULL_VALUE || NULL_VALUE.equalsIgnoreCase(value) )
				useGlobal = true; // default is global resource.
			else {
				useGlobal = false;
				// Boolean.valueOf does not throw, so "TRUE" gives true and any other text, such as
				// "no", gives false.
				try {useGlobal = Boolean.valueOf(value);} catch (Exception e) {useGlobal = true;};
			}
			// When global, reads move to the project and config reads are skipped. A launch
			// configuration with no use_global attribute therefore takes its values from the
			// project.
			if ( useGlobal ) {
				resource = project;
				// The table holds overrides for one file or folder, so it must not leak into
				// project-level values.
				defaultHashtable = null; // This only applies to file/folder specific parameters.
			}
		}

		// Nothing is read when there is no store left.
		if ( resource == null && config == null )
			return null;

		String[] categories = getCategories();
		if ( categories == null )
			return null;
		int numCategories = categories.length;
		int j;

		String parameters = "";

		String category;
		String[] options;

		/////////
		// Scan categories.
		/////////
		for ( j = 0; j < numCategories; j++ ) {
			category = categories[j];
			options = getOptions(j);
			if ( options == null )
				continue;
			/////////
			// Scan options.
			/////////
			for ( String option : options ) {
				if ( ! isOptionEnabled(category,option) )
					continue;
				key = getResourceOptionType() + "." + category + "." + option + "." + PROPERTY_VALUE;
				value = null;
				// Precedence is the table first, then the config unless use_global is in effect,
				// then the resource.
				if ( defaultHashtable != null )
					value = (String)defaultHashtable.get(key);
				if ( value == null )
					if ( config != null && ! useGlobal )
						value = getPersistentProperty(config,key);
					else
						value = getPersistentProperty(resource,key);
				if ( value == NULL_VALUE || NULL_VALUE.equalsIgnoreCase(value) )
					value = null;
				// Values equal to default_value, ignoring case, are left out so that defaults add
				// no argument. For example, a default of "false" with a stored "FALSE" is omitted,
				// as are blank values.
				String defaultValue = getOptionDefaultValue(category,option);
				if ( value == null || value.trim().length() == 0  ||
						defaultValue != null && defaultValue.equalsIgnoreCase(value) )
					continue;


				String parameterDesc = getOptionParameterDescription(category,option);
				String type = getOptionType(category,option);
				// The type string is already upper case, and the prefix check ignores case anyway.
				boolean isMulti =
						// This has the form: LIMITED REPEATABLE type
						isOptionOfPrefixType(type, TYPE_PREFIX_LIMITED_REPEATABLE) ||
						isOptionOfPrefixType(type, TYPE_PREFIX_REPEATABLE);

				/////////
				if ( ! isMulti || value == null || value.indexOf(',') <= 0 ) {
					// Single path: the option is not multi-valued, or the value has no comma past
					// its first character. A value with a leading comma therefore stays a single
					// value.
					parameters += getParameter(project,parameterDesc,value,replaceDirs) + // Perform directory substitution.
							" "; // Just add the single value with its parameter.
					continue;
				}

				/////////
				// At this point, handle specification of multiple values for a single option. Each is added separately with its parameter.
				/////////
				String[] arguments = getStringArrayFromValue(value);
				// For a REPEATABLE option with value "a,b" and description "-I@", this emits "-Ia
				// -Ib ", one parameter per comma-separated value.
				if ( arguments == null )
					continue;
				int numArguments = arguments.length;
				for ( int k = 0; k < numArguments; k++ ) {
					value = arguments[k];
					parameters += getParameter(project,parameterDesc,value,replaceDirs) + " ";
				}

				//////
			} // options.
		} // categories.

		// The additional-parameters value follows the same precedence as the option values.
		key = getResourceOptionType() + "." + ADDITIONAL_PARAMS;
		value = null;
		if ( defaultHashtable != null )
			value = (String)defaultHashtable.get(key);
		// The config is consulted only when use_global is not in effect; otherwise the resource,
		// by now possibly the project, is read.
		if ( value == null )
			if ( config != null && ! useGlobal )
				value = getPersistentProperty(config,key);
			else
				value = getPersistentProperty(resource,key);
		if ( value == NULL_VALUE || NULL_VALUE.equalsIgnoreCase(value) )
			value = null;
		// The text is used as the description with an empty value, so any @ in it is deleted, and
		// directory escapes expand when replaceDirs is set.
		if ( value != null && value.length() > 0 )
			parameters += getParameter(project,value,"",replaceDirs); // Add any additional parameters verbatim.

		// Every appended parameter ends in a space; trim removes the trailing one.
		return parameters.trim();
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project, ILaunchConfiguration config) {
		// Same as the three-argument overloads with no override table and directory replacement
		// on.
		return getParameters(project,config,null);
	}
	//////////////////////////////////////////////////////////////
	public String getParameters(IProject project, IResource resource) {
		return getParameters(project,resource,null);
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	public void setInitialValues(IResource resource)
	{
		// Writes each option's initial_value to the resource, whether or not the option is
		// enabled. Existing values are overwritten and use_global is not checked.
		String key;
		String value;
		String[] categories = getCategories();
		if ( categories == null )
			return;
		int numCategories = categories.length;
		int j;

		String category;
		String[] options;

		// Set all category and option values that have an initial value.
		for ( j = 0; j < numCategories; j++ ) {
			category = categories[j];
			options = getOptions(j);
			if ( options == null )
				continue;
			for ( String option : options ) {
				// Options without an initial_value are left untouched rather than cleared.
				value = getOptionInitialValue(category,option);
				if ( value == null )
					continue;
				// Write failures are logged per option and the loop continues.
				key = getResourceOptionType() + "." + category + "." + option + "." + PROPERTY_VALUE;
				try {
					setPersistentProperty(resource,key,value);
				} catch (CoreException e) {
					CobolCore.log(e);
				}
			}
		}
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	////// Get a String array of arguments in the form of a parameter string where double quotes are used to group multiple arguments into one argument.
	//////////////////////////////////////////////////////////////
	public static String[]  getParameterArrayFromParameterString(String parameterStr)
	{
		// Splits on blanks, keeping double-quoted runs as one argument with their quotes. For
		// example, -a "x y" b gives ["-a", "\"x y\"", "b"]. Null input gives null.
		if ( parameterStr == null )
			return null;


		Vector<String> args = new Vector<String>();
		parameterStr = parameterStr.trim();
		// The third argument makes blanks and quotes come back as tokens of their own, so the loop
		// can track quoting.
		StringTokenizer st = new StringTokenizer(parameterStr," \"",true); // Tokenize the string using blanks and double quotes as separators.
		// Starts true so that a quote at the very beginning opens a quoted group.
		boolean afterLeadingBlank = true;
		boolean insideQuotes = false;
		char c;
		String token = "";
		String value = "";

		while ( st.hasMoreElements() ) {
			token = (String)st.nextElement();
			// Outside quotes, each blank closes an argument. Two adjacent blanks therefore yield
			// an empty argument: "a  b" gives "a", "" and "b".
			if ( token.length() == 1 && ( c = token.charAt(0) ) == ' ' ) {
				if ( insideQuotes ) {
					afterLeadingBlank = false;
					value += c;
				}else {
					afterLeadingBlank = true;
					args.addElement(value);
					value = "";
				}
				continue;
			}
			// A quote opens a group only right after a blank or at the start. In x"y z" the quote
			// is kept as text and the blank still splits.
			if ( token.length() == 1 && ( c = token.charAt(0) ) == '"' ) {
				if ( insideQuotes ) {
					afterLeadingBlank = false;
					insideQuotes = false;
					value += c;
				} else {
					// The opening quote is still appended, so quoted arguments keep their quotes.
					if ( afterLeadingBlank ) {
						afterLeadingBlank = false;
						insideQuotes = true;
					}
					value += c;
				}
				continue;
			}
			// Any other token is literal text appended to the current argument.
			afterLeadingBlank = false;
			value += token;
		}
		// add the last token value.
		if ( value.trim().length() > 0 )
			args.addElement(value);

		// A final value that is empty or all blanks is dropped, and empty input returns null.
		int numArgs = args.size();
		if ( numArgs == 0 )
			return null;

		String[] argsArray = new String[numArgs];

		// Transfer arguments into the array.
		args.copyInto(argsArray);

		return argsArray;
	}
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
}

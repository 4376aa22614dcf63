/*
 * Reads a DDS source from the classpath once, in the constructor, and splits its lines into
 * file-level statements and one DDSRecord per record statement. Lines before the first line with R
 * or r in column 17 form the file-level text; each later R line starts a new record chunk. The
 * form-set and form getters first look for an existing model object and, only when none exists,
 * build one from the parsed statements and records. Statements become keywords/keyword/param
 * elements, and fields become fields/field elements. The reader is closed before the constructor
 * returns, so no stream outlives construction.
 */
package com.welbenex.etp.presentation.controller.dds.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DDSFile deals with the parsing of a DDS'ed file into record statements.
 */
public class DDSFile
	implements PresentationFile {

	/**
	 * Converts the 1-based DDS column numbers to 0-based string indexes.
	 */
	private static final int OFFSET							= -1;

	/**
	 * Index 16, the name/type column; R or r here marks a record statement line.
	 */
	private static final int NAME_TYPE_COLUMN				= 17+OFFSET;

	private String filename									= null;
	private DDSStatement[] fileLevelStatements;
	/**
	 * Stays null when the source has no record line, and the record getters then return null.
	 */
	private List<DDSRecord> ddsRecords;
	private boolean isTrace									= false;
	/**
	 * Appended after every line read, so the chunks passed to DDSStatement and DDSRecord are split
	 * on the same separator that DDSField searches for.
	 */
	private String lineSep;

	public DDSFile ( String filename )
		throws IOException {
		this ( filename, false );
	}

	public DDSFile ( String filename, boolean isTrace )
		throws IOException {

		this.filename = filename;

		// Open this DDS file as a BufferedReader, with filename lookup resource naming convention.

		this.isTrace = isTrace;

		try {
			lineSep = System.getProperty("line.separator");
		} catch ( Exception err ) {
			lineSep="\n";
		}

		// A null reader comes back when the filename is null or all three classpath lookups fail;
		// it is reported here as an IOException.
		BufferedReader theFileReader = getBufferedReader ( filename );
		if ( theFileReader == null ) {
			throw new IOException ( "DDS file '" + filename + "' not found" );
		}
		if (this.isTrace) trace ( "Found file, now getting contents..." );

		try {
			String record = "";
			String line = null;

			// Collect the file-level lines, which are between the top of the file
			//	and the first record statement.

			while ( (line = theFileReader.readLine()) != null ) {
				// A line too short to reach column 17 is treated as a non-record line, not as an
				// error.
				final char nameType = line.length() > NAME_TYPE_COLUMN ? line.charAt ( NAME_TYPE_COLUMN ) : ' ';
				if ( nameType != 'R' && nameType != 'r' ) {
					// When this loop ends, line holds the first record line, or null if the file
					// has none.
					record += line + lineSep;
				} else {
					break;
				}
			}
			// A preamble of only blank lines leaves fileLevelStatements null.
			if ( record.trim().length() > 0 ) {
				fileLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements( record, this.isTrace );
			}

			// Split the remaining lines into records, starting a new record
			//	at each record statement line.

			if ( line != null ) {
				// The record line that stopped the first loop opens the first chunk. For example,
				// a comment line followed by R REC1, a field line, and then R REC2 gives that
				// comment as preamble and two chunks: REC1 with its field, and REC2.
				record = line + lineSep;
				ddsRecords = new ArrayList<DDSRecord>();

				while ( (line = theFileReader.readLine()) != null ) {

					final char nameType = line.length() > NAME_TYPE_COLUMN ? line.charAt ( NAME_TYPE_COLUMN ) : ' ';
					// Each new record line closes the chunk collected so far into a DDSRecord and
					// then starts a fresh chunk with itself.
					if ( nameType == 'R' || nameType == 'r' ) {

						// We came to the end of a record, so instantiate a Record
						//	object for the lines collected so far.

						ddsRecords.add( new DDSRecord ( record, this.isTrace ) );
						record = "";
					}
					record += line + lineSep;
				}
				// The last chunk has no following record line to close it, so it is added once the
				// stream is exhausted.
				ddsRecords.add( new DDSRecord ( record, this.isTrace ) );
			}

		} finally {
			if (this.isTrace) trace ( "Done." );
			// Runs even when building a DDSRecord throws, so the reader is closed on both paths.
			theFileReader.close();
		}
	}

	/**
	 * Prints a fixed message and then the stack trace to standard output.
	 */
	private static final void trace ( Exception err ) {
		trace ( "An exception occurred, e=" );
		err.printStackTrace ( System.out );
	}

	private static final void trace ( String msg ) {
		System.out.println ( "DDSFile: " + msg );
	}

	private BufferedReader getBufferedReader ( String filename ) {

		if ( isTrace ) {
			trace ( "Called getBufferedReader(" + filename + ")" );
		}
		if ( filename == null ) {
			return null;
		}
		filename = filename.trim();
		// The lookup tries the trimmed name as given, then in uppercase, then in lowercase, all
		// through the class loader.
		InputStream asGiven = getClass().getClassLoader().getResourceAsStream ( filename );
		if ( asGiven != null ) return new BufferedReader ( new InputStreamReader ( asGiven ) );

		try {
			if ( isTrace ) {
				trace ( "Searching for filename in all uppercase..." );
			}
			// A missing uppercase resource yields a null stream, and InputStreamReader throws
			// NullPointerException for it; that exception is what moves the search on to
			// lowercase.
			return new BufferedReader ( new InputStreamReader ( (getClass().getClassLoader().getResourceAsStream( filename.toUpperCase() ) ) ) );
		} catch ( Exception err ) {
   			try {
				if ( isTrace ) {
					trace ( "Searching for filename in all lowercase..." );
				}
				InputStream is = getClass().getClassLoader().getResourceAsStream ( filename.toLowerCase() );
				return new BufferedReader ( new InputStreamReader ( is ) );
			} catch ( Exception err2 ) {
				if ( isTrace ) {
					trace ( "Could not find file, is it in the classpath?" );
				}
				// Reached when the lowercase stream is also null, so the constructor reports the
				// file as not found.
				return null;
			}
 		}
	}

	/**
	 * Return the current tracing flag status.
	 * @return current tracing status for this etpdds instance, true if on, false if off.
	 */
    public boolean isTrace ( ) {
		return isTrace;
	}

    /**
     * Report back the filename for this DDS map.
     * @return filename for this DDS map.
     */
	public String getFilename ( ) {
		return filename;
	}

	/**
	 * Linear, case-sensitive search on record names; with duplicate names, the first record in
	 * file order wins.
	 */
	public DDSRecord getDDSRecord ( String recordname ) {
		if ( ddsRecords == null || recordname == null ) return null;
		int len = ddsRecords.size();
		for ( int i = 0; i < len; i++ ) {
			final DDSRecord next = ddsRecords.get(i);
			if ( recordname.equals( next.getName() ) ) return next;
		}
		return null;
	}

	public DDSRecord getDDSRecord ( int index ) {
		if ( ddsRecords == null ) return null;
		int len = ddsRecords.size();
		// An out-of-range index gives null instead of an IndexOutOfBoundsException.
		if ( index >= 0 && index < len ) {
			return ddsRecords.get(index);
		} else {
			return null;
		}
	}

	public Iterator<DDSRecord> getDDSRecords ( ) {
		if ( ddsRecords == null ) return null;
		else return ddsRecords.iterator();
	}

	@Override
	public FormSetBundleInfo getFormSetBundleInfo ( FormSetBundleInfoProducer producer  ) {
		FormSetBundleInfo fsbi = null;
		try {
			// An IOException is ignored and treated like a missing bundle, so a new bundle is
			// created below.
			fsbi = producer.readFormSetBundleInfo ( filename );
		} catch (IOException ioe) {
		}
		if ( fsbi == null ) {
			fsbi = producer.createFormSetBundleInfo ( filename );
		}
		return fsbi;
	}

	@Override
	public FormSetInfo getFormSetInfo ( FormSetBundleInfo fsbi, int index ) {

		// The index is not used; each DDS file maps to a single form set named after the filename.
		return getFormSetInfo ( fsbi, filename );
	}

	@Override
	public FormSetInfo getFormSetInfo ( FormSetBundleInfo fsbi, String formsetname ) {

		// If input null, return null.
		if ( formsetname == null ) return null;

		// If already exists, return it.
		FormSetInfo fs = fsbi.getFormSetInfo ( formsetname );
		// An existing form set is returned unchanged, so file-level keywords are added only when
		// the set is first created.
		if ( fs != null ) return fs;

		// Create, add, return it.
		fs = fsbi.createFormSetInfo ( formsetname );

		// Next, add formset/file-level <keywords/>.
		if ( fileLevelStatements != null ) {
			PropertyElementNode top = null;
			PropertyElementNode sub = null;
			int numkeywords = fileLevelStatements.length;
			// The keywords element is created only when there is at least one statement, which
			// keeps top non-null inside the loop.
			if ( numkeywords > 0 ) top = fs.createElement ( "keywords" );
			for ( int k = 0; k < numkeywords; k++ ) {
				final DDSStatement ddss = fileLevelStatements[k];
				String keyword = ddss.getKeywordString();
				List<String> parms = ddss.getParametersAsStringTokens();
				String cond = ddss.getConditioningString();
				sub = fs.createElement ( "keyword" );
				sub.setAttribute ( "name", keyword );
				sub.setAttribute ( "conditions", cond );
				int numparms = ddss.getNumberOfParameters();
				for ( int p = 0; p < numparms; p++ ) {
					String value = parms.get(p);
					PropertyElementNode subsub = fs.createElement ( "param" );
					// Parameter ids are 1-based, so the second parameter gets id "2".
					subsub.setAttribute ( "id", "" + (p+1) );
					subsub.setAttribute ( "value", value );
					sub.appendChild ( subsub );
				}
				top.appendChild ( sub );
			}
			if ( numkeywords > 0 ) fs.appendChild ( top );
		}

		return fs;
	}

	private FormInfo createForm ( FormSetBundleInfo fsbi, FormSetInfo fs, DDSRecord ddsr ) {
		// Builds the form for one record: record-level keywords first, then each field with its
		// attributes and its own nested keywords.
		FormInfo f = fs.createFormInfo ( ddsr.getName() );

		// Next, add form/record-level <keywords/>.
		DDSStatement [] ddssa = ddsr.getRecordLevelStatements();
		if ( ddssa != null ) {
			PropertyElementNode top = null;
			PropertyElementNode sub;
			int numkeywords = ddssa.length;
			// The same keywords/keyword/param layout used for the form set, built here under the
			// form.
			if ( numkeywords > 0 ) top = f.createElement ( "keywords" );
			for ( int k = 0; k < numkeywords; k++ ) {
				final DDSStatement ddss = ddssa[k];
				String keyword = ddss.getKeywordString();
				List<String> parms = ddss.getParametersAsStringTokens();
				String cond = ddss.getConditioningString();
				sub = f.createElement ( "keyword" );
				sub.setAttribute ( "name", keyword );
				sub.setAttribute ( "conditions", cond );
				int numparms = ddss.getNumberOfParameters();
				for ( int p = 0; p < numparms; p++ ) {
					String value = parms.get(p);
					PropertyElementNode subsub = f.createElement ( "param" );
					subsub.setAttribute ( "id", "" + (p+1) );
					subsub.setAttribute ( "value", value );
					sub.appendChild ( subsub );
				}
				top.appendChild ( sub );
			}
			if ( numkeywords > 0 ) f.appendChild ( top );
		}

		// Next, add form <fields/>.
		List<DDSField> ddsf = ddsr.getDDSFields();
		if ( ddsf != null ) {
			int numfields = ddsf.size();
			PropertyElementNode top = f.createElement ( "fields" );
			for ( int i = 0; i < numfields; i++ ) {
				DDSField field = ddsf.get(i);

				PropertyElementNode sub = f.createElement ( "field" );

				// Assign sub element attributes from the field passed in.
				sub.setAttribute ( "id", "" + (i+1) );
				// Field ids follow the field order within the record, starting at 1.
				sub.setAttribute ( "name", field.getName() );
				sub.setAttribute ( "conditions", field.getConditioningString() );
				sub.setAttribute ( "specification", "" + field.getSpecification() );
				sub.setAttribute ( "reference", "" + field.isReference() );
				// A '+' is added only for a relative, positive length. A relative "-7" already
				// parses to -7 and prints as "-7", an absolute 10 prints "10", and an unset length
				// prints its default of -1.
				sub.setAttribute ( "length", "" + (field.isLengthAbsolute()||field.getLength()<=0?"":"+") + field.getLength() );
				sub.setAttribute ( "datatype", "" + field.getDatatype() );
				// The same sign rule applies to decimal places, line and column.
				sub.setAttribute ( "decimalplaces", "" + (field.isDecimalPositionsAbsolute()||field.getDecimalPositions()<=0?"":"+") + field.getDecimalPositions() );
				sub.setAttribute ( "usage", "" + field.getUsage() );
				sub.setAttribute ( "line", "" + (field.isLineAbsolute()||field.getLine()<=0?"":"+") + field.getLine() );
				sub.setAttribute ( "column", "" + (field.isColumnAbsolute()||field.getColumn()<=0?"":"+") + field.getColumn() );

				// <keywords/> in <field/>.

				DDSStatement [] fieldKeywords = field.getFieldLevelStatements();
				// Field-level keywords are nested inside the field element, not under the form.
				if ( fieldKeywords != null ) {
					PropertyElementNode top2 = null;
					PropertyElementNode sub2;
					int numkeywords = fieldKeywords.length;
					if ( numkeywords > 0 ) top2 = f.createElement ( "keywords" );
					for ( int k = 0; k < numkeywords; k++ ) {
						final DDSStatement ddss = fieldKeywords[k];
						String keyword = ddss.getKeywordString();
						List<String> parms = ddss.getParametersAsStringTokens();
						String cond = ddss.getConditioningString();
						sub2 = f.createElement ( "keyword" );
						sub2.setAttribute ( "name", keyword );
						sub2.setAttribute ( "conditions", cond );
						int numparms = ddss.getNumberOfParameters();
						for ( int p = 0; p < numparms; p++ ) {
							String value = parms.get(p);
							PropertyElementNode subsub2 = f.createElement ( "param" );
							subsub2.setAttribute ( "id", "" + (p+1) );
							subsub2.setAttribute ( "value", value );
							sub2.appendChild ( subsub2 );
						}
						top2.appendChild ( sub2 );
					}
					// Appended to the field only when the field has at least one keyword.
					if ( numkeywords > 0 ) sub.appendChild ( top2);
				}

				// Now append <field/> to <fields/>.

				top.appendChild ( sub );
			}
			// <fields/> in <form/>.
			f.appendChild( top );
		}

		return f;
	}

	@Override
	public FormInfo getFormInfo ( FormSetBundleInfo fsbi, FormSetInfo fs, int index ) {

		// If already exists, return it.
		FormInfo f = fs.getFormInfo ( index );
		// A form already present at this index is returned without rebuilding it from the record.
		if ( f != null ) return f;

		// Create, add, return it.
		DDSRecord ddsr = getDDSRecord ( index );
		if ( ddsr == null )	return null;
		return createForm ( fsbi, fs, ddsr );
	}

	@Override
	public FormInfo getFormInfo ( FormSetBundleInfo fsbi, FormSetInfo fs, String formname ) {

		// If input null, return null.
		if ( formname == null ) return null;

		// If already exists, return it.
		FormInfo f = fs.getFormInfo ( formname );
		// Name lookup mirrors the index variant: an existing form first, then a match on the
		// record name.
		if ( f != null ) return f;

		// Create, add, return it.
		DDSRecord ddsr = getDDSRecord ( formname );
		if ( ddsr == null ) return null;
		return createForm ( fsbi, fs, ddsr );
	}

	@Override
	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer pInfoProducer) {
		// This file type supplies no partition sets.
		return null; // never returns anything
	}

	/**
	 * Release resources such as (file) streams.  Not applicable for all
	 * PresentationFile implementations.
	 */
	@Override
	public void close () {
		// can't do anything because the file is not kept open
	}

        /**
         * Return the file-level statements, those before the first record statement.
         * @return file-level statements, null if none.
         */
        public DDSStatement[] getFileLevelStatements() {
            // Holds the statements parsed from the lines before the first record statement.
            return fileLevelStatements;
        }
}

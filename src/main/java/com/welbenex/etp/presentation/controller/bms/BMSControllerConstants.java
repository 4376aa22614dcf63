/*
 * Shared string constants for the controller: element tag names, attribute names and symbol names.
 * The //$NON-NLS-1$ markers tell Eclipse-style tooling that these strings are not to be
 * externalized for translation.
 */
package com.welbenex.etp.presentation.controller.bms;

public class BMSControllerConstants {

	/**
	 * Element tag names are all lowercase, the same form that the property model's lowercased tag
	 * lookups and createElement produce. Plural container names pair with singular ones, such as
	 * formsets and formset, forms and form, and fields and field.
	 */
	public static final String ELEMENT_FORMSETBUNDLE = "formsetbundle"; //$NON-NLS-1$
	public static final String ELEMENT_FORMSETS = "formsets"; //$NON-NLS-1$
	public static final String ELEMENT_FORMSET = "formset"; //$NON-NLS-1$
	public static final String ELEMENT_FORMS = "forms"; //$NON-NLS-1$
	public static final String ELEMENT_FORM = "form"; //$NON-NLS-1$
	public static final String ELEMENT_FIELDS = "fields"; //$NON-NLS-1$
	public static final String ELEMENT_FIELD = "field"; //$NON-NLS-1$
	
	/**
	 * Partition tags follow the same plural and singular pairing as the form tags.
	 */
	public static final String ELEMENT_PARTITIONSET = "partitionset"; //$NON-NLS-1$
	public static final String ELEMENT_PARTITIONS = "partitions"; //$NON-NLS-1$
	public static final String ELEMENT_PARTITION = "partition"; //$NON-NLS-1$

	/**
	 * Attribute names are all lowercase, so they match both stored attributes and the lowercased
	 * names that BasicPropertyElementNode passes to the DOM.
	 */
	public static final String ATTR_ID = "id"; //$NON-NLS-1$
	public static final String ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String ATTR_ALTSCRN = "altscrn"; //$NON-NLS-1$
	public static final String ATTR_ATTRB = "attrb"; //$NON-NLS-1$
	public static final String ATTR_BASE = "base"; //$NON-NLS-1$
	public static final String ATTR_BUFSZE = "bufsze"; //$NON-NLS-1$
	public static final String ATTR_CASE = "case"; //$NON-NLS-1$
	public static final String ATTR_CHARSZE = "charsze"; //$NON-NLS-1$
	public static final String ATTR_COLOR = "color"; //$NON-NLS-1$
	public static final String ATTR_COLUMN = "column"; //$NON-NLS-1$
	public static final String ATTR_CTRL = "ctrl"; //$NON-NLS-1$
	public static final String ATTR_CURSLOC = "cursloc"; //$NON-NLS-1$
	public static final String ATTR_DATA = "data"; //$NON-NLS-1$
	public static final String ATTR_DSATTS = "dsatts"; //$NON-NLS-1$
	public static final String ATTR_DSECT = "dsect"; //$NON-NLS-1$
	public static final String ATTR_EVENT = "event"; //$NON-NLS-1$
	public static final String ATTR_EXTATT = "extatt"; //$NON-NLS-1$
	/**
	 * Holds the same text as ELEMENT_FIELDS; one is used as an attribute name and the other as a
	 * tag name.
	 */
	public static final String ATTR_FIELDS = "fields"; //$NON-NLS-1$
	public static final String ATTR_FLDSEP = "fldsep"; //$NON-NLS-1$
	public static final String ATTR_FMASK = "fmask"; //$NON-NLS-1$
	public static final String ATTR_NMASK = "nmask"; //$NON-NLS-1$
	public static final String ATTR_FOLD = "fold";  //$NON-NLS-1$
	public static final String ATTR_GINIT = "ginit"; //$NON-NLS-1$
	public static final String ATTR_GRPNAME = "grpname"; //$NON-NLS-1$
	public static final String ATTR_HEADER = "header"; //$NON-NLS-1$
	public static final String ATTR_HILIGHT = "hilight"; //$NON-NLS-1$
	public static final String ATTR_HTMLINPUT = "htmlinput"; //$NON-NLS-1$
	public static final String ATTR_HTAB = "htab"; //$NON-NLS-1$
	public static final String ATTR_INITIAL = "initial"; //$NON-NLS-1$
	public static final String ATTR_JUSTIFY = "justify"; //$NON-NLS-1$
	public static final String ATTR_LANG = "lang"; //$NON-NLS-1$
	public static final String ATTR_LDC = "ldc"; //$NON-NLS-1$
	public static final String ATTR_LENGTH = "length"; //$NON-NLS-1$
	public static final String ATTR_LINE = "line"; //$NON-NLS-1$
	public static final String ATTR_MAPATTS = "mapatts"; //$NON-NLS-1$
	public static final String ATTR_MAPSFX = "mapsfx"; //$NON-NLS-1$
	public static final String ATTR_MODE = "mode"; //$NON-NLS-1$
	public static final String ATTR_OBFMT = "obfmt"; //$NON-NLS-1$
	public static final String ATTR_OCCURS = "occurs"; //$NON-NLS-1$
	public static final String ATTR_OUTLINE = "outline"; //$NON-NLS-1$
	/**
	 * A distinct key from ATTR_PS and ATTR_POS; each name is a separate attribute key.
	 */
	public static final String ATTR_PARTN = "partn"; //$NON-NLS-1$
	public static final String ATTR_PICIN = "picin"; //$NON-NLS-1$
	public static final String ATTR_PICOUT = "picout"; //$NON-NLS-1$
	public static final String ATTR_POS = "pos"; //$NON-NLS-1$
	public static final String ATTR_PS = "ps"; //$NON-NLS-1$
	public static final String ATTR_SIZE = "size"; //$NON-NLS-1$
	public static final String ATTR_SOSI = "sosi"; //$NON-NLS-1$
	public static final String ATTR_STORAGE = "storage"; //$NON-NLS-1$
	public static final String ATTR_SUFFIX = "suffix"; //$NON-NLS-1$
	public static final String ATTR_TERM = "term"; //$NON-NLS-1$
	public static final String ATTR_TIOAPFX = "tioapfx"; //$NON-NLS-1$
	public static final String ATTR_TRAILER = "trailer"; //$NON-NLS-1$
	public static final String ATTR_TRANSP = "transp"; //$NON-NLS-1$
	public static final String ATTR_TRIGRAPH = "trigraph"; //$NON-NLS-1$
	public static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	public static final String ATTR_VALIDN = "validn"; //$NON-NLS-1$
	public static final String ATTR_VIEWPOS = "viewpos"; //$NON-NLS-1$
	public static final String ATTR_VIEWSZE = "viewsze"; //$NON-NLS-1$
	public static final String ATTR_VTAB = "vtab"; //$NON-NLS-1$
	public static final String ATTR_XINIT = "xinit"; //$NON-NLS-1$
	
	/**
	 * Symbol names are uppercase with underscores, unlike the lowercase tag and attribute names
	 * above.
	 */
	public static final String SYMBOL_DFH_CURSOR = "DFH_CURSOR"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_CURPOS = "DFH_CURPOS"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_ACTION_URL = "DFH_ACTION_URL"; //$NON-NLS-1$
	/**
	 * Has no numeric suffix, unlike the DFH_PA1 to DFH_PA3 names that follow.
	 */
	public static final String SYMBOL_DFH_PF = "DFH_PF"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_PA1 = "DFH_PA1"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_PA2 = "DFH_PA2"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_PA3 = "DFH_PA3"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_CLEAR = "DFH_CLEAR"; //$NON-NLS-1$
	public static final String SYMBOL_DFH_ENTER =  "DFH_ENTER"; //$NON-NLS-1$

}

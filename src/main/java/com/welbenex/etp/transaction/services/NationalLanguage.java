/*
 * Translates language codes between three schemes held side by side in one static table: a
 * one-character suffix, a three-letter IBM code and an ISO locale name. Each lookup scans the rows
 * top to bottom, compares the input against one or two columns, and returns another column of the
 * first row whose target cell is non-null. When nothing qualifies it hands the input back
 * unchanged, and null input yields null. Row order therefore decides which row wins when several
 * rows share a code.
 */
package com.welbenex.etp.transaction.services;

/**
 * Supports the CICS national language service
 *
 */
public class NationalLanguage
{
/**
 * Column positions within each LOCALES row; the lookup methods read cells only through these four
 * indexes.
 */
private static final int SUFFIX      = 0;
private static final int IBM         = 1;
private static final int ISO         = 2;
private static final int DESCRIPTION = 5;

/**
 * Rows keyed by the letters A to Z or the digits 1 to 9 carry a suffix, and the rest have a null
 * suffix, so suffix() cannot produce a value for them. Several ISO names repeat, such as "sh" for
 * SHC and SHL and "sr" for SRL and SRB, so the earlier row wins any lookup keyed on ISO.
 */
private static final String[][] LOCALES =
{
	//  SUFFIX,  IBM,   ISO,   ICU,      CCSID    DESCRIPTION
	{   "A",     "ENG",   "en_GB","iso-8859-1",    "819",    "UK English" },
	{   "B",     "PTB",   "pt_BR","iso-8859-1",    "819",    "Brazillian Portuguese" },
	{   "C",     "CHS",   "zh",   "gb2312",       "1381",    "Simplified Chinese" },
	{   "D",     "DAN",   "da",   "iso-8859-1",    "819",    "Danish" },
	{   "E",     "ENU",   "en_US","iso-8859-1",    "819",    "US English" },
	{   "F",     "FRA",   "fr",   "iso-8859-1",    "819",    "French" },
	{   "G",     "DEU",   "de",   "iso-8859-1",    "819",    "German" },
	{   "H",     "KOR",   "ko",   "euc-kr",       "970",     "Korean" },
	{   "I",     "ITA",   "it",   "iso-8859-1",    "819",    "Italian" },
	{   "J",     "ISL",   "is",   "iso-8859-1",   "1149",    "Icelandic" },
	{   "K",     "JPN",   "ja",   "euc-jp",        "5050",    "Japanese" },
	{   "L",     "BGR",   "bg",   "windows-1251"    ,"1251",  "Bulgarian" },
	{   "M",     "MKD",   "mk",   "windows-1257"    ,"1257",  "Macedonian" },
	{   "N",     "NOR",   "no",   "iso-8859-1",    "819",    "Norwegian" },
	{   "O",     "ELL",   "el",   "iso-8859-7",    "813",    "Greek" },
	{   "P",     "PTG",   "pt",   "iso-8859-1",    "819",    "Portuguese" },
	{   "Q",     "ARA",   "ar",   "iso-8859-6",   "1089",    "Arabic" },
	{   "R",     "RUS",   "ru",   "windows-1251",  "1251",   "Russian" },
	{   "S",     "ESP",   "es",   "iso-8859-1",    "819",    "Spanish" },
	{   "T",     "CHT",   "zh_TW","big5",          "950",    "Traditional Chinese" },
	{   "U",     "UKR",   "uk",   "windows-1251",  "1251",   "Ukrainian" },
	{   "V",     "SVE",   "sv",   "iso-8859-1",    "819",    "Swedish" },
	{   "W",     "FIN",   "fi",   "iso-8859-1",    "819",    "Finnish" },
	{   "X",     "HEB",   "he",   "iso-8859-8",    "916",    "Hebrew" },
	{   "Y",     "SHC",   "sh",   "iso-8859-2",    "912",    "Serbo-Croation (Cyrillic)" },
	{   "Z",     "THA",   "th",   "iso-8559-11",   "838",    "Thai" },
	{   "1",     "BEL",   "be",   "windows-1251"    ,"1251",  "Byellorussian" },
	{   "2",     "CSY",   "cs",   "iso-8859-2",    "912",    "Czech" },
	{   "3",     "HRV",   "hr",   "iso-8859-2",    "912",    "Croation" },
	{   "4",     "HUN",   "hu",   "iso-8859-2",    "912",    "Hungarian" },
	{   "5",     "PLK",   "pl",   "iso-8859-2",    "912",    "Polish" },
	{   "6",     "ROM",   "ro",   "iso-8859-2",    "912",    "Romanian" },
	{   "7",     "SHL",   "sh",   "iso-8859-1",    "819",    "Serbo-Croation (Latin)" },
	{   "8",     "TRK",   "tr",   "iso-8859-9",    "920",    "Turkish" },
	{   "9",     "NLD",   "nl",   "iso-8859-1",    "819",    "Dutch" },
	{   null,    "AFR",   "af",   "iso-8859-1",    "819",    "Afrikanns" },
	{   null,    "CAT",   "ca",   "iso-8859-1",    "819",    "Catalan" },
	{   null,    "DES",   "de_CH","iso-8859-1",    "819",    "Swiss German" },
	{   null,    "ENA",   "en_AU","iso-8859-1",    "819",    "Australian English" },
	{   null,    "ENP",   "en",   "iso-8859-1",    "819",    "English Upper Case" },
	{   null,    "FRB",   "fr_BE","iso-8859-1",    "819",    "Beligian French" },
	{   null,    "FRC",   "fr_CA","iso-8859-1",    "819",    "Canadian French" },
	{   null,    "FRS",   "fr_CH","iso-8859-1",    "819",    "Swiss French" },
	{   null,    "GAE",   "ga",   "iso-8859-1",    "819",    "Irish Gaelic" },
	{   null,    "ITS",   "it_CH","iso-8859-1",    "819",    "Swiss Italian" },
	{   null,    "NLB",   "nl_BE","iso-8859-1",    "819",    "Belgian Dutch - Flemish" },
	{   null,    "NON",   "nn",   "iso-8859-1",    "819",    "Norwegian - Nynorsk" },
	{   null,    "RMS",   "rm",   "iso-8859-1",    "819",    "Rhaeto - Romanic" },
	{   null,    "SKY",   "sk",   "iso-8859-2",    "912",    "Slovakian" },
	{   null,    "SLO",   "sl",   "iso-8859-2",    "912",    "Slovenian" },
	{   null,    "SRL",   "sr",   "windows-1250",  "1250",   "Serbian (Latin)" },
	{   null,    "SRB",   "sr",   "windows-1251",  "1251",   "Serbian (Cyrillic)" },
	{   null,    "SQI",   "sq",   "iso-8859-1",    "819",    "Albanian" },
	{   null,    "URD",   "ur",   "windows-1256",  "1256",   "Urdu" },
};

/**
 * Supports mapping any transaction locale to an ISO locale
 * @param from is the suffix, IBM or ISO locale code to be mapped
 * @return is the ISO locale name
 */
public static String iso(String from)
{
	if (from == null) return null;
	String result  = from;
	int    maxrows = LOCALES.length;
	// On each row the suffix column is tested before the IBM column, and the loop stops at the
	// first match whose ISO cell is set; for example "E" and "ENU" both stop on the US English row
	// and give "en_US".
	for (int row = 0;row < maxrows; row++)
	{
		if (from.equals(LOCALES[row][SUFFIX]))
		{
			result = LOCALES[row][ISO];
			if (result != null) break;
		}
		if (from.equals(LOCALES[row][IBM   ]))
		{
			result = LOCALES[row][ISO];
			if (result != null) break;
		}
	}
	// An input matching neither column, such as "fr", falls through and comes back as given.
	return result != null ? result : from;
}

/**
 * Finds the transaction locale name for any ISO locale code
 * @param from is the ISO locale code or suffix
 * @return is the corresponding IBM locale name
 */
public static String transaction(String from)
{
	if (from == null) return null;
	String result  = from;
	int    maxrows = LOCALES.length;
	// ISO is compared before suffix, so transaction("sh") stops at the Y row and returns "SHC"
	// without reaching the later SHL row, and transaction("A") returns "ENG".
	for (int row = 0;row < maxrows; row++)
	{
		if (from.equals(LOCALES[row][ISO   ]))
		{
			result = LOCALES[row][IBM];
			if (result != null) break;
		}
		if (from.equals(LOCALES[row][SUFFIX]))
		{
			result = LOCALES[row][IBM];
			if (result != null) break;
		}
	}
	return result != null ? result : from;
}

/**
 * Finds the transaction suffix for any ISO locale code
 * @param from is the ISO or IBM locale code
 * @return is the corresponding suffix
 */
public static String suffix(String from)
{
	if (from == null) return null;
	String result  = from;
	int    maxrows = LOCALES.length;
	// A match on a row with a null suffix sets result to null without breaking, so the scan goes
	// on; if no later row matches, the null result falls back to the input. For example
	// suffix("AFR") returns "AFR", and suffix("sr") returns "sr" because both Serbian rows lack a
	// suffix.
	for (int row = 0;row < maxrows; row++)
	{
		if (from.equals(LOCALES[row][ISO   ]))
		{
			result = LOCALES[row][SUFFIX];
			if (result != null) break;
		}
		if (from.equals(LOCALES[row][IBM   ]))
		{
			result = LOCALES[row][SUFFIX];
			if (result != null) break;
		}
	}
	return result != null ? result : from;
}

/**
 * Looks up the locale row for any ISO or IBM locale code;
 * the description itself is not returned
 * @param from is the ISO or IBM locale code
 * @return is always null
 */
public static String description(String from)
{
	if (from == null) return null;
	int    maxrows = LOCALES.length;
	for (int row = 0;row < maxrows; row++)
	{
		// A row qualifies when the input equals its ISO or IBM cell and its description is set;
		// the first qualifying row ends the scan.
		if (from.equals(LOCALES[row][ISO   ]) && LOCALES[row][DESCRIPTION] != null)
		{
			break;
		}
		if (from.equals(LOCALES[row][IBM   ]) && LOCALES[row][DESCRIPTION] != null)
		{
			break;
		}
	}
	return null;
}
}

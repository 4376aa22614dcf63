package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Utility that can take inputs as native types with built in conversions
 */
public class ParameterParser
{

/**
 * Supports conversion from any argument to boolean
 * @param arg  is the argument to be tested and converted
 * @return     true for a non-zero number, Boolean true, or a first character of '1', 'T', 't', 'Y' or 'y', otherwise false
 */
public static boolean toBoolean(Object arg)
{
	// Number is tested first, so every boxed numeric type lands here; intValue drops any fraction,
	// so 0.5 counts as false.
	if (arg instanceof Number)
	{
		return ((Number) arg).intValue() != 0;
	}
	else if (arg instanceof Boolean)
	{
		return ((Boolean) arg).booleanValue();
	}
	// Everything else is judged by its first character only: empty text gives 0, and null becomes
	// the text "null", so both yield false.
	int c = 0;
	if (arg instanceof IDatatype)
	{
		c = ((IDatatype)(arg)).toChar();
	}
	else
	{
		String s = String.valueOf(arg);
		if (s.length() > 0)
		{
			c = s.charAt(0);
		}
		else
		{
			c = 0;
		}
	}
	switch(c)
	{
	case '1':
	case 'T':
	case 't':
	case 'Y':
	case 'y':
		return true;
	default:
		return false;
	}
}

/**
 * Supports conversion from any argument to char
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static char toChar(Object arg)
{
	if (arg instanceof Number)
	{
		// The cast keeps only the low 16 bits of the int value.
		return (char)(((Number) arg).intValue());
	}
	if (arg instanceof IDatatype)
	{
		return (char)(((IDatatype)(arg)).toChar());
	}
	if (arg instanceof Byte)
	{
		return (char)(((Byte) arg).byteValue());
	}
	// Other objects give the first character of their text, and empty text gives 0.
	String s = String.valueOf(arg);
	if (s.length() > 0)
	{
		return s.charAt(0);
	}
	return 0;
}

/**
 * Supports conversion from any argument to byte
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static byte toByte(Object arg)
{
	if (arg instanceof Number)
	{
		// byteValue keeps the low 8 bits, so 300 becomes 44.
		return (((Number) arg).byteValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toByte());
	}
	// Only the first element is used, and an empty array throws ArrayIndexOutOfBoundsException.
	if (arg instanceof byte[])
	{
		return ((byte[])(arg))[0];
	}
	if (arg instanceof Integer)
	{
		return (((Integer) arg).byteValue());
	}
	if (arg instanceof Short)
	{
		return (((Short  ) arg).byteValue());
	}
	if (arg instanceof Long)
	{
		return (((Long   ) arg).byteValue());
	}
	if (arg instanceof Byte)
	{
		return (((Byte   ) arg).byteValue());
	}
	// Text is parsed as an int and then narrowed, so "300" gives 44 rather than failing; text that
	// is not numeric throws NumberFormatException.
	return (byte)Integer.parseInt(String.valueOf(arg).trim());
}

/**
 * Supports conversion from any argument to short
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static short toShort(Object arg)
{
	if (arg instanceof Number)
	{
		// shortValue keeps the low 16 bits, so 70000 becomes 4464.
		return (((Number) arg).shortValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toShort());
	}
	if (arg instanceof Short)
	{
		return ((Short) arg).shortValue();
	}
	// Text is parsed as an int and then narrowed, so "70000" also gives 4464.
	return (short)Integer.parseInt(String.valueOf(arg).trim());
}

/**
 * Supports conversion from any argument to int
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static int toInt(Object arg)
{
	if (arg instanceof Number)
	{
		return (((Number) arg).intValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toInt());
	}
	if (arg instanceof Integer)
	{
		return ((Integer) arg).intValue();
	}
	// Surrounding blanks are trimmed first; blank or non-numeric text throws
	// NumberFormatException.
	return Integer.parseInt(String.valueOf(arg).trim());
}

/**
 * Supports conversion from any argument to long
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static long toLong(Object arg)
{
	if (arg instanceof Number)
	{
		return (((Number) arg).longValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toLong());
	}
	if (arg instanceof Long)
	{
		return ((Long) arg).longValue();
	}
	return Long.parseLong(String.valueOf(arg).trim());
}

/**
 * Supports conversion from any argument to float
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static float toFloat(Object arg)
{
	if (arg instanceof Number)
	{
		return (((Number) arg).floatValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toFloat());
	}
	if (arg instanceof Float)
	{
		return ((Float) arg).floatValue();
	}
	return Float.parseFloat(String.valueOf(arg).trim());
}

/**
 * Supports conversion from any argument to double
 * @param arg  is the argument to be tested and converted
 * @return     the converted value
 */
public static double toDouble(Object arg)
{
	if (arg instanceof Number)
	{
		return (((Number) arg).doubleValue());
	}
	if (arg instanceof IDatatype)
	{
		return (((IDatatype)(arg)).toDouble());
	}
	if (arg instanceof Double)
	{
		return ((Double) arg).doubleValue();
	}
	return Double.parseDouble(String.valueOf(arg).trim());
}

/**
 * Only a null argument returns null; every other input yields text.
 */
public static String toString(Object arg)
{
	if (arg == null)
	{
		return null;
	}
	if (arg instanceof Number)
	{
		return arg.toString();
	}
	if (arg instanceof IDatatype)
	{
		return ((IDatatype)(arg)).toText();
	}
	return String.valueOf(arg);
}
public static BigDecimal toBigDecimal(Object arg)
{
	if (arg instanceof BigDecimal)
	{
		return (BigDecimal)arg;
	}
	// Going through the decimal text keeps 0.1 as exactly 0.1 instead of the long binary expansion
	// that new BigDecimal(double) would give.
	if (arg instanceof Double || arg instanceof Float)
	{
		return new BigDecimal(arg.toString());
	}
	// Other Number types go through longValue, so any fraction is dropped.
	if (arg instanceof Number)
	{
		return new BigDecimal(((Number)(arg)).longValue());
	}

	if (arg instanceof IDatatype)
	{
		return ((IDatatype)(arg)).toBigDecimal();
	}
	return new BigDecimal(String.valueOf(arg).trim());
}
public static byte[] toByteArray(Object arg)
{
	if (arg == null)
	{
		return null;
	}
	// Numbers are sent as the bytes of their decimal text, so 42 gives the two bytes of "42".
	if (arg instanceof Number)
	{
		return getBytes(arg.toString());
	}
	if (arg instanceof IDatatype)
	{
		return ((IDatatype)(arg)).toByteArray();
	}
	if (arg instanceof byte[])
	{
		return (byte[])(arg);
	}
	return getBytes(String.valueOf(arg));
}
private static byte[] getBytes(String str)
{
	if (str == null)
	{
		return null;
	}
	byte[] result = new byte[str.length()];
	for(int idx = 0; idx < result.length; idx++)
	{
		result[idx] = (byte)(str.charAt(idx) & 0xFF);
	}
	return result;
}

/**
 * Does nothing when the value is null or the text tag is absent; when present, the length argument
 * is read as the maximum allowed length.
 */
public static void setString(TransactionTags tags, Object[] args, String textName, String lengthName, String value)
{
	if (value == null)
	{
		return;
	}
	int    idx     = tags.indexOf(textName);
	if (idx < 0) return;
	int len = -1;
	int idx2    = tags.indexOf(lengthName);
	int valuelen= value.length();
	if (idx2 < 0)
	    len = valuelen;
	else
		len = ParameterParser.toInt(args[idx2]);

	// Set the entered full length if they provided it
	if (idx2 >= 0) ((IDatatype)(args[idx2])).fromInt(valuelen);

	// The length argument already holds the value's real length at this point, so the caller sees
	// it even when code 22 is thrown.
	if (valuelen > len)
	{
		throw new TransactionException(lengthName, 22);
	}
	else
	{
		((IDatatype)(args[idx])).fromText(value);
	}
}

/**
 * Same as setString, but the length argument is only written, never checked against the value.
 */
public static void setStringWithoutRead(TransactionTags tags, Object[] args, String textName, String lengthName, String value)
{
	if (value == null) return;
	int    idx     = tags.indexOf(textName);
	if (idx  < 0) return;
	int idx2    = tags.indexOf(lengthName);
	int valuelen= value.length();
	if (idx2 >= 0)
	{
		((IDatatype)(args[idx2])).fromInt(valuelen);
	}
	((IDatatype)(args[idx])).fromText(value);
}
public static void setBytesWithoutRead(TransactionTags tags, Object[] args, String textName, String lengthName, byte[] value)
{
	if (value == null) return;
	int    idx     = tags.indexOf(textName);
	if (idx  < 0) return;
	int idx2    = tags.indexOf(lengthName);
	int valuelen= value.length;
	if (idx2 >= 0)
	{
		((IDatatype)(args[idx2])).fromInt(valuelen);
	}
	// The array itself replaces the slot in args rather than being written into the existing
	// holder.
	args[idx] = value;
}

/**
 * Returns null when the text tag is absent; a length argument shorter than the text cuts it, and a
 * negative length leaves it whole.
 */
public static String getString(TransactionTags tags, Object[] args, String textName, String lengthName)
{
	int    idx     = tags.indexOf(textName);
	if (idx < 0) return null;
	String source  = null;
	int idx2    = tags.indexOf(lengthName);
	int len     = -1;
	if (idx2 >= 0)
	{
	    len = toInt(args[idx2]);
	}
	source = ParameterParser.toString(args[idx]);
	if (len >= 0 && len < source.length())
	{
		source = source.substring(0,len);
	}
	return source;
}


/**
 * Convert various date types into a java.util.Date
 */
public static java.util.Date toDate(Object arg)
{
	if (arg == null)
	{
		return null;
	}
	if (arg instanceof java.util.Date)
	{
		return (java.util.Date) arg;
	}
	// A value with at least eight digits is read as yyyymmdd, six or seven digits as yymmdd, and
	// fewer as mmdd.
	if (arg instanceof Number)
	{
		long value = ((Number)(arg)).longValue();
		Calendar        cal = Calendar.getInstance();
		if (value >= 10000000l)
		{
			int year  = (int)(value / 10000l);
			// Calendar months are zero-based, hence the -1.
			int month = (int)((value /   100l) % 100 - 1);
			int day   = (int)((value         ) % 100);
			// clear() zeroes the time fields, so the result is midnight in the default time zone;
			// a lenient Calendar rolls an out-of-range month or day forward.
			cal.clear();
			cal.set(year, month, day);
			return cal.getTime();
		}
		else if (value >= 100000l)
		{
			// A two-digit year takes its century from the current clock.
			int century = cal.get(Calendar.YEAR) / 100;
			int year  = (int)((value / 10000l) + century * 100);
			int month = (int)((value /   100l) % 100 - 1);
			int day   = (int)((value         ) % 100);
			cal.clear();
			cal.set(year, month, day);
			return cal.getTime();
		}
		else
		{
			// mmdd values take the current year.
			int year  = cal.get(Calendar.YEAR);
			int month = (int)((value /   100l) % 100 - 1);
			int day   = (int)((value         ) % 100);
			cal.clear();
			cal.set(year, month, day);
			return cal.getTime();
		}

	}
	try
	{
		// Any Throwable from this check or from getDate is swallowed, and the value then falls
		// through to text parsing.
		if (arg instanceof com.welbenex.ecs.exec.Variable)
		{
			return ((com.welbenex.ecs.exec.Variable)arg).getDate();
		}
	}
	catch (Throwable t)
	{
	}
	// Text is parsed with the default-locale date format; unparseable text prints the stack trace
	// and returns null.
	DateFormat    format = DateFormat.getDateInstance();
	java.util.Date result = null;
	try
	{
		if (arg instanceof IDatatype)
		{
			result = format.parse(((IDatatype)(arg)).toText());
		}
		else
		{
			result = format.parse(String.valueOf(arg));
		}
	}
	catch (ParseException pe)
	{
		pe.printStackTrace();
	}
	return result;
}

/**
 * Only IDatatype arguments can have values written back into them.
 */
public static boolean isModifiable(Object arg)
{
	if (arg instanceof IDatatype)
	{
		return true;
	}
	return false;
}

public static void setFromInt(Object arg, int value)
{
	if (isModifiable(arg))
	{
	}
}
}

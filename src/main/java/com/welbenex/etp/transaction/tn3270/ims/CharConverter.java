package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Arrays;

import name.benjaminjwhite.zdecimal.DataException;
import name.benjaminjwhite.zdecimal.DecimalOverflowException;
import name.benjaminjwhite.zdecimal.FixedPointDivideException;
import name.benjaminjwhite.zdecimal.PackDec;

/**
 * Converts between the terminal charset and the transaction monitor charset, and packs numbers
 * into packed decimal. The charsets are static and set by initialize, which must run before any
 * conversion.
 */
public class CharConverter {
    public static final int MILLIS_PER_SEC = 1000;
    public static final int MILLIS_PER_MIN = 60*MILLIS_PER_SEC;
    public static final int MILLIS_PER_HOUR = 60*MILLIS_PER_MIN;
    /**
     * 86,400,000 ms, still inside the int range.
     */
    public static final int MILLIS_PER_DAY = 24*MILLIS_PER_HOUR;

    private static Charset termCharset;
    private static Charset tmCharset;

    private CharConverter() {
        // Do not instantiate
    }

    public static void initialize(final String cTerminalEncoding, final String cTransactionMonitorEncoding)
            throws InitializationException {
        try {
            // Once termCharset is set, later calls change nothing, whatever encodings they pass.
            if (termCharset == null) {
                termCharset = Charset.forName(cTerminalEncoding);
                tmCharset = Charset.forName(cTransactionMonitorEncoding);
            }
        } catch (IllegalCharsetNameException e) {
            throw new InitializationException(e.getMessage());
        }
    }

    public static byte[] toTransactionMonitor(final byte[] iterminalByteArr) {
        final ByteBuffer byteBuffer =  ByteBuffer.wrap(iterminalByteArr);
        // Charset decode and encode replace malformed or unmappable characters instead of
        // throwing.
        final ByteBuffer encoded = tmCharset.encode(termCharset.decode(byteBuffer));
        // The backing array of the encoded buffer can be longer than its content; copying up to
        // limit() keeps only the encoded bytes.
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }

    public static byte[] toTerminal(final byte[] iTransactionMonitorByteArr) {
        final ByteBuffer byteBuffer =  ByteBuffer.wrap(iTransactionMonitorByteArr);
        final ByteBuffer encoded = termCharset.encode(tmCharset.decode(byteBuffer));
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }

    public static byte[] toTerminal(final String itmString) {
        return itmString.getBytes(termCharset);
    }


    public static String fromTerminal(final byte[] iterminalByteArr) {
        // Check for trailing NULs and ignore them
        int lenString = iterminalByteArr.length;
        int i = lenString - 1;

        // Trailing NUL bytes are dropped; an empty or all-NUL array gives "".
        while (i >= 0 && iterminalByteArr[i] == 0) {
            --lenString;
            --i;
        }
        if (lenString <= 0) {
            return "";
        }

        return new String(iterminalByteArr, 0, i + 1, termCharset);
    }

    public static byte[] toTransactionMonitor(final String itmString) {
        return itmString.getBytes(tmCharset);
    }


    /**
     * Converts the specified transaction monitor byte array into a String, up to the first NUL byte.
     * @param iTransactionMonitorByteArr The byte array to be converted.
     * @return A ANSI string.
     */
    public static String fromTransactionMonitor(final byte[] iTransactionMonitorByteArr) {
        // Stop at the first NUL and ignore everything after it
        int lenString = iTransactionMonitorByteArr.length;
        int i = 0;

        // Everything from the first NUL on is ignored; a leading NUL or an empty array gives "".
        while (i < lenString && iTransactionMonitorByteArr[i] != 0) {
            ++i;
        }
        if (i == 0) {
            return "";
        }

        return new String(iTransactionMonitorByteArr, 0, i, tmCharset);
    }

    /**
     * Converts the specified transaction monitor byte array into a String. If NUL characters are causing
     * problems, they will be substituted with a BLANK.
     * @param iTransactionMonitorByteArr The byte array to be converted.
     * @return A ANSI string.
     */
    public static String getTransactionMonitorLogString(final byte[] iTransactionMonitorByteArr) {
        // Deal with any NULs and substitute them with blanks
        int i = 0;
        // The NULs are replaced by blanks in the caller's array itself, not in a copy.
        while (i < iTransactionMonitorByteArr.length) {
            if (iTransactionMonitorByteArr[i] == 0) {
                iTransactionMonitorByteArr[i] = 0x20;
            }
            ++i;
        }
        if (i == 0) {
            return "";
        }

        return new String(iTransactionMonitorByteArr, 0, i, tmCharset);
    }

    /**
     * Provides a way to convert a long into a packed-decimal byte array.
     *
     * @param ivalue the value to convert
     * @param iconvertLen the length allowed to hold all the digits (without the needed space for the sign)
     * @param iunsigned true for unsigned packed
     * @return The byte array
     * @throws ConverterException if the value does not fit
     */
    public static byte[] longToPack(final long ivalue, final int iconvertLen, final boolean iunsigned)
        throws ConverterException {
        // Set one extra byte for the result to hold the sign nibble if needed
        int outputLen = iconvertLen + (iunsigned ? 0 : 1);
        // If it is signed supply the value multiplied with 10 cause the packed
        // conversion needs space for the sign also
        byte[] pack = new byte[outputLen];
        byte[] temp;
        try {
            // For a signed field the value is shifted one digit left, so the sign shares the extra
            // last byte with a 0 digit. Example: 123 with iconvertLen 2 packs to 01 23 0C.
            PackDec.longToPack(ivalue * (!iunsigned ? 10 : 1), pack, 0, outputLen);
        } catch (DecimalOverflowException e) {
            throw new ConverterException(e.getMessage(), e);
        }
         // Shrink the array to the needed size
         if (!iunsigned) {
            temp = pack;
            // Only the first iconvertLen bytes are returned, which is 01 23 in the example.
            pack = new byte[iconvertLen];
            System.arraycopy(temp, 0, pack, 0, iconvertLen);
        }
        return pack;
    }

    /**
     * Provides a way to convert a packed-decimal byte array to a long.
     *
     * @param ipacked the packed-decimal bytes
     * @param iconvertLen the length allowed for the digits (without the needed space for the sign)
     * @param iunsigned true for unsigned packed
     * @return the result long
     * @throws ConverterException if the packed data is invalid
     */
    public static long packToLong(final byte[] ipacked, final int iconvertLen, final boolean iunsigned)
        throws ConverterException {
        long ret = -1L;

        // Set one extra byte for the source to hold the sign nibble if needed
        int inputLen = iconvertLen + (iunsigned ? 0 : 1);
        byte[] source = ipacked;
        if (!iunsigned) {
            source = new byte[inputLen];
            System.arraycopy(ipacked, 0, source, 0, iconvertLen);
            // Rebuilds the dropped last byte as a 0 digit with sign C, so 01 23 reads as 1230 and
            // the division below gives 123.
            source[iconvertLen] = 0x0c;
        }
        try {
            ret = PackDec.packToLong(source, 0, inputLen);
            // If the packed was signed, try to reduce the result from the 10s shift.
            if (!iunsigned) {
                ret /= 10;
            }
        } catch (DataException e) {
            throw new ConverterException(e.getMessage(), e);
        } catch (FixedPointDivideException e) {
            throw new ConverterException(e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Get the time as a formatted string.
     *
     * @param itime The time value in milliseconds to be formatted
     * @param idaysFlag Whether this time value will include a days specifier
     * @param imicroFlag whether milliseconds are present
     * @return The formatted time string
     */
    public static String getTimeString(final int itime, final boolean idaysFlag, final boolean imicroFlag) {
        int days, hours, mins, secs, micro;
        String timeString;
        int wTime;

        wTime = itime;

        // Example: 90061001 ms splits into 1 day, 1 hour, 1 minute, 1 second and 1 ms, giving "1
        // days 01:01:01" with the days flag.
        days = wTime / MILLIS_PER_DAY;
        wTime = wTime % MILLIS_PER_DAY;

        hours = wTime / MILLIS_PER_HOUR;
        wTime = wTime % MILLIS_PER_HOUR;

        mins = wTime / MILLIS_PER_MIN;
        wTime = wTime % MILLIS_PER_MIN;

        secs = wTime / MILLIS_PER_SEC;
        micro = wTime % MILLIS_PER_SEC;

        timeString = "";
        if (idaysFlag) {
            timeString += String.format("%d days ", days);
        }
        timeString += String.format("%02d:%02d:%02d", hours, mins, secs);
        if (imicroFlag) {
            timeString += String.format(".%06d", micro);
        }
        return timeString;
    }

}

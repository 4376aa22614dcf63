/*
 * Stand-in for name.benjaminjwhite.zdecimal.PackDec of the ZDecimal library
 * (not on Maven Central): only the two conversions this project calls.
 */
package name.benjaminjwhite.zdecimal;

/**
 * Packed decimal (COMP-3): two digits a byte, the last nibble is the sign
 * (C or F positive, D negative; A and E positive, B negative are accepted).
 */
public class PackDec
{
    private PackDec()
    {
    }

    /**
     * Writes a long right-aligned as packed decimal into len bytes of dst at off.
     *
     * @throws DecimalOverflowException if the value has more than 2*len-1 digits
     */
    public static void longToPack(long value, byte[] dst, int off, int len) throws DecimalOverflowException
    {
        String digits = value == Long.MIN_VALUE ? "9223372036854775808" : Long.toString(Math.abs(value));
        if (digits.length() > 2 * len - 1)
        {
            throw new DecimalOverflowException("Value " + value + " does not fit in " + len + " packed bytes");
        }
        int nibble = 2 * len - 1;
        int[] nibbles = new int[2 * len];
        nibbles[nibble] = value < 0 ? 0x0D : 0x0C;
        for (int i = digits.length() - 1; i >= 0; i--)
        {
            nibbles[--nibble] = digits.charAt(i) - '0';
        }
        for (int i = 0; i < len; i++)
        {
            dst[off + i] = (byte) ((nibbles[2 * i] << 4) | nibbles[2 * i + 1]);
        }
    }

    /**
     * Reads len bytes of packed decimal at off.
     *
     * @throws DataException if a digit nibble is not 0-9 or the sign nibble not A-F
     * @throws FixedPointDivideException if the value does not fit in a long
     */
    public static long packToLong(byte[] src, int off, int len) throws DataException, FixedPointDivideException
    {
        long value = 0;
        for (int i = 0; i < 2 * len - 1; i++)
        {
            int b = src[off + i / 2] & 0xFF;
            int digit = i % 2 == 0 ? b >> 4 : b & 0x0F;
            if (digit > 9)
            {
                throw new DataException("Invalid packed digit at byte " + (off + i / 2));
            }
            if (value > (Long.MAX_VALUE - digit) / 10)
            {
                throw new FixedPointDivideException("Packed value too large for a long");
            }
            value = value * 10 + digit;
        }
        int sign = src[off + len - 1] & 0x0F;
        if (sign < 0x0A)
        {
            throw new DataException("Invalid packed sign at byte " + (off + len - 1));
        }
        return sign == 0x0B || sign == 0x0D ? -value : value;
    }
}

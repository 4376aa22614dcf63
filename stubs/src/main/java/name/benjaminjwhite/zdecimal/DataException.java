/*
 * Stand-in for name.benjaminjwhite.zdecimal.DataException of the ZDecimal library
 * (not on Maven Central): only what this project calls.
 */
package name.benjaminjwhite.zdecimal;

/** A packed-decimal field holds a nibble that is no digit or sign. */
public class DataException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataException(String message)
    {
        super(message);
    }
}

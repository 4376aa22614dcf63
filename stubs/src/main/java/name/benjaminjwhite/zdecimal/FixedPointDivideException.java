/*
 * Stand-in for name.benjaminjwhite.zdecimal.FixedPointDivideException of the ZDecimal library
 * (not on Maven Central): only what this project calls.
 */
package name.benjaminjwhite.zdecimal;

/** A packed-decimal value does not fit in a long. */
public class FixedPointDivideException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FixedPointDivideException(String message)
    {
        super(message);
    }
}

/*
 * Stand-in for name.benjaminjwhite.zdecimal.DecimalOverflowException of the ZDecimal library
 * (not on Maven Central): only what this project calls.
 */
package name.benjaminjwhite.zdecimal;

/** A value has more digits than its packed-decimal field can hold. */
public class DecimalOverflowException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DecimalOverflowException(String message)
    {
        super(message);
    }
}

package garbezo.win;

/**
 * Generic exception which is thrown when a Windows API call generates an error. If
 * an error message was supplied, it is included in the message returned by
 * {@link #getMessage()}.
 */
public class WindowsException extends Exception
{
    /**
     * Used when no error text is available.
     */
    protected WindowsException()
    {
        super("A windows API call generated an error.");
    }

    protected WindowsException(String errorMessage)
    {
        // The supplied error text is appended after a fixed prefix.
        super(new StringBuffer("The windows API call generated the following error: ").append(errorMessage).toString());
    }
}

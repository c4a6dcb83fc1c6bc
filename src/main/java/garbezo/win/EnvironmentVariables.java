package garbezo.win;

/**
 * Static wrapper around native calls for reading, setting and expanding environment variables; it
 * holds no state and cannot be instantiated.
 */
public class EnvironmentVariables
{
    /**
     * The native methods below need this library loaded before the first call, so loading happens
     * once when the class is initialised.
     */
    static
    {
        System.loadLibrary("GarbeZoWin-3.0.0");
    }

    //The Windows registry key under HKEY_LOCAL_MACHINE where system-wide environment variables are stored
    private static final String HKEY_SYS_ENV = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Session Manager\\Environment";

    private EnvironmentVariables()
    {
        // This constructor does nothing, and is private so new instances are not created.
        super();
    }

    /**
     * Gets the current value of an environment variable.
     * <p>
     * This method does not expand environment variables inside the returned value. To do so, use
     * {@link #expand(String)} on the variable's value before utilising it.
     * 
     * @param variable the name of the variable whose value is requested (<i>not</i> with %'s around it)
     * @return the variable's value
     * @throws NoSuchEnvironmentVariableException if there is no such environment variable
     * @throws WindowsException when a windows API call generates an error
     * @see #setInProcess(String, String)
     * @see #expand(String)
     */
    public static String get(String variable) throws NoSuchEnvironmentVariableException, WindowsException
    {
        // Null or whitespace-only names are rejected here, so the native side never sees them.
        checkVariable(variable);
        // Returns the raw text, so a value holding %OTHER% comes back unexpanded.
        return nativeGet(variable);
    }

    /**
     * Sets the value of an environment variable in the environment of the currently executing program.
     * To set a value in the system registry settings, use {@link #setInSystem(String, String)}.
     * 
     * @param variable the name of the variable whose value should be set (<i>not</i> with %'s around it)
     * @param value the value which should be set to the variable (can be an empty string, but not
     *            <code>null</code>)
     * @throws WindowsException when a windows API call generates an error
     * @see #setInSystem(String, String)
     */
    public static void setInProcess(String variable, String value) throws WindowsException
    {
        checkVariable(variable);
        checkValue(value);
        // Only this process's environment changes; the registry and other running programs keep
        // their old value.
        nativeSet(variable, value);
    }

    /**
     * Sets the value of an environment variable in the registry, under the HKEY_SYS_ENV registry key,
     * as an expandable string value, and then broadcasts the change.
     * 
     * @param variable the name of the variable whose value should be set (<i>not</i> with %'s around it)
     * @param value the value which should be set to the variable (can be an empty string, but not
     *            <code>null</code>)
     * @throws WindowsException when a windows API call generates an error
     * @see #setInProcess(String,String)
     */
    public static void setInSystem(String variable, String value) throws WindowsException
    {
        // Validation runs before the Registry is built, so a bad argument throws before anything
        // touches the registry.
        checkVariable(variable);
        checkValue(value);
        Registry reg = new Registry();
        // Stored as an expandable string so references such as %SystemRoot% inside the value stay
        // usable.
        reg.setExpandableValue(HKEY_SYS_ENV, variable, value);
        // The broadcast runs only after the registry write succeeds; if the write throws, nothing
        // is broadcast.
        nativeBroadcast();
    }

    /**
     * Expands environment variables inside a text string.
     * <p>
     * Any environment variable in the string passed will be replaced with its value. The environment
     * variable should, according to Windows syntax, be within %'s, such as <code>%MYPATH%</code>.
     * 
     * @param str String to perform Environment Variable expansion upon
     * @return String with Environment Variables expanded.
     * @throws WindowsException when a windows API call generates an error
     * @see #get(String)
     */
    public static String expand(String str) throws WindowsException
    {
        // No null check is done on str here, unlike the other public methods.
        return nativeExpand(str);
    }

    /**
     * Whitespace-only names count as empty, so "  " is rejected just like "".
     */
    private static void checkVariable(String variable) throws IllegalArgumentException, NullPointerException
    {
        if (variable == null)
            throw new NullPointerException("The argument \"variable\" cannot be null.");
        else if (variable.trim().length() == 0)
            throw new IllegalArgumentException("The argument \"variable\" cannot be an empty string.");
    }

    /**
     * Only null is rejected; an empty string is a permitted value.
     */
    private static void checkValue(String value) throws IllegalArgumentException, NullPointerException
    {
        if (value == null)
            throw new NullPointerException("The argument \"value\" cannot be null.");
    }

    private static native String nativeGet(String variable) throws NoSuchEnvironmentVariableException, WindowsException;

    private static native void nativeSet(String variable, String value) throws WindowsException;

    private static native String nativeExpand(String str) throws WindowsException;

    private static native void nativeBroadcast() throws WindowsException;
}

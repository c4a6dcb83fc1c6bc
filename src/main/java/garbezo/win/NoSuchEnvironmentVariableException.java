package garbezo.win;

/**
 * Exception which is thrown when the environment variable asked
 * for is not present in the system. If the constructor taking the
 * variable name was used, the name is included in the message.
 * 
 * @see EnvironmentVariables#get(String)
 */
public class NoSuchEnvironmentVariableException extends Exception
{
    /**
     * Used when the variable name is not known.
     */
    protected NoSuchEnvironmentVariableException()
    {
        super("The environment variable does not exist.");
    }

    protected NoSuchEnvironmentVariableException(String variable)
    {
        // For example, a variable named FOO gives: The environment variable "FOO" does not exist.
        super(new StringBuffer("The environment variable \"").append(variable).append("\" does not exist.").toString());
    }
}

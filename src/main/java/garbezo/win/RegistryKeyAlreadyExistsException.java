package garbezo.win;

/**
 * Exception which is thrown when the registry key being created is already present in
 * the registry.
 * 
 * @see Registry#createKey(String)
 * @see Registry#createVolatileKey(String)
 */
public class RegistryKeyAlreadyExistsException extends Exception
{
    /**
     * The key is quoted in the message exactly as it was passed in.
     */
    protected RegistryKeyAlreadyExistsException(String key)
    {
        super(new StringBuffer("The key \"").append(key).append("\" already exists in the registry.").toString());
    }
}

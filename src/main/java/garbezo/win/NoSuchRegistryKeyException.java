package garbezo.win;

/**
 * Exception which is thrown when the registry key required is not present in
 * the registry.
 * 
 * @see Registry#getStringValue(String, String)
 * @see Registry#getStringsValue(String, String)
 * @see Registry#getIntValue(String, String)
 * @see Registry#getBytesValue(String, String)
 * @see Registry#deleteKey(String)
 * @see Registry#listSubKeys(String)
 * @see Registry#listValueNames(String)
 */
public class NoSuchRegistryKeyException extends Exception
{
    /**
     * The key is quoted in the message exactly as it was passed in.
     */
    protected NoSuchRegistryKeyException(String key)
    {
        super(new StringBuffer("The key \"").append(key).append("\" does not exist in the registry.").toString());
    }
}

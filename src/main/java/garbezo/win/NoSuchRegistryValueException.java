/*
 * Builds the message for an exception raised when a registry value name is missing under a key.
 * The key and name come either as two arguments or as one string joined by "|||", which is split
 * apart. Any failure while splitting falls back to a generic message.
 */
package garbezo.win;

/**
 * Exception which is thrown when the registry key-value required is not present in
 * the registry.
 * 
 * @see Registry#getStringValue(String,String)
 * @see Registry#getStringsValue(String,String)
 * @see Registry#getIntValue(String,String)
 * @see Registry#getBytesValue(String,String)
 * @see Registry#deleteValue(String,String)
 */
public class NoSuchRegistryValueException extends Exception
{
    protected NoSuchRegistryValueException(String keyAndName)
    {
        super(createMessage(keyAndName));
    }

    protected NoSuchRegistryValueException(String key, String name)
    {
        super(new StringBuffer("The value name \"").append(name).append("\" does not exist under the key \"").append(key).append(
                "\" in the registry.").toString());
    }

    private static String createMessage(String keyAndName)
    {
        try
        {
            int pos = keyAndName.indexOf("|||");
            // Without the separator, the whole string is taken as the name and no key is quoted.
            if (pos == -1)
                return new StringBuffer("The value name \"").append(keyAndName).append("\" does not exist under the key in the registry.").toString();
            String key = keyAndName.substring(0, pos);
            // Adding 3 skips the separator itself, so "K|||N" yields key "K" and name "N".
            String name = keyAndName.substring(pos + 3);
            return new StringBuffer("The value name \"").append(name).append("\" does not exist under the key \"").append(key).append(
                    "\" in the registry.").toString();
        } catch (Exception e)
        {
            // Reached, for example, when the argument is null and indexOf throws.
            return "The value name does not exist under the key in the registry.";
        }
    }
}

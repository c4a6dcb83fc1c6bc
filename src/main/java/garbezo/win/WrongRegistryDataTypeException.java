package garbezo.win;

/**
 * Exception which is thrown when the registry value required is not in the
 * expected data type. The message of this exception (obtainable by
 * {@link #getMessage()}) names the type of value expected, when known.
 * 
 * @see Registry#getStringValue(String,String)
 * @see Registry#getStringsValue(String,String)
 * @see Registry#getIntValue(String,String)
 * @see Registry#getBytesValue(String,String)
 */
public class WrongRegistryDataTypeException extends RuntimeException
{
    /**
     * The argument holds the key, the value name and the expected type, joined by "|||".
     */
    protected WrongRegistryDataTypeException(String keyAndNameAndType)
    {
        super(createMessage(keyAndNameAndType));
    }

    /**
     * Builds the same message as the combined form, but from separate arguments.
     */
    protected WrongRegistryDataTypeException(String key, String name, String type)
    {
        super(new StringBuffer("The data type of value name \"").append(name).append("\" under the key \"").append(key).append(
                "\" in the registry is not a ").append(type).append(".").toString());
    }

    /**
     * Never throws, so the constructor always gets a message; malformed input falls back to a
     * generic message.
     */
    private static String createMessage(String keyAndNameAndType)
    {
        try
        {
            int pos1 = keyAndNameAndType.indexOf("|||");
            // The second search starts past the first separator. If the first one is missing, it
            // starts at index 2.
            int pos2 = keyAndNameAndType.indexOf("|||", pos1 + 3);
            // Both separators are needed; otherwise no part of the message is named.
            if (pos1 == -1 || pos2 == -1)
                return "The data of value name is of the wrong type to use with this method.";
            String key = keyAndNameAndType.substring(0, pos1);
            String name = keyAndNameAndType.substring(pos1 + 3, pos2);
            // For example, "K|||N|||DWORD" gives the key "K", the name "N" and the type "DWORD".
            String type = keyAndNameAndType.substring(pos2 + 3);
            return new StringBuffer("The data type of value name \"").append(name).append("\" under the key \"").append(key).append(
                    "\" in the registry is not a ").append(type).append(".").toString();
        } catch (Exception e)
        {
            // Reached on a null argument, because indexOf then throws.
            return "The data of value name is of the wrong type to use with this method.";
        }
    }
}

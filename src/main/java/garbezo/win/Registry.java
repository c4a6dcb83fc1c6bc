package garbezo.win;

/**
 * Wraps native registry access. Each public method validates the key and splits off its hive
 * before making a native call.
 */
public class Registry
{
    static
    {
        // Loads the same native library as EnvironmentVariables; either class can be the first to
        // load it.
        System.loadLibrary("GarbeZoWin-3.0.0");
    }

    /**
     * These hive codes are passed to the native side, which must use the same numbering.
     */
    private static final int HKEY_CURRENT_USER = 0;
    private static final int HKEY_USERS = 1;
    private static final int HKEY_LOCAL_MACHINE = 2;
    private static final int HKEY_CLASSES_ROOT = 3;
    private static final int HKEY_CURRENT_CONFIG = 4;
    private static final int HKEY_DYN_DATA = 5;
    private static final int HKEY_PERFORMANCE_DATA = 6;

    private String hostname = null;

    /**
     * Creates a new key in the registry.
     * <p>
     * The key must start with a hive name (such as HKEY_CURRENT_USER) followed by a separator.
     * Both "/" and "\" are accepted as separators; any "/" is converted to "\" before the key
     * is passed to the Windows API. The key must not start with a separator and must not be empty.
     * 
     * @param key the full path of the key which should be created, including the name of its hive.
     * @throws RegistryKeyAlreadyExistsException if the key was found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #createVolatileKey(String)
     * @see #deleteKey(String)
     * @see #keyExists(String)
     */
    public void createKey(String key) throws RegistryKeyAlreadyExistsException, WindowsException
    {
        // Any "/" is already converted to "\" here, so the native side only ever sees backslashes.
        HiveKey hk = checkAndParseKey(key);
        nativeCreateKey(hk.hive, hk.key, false);
    }

    /**
     * Creates a new volatile key in the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the full path of the key which should be created, including the name of its hive.
     * @throws RegistryKeyAlreadyExistsException if the key was found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #createKey(String)
     */
    public void createVolatileKey(String key) throws RegistryKeyAlreadyExistsException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        nativeCreateKey(hk.hive, hk.key, true);
    }

    /**
     * Lists all subkeys of a registry key and returns them in an array of Strings, each
     * prefixed with the given key and the separator last used in it.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key whose subkeys will be listed, including the name of its hive.
     * @return an array of Strings containing each subkey
     * @throws NoSuchRegistryKeyException if the key does not exist in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #listValueNames(String)
     */
    public String[] listSubKeys(String key) throws NoSuchRegistryKeyException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        String[] subKeys = nativeGetSubKeys(hk.hive, hk.key);
        // Subkeys are joined using the caller's own separator, so the returned paths can be fed
        // back into these methods unchanged.
        char usedSep = usedSlash(key);
        String prefix = (key.endsWith("/") || key.endsWith("\\")) ? key : key + usedSep;
        for (int i = 0; i < subKeys.length; i++)
            subKeys[i] = new StringBuffer().append(prefix).append(subKeys[i]).toString();
        return subKeys;
    }

    /**
     * Lists all value names of a registry key and returns them in an array of Strings.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key whose values will be listed, including the name of its hive.
     * @return an array of Strings containing each value name
     * @throws NoSuchRegistryKeyException if the key does not exist in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #listSubKeys(String)
     */
    public String[] listValueNames(String key) throws NoSuchRegistryKeyException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        return nativeGetSubValues(hk.hive, hk.key);
    }

    /**
     * Deletes an existing key from the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key whose deletion is requested, including the name of its hive.
     * @throws NoSuchRegistryKeyException if the key does not exist in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #createKey(String)
     * @see #keyExists(String)
     */
    public void deleteKey(String key) throws NoSuchRegistryKeyException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        nativeDeleteKey(hk.hive, hk.key);
    }

    /**
     * Checks if a key exists in the registry. If it does not, <i>false</i> is returned,
     * otherwise <i>true</i> is returned.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key whose existance is requested, including the name of its hive.
     * @return <i>true</i> if this key exists, <i>false</i> otherwise
     * @throws WindowsException when a windows API call generates an error
     * @see #createKey(String)
     * @see #deleteKey(String)
     */
    public boolean keyExists(String key) throws WindowsException
    {
        // Existence is tested by listing subkeys; only a missing key yields false, and any other
        // Windows error still propagates.
        try
        {
            listSubKeys(key);
            return true;
        } catch (NoSuchRegistryKeyException nrke)
        {
            return false;
        }
    }

    /**
     * Sets a string value in the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key where the value should be set, including the name of its hive.
     * @param name the name of the value which should be set. It must not be <code>null</code> or empty.
     * @param data the new data which should be set to this value. It must not be <code>null</code>
     *            (but it may be empty).
     * @throws WindowsException when a windows API call generates an error
     * @see #setExpandableValue(String, String, String)
     * @see #getStringValue(String, String)
     */
    public void setStringValue(String key, String name, String data) throws WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        // The order of checks decides which exception a caller sees when several arguments are
        // bad: key first, then name, then data.
        checkName(name);
        checkData(data);
        nativeSetStringValue(hk.hive, hk.key, name, data);
    }

    /**
     * Sets an expandable string value in the registry. An expandable string value can contain
     * environment variables such as %PATH%.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key where the value should be set, including the name of its hive.
     * @param name the name of the value which should be set. It must not be <code>null</code> or empty.
     * @param data the new data which should be set to this value. It must not be <code>null</code>
     *            (but it may be empty).
     * @throws WindowsException when a windows API call generates an error
     * @see #setStringValue(String, String, String)
     * @see #getExpandableValue(String, String)
     */
    public void setExpandableValue(String key, String name, String data) throws WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        checkData(data);
        nativeSetExpandableValue(hk.hive, hk.key, name, data);
    }

    /**
     * Sets a multiple string value in the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key where the value should be set, including the name of its hive.
     * @param name the name of the value which should be set. It must not be <code>null</code> or empty.
     * @param data the new data which should be set to this value. It must not be <code>null</code>
     *            (but it may be empty), nor contain nulls.
     * @throws WindowsException when a windows API call generates an error
     * @see #setExpandableValue(String, String, String)
     * @see #getStringsValue(String, String)
     */
    public void setStringsValue(String key, String name, String[] data) throws WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        checkData(data);
        nativeSetStringsValue(hk.hive, hk.key, name, data);
    }

    /**
     * Sets an integer value in the registry. An integer value is composed of a single
     * 32bit Java int.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key where the value should be set, including the name of its hive.
     * @param name the name of the value which should be set. It must not be <code>null</code> or empty.
     * @param data the new data which should be set to this value.
     * @throws WindowsException when a windows API call generates an error
     * @see #setStringsValue(String, String, String[])
     * @see #getIntValue(String, String)
     */
    public void setIntValue(String key, String name, int data) throws WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        // No data check is needed because an int cannot be null.
        nativeSetIntValue(hk.hive, hk.key, name, data);
    }

    /**
     * Sets a byte-array value in the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key where the value should be set, including the name of its hive.
     * @param name the name of the value which should be set. It must not be <code>null</code> or empty.
     * @param data the new data which should be set to this value.
     * @throws WindowsException when a windows API call generates an error
     * @see #setIntValue(String, String, int)
     * @see #getBytesValue(String, String)
     */
    public void setBytesValue(String key, String name, byte[] data) throws WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        // The byte array is passed on without a null check.
        nativeSetBytesValue(hk.hive, hk.key, name, data);
    }

    /**
     * Gets a string value from the registry. Use {@link #getExpandableValue(String, String)}
     * to get expandable strings.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getExpandableValue(String, String)
     * @see #getStringsValue(String, String)
     * @see #setStringValue(String, String, String)
     */
    public String getStringValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        return nativeGetStringValue(hk.hive, hk.key, name);
    }

    /**
     * Gets an expandable string value from the registry, without expanding the environment
     * variables within it. To get the value with its environment variables expanded, use
     * {@link #getExpandedValue(String, String)}.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getExpandedValue(String, String)
     * @see #getStringsValue(String, String)
     * @see #setExpandableValue(String, String, String)
     */
    public String getExpandableValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        return nativeGetExpandableValue(hk.hive, hk.key, name);
    }

    /**
     * Gets an expandable string value from the registry and returns it with any environment
     * variables inside it expanded. See {@link EnvironmentVariables#expand(String)} for the expansion.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the expanded data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getExpandableValue(String, String)
     * @see #getStringsValue(String, String)
     * @see #setExpandableValue(String, String, String)
     */
    public String getExpandedValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        // Expansion is done afterwards in Java, so a value that is missing or of the wrong type
        // throws before expansion runs.
        return EnvironmentVariables.expand(nativeGetExpandableValue(hk.hive, hk.key, name));
    }

    /**
     * Gets a multiple string value from the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getStringValue(String, String)
     * @see #getExpandableValue(String, String)
     * @see #setStringsValue(String, String, String[])
     */
    public String[] getStringsValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        return nativeGetStringsValue(hk.hive, hk.key, name);
    }

    /**
     * Gets an integer value from the registry. An integer value is composed of a single 32bit
     * Java int.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getStringValue(String, String)
     * @see #getBytesValue(String, String)
     * @see #setIntValue(String, String, int)
     */
    public int getIntValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        return nativeGetIntValue(hk.hive, hk.key, name);
    }

    /**
     * Gets a byte-array value from the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key from where the value should be read, including the name of its hive.
     * @param name the name of the value which should be read. It must not be <code>null</code> or empty.
     * @return the data of the respective value.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #getIntValue(String, String)
     * @see #setBytesValue(String, String, byte[])
     */
    public byte[] getBytesValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        return nativeGetBytesValue(hk.hive, hk.key, name);
    }

    /**
     * Deletes a value from the registry.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key in which the value will be deleted, including the name of its hive.
     * @param name the name of the value which should be deleted. It must not be <code>null</code> or empty.
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws NoSuchRegistryValueException if the value was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #deleteKey(String)
     */
    public void deleteValue(String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException, WindowsException
    {
        HiveKey hk = checkAndParseKey(key);
        checkName(name);
        nativeDeleteValue(hk.hive, hk.key, name);
    }

    /**
     * Checks if a value exists in the registry. If it does not exist, <i>false</i> is returned, otherwise
     * <i>true</i> is returned.
     * <p>
     * This method does not check the data types of the values, so
     * if the data is of a type other than string <i>true</i> will still be returned.
     * See the explanation of the {@link #createKey(String)} method for the key syntax.
     * 
     * @param key the key which should be the parent of the value in the registry, including the name
     *            of its hive.
     * @param name the name of the value which should be tested. It must not be <code>null</code> or empty.
     * @return <i>true</i> if this value exists, <i>false</i> otherwise
     * @throws NoSuchRegistryKeyException if the asked-for key was not found in the registry
     * @throws WindowsException when a windows API call generates an error
     * @see #createKey(String)
     * @see #deleteKey(String)
     */
    public boolean valueExists(String key, String name) throws NoSuchRegistryKeyException, WindowsException
    {
        try
        {
            // A string read is used as the probe; a value of any other type shows up as
            // WrongRegistryDataTypeException.
            getStringValue(key, name);
            return true;
        } catch (WrongRegistryDataTypeException wrdte)
        {
            // The value exists, just not as a string
            return true;
        } catch (NoSuchRegistryValueException nrve)
        {
            // A missing key is not caught here, so it propagates as NoSuchRegistryKeyException
            // instead of returning false.
            return false;
        }
    }

    /**
     * Holds the hive code and the path below the hive, which is what every native call takes.
     */
    private class HiveKey
    {
        public int hive;

        public String key;

        public HiveKey(int hive, String key)
        {
            this.hive = hive;
            this.key = key;
        }
    }

    /**
     * Trims only to test for emptiness; the key itself is passed on untrimmed.
     */
    private HiveKey checkAndParseKey(String key) throws IllegalArgumentException, NullPointerException
    {
        if (key == null)
            throw new NullPointerException("The argument \"key\" cannot be null.");
        else if (key.trim().length() == 0)
            throw new IllegalArgumentException("The argument \"key\" cannot be an empty string.");
        else if (key.startsWith("\\"))
            throw new IllegalArgumentException("The argument \"key\" cannot start with a back slash.");
        else if (key.startsWith("/"))
            throw new IllegalArgumentException("The argument \"key\" cannot start with a slash.");
        // Normalising separators first lets the prefix checks below match only on "\".
        key = key.replace('/', '\\');
        // Each substring length equals the hive name plus its separator; for example,
        // "HKEY_USERS\" is 11 characters. A bare hive name with no trailing separator is rejected.
        if (key.startsWith("HKEY_CURRENT_USER\\"))
            return new HiveKey(HKEY_CURRENT_USER, key.substring(18));
        else if (key.startsWith("HKEY_USERS\\"))
            return new HiveKey(HKEY_USERS, key.substring(11));
        else if (key.startsWith("HKEY_LOCAL_MACHINE\\"))
            return new HiveKey(HKEY_LOCAL_MACHINE, key.substring(19));
        else if (key.startsWith("HKEY_CLASSES_ROOT\\"))
            return new HiveKey(HKEY_CLASSES_ROOT, key.substring(18));
        else if (key.startsWith("HKEY_CURRENT_CONFIG\\"))
            return new HiveKey(HKEY_CURRENT_CONFIG, key.substring(20));
        else if (key.startsWith("HKEY_DYN_DATA\\"))
            return new HiveKey(HKEY_DYN_DATA, key.substring(14));
        else if (key.startsWith("HKEY_PERFORMANCE_DATA\\"))
            return new HiveKey(HKEY_PERFORMANCE_DATA, key.substring(22));
        else
            throw new IllegalArgumentException("The argument \"key\" does not start with a valid hive name.");
    }

    /**
     * Whitespace-only names are rejected like empty ones.
     */
    private void checkName(String name) throws IllegalArgumentException, NullPointerException
    {
        if (name == null)
            throw new NullPointerException("The argument \"name\" cannot be null.");
        else if (name.trim().length() == 0)
            throw new IllegalArgumentException("The argument \"name\" cannot be an empty string.");
    }

    private void checkData(String data) throws IllegalArgumentException, NullPointerException
    {
        if (data == null)
            throw new NullPointerException("The argument \"data\" cannot be null.");
    }

    /**
     * The whole array is checked up front, so one null element stops the native call from being
     * made.
     */
    private void checkData(String[] data) throws IllegalArgumentException, NullPointerException
    {
        if (data == null)
            throw new NullPointerException("The argument \"data\" cannot be null.");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == null)
                throw new NullPointerException("The array argument \"data\" cannot contain nulls.");
        }
    }

    // Returns the separator that appears last in the key
    private char usedSlash(String key)
    {
        // The last separator wins. For example, in "A\B/C", "/" comes at index 3 and "\" at index
        // 1, so "/" is returned.
        int sl = key.lastIndexOf('/');
        int bs = key.lastIndexOf('\\');
        // A key with no separator at all falls through to "\".
        if (sl != -1 && bs == -1)
            return '/';
        else if (bs != -1 && sl == -1)
            return '\\';
        else if (sl > bs)
            return '/';
        else
            return '\\';
    }

    private native void nativeCreateKey(int hive, String key, boolean volatile_key) throws RegistryKeyAlreadyExistsException, WindowsException;

    private native String[] nativeGetSubKeys(int hive, String key) throws NoSuchRegistryKeyException, WindowsException;

    private native String[] nativeGetSubValues(int hive, String key) throws NoSuchRegistryKeyException, WindowsException;

    private native void nativeDeleteKey(int hive, String key) throws NoSuchRegistryKeyException, WindowsException;

    private native void nativeSetStringValue(int hive, String key, String name, String data) throws WindowsException;

    private native void nativeSetExpandableValue(int hive, String key, String name, String data) throws WindowsException;

    private native void nativeSetStringsValue(int hive, String key, String name, String[] data) throws WindowsException;

    private native void nativeSetIntValue(int hive, String key, String name, int data) throws WindowsException;

    private native void nativeSetBytesValue(int hive, String key, String name, byte[] data) throws WindowsException;

    private native String nativeGetStringValue(int hive, String key, String name) throws NoSuchRegistryKeyException,
            NoSuchRegistryValueException, WindowsException;

    private native String nativeGetExpandableValue(int hive, String key, String name) throws NoSuchRegistryKeyException,
            NoSuchRegistryValueException, WindowsException;

    private native String[] nativeGetStringsValue(int hive, String key, String name) throws NoSuchRegistryKeyException,
            NoSuchRegistryValueException, WindowsException;

    private native int nativeGetIntValue(int hive, String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException,
            WindowsException;

    private native byte[] nativeGetBytesValue(int hive, String key, String name) throws NoSuchRegistryKeyException,
            NoSuchRegistryValueException, WindowsException;

    private native void nativeDeleteValue(int hive, String key, String name) throws NoSuchRegistryKeyException, NoSuchRegistryValueException,
            WindowsException;
}

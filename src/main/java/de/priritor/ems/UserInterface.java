package de.priritor.ems;

import java.util.List;

/**
 * This interface is used to access 
 * user rights data.
 */
public interface UserInterface {

    /**
     * Returns the maximum allowed recipients for all
     * emails together to be sent.
     * @return The maximum allowed TO: count in an email.
     */
    public int getMaxEmailRecipients();

    /**
     * Returns the maximum allowed emails to be sent for this
     * user on the same connection.
     * @return max emails per connection
     */
    public int getMaxEmailsPerConn();

    /**
     * Returns the user name or &quot;&quot; if the user does
     * not exist or &quot;ANONYMOUS&quot; if all user names and
     * passwords are allowed.
     * @return Usually the login name.
     */
    public String getUserName();

    /**
     * @deprecated replaced by {@link #getUPHash()}
     */
    @Deprecated
    public String getPassword();
    
    /**
     * Returns a binary SHA hash value calculated on 
     * the username and the password, separated by a null byte.
     * @return A hash value which won't be 'null'.
     */
    public byte[] getUPHash();
    
    /**
     * Returns a binary MD4 hash value, calculated on the password.
     * @return The MD4 hash value.
     */
    public byte[] getMD4Hash();

    /**
     * Returns the profile name
     * @return the profile name
     */
    public String getProfileName();
    
    /**
     * Returns the first date the user is not able to connect.
     * This will be returned using the unixepoch (seconds).
     * If no deny date is set, 0 will be returned.
     * @return the first second the user is not able to connect.
     */
    public int getDenyUntil();
    
    /**
     * Returns the date this user expires. This will be returned
     * using the unixepoch (seconds).
     * If no expiration date is set, 0 will be returned.
     * @return the date when this user expires or 0 if the 
     * user does not expire.
     */
    public int getExpires();
    
    /**
     * Returns if this user is allowed to access the HTTP
     * device.
     */
    public boolean getAllowHTTP();

    /**
     * Sets the profile name. This method is called by the
     * Deviceserver when a new profile has been chosen if
     * automatic profile selection is enabled.
     * Note: No profile overrides will be used when auto-selecting a profile.
     */
    public void setProfileName(String profileName);
    
    /**
     * Returns if this user gets an expiry warning. Delivery of 
     * the expiry warning is the responsibility of the plugin 
     * implementation. If it returns true, the plugin implementation 
     * should do as follows:
     * The user does not expire, then no warning must be sent.
     * The user expires in more than 7 days, then no warning must be sent.
     * The user expires in 7 days or less, then a warning should be sent.
     * The user expires in 2 days or less, then a warning should be sent 
     * every day.
     * All warnings will be sent just before midnight of the respective day.
     */
    public boolean getExpiryWarning();
    
    /**
     * Returns the port based overrides to be applied
     * on profiles.
     */
    public List<String> getProfileOverrides();
    
    /**
     * Returns the ports the profile should apply to. If null, 
     * all ports should be used.
     */
    public List<Integer> getPorts();
    
    /**
     * Returns if bit errors are enabled for this user or not.
     */
    public boolean getBitErrors();
}

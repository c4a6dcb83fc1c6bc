/*
 * Holds authentication state for one proxy session, identified by its session id, which is also
 * sent as the opaque value so the factory can find the session again. Credentials are kept as
 * username, tab, password strings; without authRequired every name and password is accepted.
 * Equality and hashing use the session id alone.
 */
package de.priritor.emsc;

import de.priritor.AbstractWebProxyAuthenticator;

import java.util.List;

public class WebProxySession extends AbstractWebProxyAuthenticator 
{
	final String session_id;
	final boolean authRequired;
	final List<String> usernamePassword;
	volatile long lastUsed;

	WebProxySession(String session_id, boolean authRequired, List<String> usernamePassword)
	{
		this.session_id = session_id;
		this.authRequired = authRequired;
		this.usernamePassword = usernamePassword;
		lastUsed = System.currentTimeMillis();
	}

	@Override
		public int hashCode() 
		{
			return session_id.hashCode();
		}

	@Override
		public boolean equals(Object obj) 
		{
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final WebProxySession other = (WebProxySession) obj;
			if ((session_id == null) ? (other.session_id != null) : !session_id.equals(other.session_id)) {
				return false;
			}
			return true;
		}

	@Override
	public boolean authenticationRequired(String method, String scheme, String scheme_specific, String host) 
	{
				// Each authentication check refreshes lastUsed, which the factory's periodic sweep
				// compares against its expiry time.
				lastUsed = System.currentTimeMillis();
				return authRequired;
	}

	@Override
	protected boolean isValidUsername(String username)
	{
		if(!authRequired) return true;
		if(usernamePassword == null) return false;
		for(String up : usernamePassword)
		{
			// Splitting at the first tab only means a password may itself contain tabs; an entry
			// without a tab holds a bare username.
			String[] a = up.split("\\t",2);
			if(username.equals(a[0])) return true;
		}
		return false;
	}

	@Override
	protected boolean isValidPasswordForUsername(String username, String password)
	{
		if(!authRequired) return true;
		if(usernamePassword == null) return false;
		// Password checks compare the whole entry, so user u with password p matches only the
		// stored string u, tab, p.
		String upc = username + "\t" + password;
		if(usernamePassword.contains(upc)) return true;
		return false;
	}

	@Override
	protected String getRealm()
	{
		return "Your Freedom client";
	}

	@Override
	protected String getOpaque()
	{
		return session_id;
	}

	@Override
	protected String getPasswordForUsername(String username)
	{
		if(!authRequired) return null;
		if(usernamePassword == null) return null;
		for(String up : usernamePassword)
		{
			String[] a = up.split("\\t",2);
			if(username.equals(a[0])) {
				if(a.length < 2) return "";
				return a[1];
			}
		}
		return null;
	}

	@Override
	protected boolean allowBasicAuthentication()
	{
		return false;
	}
}

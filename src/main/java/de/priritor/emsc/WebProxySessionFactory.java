/*
 * Creates and reuses WebProxySession objects keyed by session id in one static map shared by every
 * factory instance, and drops sessions left unused. init must be called once after construction to
 * start the periodic timer; each timeout then sweeps the map and reschedules itself.
 */
package de.priritor.emsc;

import de.priritor.IWebProxyAuthenticatorFactory;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class WebProxySessionFactory implements IWebProxyAuthenticatorFactory, TimeOutable
{
	private final static int PERIODIC_EVERY = 300*1000; // 5 minutes
	private final static int EXPIRE_AFTER = 1800*1000; // 30 minutes
	/**
	 * Because the map is shared across factories, a lookup can find a session created with other
	 * settings.
	 */
	static final HashMap<String, WebProxySession> sessions = new HashMap<String, WebProxySession>();
	final boolean authRequired;
	final List<String> usernamePassword;
	final TimeOuter to_periodic;

	WebProxySessionFactory(boolean authRequired, List<String> usernamePassword)
	{
		this.authRequired = authRequired;
		this.usernamePassword = usernamePassword;
		to_periodic = TimeOuterFactory.create("WebProxySessionFactory periodic");
	}

	WebProxySessionFactory()
	{
		this(false, null);
	}

	// call from outside after instanciating
	public void init()
	{
		to_periodic.init(this);
		to_periodic.reschedule(PERIODIC_EVERY);
	}

	public WebProxySession getOrGenerateFromOpaqueData(String session_id)
	{
		WebProxySession a;
		synchronized(sessions) {
			if(session_id != null) {
				a = sessions.get(session_id);
				if(a == null) {
					a = new WebProxySession(session_id, authRequired, usernamePassword);
					sessions.put(session_id, a);
				} else if(a.authRequired != authRequired || a.usernamePassword != usernamePassword) {
					// session belongs to a factory with different settings, start a new one
					do {
						// The credential list is compared by reference; on a settings mismatch, a
						// fresh random id not already in the map is used, and the old session
						// stays in place.
						session_id = Misc.randomWord(9,12,false);
					} while(sessions.containsKey(session_id));
					a = new WebProxySession(session_id, authRequired, usernamePassword);
					sessions.put(session_id, a);
				}
			} else {
				session_id = Misc.randomWord(9,12,false);
				a = new WebProxySession(session_id, authRequired, usernamePassword);
				sessions.put(session_id, a);
			}
		}
		return a;
	}

	public void timeout(TimeOuter to)
	{
		if(to == to_periodic) { periodic(); to_periodic.reschedule(PERIODIC_EVERY); }
	}

	private void periodic()
	{
		ArrayList<String> del = new ArrayList<String>();
		synchronized(sessions) {
			long now = System.currentTimeMillis();
			Iterator<String> i = sessions.keySet().iterator();
			while(i.hasNext())
			{
				String sid = i.next();
				WebProxySession wps = sessions.get(sid);
				// With a sweep every 5 minutes and a 30 minute limit, a session idle for 29
				// minutes at one sweep is removed at the next, at 34 minutes.
				if(now - wps.lastUsed >= EXPIRE_AFTER) del.add(sid);
			}
			// Keys are gathered first and removed after the scan, so the map is not changed while
			// it is being iterated.
			for(String sid : del) sessions.remove(sid);
		}
	}
}

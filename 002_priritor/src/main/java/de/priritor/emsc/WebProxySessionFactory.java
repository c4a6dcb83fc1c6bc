/*
 * Keeps a process-wide map of WebProxySession objects keyed by session id, shared by every factory
 * instance. Looking up an unknown id creates and stores a session under that id. A null id gets a
 * session under a freshly generated random id. Each new session receives this factory's
 * authRequired flag and username/password list. After init() arms the timer, every five minutes
 * the timeout callback drops sessions whose lastUsed is at least thirty minutes old, then
 * reschedules itself.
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

class WebProxySessionFactory implements IWebProxyAuthenticatorFactory, TimeOutable {
	private static final int PERIODIC_EVERY = 300000; // 5 minutes
	private static final int EXPIRE_AFTER = 1800000; // 30 minutes
	final static HashMap<String,WebProxySession> sessions =
		new HashMap<String,WebProxySession>();
	final boolean authRequired;
	final List<String> usernamePassword;
	TimeOuter to_periodic;

	WebProxySessionFactory(boolean authRequired, List<String> usernamePassword) {
		this.authRequired = authRequired;
		this.usernamePassword = usernamePassword;
	}
	WebProxySessionFactory() { this(false,null); }
	public void init() {
		to_periodic = TimeOuterFactory.create(this,"WebProxySessionFactory periodic");
		to_periodic.reschedule(PERIODIC_EVERY);
	}
	@Override
	public WebProxySession getOrGenerateFromOpaqueData(String session_id) {
		WebProxySession session;
		synchronized(sessions) {
			if (session_id != null) {
				session = sessions.get(session_id);
				if (session == null) {
					session = new WebProxySession(session_id,authRequired,usernamePassword);
					sessions.put(session_id,session);
				}
			} else {
				session_id = Misc.randomWord(9,12,false);
				session = new WebProxySession(session_id,authRequired,usernamePassword);
				sessions.put(session_id,session);
			}
		}
		return session;
	}
	@Override
	public void timeout(TimeOuter to) {
		if (to == to_periodic) {
			periodic();
			to_periodic.reschedule(PERIODIC_EVERY);
		}
	}
	private void periodic() {
		// Expired ids are collected first and removed in a second pass, so the key set is never
		// modified while it is being iterated.
		ArrayList<String> del = new ArrayList<String>();
		synchronized(sessions) {
			long now = System.currentTimeMillis();
			for(Iterator<String> i = sessions.keySet().iterator();
				i.hasNext();) {
				String sid = (String) i.next();
				WebProxySession wps = sessions.get(sid);
				// With a five-minute sweep, a session can outlive its thirty-minute expiry by up
				// to five minutes.
				if (now - wps.lastUsed >= EXPIRE_AFTER) {
					del.add(sid);
				}
			}
			for(Iterator<String> i = del.iterator();
				i.hasNext();) {
				String sid = (String) i.next();
				sessions.remove(sid);
			}
		}
	}
}

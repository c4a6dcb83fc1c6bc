/*
 * Accepts local client connections and serves each one as a web proxy session whose outgoing
 * connections go through a WebProxyConnector on the server connection. Clients from a local
 * address use a factory without authentication unless the LOCALAUTH_LOCAL setting is on; all
 * others use a factory that checks the LOCALAUTH credentials. Running proxies are tracked in a set
 * so that stop can halt them.
 */
package de.priritor.emsc;

import de.priritor.WebProxy;
import de.priritor.ems.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;

public class WebProxyPort extends ClientPort
{
	private static final boolean DEBUG = false;

	private final HashSet<WebProxy> webProxies;
	private final WebProxySessionFactory wpaf_noauth;
	private final WebProxySessionFactory wpaf_auth;
	private volatile boolean stop;

	public WebProxyPort(Connection sc, int localport) throws IOException
	{
		super(sc, localport);
		Config config = ((EMSC_ServerConnection) sc).getConfig();
		wpaf_auth = new WebProxySessionFactory(true, config.get(Config.LOCALAUTH));
		wpaf_noauth = new WebProxySessionFactory();
		webProxies = new HashSet<WebProxy>();
	}

	@Override
	protected void _client_create_stream(Socket s)
	{
		// don't establish new connections when we are stopping
		if(stop) return;
		try {
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
		} catch(IOException se) {
		}
		InetAddress otherendAddress = s.getInetAddress();
		int otherendPort = s.getPort();
		WebProxySessionFactory wpaf;
		Config config = ((EMSC_ServerConnection) sc).getConfig();
		if(!config.get(Config.LOCALAUTH_LOCAL, false) && EMS.isLocalIPAddress(otherendAddress.getHostAddress()))
		{
			wpaf = wpaf_noauth;
		} else {
			wpaf = wpaf_auth;
		}
		WebProxy wp = new WebProxy(s, new WebProxyConnector(sc, otherendAddress, otherendPort), wpaf);
		registerWebProxy(wp);
		// run blocks this thread for the life of the session, so the proxy stays in the set only
		// while it runs.
		wp.run();
		unregisterWebProxy(wp);
	}

	private void registerWebProxy(WebProxy wp)
	{
		synchronized(webProxies) {
			webProxies.add(wp);
		}
	}

	private void unregisterWebProxy(WebProxy wp)
	{
		synchronized(webProxies) {
			webProxies.remove(wp);
		}
	}

	@Override
	public void stop()
	{
		stop = true;
		// this stops the ServerSocket, we'll get no more new connections then
		super.stop();
		// but we have existing connections, and with those, we lose content when stopping here
		WebProxy[] wps;
		// Copying the set under its lock and stopping the proxies outside it lets finishing
		// sessions unregister concurrently without changing the set during the loop.
		synchronized(webProxies) {
			wps = new WebProxy[webProxies.size()];
			webProxies.toArray(wps);
		}
		for(WebProxy wp : wps) {
			wp.stop();
		}
	}
}

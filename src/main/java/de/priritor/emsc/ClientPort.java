package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;
import de.priritor.ems.Profile;

import java.io.IOException;
import java.net.Socket;

/**
 * A local listening port on the client. Every accepted socket from this machine (from
 * another one only when relay is on and the profile permits relaying) is handed, on
 * its own thread, to _client_create_stream, which feeds it into the tunnel
 * connection sc. Listening begins with start() and ends with stop().
 */
public abstract class ClientPort extends AbstractPort
{
	public ClientPort(Connection sc, int localport) throws IOException
	{
		this(sc, localport, null, 0);
	}

	public ClientPort(Connection sc, int localport, String remotehost, int remoteport) throws IOException
	{
		super(sc, localport, remotehost, remoteport);
	}

	@Override
	protected void do_accept(Socket s)
	{
		String from = s.getInetAddress().getHostAddress();
		Profile p = sc.getProfile();
		if (!EMS.isLocalIPAddress(from) && !(((Config) sc.getConfig()).get(Config.RELAY, false) && p != null && p.relay_permitted)) {
			Log.getLog().info("Refused connection on local port " + localport + " from " + from + ", relaying for other computers is off or not permitted");
			try {
				s.close();
			} catch (IOException e) {
			}
			return;
		}
		_client_create_stream(s);
	}

	protected abstract void _client_create_stream(Socket s);
}

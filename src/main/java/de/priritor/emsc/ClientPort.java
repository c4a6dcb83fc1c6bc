package de.priritor.emsc;

import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;

import java.io.IOException;
import java.net.Socket;

/**
 * A local listening port on the client. Every accepted socket is handed, on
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
		_client_create_stream(s);
	}

	protected abstract void _client_create_stream(Socket s);
}

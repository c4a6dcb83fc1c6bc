/*
 * Accepts client connections on a local port and hands each socket, with the connection, to
 * Streams.createStream, then starts the stream. If creation fails, the error is logged and the
 * socket closed.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;

import java.io.IOException;
import java.net.Socket;

/**
 * A ClientPort whose accepted connections are handed to the SOCKS stream
 * handling.
 */
public class SocksPort extends ClientPort
{

	public SocksPort(Connection sc, int localport) throws IOException
	{
		super(sc, localport, null, 0);
	}

	protected void _client_create_stream(Socket s)
	{
		Stream ss = null;
		try
		{
			ss = Streams.createStream(s, sc, 3);
			ss.start();
		}
		catch (IOException e)
		{
			Log.getLog().error("IOException creating stream, please report and include this stack trace:");
			e.printStackTrace();
			try
			{
				// Close failures are ignored, since the socket is being dropped anyway.
				s.close();
			}
			catch (IOException e1)
			{
			}
		}
	}

	protected void _server_create_stream(Socket s)
	{
		Log.getLog().error("ILLEGAL CODE, SEE STACK TRACE AND REPORT");
		Thread.currentThread().dumpStack();
	}

}

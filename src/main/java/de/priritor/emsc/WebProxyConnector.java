/*
 * Adapts the proxy's outgoing-connection interface to the tunnel. connect opens an IPCSocket tied
 * to the client's address and port, wraps it in a stream on the Connection, and waits for that
 * stream to settle, recording an HTTP-style code and message. write and read then move bytes
 * through the IPCSocket, interconnect hands a client socket to it, and disconnect stops the stream
 * and closes the socket. Connection state is guarded by this object's monitor.
 */
package de.priritor.emsc;

import de.priritor.IPCSocket;
import de.priritor.IWebProxyConnector;
import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*
this is the translator between Connection and EMS
*/

public class WebProxyConnector implements IWebProxyConnector 
{
	Connection sc;
	InetAddress otherendAddress;
	int otherendPort;
	IPCSocket ipcs;
	Stream ss;
	int ec;
	String em;
	boolean connected;
	String to_remotehost;
	int to_remoteport;

	WebProxyConnector(Connection sc, InetAddress otherendAddress, int otherendPort)
	{
		this.sc = sc;
		this.otherendAddress = otherendAddress;
		this.otherendPort = otherendPort;
	}

	/**
	 * Blocks until the stream settles, polling every 100 ms in state 1 and every 500 ms in state
	 * 4. State 2 gives code 200 and records the target for isConnectedTo, 0 or 3 give code 503,
	 * and any other state gives 501; interrupts during the sleeps are ignored.
	 */
	public synchronized void connect(String debugName, String remotehost, int remoteport) throws UnknownHostException, IOException 
	{
		ipcs = new IPCSocket(otherendAddress, otherendPort, remotehost, remoteport);
		if(debugName != null) ipcs.setDebugName(debugName);
		ss = Streams.createStream(ipcs, remotehost, remoteport, sc);
		ss.start();

		// poll the stream state until it settles
		for(;;)
		{
			int state = ss.get_state();
			switch(state)
			{
				case 0:
				case 3:
					ec = 503;
					em = "Service unavailable";
					return;
				case 1:
					try {
						Thread.sleep(100);
					} catch(InterruptedException ie) {
					}
					continue;
				case 2:
					ec = 200;
					em = "Connected";
					this.to_remotehost = remotehost;
					this.to_remoteport = remoteport;
					connected = true;
					return;
				case 4:
					try {
						Thread.sleep(500);
					} catch(InterruptedException ie) {
					}
					continue;
				default:
					ec = 501;
					em = "Robin is a bonehead";
					return;
			}
		}
	}

	public synchronized void disconnect()
	{
		connected = false;
		if(ss != null) { ss.stop(); ss = null; }
		if(ipcs != null) { ipcs.close(); ipcs = null; }
	}

	public void interconnect(Socket s, boolean wait, int inactivityTimeout)
	{
		final IPCSocket l_ipcs;
		// The socket is read under the lock but used outside it, so a long interconnect does not
		// keep disconnect or the other synchronized methods waiting.
		synchronized(this) { l_ipcs = ipcs; }
		if(l_ipcs != null) l_ipcs.interconnect(s, wait, inactivityTimeout);
	}

	public synchronized String getErrorMessage()
	{
		return em;
	}

	public synchronized int getErrorCode()
	{
		return ec;
	}

	public synchronized boolean isConnected()
	{
		return connected;
	}

	public synchronized boolean isConnectedTo(String remotehost, int remoteport)
	{
		if(!connected) return false;
		if(remoteport != to_remoteport) return false;
		if(!remotehost.equals(to_remotehost)) return false;
		return true;
	}

	public synchronized void write(byte[] data, int offset, int length)
	{
		final IPCSocket l_ipcs = ipcs;
		if(l_ipcs != null) ipcs.feed(data, offset, length);
	}

	public synchronized int read(byte[] buffer, int offset, int length)
	{
		final IPCSocket l_ipcs = ipcs;
		if(l_ipcs != null)
		{
			int bytes = ipcs.poll(buffer, offset, length);
			// A socket found closed after a poll clears connected, so isConnected turns false
			// without an explicit disconnect.
			if(ipcs.isClosed()) connected = false;
			return bytes;
		}
		return -1;
	}
}

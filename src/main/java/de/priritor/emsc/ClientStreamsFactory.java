/*
 * Client-side stream factory: it builds ClientStreams for sockets and handles the server side's
 * requests to open a stream. openStream parses a frame string of the form serverport:host:port and
 * looks the server port up in the configured PortAccept list. If no entry matches, it answers with
 * an error and a reject frame. Otherwise it marks the stream id as open-pending and then queues a
 * Streams.ConnectTask to the mapped local host and port through TimeOuterFirer. Repeated requests
 * for a stream id that is already pending are dropped.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.ems.Streams;
import de.priritor.ems.StreamsFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientStreamsFactory extends StreamsFactory
{

	public ClientStreamsFactory() {
	}

	@Override
	public Streams createStream(Socket sock, String remotehost,
			int remoteport, Connection c, int sid,	int fake, String ckproto) throws IOException
	{
		// Passes every argument through unchanged, including fake and ckproto.
		return new ClientStreams(sock, remotehost, remoteport, c, sid, fake, ckproto);
	}

	@Override
	public void openStream(Connection c, Frame f) {
		// A null connection ends handling silently, with no reply frame.
		if (c == null)
			return;
		assert (!c.isServerSide());
		String connString = f.getString();
		int sid = f.getStreamId();
		String user = c.get_user_name();
		StringBuilder sb = new StringBuilder(128);
		// The trailing space lets userstring prefix log messages directly; it is empty when no
		// user name is known.
		String userstring = user != null?sb.append("user ").append(user).append(' ').toString():"";
		// Drops a second open request for a stream id whose connect is still in flight;
		// registerOpenPending below sets this state.
		if (c.isOpenPending(sid))
			return;
		// extract host and desired port
		String remotehost = null;
		int remoteport=0, clientport=0;
		String server_remotehost=null;
		int server_remoteport=0;
		String checkproto = null;
		ArrayList<InetAddress> remaddrs = new ArrayList<InetAddress>(1);
		if (connString == null)
			return;
		// The string must split into exactly three parts: server port, server-side host and
		// server-side port. Any other shape is ignored without a reply.
		String[] p = Misc.StringSplit(connString, ':');
		if  (p.length != 3)
			return;
		int serverport = 0;
		try
		{
			serverport = Integer.parseInt(p[0]);
			// Ports that arrive as negative signed 16-bit values map back into 0..65535, e.g. -1
			// becomes 65535.
			if (serverport < 0)
				serverport += 65536;
			server_remoteport = Integer.parseInt(p[2]);
			if (server_remoteport < 0)
				server_remoteport += 65536;
		}
		catch (NumberFormatException e)
		{
			// A non-numeric port ends handling without any reply.
			return;
		}
		server_remotehost = p[1];

		// The cast assumes every connection handled here is an EMSC_ServerConnection.
		Config config =((EMSC_ServerConnection)c).getConfig();

		// Before we connect, check whether we're really "allowed" to offer us as a service on
		// the given port on the server.
		boolean found = false;
		List<PortAccept> portAccepts = config.get(Config.PORTACCEPT);
		// The first PortAccept whose remoteport equals the requested server port wins. Its local
		// host and 16-bit-masked local port become the connect target.
		for (PortAccept pa : portAccepts) {
			if (pa.remoteport == serverport)
			{
				remotehost = pa.localhost;
				remoteport = pa.localport & 0xFFFF;
				found = true;
				break;
			}
		}
		if (!found)
		{
			// A rejection sends both an error message and a FRAME_REJECT_STREAM frame for this
			// sid, and logs the denied port.
			Streams.sendError(sid, c, "connection rejected");
			sb = new StringBuilder(128);
			sb.append(userstring);
			sb.append("denying connection on server port ");
			sb.append(serverport);
			Log.getLog().notice(sb);
			Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid);
			c.sendFrame(fr);
			return;
		}
		InetAddress[] ias = null;
		try
		{
			// An unresolvable host leaves remaddrs empty; the connect task is still queued, with
			// an empty address array.
			ias = InetAddress.getAllByName(remotehost);
		}
		catch (UnknownHostException e) {}
		if (ias != null)
			remaddrs.addAll(Arrays.asList(ias));
		// The local client port is taken from the server-side remote port.
		clientport = server_remoteport;

		// Marked pending before scheduling, so a repeated open for this sid that arrives while the
		// task runs is dropped by the check above.
		c.registerOpenPending(sid);
		InetAddress[] remote_addrs = new InetAddress[remaddrs.size()];
		remaddrs.toArray(remote_addrs);
		Runq_Runnable r = new Streams.ConnectTask(c,
			userstring, sid, remote_addrs, remotehost, remoteport, clientport,
			server_remotehost, server_remoteport, checkproto);
		// The task name lists every connect parameter, with the resolved addresses
		// comma-separated; checkproto is always null on this path.
		StringBuilder sbr = new StringBuilder(256);
		sbr.append("Connect userstring=");
		sbr.append(userstring);
		sbr.append(" sid=");
		sbr.append(sid);
		sbr.append(" remote_addrs=");
		for (int iii=0; iii<remote_addrs.length; iii++)
		{
			if (iii != 0)
				sbr.append(',');
			sbr.append(remote_addrs[iii].getHostAddress());
		}
		sbr.append(" remotehost=");
		sbr.append(remotehost);
		sbr.append(" remoteport=");
		sbr.append(remoteport);
		sbr.append(" clientport=");
		sbr.append(clientport);
		sbr.append(" server_remotehost=");
		sbr.append(server_remotehost);
		sbr.append(" server_remoteport=");
		sbr.append(server_remoteport);
		sbr.append(" checkproto=");
		sbr.append(checkproto);
		r.runq_setName(sbr.toString());
		// A delay of 0 schedules the task at once, and the yield gives it a chance to start.
		TimeOuterFirer.fire(r, 0);
		Thread.yield();
	}
}

package de.priritor.standin;

import de.priritor.Barfers;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Connection;
import de.priritor.ems.FrameBufferArray;
import de.priritor.ems.StreamStats;
import de.priritor.ems.Streams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A tunnelled TCP stream on the server side: the server's counterpart of the client's
 * ClientStreams. A stream opened by the client (stream id given) is connected already when it
 * starts, is acknowledged with the address of its socket and starts reading at once. A stream
 * the server opens (a connection to a port accept, no stream id) gets an odd id, sends OPEN
 * and starts reading when the client acknowledges.
 */
class ServerStreams extends Streams {

	ServerStreams(Socket sock, String remotehost, int remoteport, Connection c, int sid, int fake, String ckproto) throws IOException {
		super(sock, remotehost, remoteport, c, sid, fake, ckproto);
	}

	@Override
	public void start() throws IOException {
		if (socket == null) {
			// the client asked for host "speedtest", port 0: the stream generates a test pattern
			localhost = "speedtest";
			to_speedtest = TimeOuterFactory.create("speedtest");
			to_speedtest.init(this);
			to_speedtest.reschedule(MAXDURATION_SPEEDTEST);
			speedtest = true;
		}
		when_opened = System.currentTimeMillis();
		session_id = conn.get_session_id();
		user = conn.get_user_name();
		userstring = user != null ? "user " + user + ' ' : "";
		max_buffersize = conn.getMaxBufferSize();
		int ms = conn.getMinBufferSize();
		if (ms > 0)
			min_buffersize = ms;
		if (checkproto != null && checkproto.equals("deny_http")) {
			checkproto = null;
			deny_http = true;
		}
		biterrors = conn.get_user_biterrors();
		stats = new StreamStats();
		sendq = new FrameBufferArray(conn.getDesirableQueueSize());

		boolean openedByClient = stream_id != 0;
		if (!openedByClient)
			stream_id = conn.assignStreamId();
		if (!conn.registerStream(this)) {
			stop(true);
			return;
		}
		if (socket != null) {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}
		protocol_detector = conn.makeNewProtocolDetector();
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					threadReadFromStream(null, 0, 0);
				} catch (NullPointerException e) {
				} catch (Exception e) {
					Barfers.barf("stand-in stream read", e);
				}
			}
		});
		t.setName("stand-in stream " + stream_id);
		t.setDaemon(true);
		t_read_from_stream = t;
		if (socket != null && (socket.getPort() == 23 || remoteport == 23)) {
			processUrgent = true;
			socket.setOOBInline(true);
		}
		if (openedByClient) {
			state = 2;
			String message;
			if (socket != null) {
				SocketAddress sa = socket.getLocalSocketAddress();
				InetAddress ia = ((InetSocketAddress) sa).getAddress();
				message = ia.getHostAddress() + '/' + ((InetSocketAddress) sa).getPort();
			} else {
				message = "speedtest/0";
			}
			sendAcknowledge(message);
			messageAcknowledgeOpen = message;
			t.start();
		} else {
			// OPEN "serverport:peerhost:peerport" now and again until the client answers
			to_open = TimeOuterFactory.create("to_open");
			to_open.init(this);
			state = 1;
			timeout(to_open);
		}
	}

	@Override
	protected void close(String reason) {
		whenClose = 0L;
		whenRetransmit = 0L;
		if (to_open != null) {
			to_open.clear();
			to_open = null;
		}
		if (to_speedtest != null) {
			to_speedtest.clear();
			to_speedtest = null;
		}
		state = 0;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		is = null;
		os = null;
		Thread t = t_read_from_stream;
		if (t != null)
			t.interrupt();
		t_read_from_stream = null;
		if (sendq != null) {
			sendq.stop();
			sendq = null;
		}
		if (!recvq.stopped())
			recvq.stop();
		Connection c = conn;
		if (c != null) {
			c.removeFromBacklog(this);
			c.report_stream(this, "closed");
			c.unregisterStream(this);
			conn = null;
		}
		stats = null;
		protocol_detector = null;
	}

	/** SOCKS is done by the client; nothing on the server side asks for local authentication. */
	@Override
	protected boolean requireUserAuth() {
		return false;
	}

	@Override
	protected boolean userAuthOK(String username, String password) {
		return false;
	}
}

package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.ems.StreamsFactory;
import de.priritor.emsc.ClientStreamsFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The streams factory on the server side. Streams.createStream (ConnectTask) and the open of
 * a stream go through the process-wide default factory, which the client in the same process
 * (tests) uses as well; so this factory is installed as the default and serves the server-side
 * connections (Connection.isServerSide()) itself, handing client-side ones to the factory that
 * was the default before (or the client's own factory).
 */
class ServerStreamsFactory extends StreamsFactory {

	/** port 3128 on the server itself is the server's HTTP proxy */
	static final int PROXY_PORT = 3128;

	private final StreamsFactory clientSide;

	private ServerStreamsFactory(StreamsFactory clientSide) {
		this.clientSide = clientSide != null ? clientSide : new ClientStreamsFactory();
	}

	/** Makes (or keeps) a ServerStreamsFactory the default factory and returns it. */
	static synchronized ServerStreamsFactory install() {
		StreamsFactory d = StreamsFactory.getDefault();
		if (d instanceof ServerStreamsFactory)
			return (ServerStreamsFactory) d;
		ServerStreamsFactory f = new ServerStreamsFactory(d);
		StreamsFactory.setDefault(f);
		return f;
	}

	@Override
	public Streams createStream(Socket sock, String remotehost, int remoteport, Connection c, int sid, int fake, String ckproto) throws IOException {
		if (c != null && c.isServerSide())
			return new ServerStreams(sock, remotehost, remoteport, c, sid, fake, ckproto);
		return clientSide.createStream(sock, remotehost, remoteport, c, sid, fake, ckproto);
	}

	/**
	 * OPEN from the client, "host:port:localport": checked against the profile (limits, ACL;
	 * host "" or localhost is the server itself, port 0 a BIND), then connected on the run
	 * queue by Streams.ConnectTask, which starts the stream or rejects it.
	 */
	@Override
	public void openStream(Connection c, Frame f) {
		if (c == null)
			return;
		if (!c.isServerSide()) {
			clientSide.openStream(c, f);
			return;
		}
		install(); // a client started in the same process may have set its own default since
		int sid = f.getStreamId();
		if (c.isOpenPending(sid))
			return;
		String connString = f.getString();
		String[] p = connString != null ? Misc.StringSplit(connString, ':') : null;
		if (p == null || p.length != 3) {
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "malformed OPEN"));
			return;
		}
		String host = p[0];
		int port;
		int localport;
		try {
			port = Integer.parseInt(p[1]) & 0xFFFF;
			localport = Integer.parseInt(p[2]) & 0xFFFF;
		} catch (NumberFormatException e) {
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "malformed OPEN"));
			return;
		}
		Profile pr = c.getProfile();
		if (pr == null) {
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "not logged in"));
			return;
		}
		int open = c.getNumOfStreams();
		int pending = c.getNumOfOpenPending();
		if (pr.streams != 0 && open + pending >= pr.streams) {
			c.sendNotify("INFO", "INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED " + port);
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "too many streams"));
			return;
		}
		if (pr.streams_pending != 0 && pending >= pr.streams_pending) {
			c.sendNotify("INFO", "INBOUND_STREAMS_LIMIT_EXCEEDED " + port);
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "too many pending streams"));
			return;
		}
		boolean bind = port == 0 && !"speedtest".equals(host);
		String decision = pr.permit_openRemoteProto(host, port);
		if (!"permit".equals(decision)) {
			StandIn.log("session " + c.get_session_id() + ": stream to " + host + ":" + port + " denied by the ACL");
			c.sendNotify("INFO", "ACCESS_DENIED " + port + " " + (host.length() > 0 ? host : StandIn.BIND));
			c.sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "access denied"));
			return;
		}
		boolean self = host.length() == 0 || "localhost".equalsIgnoreCase(host);
		String checkproto = null;
		int rport = port;
		if (self) {
			host = StandIn.BIND;
			if (pr.predir != null && pr.predir.containsKey(port))
				rport = pr.predir.get(port);
			if (port == PROXY_PORT)
				checkproto = "httpproxy";
		}
		InetAddress[] addrs;
		try {
			addrs = InetAddress.getAllByName(host);
		} catch (UnknownHostException e) {
			addrs = new InetAddress[0];
		}
		c.registerOpenPending(sid);
		String user = c.get_user_name();
		Runq_Runnable r = new Streams.ConnectTask(c, user != null ? "user " + user + ' ' : "", sid, addrs,
			host, rport, bind ? 0 : Math.max(localport, 1), null, 0, checkproto);
		r.runq_setName("stand-in connect " + sid + " " + host + ":" + rport);
		TimeOuterFirer.fire(r, 0);
	}

	/**
	 * A connection to one of the server's accept ports: a stream the server opens to the
	 * client (OPEN "serverport:peerhost:peerport"), started off the accepting thread.
	 */
	void startAccepted(final Socket sock, final int serverport, final Connection c) {
		Thread t = new Thread(() -> {
			try {
				sock.setTcpNoDelay(true);
				InetSocketAddress peer = (InetSocketAddress) sock.getRemoteSocketAddress();
				Stream s = new ServerStreams(sock, peer.getAddress().getHostAddress(), serverport, c, 0, 0, null);
				s.start();
			} catch (IOException e) {
				StandIn.log("port accept " + serverport + ": " + e.getMessage());
				try {
					sock.close();
				} catch (IOException e1) {
				}
			}
		}, "stand-in accepted " + serverport);
		t.setDaemon(true);
		t.start();
	}
}

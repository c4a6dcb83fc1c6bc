package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UDP port of the stand-in (same number as the TCP port): the server end of the udp
 * transport (EMSC_SC_udp). Every datagram is one frame coded by the project's CoDec_UDP; the
 * session id at its start selects the session, whose frames go back to the address the client
 * last sent from. Frames with an IV are keyed with the client's secret, which the stand-in does
 * not have: a client sends those only with "encryption" on, after its login.
 */
class UdpFront implements Runnable {

	final StandIn server;
	final DatagramSocket socket;
	final Map<Session, Link> links = new ConcurrentHashMap<Session, Link>();
	volatile boolean stopped;

	UdpFront(StandIn server, int port) throws IOException {
		this.server = server;
		socket = new DatagramSocket(null);
		socket.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	void start() {
		Thread t = new Thread(this, "stand-in udp " + socket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		stopped = true;
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		boolean warned = false;
		while (!stopped) {
			try {
				dp.setLength(buf.length);
				socket.receive(dp);
			} catch (IOException e) {
				break;
			}
			int len = dp.getLength();
			String sidShown = CoDec_UDP.peekSessionId(buf, len);
			if (sidShown == null || !HttpFront.isSid(sidShown))
				continue;
			if (Misc.bytesToInt(buf, 12) != 0) {
				if (!warned)
					StandIn.log("udp session " + sidShown.toLowerCase() + ": frames keyed with the client's secret cannot be read; run the client with encryption false for udp");
				warned = true;
				continue;
			}
			boolean known = server.sessions.containsKey(sidShown.toLowerCase());
			Session session = server.session(sidShown, "udp");
			Link link = links.computeIfAbsent(session, s -> new Link(s, sidShown));
			link.peer = dp.getSocketAddress();
			Frame f = link.codec.Server_decode(buf, len);
			if (!known)
				session.sendChallenge();
			session.receiveFrame(f);
		}
	}

	/** The way back to one client: its address and a thread sending its frames there. */
	class Link implements Runnable {
		final Session session;
		final CoDec_UDP codec = new CoDec_UDP(null, null);
		volatile SocketAddress peer;

		Link(Session session, String sidShown) {
			this.session = session;
			codec.setSessionID(sidShown);
			Thread t = new Thread(this, "stand-in udp send " + session.sid);
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void run() {
			Object me = this;
			session.downlinkOwner = me;
			long lastSent = System.currentTimeMillis();
			while (!stopped && !session.isStopping() && session.downlinkOwner == me) {
				long wait = Math.max(1, server.keepalive - (System.currentTimeMillis() - lastSent));
				Frame f = session.nextFrame(wait);
				if (f == null) {
					if (System.currentTimeMillis() - lastSent < server.keepalive)
						continue;
					f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
				}
				SocketAddress to = peer;
				if (to == null)
					continue;
				byte[] b = new byte[f.getDataLength() + 29];
				int len;
				synchronized (codec) {
					len = codec.Server_encode(b, f);
				}
				try {
					socket.send(new DatagramPacket(b, len, to));
				} catch (IOException e) {
					if (stopped)
						break;
				}
				lastSent = System.currentTimeMillis();
				session.policeDownlink(f, len);
			}
			links.remove(session, this);
		}
	}
}

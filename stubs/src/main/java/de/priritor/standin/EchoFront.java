package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The echo port of the stand-in (--echo-port): the server end of the echo transport
 * (EMSC_SC_echo) as the client's native stand-in (EchoSocketStandIn) carries it, one UDP
 * datagram per echo payload. Every echo request holds one frame coded by CoDec_UDP, whose
 * session id selects the session; it is answered as an echo reply would be: at once, once, to
 * the sender, carrying the next frame for the client or an empty one. As for udp, frames keyed
 * with the client's secret cannot be read: the client runs with "encryption" off.
 */
public class EchoFront implements Runnable {

	final StandIn server;
	final DatagramSocket socket;
	final Map<Session, CoDec_UDP> codecs = new ConcurrentHashMap<Session, CoDec_UDP>();
	volatile boolean stopped;

	public EchoFront(StandIn server, int port) throws IOException {
		this.server = server;
		socket = new DatagramSocket(null);
		socket.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this, "stand-in echo " + getPort());
		t.setDaemon(true);
		t.start();
		StandIn.log("echo (payloads of the native stand-in, udp) on " + StandIn.BIND + ":" + getPort());
	}

	public void stop() {
		stopped = true;
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		boolean warned = false;
		while (!stopped && !server.stopped) {
			try {
				dp.setLength(buf.length);
				socket.receive(dp);
			} catch (IOException e) {
				break;
			}
			int len = dp.getLength();
			final String sidShown = CoDec_UDP.peekSessionId(buf, len);
			if (sidShown == null || !HttpFront.isSid(sidShown))
				continue;
			if (Misc.bytesToInt(buf, 12) != 0) {
				if (!warned)
					StandIn.log("echo session " + sidShown.toLowerCase() + ": frames keyed with the client's secret cannot be read; run the client with encryption false for echo");
				warned = true;
				continue;
			}
			boolean known = server.sessions.containsKey(sidShown.toLowerCase());
			Session session = server.session(sidShown, "echo");
			if (!known)
				codecs.keySet().removeIf(Session::isStopping);
			CoDec_UDP codec = codecs.computeIfAbsent(session, s -> {
				CoDec_UDP c = new CoDec_UDP(null, null);
				c.setSessionID(sidShown);
				return c;
			});
			Frame f = codec.Server_decode(buf, len);
			if (!known)
				session.sendChallenge();
			session.receiveFrame(f);

			// the echo reply
			Frame r = session.nextFrame(0);
			if (r == null)
				r = Frame.getInstance(Frame.FRAME_KEEPALIVE);
			byte[] b = new byte[r.getDataLength() + 29];
			int n = codec.Server_encode(b, r);
			try {
				socket.send(new DatagramPacket(b, n, dp.getSocketAddress()));
			} catch (IOException e) {
				if (stopped)
					break;
			}
			session.policeDownlink(r, n);
		}
	}
}

package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The server side of the client's UDP forwards (frame 10: UDPForwarder, SOCKS5 UDP associate,
 * DNS, RTP) and SIP (frame 19: SIPPort). Each association id of the client gets a UDP socket on
 * the server. Client to server: "uaid:host:[o|e]port:" and the datagram, sent from that socket;
 * "uaid::[o|e]0:" or, for SIP, "uaid::" asks for the socket's address, answered with
 * "uaid:address:port"; "uaid" alone ends the association. Datagrams arriving at the socket go
 * to the client as "uaid:source:port:" and the datagram. Destinations are checked against the
 * profile's ACL.
 */
class Forwards {

	static final int IDLE_TIMEOUT = 60000;
	static final int BUFSIZE = 65536;

	final Session session;
	final Map<String, Assoc> assocs = new HashMap<String, Assoc>();

	Forwards(Session session) {
		this.session = session;
	}

	void receive(Frame f) {
		byte[] d = f.getDataBuffer();
		int dlen = f.getDataLength();
		if (d == null || dlen == 0)
			return;
		int type = f.getType();
		int[] colon = new int[3];
		int n = 0;
		for (int i = 0; i < dlen && n < 3; i++)
			if (d[i] == ':')
				colon[n++] = i;
		String uaid = new String(d, 0, n > 0 ? colon[0] : dlen, StandardCharsets.US_ASCII);
		String key = type + "/" + uaid;
		if (n == 0) {
			// "uaid": the client ends the association
			Assoc a;
			synchronized (assocs) {
				a = assocs.remove(key);
			}
			if (a != null)
				a.close();
			return;
		}
		String host = new String(d, colon[0] + 1, (n > 1 ? colon[1] : dlen) - colon[0] - 1, StandardCharsets.US_ASCII);
		String portfield = n > 1 ? new String(d, colon[1] + 1, (n > 2 ? colon[2] : dlen) - colon[1] - 1, StandardCharsets.US_ASCII) : "";
		char parity = 0;
		if (portfield.length() > 0 && (portfield.charAt(0) == 'o' || portfield.charAt(0) == 'e')) {
			parity = portfield.charAt(0);
			portfield = portfield.substring(1);
		}
		int port = portfield.length() > 0 ? Misc.extractInt(portfield) : 0;
		Assoc a = assoc(key, uaid, type, parity);
		if (a == null)
			return;
		boolean payload = n > 2;
		if (!payload || host.length() == 0) {
			// which address and port does the association have on the server?
			String reply = uaid + ':' + StandIn.BIND + ':' + a.socket.getLocalPort();
			session.sendFrame(Frame.getInstance(type, reply.getBytes(StandardCharsets.US_ASCII)));
			return;
		}
		Profile p = session.getProfile();
		if (p == null || !p.permit_openRemote(host, port)) {
			StandIn.log("session " + session.sid + ": UDP to " + host + ":" + port + " denied by the ACL");
			return;
		}
		int off = colon[2] + 1;
		try {
			InetAddress ia = InetAddress.getByName(host);
			a.socket.send(new DatagramPacket(d, off, dlen - off, ia, port));
			a.lastUsed = System.currentTimeMillis();
		} catch (IOException e) {
			StandIn.log("session " + session.sid + ": UDP to " + host + ":" + port + " failed: " + e.getMessage());
		}
	}

	private Assoc assoc(String key, String uaid, int type, char parity) {
		synchronized (assocs) {
			Assoc a = assocs.get(key);
			if (a != null)
				return a;
			try {
				a = new Assoc(uaid, type, parity);
			} catch (SocketException e) {
				StandIn.log("session " + session.sid + ": no UDP socket for association " + uaid + ": " + e.getMessage());
				return null;
			}
			assocs.put(key, a);
			a.start();
			return a;
		}
	}

	void periodic(long now) {
		synchronized (assocs) {
			assocs.values().removeIf(a -> {
				if (now - a.lastUsed < IDLE_TIMEOUT)
					return false;
				a.close();
				return true;
			});
		}
	}

	void stop() {
		synchronized (assocs) {
			for (Assoc a : assocs.values())
				a.close();
			assocs.clear();
		}
	}

	class Assoc implements Runnable {
		final String uaid;
		final int type;
		final DatagramSocket socket;
		volatile long lastUsed = System.currentTimeMillis();

		Assoc(String uaid, int type, char parity) throws SocketException {
			this.uaid = uaid;
			this.type = type;
			this.socket = bind(parity);
		}

		/** a socket on the server's address; 'o' or 'e' ask for an odd or even port (RTP) */
		private DatagramSocket bind(char parity) throws SocketException {
			for (int i = 0; i < 100; i++) {
				DatagramSocket s = new DatagramSocket(null);
				try {
					s.bind(new InetSocketAddress(StandIn.BIND, 0));
				} catch (SocketException e) {
					s.close();
					throw e;
				} catch (IllegalArgumentException e) {
					s.close();
					throw new SocketException(e.getMessage());
				}
				int p = s.getLocalPort();
				if (parity == 0 || (parity == 'e') == ((p & 1) == 0))
					return s;
				s.close();
			}
			throw new SocketException("no UDP port of the wanted parity");
		}

		void start() {
			Thread t = new Thread(this, "stand-in UDP " + uaid);
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void run() {
			byte[] buf = new byte[BUFSIZE];
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			while (!socket.isClosed()) {
				try {
					dp.setLength(buf.length);
					socket.receive(dp);
				} catch (IOException e) {
					break;
				}
				lastUsed = System.currentTimeMillis();
				byte[] prefix = (uaid + ':' + dp.getAddress().getHostAddress() + ':' + dp.getPort() + ':').getBytes(StandardCharsets.US_ASCII);
				byte[] b = new byte[prefix.length + dp.getLength()];
				System.arraycopy(prefix, 0, b, 0, prefix.length);
				System.arraycopy(buf, 0, b, prefix.length, dp.getLength());
				session.sendFrame(Frame.getInstance(type, b), 0, true);
			}
		}

		void close() {
			socket.close();
		}
	}
}

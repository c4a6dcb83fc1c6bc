package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server end of the dns transport (EMSC_SC_dns): an authoritative DNS server on 127.0.0.1
 * (UDP) for one domain. A query name is a unique label, then a frame coded by CoDec_UDP in base32
 * labels, then the domain (a frame in parts: the first label ends in "-part-count", the answers
 * to all but the last part are empty); the frame goes to its session as in UdpFront. The answer carries the
 * session's queued frames, one record of the query's type each (TXT: in character-strings), or
 * an empty frame when none is queued, so the client's polls keep the link alive. Names outside
 * the domain are refused, names in it that carry no frame get NXDOMAIN.
 */
public class DnsFront implements Runnable {

	static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";
	/** the client's resolver reads datagrams of up to 4096 bytes */
	static final int MAX_REPLY = 4000;
	static final int TYPE_TXT = 16;

	final StandIn server;
	final String domain;
	final DatagramSocket socket;
	final Map<Session, CoDec_UDP> codecs = new ConcurrentHashMap<Session, CoDec_UDP>();
	/** the parts of frames not complete yet, by their first label less "-part-count" */
	final Map<String, byte[][]> parts = new java.util.LinkedHashMap<String, byte[][]>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[][]> e) {
			return size() > 256;
		}
	};
	volatile boolean stopped;

	DnsFront(StandIn server, int port, String domain) throws IOException {
		this.server = server;
		this.domain = domain.toLowerCase();
		socket = new DatagramSocket(null);
		socket.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	public static DnsFront start(StandIn server, int port, String domain) throws IOException {
		DnsFront d = new DnsFront(server, port, domain);
		Thread t = new Thread(d, "stand-in dns " + d.socket.getLocalPort());
		t.setDaemon(true);
		t.start();
		StandIn.log("dns (udp) on " + StandIn.BIND + ":" + d.socket.getLocalPort() + " for " + d.domain);
		return d;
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
		while (!stopped) {
			try {
				dp.setLength(buf.length);
				socket.receive(dp);
			} catch (IOException e) {
				break;
			}
			int len = dp.getLength();
			// header, then one question: name, type, class
			if (len < 17 || (buf[2] & 0x80) != 0 || ((buf[4] & 0xff) << 8 | (buf[5] & 0xff)) != 1)
				continue;
			List<String> labels = new ArrayList<String>();
			int p = 12;
			while (p < len && buf[p] != 0 && (buf[p] & 0xc0) == 0) {
				int l = buf[p] & 0xff;
				if (p + 1 + l > len)
					break;
				labels.add(new String(buf, p + 1, l, java.nio.charset.StandardCharsets.US_ASCII).toLowerCase());
				p += 1 + l;
			}
			if (p + 5 > len || buf[p] != 0)
				continue;
			int qend = p + 5;
			int qtype = (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff);
			String name = String.join(".", labels);
			if (!name.equals(domain) && !name.endsWith("." + domain)) {
				reply(dp, buf, qend, 5, null, qtype);
				continue;
			}
			int n = labels.size() - (domain.isEmpty() ? 0 : domain.split("\\.").length);
			StringBuilder data = new StringBuilder();
			for (int i = 1; i < n; i++)
				data.append(labels.get(i));
			byte[] b = base32(data);
			String[] part = labels.get(0).split("-");
			if (b != null && part.length == 3) {
				byte[][] all = parts.computeIfAbsent(part[0], k -> new byte[Math.min(64, Integer.parseInt(part[2]))][]);
				int i = Integer.parseInt(part[1]);
				if (i < all.length)
					all[i] = b;
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				for (byte[] x : all) {
					if (x == null) {
						whole = null;
						break;
					}
					whole.write(x, 0, x.length);
				}
				if (whole == null) {
					reply(dp, buf, qend, 0, null, qtype);
					continue;
				}
				parts.remove(part[0]);
				b = whole.toByteArray();
			}
			String sidShown = b == null ? null : CoDec_UDP.peekSessionId(b, b.length);
			if (sidShown == null || !HttpFront.isSid(sidShown)) {
				reply(dp, buf, qend, 3, null, qtype);
				continue;
			}
			if (Misc.bytesToInt(b, 12) != 0) {
				if (!warned)
					StandIn.log("dns session " + sidShown.toLowerCase() + ": frames keyed with the client's secret cannot be read; run the client with encryption false for dns");
				warned = true;
				continue;
			}
			boolean known = server.sessions.containsKey(sidShown.toLowerCase());
			Session session = server.session(sidShown, "dns");
			CoDec_UDP codec = codecs.computeIfAbsent(session, s -> {
				CoDec_UDP c = new CoDec_UDP(null, null);
				c.setSessionID(sidShown);
				return c;
			});
			session.downlinkOwner = this;
			if (!known)
				session.sendChallenge();
			session.receiveFrame(codec.Server_decode(b, b.length));
			// the frames queued for the client, as many as fit into one reply
			List<byte[]> answers = new ArrayList<byte[]>();
			int size = qend;
			Frame f;
			while ((f = session.nextFrame(0)) != null) {
				byte[] e = new byte[f.getDataLength() + 29];
				int el = codec.Server_encode(e, f);
				if (!answers.isEmpty() && size + el + 20 > MAX_REPLY) {
					session.pushback(f);
					break;
				}
				byte[] rd = new byte[el];
				System.arraycopy(e, 0, rd, 0, el);
				answers.add(rd);
				size += el + 20;
				session.policeDownlink(f, el);
			}
			if (answers.isEmpty()) {
				byte[] e = new byte[29];
				answers.add(java.util.Arrays.copyOf(e, codec.Server_encode(e, Frame.getInstance(Frame.FRAME_KEEPALIVE))));
			}
			reply(dp, buf, qend, 0, answers, qtype);
		}
	}

	/** Answers the query in buf (question ending at qend) with rcode and one record per answer. */
	void reply(DatagramPacket to, byte[] q, int qend, int rcode, List<byte[]> answers, int qtype) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		out.write(q, 0, 2);
		out.write(0x84 | (q[2] & 0x01)); // response, authoritative, recursion desired as asked
		out.write(rcode);
		int an = answers == null ? 0 : answers.size();
		out.write(q, 4, 2);
		out.write(an >> 8);
		out.write(an);
		out.write(new byte[4], 0, 4);
		out.write(q, 12, qend - 12);
		for (int i = 0; i < an; i++) {
			byte[] rd = answers.get(i);
			if (qtype == TYPE_TXT) {
				ByteArrayOutputStream t = new ByteArrayOutputStream(rd.length + rd.length / 255 + 1);
				for (int p = 0; p < rd.length; p += 255) {
					int l = Math.min(255, rd.length - p);
					t.write(l);
					t.write(rd, p, l);
				}
				rd = t.toByteArray();
			}
			out.write(0xc0);
			out.write(12); // the name of the question
			out.write(qtype >> 8);
			out.write(qtype);
			out.write(0);
			out.write(1); // IN
			out.write(new byte[4], 0, 4); // TTL 0: never cached
			out.write(rd.length >> 8);
			out.write(rd.length);
			out.write(rd, 0, rd.length);
		}
		byte[] r = out.toByteArray();
		try {
			socket.send(new DatagramPacket(r, r.length, to.getSocketAddress()));
		} catch (IOException e) {
		}
	}

	/** the bytes of base32 text (5 bits a character, left-over bits dropped); null if not base32 */
	static byte[] base32(CharSequence s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 5 / 8 + 1);
		int bits = 0;
		int nbits = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = BASE32.indexOf(s.charAt(i));
			if (v < 0)
				return null;
			bits = (bits << 5) | v;
			nbits += 5;
			if (nbits >= 8) {
				out.write(bits >> (nbits - 8));
				nbits -= 8;
			}
		}
		return out.toByteArray();
	}
}

package de.priritor.standin;

import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TCP port of the stand-in: the server end of the HTTP based transports.
 * <ul>
 * <li>http (EMSC_SC_http): "GET /&lt;sid&gt;.html" is the downlink, an endless response carrying
 * the frames for the client; "POST /&lt;sid&gt;.cgi" is the uplink, a body of frames streamed
 * until its Content-Length is used up.</li>
 * <li>cgi (EMSC_SC_cgi, second letter of the session id upper case): the same requests, but
 * every POST is one batch answered at once, and a downlink response ends after a few seconds
 * so that the client asks again (it counts the link as active only while both directions
 * answered within the last 10 s). With a path in the tunnel host the session id comes in a
 * query parameter whose name has a letter sum divisible by 200 (uplink) or by 100 (downlink).</li>
 * <li>post (EMSC_SC_post): "POST /" with the session id as multipart boundary; the response
 * body carries the frames waiting for the client (waiting a moment for some if there are
 * none).</li>
 * </ul>
 * Frames in the bodies are coded by the project's CoDec_HTML. The case of the first and third
 * letter of the session id tells whether the client disguises them (encryption) and how (AES);
 * the disguisers are seeded with the session id and "uplink" or "downlink", fresh per request.
 */
class HttpFront implements Runnable {

	static final int MAX_HEADER = 16384;
	static final int CGI_DOWNLINK_DURATION = 5000;
	static final int POST_HOLD = 1000;
	static final int POST_MAX_BODY = 65536;
	static final int READ_TIMEOUT = 5 * 60 * 1000;

	final StandIn server;
	final ServerSocket ss;
	volatile boolean stopped;

	HttpFront(StandIn server, int port) throws IOException {
		this.server = server;
		ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	int getPort() {
		return ss.getLocalPort();
	}

	void start() {
		Thread t = new Thread(this, "stand-in http " + getPort());
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		stopped = true;
		try {
			ss.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				break;
			}
			Thread t = new Thread(() -> {
				try {
					serve(s);
				} catch (IOException e) {
					// the client went away
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}, "stand-in http request");
			t.setDaemon(true);
			t.start();
		}
	}

	/** One HTTP request line with its headers (names in lower case). */
	static class Request {
		String method;
		String path;
		String query;
		String version;
		final Map<String, String> headers = new HashMap<String, String>();

		int contentLength() {
			String cl = headers.get("content-length");
			if (cl == null)
				return -1;
			try {
				return Integer.parseInt(cl.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	static Request readRequest(InputStream is) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(512);
		int nl = 0;
		while (nl < 2) {
			int c = is.read();
			if (c < 0)
				return null;
			b.write(c);
			if (c == '\n')
				nl++;
			else if (c != '\r')
				nl = 0;
			if (b.size() > MAX_HEADER)
				return null;
		}
		String[] lines = b.toString("ISO-8859-1").split("\r?\n");
		String[] rl = lines[0].split(" ");
		if (rl.length < 2)
			return null;
		Request r = new Request();
		r.method = rl[0];
		String target = rl[1];
		r.version = rl.length > 2 ? rl[2] : "HTTP/1.0";
		int q = target.indexOf('?');
		r.path = q >= 0 ? target.substring(0, q) : target;
		r.query = q >= 0 ? target.substring(q + 1) : null;
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c > 0)
				r.headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
		}
		return r;
	}

	void serve(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		s.setSoTimeout(READ_TIMEOUT);
		InputStream is = s.getInputStream();
		OutputStream os = s.getOutputStream();
		Request r = readRequest(is);
		if (r == null)
			return;
		if ("GET".equals(r.method)) {
			String sidc = sidFromPath(r.path, ".html");
			if (sidc == null)
				sidc = sidFromQuery(r.query, false);
			if (sidc != null) {
				downlink(os, r, sidc);
				return;
			}
		} else if ("POST".equals(r.method)) {
			String sidc = sidFromPath(r.path, ".cgi");
			if (sidc == null && (r.query == null || param(r.query, "l") == null))
				sidc = sidFromQuery(r.query, true);
			if (sidc != null) {
				uplink(is, os, r, sidc);
				return;
			}
			String ct = r.headers.get("content-type");
			int b = ct != null ? ct.indexOf("boundary=") : -1;
			if (b >= 0) {
				String boundary = ct.substring(b + 9).trim();
				if (isSid(boundary)) {
					post(is, os, r, boundary);
					return;
				}
			}
		}
		reply(os, r, "404 Not Found", new byte[0]);
	}

	/* ------------------------------------------------------------------ session ids */

	static boolean isSid(String s) {
		if (s == null || s.length() < 3 || s.length() > 16)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = Character.toLowerCase(s.charAt(i));
			if (c < 'a' || c > 'z')
				return false;
		}
		return true;
	}

	static String sidFromPath(String path, String suffix) {
		if (path == null || !path.startsWith("/") || !path.endsWith(suffix))
			return null;
		String sid = path.substring(1, path.length() - suffix.length());
		return isSid(sid) ? sid : null;
	}

	/**
	 * The session id in a query parameter whose name is a tag of lower case letters with a
	 * letter sum divisible by 200 (uplink) or by 100 but not by 200 (downlink).
	 */
	static String sidFromQuery(String query, boolean uplink) {
		if (query == null)
			return null;
		for (String kv : query.split("&")) {
			int e = kv.indexOf('=');
			if (e <= 0)
				continue;
			String tag = kv.substring(0, e);
			int sum = 0;
			boolean letters = true;
			for (int i = 0; i < tag.length(); i++) {
				char c = tag.charAt(i);
				if (c < 'a' || c > 'z')
					letters = false;
				sum += c;
			}
			if (!letters || sum % 100 != 0 || (sum % 200 == 0) != uplink)
				continue;
			String sid = kv.substring(e + 1);
			if (isSid(sid))
				return sid;
		}
		return null;
	}

	static String param(String query, String name) {
		for (String kv : query.split("&"))
			if (kv.startsWith(name + "="))
				return kv.substring(name.length() + 1);
		return null;
	}

	/** the cgi client shows its session id with the second letter in upper case */
	static String transportOf(String sidc) {
		return Character.isUpperCase(sidc.charAt(1)) ? "cgi" : "http";
	}

	/** The disguiser of one direction as the client sets it up, or null without encryption. */
	static Disguiser disguiser(String sidc, Session session, String direction) {
		if (!Character.isUpperCase(sidc.charAt(0)))
			return null;
		String seed = session.sid + direction;
		return Character.isUpperCase(sidc.charAt(2)) ? new DisguiserAES(seed) : new DisguiserRandom(seed);
	}

	/* ------------------------------------------------------------------ http and cgi */

	/** GET: the frames for the client, as long as this is the session's newest downlink. */
	void downlink(OutputStream os, Request r, String sidc) throws IOException {
		String transport = transportOf(sidc);
		Session session = server.session(sidc, transport);
		boolean cgi = "cgi".equals(transport);
		StringBuilder h = new StringBuilder(128);
		h.append(r.version.startsWith("HTTP/1.1") ? "HTTP/1.1" : "HTTP/1.0").append(" 200 OK\r\n");
		h.append("Content-Type: text/html\r\nCache-Control: no-cache\r\nPragma: no-cache\r\nConnection: close\r\n\r\n");
		os.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
		CoDec_HTML codec = new CoDec_HTML(true);
		Disguiser d = disguiser(sidc, session, "downlink");
		if (d != null)
			codec.setTXDisguiser(d);
		codec.clearTX();
		Object me = new Object();
		session.downlinkOwner = me;
		if (!session.authenticated)
			session.sendChallenge();
		long started = System.currentTimeMillis();
		long lastWrite = started;
		byte[] buf = new byte[4 * Frame.BUFFER_SIZE + 1024];
		while (session.downlinkOwner == me && !session.isStopping() && !stopped) {
			long now = System.currentTimeMillis();
			if (cgi && now - started >= CGI_DOWNLINK_DURATION)
				break;
			long wait = Math.max(1, server.keepalive - (now - lastWrite));
			if (cgi)
				wait = Math.min(wait, Math.max(1, started + CGI_DOWNLINK_DURATION - now));
			Frame f = session.nextFrame(wait);
			if (f == null) {
				if (System.currentTimeMillis() - lastWrite < server.keepalive)
					continue;
				f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
			}
			int len = codec.Server_encode(buf, f);
			try {
				os.write(buf, 0, len);
				os.flush();
			} catch (IOException e) {
				if (f.getType() != Frame.FRAME_KEEPALIVE)
					session.pushback(f);
				throw e;
			}
			lastWrite = System.currentTimeMillis();
			session.lastSeen = lastWrite;
			session.policeDownlink(f, len);
		}
	}

	/**
	 * POST: the body is the frames from the client (http: streamed until the body length is
	 * used up; cgi: one batch), answered with an empty 200 once the body is read.
	 */
	void uplink(InputStream is, OutputStream os, Request r, String sidc) throws IOException {
		Session session = server.session(sidc, transportOf(sidc));
		CoDec_HTML codec = new CoDec_HTML(true);
		Disguiser d = disguiser(sidc, session, "uplink");
		if (d != null)
			codec.setRXDisguiser(d);
		codec.clearRX();
		readFrames(is, r.contentLength(), codec, session);
		reply(os, r, "200 OK", new byte[0]);
	}

	void readFrames(InputStream is, int length, CoDec_HTML codec, Session session) throws IOException {
		byte[] buf = new byte[16384];
		int left = length;
		while (left != 0) {
			int n = is.read(buf, 0, left > 0 ? Math.min(buf.length, left) : buf.length);
			if (n < 0)
				break;
			if (left > 0)
				left -= n;
			Frame f = codec.Server_decode(buf, n);
			while (f != null) {
				session.receiveFrame(f);
				f = codec.Server_decode(null);
			}
		}
	}

	/* ------------------------------------------------------------------ post */

	/**
	 * POST / with the session id as boundary: frames in, frames out. Only one request of a
	 * session waits for frames at a time; a second one is answered with what is there.
	 */
	void post(InputStream is, OutputStream os, Request r, String sidc) throws IOException {
		boolean created = !server.sessions.containsKey(sidc.toLowerCase());
		Session session = server.session(sidc, "post");
		CoDec_HTML codec = new CoDec_HTML(true);
		codec.setSep("--" + sidc);
		Disguiser rxd = disguiser(sidc, session, "uplink");
		Disguiser txd = disguiser(sidc, session, "downlink");
		if (rxd != null)
			codec.setRXDisguiser(rxd);
		if (txd != null)
			codec.setTXDisguiser(txd);
		codec.clearRX();
		codec.clearTX();
		readFrames(is, r.contentLength(), codec, session);
		if (created)
			session.sendChallenge();
		List<Frame> frames = new ArrayList<Frame>();
		ByteArrayOutputStream body = new ByteArrayOutputStream(4096);
		byte[] buf = new byte[4 * Frame.BUFFER_SIZE + 1024];
		boolean waiter = session.postLock.tryLock();
		try {
			Frame f = session.nextFrame(waiter ? POST_HOLD : 0);
			while (f != null) {
				frames.add(f);
				int len = codec.Server_encode(buf, f);
				body.write(buf, 0, len);
				session.policeDownlink(f, len);
				if (body.size() >= POST_MAX_BODY)
					break;
				f = session.nextFrame(waiter ? 20 : 0);
			}
		} finally {
			if (waiter)
				session.postLock.unlock();
		}
		session.lastSeen = System.currentTimeMillis();
		try {
			reply(os, r, "200 OK", body.toByteArray());
		} catch (IOException e) {
			for (int i = frames.size() - 1; i >= 0; i--)
				session.pushback(frames.get(i));
			throw e;
		}
	}

	static void reply(OutputStream os, Request r, String status, byte[] body) throws IOException {
		StringBuilder h = new StringBuilder(128);
		h.append(r.version.startsWith("HTTP/1.1") ? "HTTP/1.1 " : "HTTP/1.0 ").append(status).append("\r\n");
		h.append("Content-Type: text/html\r\nCache-Control: no-cache\r\nPragma: no-cache\r\n");
		h.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		os.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		os.write(body);
		os.flush();
	}
}

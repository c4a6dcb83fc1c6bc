package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.ems.Dump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * One HTTP(S) request on a plain socket, directly or through the configured upstream proxy.
 * After request() the socket is positioned at the reply body (or, when only the request head was
 * sent, ready for the caller to write the body), so the transports can use the raw stream.
 */
public class WebConnection {

	/** Ways to send a plain http request through a proxy: absolute URI, or a CONNECT tunnel. */
	static final int REPRESENTATION_ABSOLUTE = 0;
	static final int REPRESENTATION_TUNNEL = 1;
	static final int REPRESENTATIONS = 2;

	/** The representation used for new proxied requests; moves on when one is marked bad. */
	static int representation = REPRESENTATION_ABSOLUTE;
	/** Set once a request with the current representation worked; keeps it from being dropped. */
	static boolean representationGood;

	/** Last Proxy-Authenticate challenges per proxy ("host:port"), for requests that cannot retry. */
	static final Map<String, List<String>> proxyChallenges = new TreeMap<String, List<String>>();
	/** Per proxy ("host:port"), the user and password that it took in a probe (guarded by proxyChallenges). */
	static final Map<String, String> proxyAccepted = new TreeMap<String, String>();
	static int digestCounter;
	static final Pattern AUTH_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

	static final int MAX_HEADER_BYTES = 65536;

	final Dump dump;

	String protocol = "http";
	String host;
	int port;
	String uri = "/";
	String method = "GET";
	final Map<String, Object> headers = new LinkedHashMap<String, Object>();
	String[] additionalHeaders;
	String proxyHost;
	int proxyPort;
	String proxyUser;
	String proxyPass;
	String proxyDomain;
	String proxyAuthType;
	String proxyType;
	String ntlmAuthLine;
	boolean http11;
	String userAgent;
	int ipVersion;
	boolean avoidDNS;
	String tweaks;
	boolean foolPix;
	boolean noConnect;

	Socket socket;
	String connectedHost;
	int connectedPort;
	int usedRepresentation = -1;
	boolean worked;
	int errcode;
	String errtext;
	Map<String, Object> replyHeaders;
	List<String> replyChallenges;

	public WebConnection(Dump dump) {
		this.dump = dump;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setTarget(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** Replaces the request headers set so far. */
	public void setHeaders(Map<String, Object> headers) {
		this.headers.clear();
		if (headers != null) this.headers.putAll(headers);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** User defined "Name: value" lines; they take the place of a header of the same name. */
	public void setAdditionalHeaders(String[] lines) {
		additionalHeaders = lines;
	}

	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	/** type is one of the Config proxytype values: "HTTP/HTTPS", "SOCKSv4", "SOCKSv5". */
	public void setProxyType(String type) {
		proxyType = type;
	}

	/** type is one of the Config proxyauth values: "any or none", "basic or none", "NTLM or none", "Digest or none". */
	public void setProxyAuth(String user, String pass, String domain, String type) {
		proxyUser = user;
		proxyPass = pass;
		proxyDomain = domain;
		proxyAuthType = type;
	}

	public void setHTTP10() {
		http11 = false;
	}

	public void setHTTP11() {
		http11 = true;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/** Config server_connection_protocol: 0 any, 4, 6, 46 (IPv4 first), 64 (IPv6 first). */
	public void setIPVersion(int ipVersion) {
		this.ipVersion = ipVersion;
	}

	public void setAvoidDNS(boolean avoidDNS) {
		this.avoidDNS = avoidDNS;
	}

	public void setTweaks(String tweaks) {
		this.tweaks = tweaks;
	}

	/** Splits the request line over two TCP segments so an inspecting PIX firewall does not match it. */
	public void fool_pix(boolean foolPix) {
		this.foolPix = foolPix;
	}

	/** With method CONNECT and no proxy: connect to the target and send nothing. */
	public void setNoConnect(boolean noConnect) {
		this.noConnect = noConnect;
	}

	/** Connects, sends the request and reads the reply head. */
	public void request(int timeout) throws IOException {
		request(timeout, false);
	}

	/**
	 * Connects and sends the request. With headOnly the request head is sent and no reply is read
	 * (errcode is 0, or the status of the proxy's CONNECT): the caller writes the body and reads
	 * the reply from the socket.
	 * @return whether the request went out (and, without headOnly, a reply arrived)
	 */
	public boolean request(int timeout, boolean headOnly) throws IOException {
		boolean proxied = proxyHost != null && proxyPort != 0 && !socks();
		boolean https = "https".equalsIgnoreCase(protocol);
		boolean connectMethod = "CONNECT".equalsIgnoreCase(method);
		String target = targetHost(proxied);
		usedRepresentation = proxied ? representation : -1;
		boolean tunnel = proxied && (https || connectMethod || usedRepresentation == REPRESENTATION_TUNNEL);
		try {
			return exchange(proxied, https, connectMethod, tunnel, target, timeout, headOnly);
		} catch (IOException e) {
			close();
			throw e;
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	boolean exchange(boolean proxied, boolean https, boolean connectMethod, boolean tunnel, String target, int timeout, boolean headOnly) throws IOException {
		boolean probed = false;
		for (int attempt = 0; ; attempt++) {
			close();
			worked = false;
			errcode = 0;
			errtext = null;
			replyHeaders = null;
			replyChallenges = null;
			ntlmAuthLine = null;
			open(proxied, target, timeout);
			socket.setSoTimeout(timeout);
			if (proxied && "NTLM".equals(authChallenge())) ntlmHandshake(tunnel, target);
			if (tunnel) {
				send("CONNECT " + hostPort(target, port, true) + " HTTP/1.1\r\nHost: " + hostPort(target, port, true) + "\r\n"
						+ userAgentLine() + proxyAuthLine("CONNECT", hostPort(target, port, true)) + "\r\n");
				readReply();
				if (errcode == 407 && attempt == 0 && canRetryAuth()) continue;
				if (errcode / 100 != 2) {
					socket.setSoTimeout(0);
					return false;
				}
				if (connectMethod) break;
			} else if (connectMethod) {
				if (!noConnect) {
					send("CONNECT " + hostPort(target, port, true) + " HTTP/1.1\r\nHost: " + hostPort(target, port, true) + "\r\n" + userAgentLine() + "\r\n");
					readReply();
				}
				break;
			}
			if (https) {
				SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
				ssl.setUseClientMode(true);
				ssl.startHandshake();
				socket = ssl;
			}
			boolean absolute = proxied && !tunnel;
			if (headOnly && absolute && !probed && needsProbe()) {
				if (probe(target) && errcode == 407) {
					socket.setSoTimeout(0);
					return false;
				}
				probed = errcode != 407;
				continue;
			}
			send(requestHead(target, absolute));
			if (headOnly) break;
			readReply();
			if (errcode == 407 && absolute && attempt == 0 && canRetryAuth()) continue;
			break;
		}
		socket.setSoTimeout(0);
		worked = true;
		return true;
	}

	public int errcode() {
		return errcode;
	}

	public String errtext() {
		return errtext;
	}

	/** A reply header (name case insensitive), null when missing. */
	public String getReplyHeader(String name) {
		if (replyHeaders == null) return null;
		return (String)replyHeaders.get(name);
	}

	/** All reply headers (names case insensitive), null before a reply was read. */
	public Map<String, Object> getReplyHeaders() {
		return replyHeaders;
	}

	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() {
		try {
			return socket == null ? null : socket.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/** The host actually connected to (the proxy when one is used). */
	public String getHost() {
		return connectedHost;
	}

	public int getPort() {
		return connectedPort;
	}

	public String getLocalHost() {
		return socket == null ? null : socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}

	/** The IP address the connection goes to. */
	public String connectedVia() {
		if (socket == null || socket.getInetAddress() == null) return null;
		return socket.getInetAddress().getHostAddress();
	}

	public boolean worked() {
		return worked;
	}

	/** The "keepalive" value of the tweaks in use, -1 when none. */
	public int getTweakKeepalive() {
		if (tweaks == null || tweaks.length() == 0) return -1;
		Tweaks t = Tweaks.get(tweaks);
		if (t == null || t.other == null) return -1;
		String s = t.getOther("keepalive");
		if (s == null) return -1;
		return Misc.extractInt(s);
	}

	/** The way this connection was sent worked: keep it. */
	public void markConnectionMethodAsGood() {
		synchronized (WebConnection.class) {
			if (usedRepresentation == representation) representationGood = true;
		}
	}

	/** The way this connection was sent did not work: unless it worked before, the next requests try the next one. */
	public void markLastRepresentationAsBad() {
		synchronized (WebConnection.class) {
			if (usedRepresentation != representation || representationGood) return;
			representation = (representation + 1) % REPRESENTATIONS;
			if (dump != null) dump.dumpSingleLine("WebConnection", "switching to proxy representation " + representation);
		}
	}

	// ------------------------------------------------------------------------------------------

	void close() {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	/** The target as it is named in the request; with avoid-DNS a known address replaces the name. */
	String targetHost(boolean proxied) throws UnknownHostException {
		if (!avoidDNS || host == null || Misc.looksLikeIP(host) || Misc.smellsLikeIPv6(host)) return host;
		String[] ips = TableResolver.lookupIPs(host, ipVersion);
		if (ips != null && ips.length > 0) return ips[0];
		if (proxied) return host;
		throw new UnknownHostException(host);
	}

	void open(boolean proxied, String target, int timeout) throws IOException {
		connectedHost = proxied ? proxyHost : target;
		connectedPort = proxied ? proxyPort : port;
		if (connectedHost == null) throw new UnknownHostException("no host");
		InetAddress[] addresses = resolve(connectedHost);
		IOException last = null;
		for (InetAddress a : addresses) {
			Socket s = newSocket();
			try {
				s.connect(new InetSocketAddress(a, connectedPort), timeout);
				socket = s;
				return;
			} catch (IOException e) {
				last = e;
				try {
					s.close();
				} catch (IOException e1) {
				}
			}
		}
		throw last;
	}

	boolean socks() {
		return proxyType != null && proxyType.startsWith("SOCKS") && proxyHost != null && proxyPort != 0;
	}

	/** A socket that connects through the SOCKS proxy when the proxy type names one, with the proxy credentials for SOCKSv5. */
	Socket newSocket() {
		if (!socks()) return new Socket();
		System.setProperty("socksProxyVersion", proxyType.endsWith("4") ? "4" : "5");
		if (proxyUser != null) {
			final PasswordAuthentication pa = new PasswordAuthentication(proxyUser, (proxyPass == null ? "" : proxyPass).toCharArray());
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return "SOCKS5".equals(getRequestingProtocol()) ? pa : null;
				}
			});
		}
		return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
	}

	/** All addresses of name in the order the IP version setting asks for. */
	InetAddress[] resolve(String name) throws UnknownHostException {
		InetAddress[] all = InetAddress.getAllByName(name);
		List<InetAddress> v4 = new ArrayList<InetAddress>();
		List<InetAddress> v6 = new ArrayList<InetAddress>();
		for (InetAddress a : all) {
			if (a instanceof Inet6Address) v6.add(a);
			else if (a instanceof Inet4Address) v4.add(a);
		}
		List<InetAddress> r = new ArrayList<InetAddress>();
		switch (ipVersion) {
		case 4: r.addAll(v4); break;
		case 6: r.addAll(v6); break;
		case 46: r.addAll(v4); r.addAll(v6); break;
		case 64: r.addAll(v6); r.addAll(v4); break;
		default:
			for (InetAddress a : all) r.add(a);
		}
		if (r.isEmpty()) throw new UnknownHostException(name);
		return r.toArray(new InetAddress[r.size()]);
	}

	static String hostPort(String h, int p, boolean withPort) {
		if (h.indexOf(':') >= 0 && h.charAt(0) != '[') h = "[" + h + "]";
		return withPort ? h + ":" + p : h;
	}

	String userAgentLine() {
		return userAgent == null ? "" : "User-Agent: " + userAgent + "\r\n";
	}

	String requestHead(String target, boolean absolute) {
		boolean https = "https".equalsIgnoreCase(protocol);
		String hp = hostPort(target, port, port != (https ? 443 : 80));
		String path = absolute ? "http://" + hp + uri : uri;
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("Host", hp);
		if (userAgent != null) h.put("User-Agent", userAgent);
		for (Map.Entry<String, Object> e : headers.entrySet()) h.put(e.getKey(), String.valueOf(e.getValue()));
		if (additionalHeaders != null) {
			for (String line : additionalHeaders) {
				int c = line.indexOf(':');
				if (c <= 0) continue;
				String name = line.substring(0, c).trim();
				for (String k : new ArrayList<String>(h.keySet())) {
					if (k.equalsIgnoreCase(name)) h.remove(k);
				}
				h.put(name, line.substring(c + 1).trim());
			}
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append(method).append(' ').append(path).append(http11 ? " HTTP/1.1\r\n" : " HTTP/1.0\r\n");
		for (Map.Entry<String, String> e : h.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		if (absolute) sb.append(proxyAuthLine(method, path));
		sb.append("\r\n");
		return sb.toString();
	}

	void send(String head) throws IOException {
		if (dump != null) dump.dump("WebConnection request", head);
		byte[] b = head.getBytes(StandardCharsets.ISO_8859_1);
		OutputStream os = socket.getOutputStream();
		int split = foolPix ? head.indexOf(' ') + 1 : 0;
		if (split > 0) {
			socket.setTcpNoDelay(true);
			os.write(b, 0, split);
			os.flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		os.write(b, split, b.length - split);
		os.flush();
	}

	/** Reads status line and headers byte by byte, so the stream stays at the body. Skips 100 Continue. */
	void readReply() throws IOException {
		InputStream is = socket.getInputStream();
		do {
			String status = readLine(is);
			if (status == null || !status.startsWith("HTTP/")) throw new IOException("no HTTP reply: " + status);
			String[] parts = status.split(" +", 3);
			errcode = parts.length > 1 ? Misc.extractInt(parts[1]) : 0;
			errtext = parts.length > 2 ? parts[2] : "";
			replyHeaders = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			replyChallenges = new ArrayList<String>();
			StringBuilder d = new StringBuilder(status).append('\n');
			String line;
			while ((line = readLine(is)) != null && line.length() > 0) {
				d.append(line).append('\n');
				int c = line.indexOf(':');
				if (c <= 0) continue;
				String name = line.substring(0, c).trim();
				String value = line.substring(c + 1).trim();
				if ("Proxy-Authenticate".equalsIgnoreCase(name)) replyChallenges.add(value);
				Object old = replyHeaders.get(name);
				replyHeaders.put(name, old == null ? value : old + ", " + value);
			}
			if (dump != null) dump.dump("WebConnection reply", d.toString());
			if (line == null) throw new IOException("connection closed in reply header");
		} while (errcode == 100);
		if (errcode == 407 && !replyChallenges.isEmpty() && proxyHost != null) {
			synchronized (proxyChallenges) {
				proxyChallenges.put(proxyHost + ":" + proxyPort, replyChallenges);
			}
		}
	}

	static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder(80);
		int total = 0;
		for (;;) {
			int c = is.read();
			if (c < 0) return sb.length() == 0 ? null : sb.toString();
			if (c == '\n') break;
			if (c != '\r') sb.append((char)c);
			if (++total > MAX_HEADER_BYTES) throw new IOException("reply header too long");
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// upstream proxy authentication (Basic, Digest and NTLM)

	String proxyKey() {
		return proxyHost + ":" + proxyPort;
	}

	boolean authAllows(String scheme) {
		String t = proxyAuthType == null ? "any" : proxyAuthType.toLowerCase();
		return t.startsWith("any") || t.startsWith(scheme.toLowerCase());
	}

	/** The challenge to answer ("Digest ..." or "Basic ..."), "Basic" for preemptive basic, or null. */
	String authChallenge() {
		if (proxyUser == null || proxyHost == null) return null;
		List<String> ch;
		synchronized (proxyChallenges) {
			ch = proxyChallenges.get(proxyKey());
		}
		if (ch != null) {
			for (String c : ch) {
				if (c.regionMatches(true, 0, "Digest ", 0, 7) && authAllows("digest")) return c;
			}
			for (String c : ch) {
				if (c.regionMatches(true, 0, "NTLM", 0, 4) && authAllows("ntlm")) return "NTLM";
			}
			for (String c : ch) {
				if (c.regionMatches(true, 0, "Basic", 0, 5) && authAllows("basic")) return c;
			}
		}
		if (proxyAuthType != null && proxyAuthType.toLowerCase().startsWith("basic")) return "Basic";
		return null;
	}

	boolean canRetryAuth() {
		return authChallenge() != null;
	}

	/** Credentials are set, but it is not known yet how (or whether) the proxy wants them, or whether it takes them (NTLM aside). */
	boolean needsProbe() {
		String c = authChallenge();
		if (proxyUser == null || "NTLM".equals(c)) return false;
		synchronized (proxyChallenges) {
			if (c != null) return !credentials().equals(proxyAccepted.get(proxyKey()));
			return !proxyChallenges.containsKey(proxyKey());
		}
	}

	String credentials() {
		return proxyUser + ":" + proxyPass;
	}

	/**
	 * A GET through the proxy that learns its challenge or tries the credentials, for requests whose
	 * body the caller sends. Returns whether it sent credentials.
	 */
	boolean probe(String target) throws IOException {
		String hp = hostPort(target, port, port != 80);
		String auth = proxyAuthLine("GET", "http://" + hp + "/");
		send("GET http://" + hp + "/ HTTP/1.0\r\nHost: " + hp + "\r\n" + userAgentLine() + auth + "\r\n");
		readReply();
		if (errcode != 407) {
			synchronized (proxyChallenges) {
				if (auth.length() == 0) proxyChallenges.put(proxyKey(), new ArrayList<String>());
				else proxyAccepted.put(proxyKey(), credentials());
			}
		}
		return auth.length() > 0;
	}

	/**
	 * NTLM is bound to the connection: sends the Type 1 message on it and, from the Type 2 of the
	 * proxy's reply, makes the Type 3 line for the request that follows on the same connection.
	 */
	void ntlmHandshake(boolean tunnel, String target) throws IOException {
		String hp = hostPort(target, port, tunnel || port != 80);
		String domain = proxyDomain == null ? "" : proxyDomain;
		send((tunnel ? "CONNECT " + hp : "GET http://" + hp + "/") + " HTTP/1.1\r\nHost: " + hp + "\r\nProxy-Connection: keep-alive\r\n"
				+ userAgentLine() + "Proxy-Authorization: NTLM "
				+ Base64.getEncoder().encodeToString(new Type1Message(Type1Message.getDefaultFlags(), domain, null).toByteArray()) + "\r\n\r\n");
		readReply();
		if (getReplyHeader("Content-Length") != null) socket.getInputStream().skipNBytes(Misc.extractInt(getReplyHeader("Content-Length")));
		for (String c : replyChallenges) {
			if (!c.regionMatches(true, 0, "NTLM ", 0, 5)) continue;
			byte[] b = Base64.getDecoder().decode(c.substring(5).trim());
			Type2Message t2;
			try {
				t2 = new Type2Message(b);
			} catch (IndexOutOfBoundsException e) {
				// a target name that points outside the message (as squid's ntlm_fake_auth sends it): flags and challenge only
				t2 = new Type2Message(java.nio.ByteBuffer.wrap(b, 20, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(), Arrays.copyOfRange(b, 24, 32), null);
			}
			Type3Message t3 = new Type3Message(t2, proxyPass == null ? "" : proxyPass, domain, proxyUser, null, Type3Message.getDefaultFlags(t2));
			ntlmAuthLine = "Proxy-Authorization: NTLM " + Base64.getEncoder().encodeToString(t3.toByteArray()) + "\r\n";
			errcode = 0;
		}
	}

	String proxyAuthLine(String method, String path) {
		String c = authChallenge();
		if (c == null) return "";
		if ("NTLM".equals(c)) return ntlmAuthLine == null ? "" : ntlmAuthLine;
		String pass = proxyPass == null ? "" : proxyPass;
		if (c.regionMatches(true, 0, "Basic", 0, 5)) {
			String user = proxyDomain != null && proxyDomain.length() > 0 ? proxyDomain + "\\" + proxyUser : proxyUser;
			return "Proxy-Authorization: Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
		}
		Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Matcher m = AUTH_PARAM.matcher(c.substring(7));
		while (m.find()) p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		String realm = p.get("realm") == null ? "" : p.get("realm");
		String nonce = p.get("nonce") == null ? "" : p.get("nonce");
		String qop = p.get("qop");
		byte[] r = new byte[8];
		new SecureRandom().nextBytes(r);
		String cnonce = Misc.hex(r).toLowerCase();
		String ha1 = md5hex(proxyUser + ":" + realm + ":" + pass);
		if ("MD5-sess".equalsIgnoreCase(p.get("algorithm"))) ha1 = md5hex(ha1 + ":" + nonce + ":" + cnonce);
		String ha2 = md5hex(method + ":" + path);
		StringBuilder sb = new StringBuilder(256);
		sb.append("Proxy-Authorization: Digest username=\"").append(proxyUser).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(path).append('"');
		if (p.get("algorithm") != null) sb.append(", algorithm=").append(p.get("algorithm"));
		if (qop != null && qop.toLowerCase().contains("auth")) {
			String nc;
			synchronized (proxyChallenges) {
				nc = String.format("%08x", Integer.valueOf(++digestCounter));
			}
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			sb.append(", response=\"").append(md5hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			sb.append(", response=\"").append(md5hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (p.get("opaque") != null) sb.append(", opaque=\"").append(p.get("opaque")).append('"');
		return sb.append("\r\n").toString();
	}

	static String md5hex(String s) {
		try {
			return Misc.hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

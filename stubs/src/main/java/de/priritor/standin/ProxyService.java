package de.priritor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The server's own HTTP proxy, the target of streams the client opens to port 3128 of the
 * server (ProxyPort). It listens on a free port of 127.0.0.1, which the profile redirects 3128
 * to, and serves one request per connection: CONNECT host:port (then relays both ways) or a
 * request with an absolute http URL (sent on to the origin server with "Connection: close").
 * Destinations are checked against the account's ACL, as the stream's "httpproxy" check does.
 */
class ProxyService implements Runnable {

	static final int CONNECT_TIMEOUT = 15000;

	final StandIn server;
	final ServerSocket ss;
	volatile boolean stopped;

	ProxyService(StandIn server) throws IOException {
		this.server = server;
		ss = new ServerSocket();
		ss.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), 0));
		Thread t = new Thread(this, "stand-in proxy " + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	int getPort() {
		return ss.getLocalPort();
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
			Thread t = new Thread(() -> serve(s), "stand-in proxy request");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket client) {
		Socket origin = null;
		try {
			InputStream cis = client.getInputStream();
			OutputStream cos = client.getOutputStream();
			HttpFront.Request r = HttpFront.readRequest(cis);
			if (r == null)
				return;
			String host;
			int port;
			boolean connect = "CONNECT".equals(r.method);
			String origin_target = null;
			if (connect) {
				int c = r.path.lastIndexOf(':');
				if (c <= 0) {
					answer(cos, "400 Bad Request");
					return;
				}
				host = r.path.substring(0, c);
				port = Integer.parseInt(r.path.substring(c + 1));
			} else {
				URI u;
				try {
					u = new URI(r.query == null ? r.path : r.path + '?' + r.query);
				} catch (URISyntaxException e) {
					answer(cos, "400 Bad Request");
					return;
				}
				if (!"http".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) {
					answer(cos, "400 Bad Request");
					return;
				}
				host = u.getHost();
				port = u.getPort() > 0 ? u.getPort() : 80;
				origin_target = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
					+ (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
			}
			if (!server.aclProfile().permit_openRemote(host, port)) {
				answer(cos, "403 Forbidden");
				return;
			}
			origin = new Socket();
			try {
				origin.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			} catch (IOException e) {
				answer(cos, "502 Bad Gateway");
				return;
			}
			OutputStream oos = origin.getOutputStream();
			if (connect) {
				cos.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				cos.flush();
			} else {
				StringBuilder sb = new StringBuilder(512);
				sb.append(r.method).append(' ').append(origin_target).append(' ').append(r.version).append("\r\n");
				for (Map.Entry<String, String> h : r.headers.entrySet()) {
					String k = h.getKey();
					if (k.startsWith("proxy-") || k.equals("connection") || k.equals("keep-alive"))
						continue;
					sb.append(k).append(": ").append(h.getValue()).append("\r\n");
				}
				sb.append("connection: close\r\n\r\n");
				oos.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
				oos.flush();
			}
			relay(client, origin);
		} catch (IOException | RuntimeException e) {
			// one side went away
		} finally {
			close(origin);
			close(client);
		}
	}

	/** Copies both ways until both directions have ended. */
	static void relay(final Socket a, final Socket b) throws IOException {
		Thread t = new Thread(() -> copy(b, a), "stand-in proxy relay");
		t.setDaemon(true);
		t.start();
		copy(a, b);
		try {
			t.join();
		} catch (InterruptedException e) {
		}
	}

	private static void copy(Socket from, Socket to) {
		byte[] buf = new byte[16384];
		try {
			InputStream is = from.getInputStream();
			OutputStream os = to.getOutputStream();
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
				os.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			close(from);
			close(to);
		}
	}

	private static void answer(OutputStream os, String status) throws IOException {
		os.write(("HTTP/1.0 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
	}

	private static void close(Socket s) {
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}

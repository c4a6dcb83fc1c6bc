package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.priritor.Log;
import de.priritor.LogFacility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The http transport through an upstream HTTP proxy that wants credentials: an NTLM-only proxy
 * lets the client through after the NTLM handshake, and a wrong password shows as the proxy's
 * complaint.
 */
@Timeout(90)
class UpstreamHttpProxyTest
{
	@Test
	void ntlmOnlyProxy() throws Exception
	{
		try (EndToEnd e2e = new EndToEnd(); AuthProxy proxy = new AuthProxy("NTLM", "nu", "np", "ND")) {
			e2e.pageThroughTransport("http", "proxyhost 127.0.0.1", "proxyport " + proxy.server.getLocalPort(),
					"proxyuser nu", "proxypass np", "proxydomain ND", "proxyauth NTLM or none");
			assertTrue(proxy.log.contains("type3 ND\\nu on the connection of its type2"), proxy.log.toString());
		}
	}

	@Test
	void wrongProxyPasswordIsTheProxysComplaint() throws Exception
	{
		List<String> warnings = new CopyOnWriteArrayList<String>();
		LogFacility lf = new LogFacility() {
			public int getMinLevel() { return Log.LEVEL_WARN; }
			public void log(int level, String message) { if (level == Log.LEVEL_WARN) warnings.add(message); }
		};
		Log.getLog().add(lf);
		try (EndToEnd e2e = new EndToEnd(); AuthProxy proxy = new AuthProxy("Basic", "bu", "right", null)) {
			EMS ems = EndToEnd.start(e2e.config("http", "p1", "proxyhost 127.0.0.1", "proxyport " + proxy.server.getLocalPort(),
					"proxyuser bu", "proxypass wrong"), null);
			try {
				long end = System.currentTimeMillis() + 30000;
				while (!warnings.contains("Your proxy complained, will try again: Proxy Authentication Required")) {
					if (System.currentTimeMillis() > end)
						fail("no complaint in " + warnings);
					Thread.sleep(100);
				}
			} finally {
				ems.stop("test", true);
			}
		} finally {
			Log.getLog().remove(lf);
		}
	}

	/**
	 * A small HTTP proxy on 127.0.0.1 that lets a request through (CONNECT or absolute URI) only
	 * with the credentials of its scheme: Basic, or NTLM, whose Type 1 and Type 3 messages it
	 * parses with jcifs and whose Type 3 it checks against the Type 2 it sent on the same
	 * connection (user, domain and the LMv2 response of the password).
	 */
	static class AuthProxy implements AutoCloseable
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final List<String> log = new CopyOnWriteArrayList<String>();
		final String scheme, user, pass, domain;

		AuthProxy(String scheme, String user, String pass, String domain) throws IOException
		{
			this.scheme = scheme;
			this.user = user;
			this.pass = pass;
			this.domain = domain;
			UpstreamSocksProxyTest.SocksProxy.daemon(() -> {
				try {
					while (true) {
						Socket c = server.accept();
						UpstreamSocksProxyTest.SocksProxy.daemon(() -> serve(c));
					}
				} catch (IOException e) {
				}
			});
		}

		void serve(Socket c)
		{
			try (Socket s = c) {
				InputStream in = c.getInputStream();
				OutputStream out = c.getOutputStream();
				Type2Message type2 = null;
				while (true) {
					String[] head = EndToEnd.readHead(in).split("\r\n");
					if (head[0].isEmpty())
						return;
					String auth = "";
					for (String h : head) {
						if (h.regionMatches(true, 0, "Proxy-Authorization:", 0, 20))
							auth = h.substring(20).trim();
					}
					byte[] ntlm = scheme.equals("NTLM") && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : null;
					if (ntlm != null && ntlm[8] == 1) {
						Type1Message t1 = new Type1Message(ntlm);
						byte[] challenge = new byte[8];
						new SecureRandom().nextBytes(challenge);
						type2 = new Type2Message(t1, challenge, null);
						log.add("type1 " + t1.getSuppliedDomain());
						out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
								+ Base64.getEncoder().encodeToString(type2.toByteArray()) + "\r\nContent-Length: 0\r\n\r\n")
								.getBytes(StandardCharsets.ISO_8859_1));
						continue;
					}
					boolean ok = scheme.equals("Basic") && auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.ISO_8859_1)));
					if (ntlm != null && ntlm[8] == 3 && type2 != null) {
						Type3Message t3 = new Type3Message(ntlm);
						byte[] lm = t3.getLMResponse();
						ok = t3.getUser().equals(user) && t3.getDomain().equals(domain) && Arrays.equals(lm,
								Type3Message.getLMv2Response(type2, domain, user, pass, Arrays.copyOfRange(lm, 16, 24)));
						log.add("type3 " + t3.getDomain() + "\\" + t3.getUser() + " on the connection of its type2");
					}
					if (!ok) {
						out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + scheme
								+ (scheme.equals("Basic") ? " realm=\"t\"" : "") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.ISO_8859_1));
						return;
					}
					String[] line = head[0].split(" ");
					URI u = URI.create(line[0].equals("CONNECT") ? "//" + line[1] : line[1]);
					Socket t = new Socket(u.getHost(), u.getPort() < 0 ? 80 : u.getPort());
					if (line[0].equals("CONNECT")) {
						out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					} else {
						StringBuilder sb = new StringBuilder(line[0] + " " + line[1].substring(line[1].indexOf('/', 7)) + " " + line[2] + "\r\n");
						for (int i = 1; i < head.length; i++) {
							if (!head[i].regionMatches(true, 0, "Proxy-", 0, 6))
								sb.append(head[i]).append("\r\n");
						}
						t.getOutputStream().write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
					}
					UpstreamSocksProxyTest.SocksProxy.daemon(() -> UpstreamSocksProxyTest.SocksProxy.relay(c, t));
					UpstreamSocksProxyTest.SocksProxy.relay(t, c);
					return;
				}
			} catch (IOException e) {
			}
		}

		@Override
		public void close() throws IOException
		{
			server.close();
		}
	}
}

package de.priritor.emsc;

import static de.priritor.AbstractWebProxyAuthenticatorTest.md5;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each kind of local port of the client, through one connection (http transport) to the server
 * stand-in: web proxy, the older proxy (streams to the server's own proxy), SOCKS, port forward,
 * port accept (SIP and UDP forwards: SipForwardTest, UdpForwardTest).
 */
@Timeout(60)
class LocalPortsEndToEndTest
{
	static EndToEnd e2e;
	static EMS ems;
	static int webproxy, proxy, socks, forward;

	@BeforeAll
	static void setUp() throws Exception
	{
		e2e = new EndToEnd();
		webproxy = EndToEnd.freePort();
		proxy = EndToEnd.freePort();
		socks = EndToEnd.freePort();
		forward = EndToEnd.freePort();
		int accept = e2e.standIn.getAcceptPorts().get(0);
		ems = EndToEnd.start(e2e.config("http", "p1",
			"webproxy " + webproxy,
			"proxy " + proxy,
			"proxy_oldimpl true",
			"socks " + socks,
			"portforward " + forward + ":127.0.0.1:" + e2e.webPort(),
			"portaccept " + accept + ":127.0.0.1:" + e2e.webPort()), null);
		EndToEnd.awaitConnected(ems);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		ems.stop("test", true);
		e2e.close();
	}

	@Test
	void webProxyGetAndConnect() throws Exception
	{
		assertTrue(EndToEnd.exchange(webproxy, e2e.proxyGet()).endsWith(EndToEnd.PAGE));
		connectToEcho(webproxy, "", "HTTP/1.1 200");
	}

	/**
	 * A target outside 127.0.0.0/8 is denied by the unpaid profile's ACL (the stand-in refuses the
	 * stream before any connect; 0.0.0.0 would stay on this machine anyway): the 503 ends the
	 * connection.
	 */
	@Test
	void webProxyClosesAfterA503() throws Exception
	{
		String reply = EndToEnd.exchange(webproxy, "GET http://0.0.0.0:80/ HTTP/1.1\r\nHost: 0.0.0.0\r\n\r\n");
		assertTrue(reply.startsWith("HTTP/1.1 503") && reply.contains("\r\nConnection: close\r\n"), reply);
	}

	/** CONNECTs through the proxy port to the echo service with the given header lines; expects status, then an echo */
	static void connectToEcho(int port, String headers, String status) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			String target = "127.0.0.1:" + e2e.echo.getLocalPort();
			s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
			assertTrue(EndToEnd.readHead(s.getInputStream()).startsWith(status));
			assertEquals("ping\n", EndToEnd.echoed(s, "ping\n"));
		}
	}

	interface PortCheck
	{
		void check(int port) throws Exception;
	}

	/** Opens a port (by add) with local authentication (user lu, password lp) for local clients too, runs check on it, then undoes all. */
	static void withLocalAuthentication(java.util.function.IntConsumer add, PortCheck check) throws Exception
	{
		int port = EndToEnd.freePort();
		ems.newConfig.add(Config.LOCALAUTH, "lu\tlp");
		ems.newConfig.set(Config.LOCALAUTH_LOCAL, true);
		add.accept(port);
		try {
			check.check(port);
		} finally {
			ems.removePort(port);
			ems.newConfig.get(Config.LOCALAUTH).clear();
			ems.newConfig.set(Config.LOCALAUTH_LOCAL, false);
		}
	}

	@Test
	void webProxyAsksLocalClientsForCredentialsWhenLocalauthLocalIsOn() throws Exception
	{
		withLocalAuthentication(ems::addWebProxyPort, port -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(20000);
				s.getOutputStream().write(e2e.proxyGet().getBytes(StandardCharsets.US_ASCII));
				String reply = EndToEnd.readHead(s.getInputStream());
				assertTrue(reply.startsWith("HTTP/1.1 407"), reply);
				Matcher m = Pattern.compile("realm=\"([^\"]*)\", nonce=\"([^\"]*)\", opaque=\"([^\"]*)\"").matcher(reply);
				assertTrue(m.find(), reply);
				String uri = "http://127.0.0.1:" + e2e.webPort() + "/";
				String ha1 = md5("lu:" + m.group(1) + ":lp");
				String ha2 = md5("GET:" + uri);
				String response = md5(ha1 + ":" + m.group(2) + ":00000001:c0ffee:auth:" + ha2);
				String auth = "Proxy-Authorization: Digest username=\"lu\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2)
					+ "\", uri=\"" + uri + "\", algorithm=MD5, response=\"" + response + "\", opaque=\"" + m.group(3)
					+ "\", qop=auth, nc=00000001, cnonce=\"c0ffee\"\r\n";
				s.getOutputStream().write(e2e.proxyGet().replace("\r\n\r\n", "\r\n" + auth + "\r\n").getBytes(StandardCharsets.US_ASCII));
				assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).endsWith(EndToEnd.PAGE));
			}
		});
	}

	/** the older proxy port opens streams to port 3128 of the server, its own HTTP proxy */
	@Test
	void proxyPort() throws Exception
	{
		assertTrue(EndToEnd.exchange(proxy, e2e.proxyGet()).endsWith(EndToEnd.PAGE));
	}

	/** with local authentication the older proxy port hands on GET and CONNECT once the credentials match */
	@Test
	void proxyPortWithLocalAuthentication() throws Exception
	{
		String auth = "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("lu:lp".getBytes(StandardCharsets.US_ASCII)) + "\r\n";
		withLocalAuthentication(ems::addProxyPort, port -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(20000);
				s.getOutputStream().write(e2e.proxyGet().getBytes(StandardCharsets.US_ASCII));
				assertTrue(EndToEnd.readHead(s.getInputStream()).startsWith("HTTP/1.0 407"));
			}
			assertTrue(EndToEnd.exchange(port, e2e.proxyGet().replace("\r\n\r\n", "\r\n" + auth + "\r\n")).endsWith(EndToEnd.PAGE));
			connectToEcho(port, auth, "HTTP/1.0 200");
		});
	}

	@Test
	void socksPortConnect() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", socks)) {
			s.setSoTimeout(20000);
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			os.write(new byte[] { 5, 1, 0 });
			assertEquals(0, is.readNBytes(2)[1]);
			ByteBuffer req = ByteBuffer.allocate(10).put(new byte[] { 5, 1, 0, 1, 127, 0, 0, 1 }).putShort((short) e2e.webPort());
			os.write(req.array());
			assertEquals(0, is.readNBytes(10)[1]);
			os.write(e2e.get().getBytes(StandardCharsets.US_ASCII));
			assertTrue(new String(is.readAllBytes(), StandardCharsets.US_ASCII).endsWith(EndToEnd.PAGE));
		}
	}

	/** a SOCKS4 CONNECT (no greeting: the request comes first) is granted and carries the page */
	@Test
	void socks4PortConnect() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", socks)) {
			s.setSoTimeout(20000);
			ByteBuffer req = ByteBuffer.allocate(9).put(new byte[] { 4, 1 }).putShort((short) e2e.webPort()).put(new byte[] { 127, 0, 0, 1, 0 });
			s.getOutputStream().write(req.array());
			assertEquals(90, s.getInputStream().readNBytes(8)[1]);
			s.getOutputStream().write(e2e.get().getBytes(StandardCharsets.US_ASCII));
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).endsWith(EndToEnd.PAGE));
		}
	}

	@Test
	void portForward() throws Exception
	{
		assertTrue(EndToEnd.exchange(forward, e2e.get()).endsWith(EndToEnd.PAGE));
	}

	/** a connection to the server's accept port reaches the client's local web page */
	@Test
	void portAccept() throws Exception
	{
		int accept = e2e.standIn.getAcceptPorts().get(0);
		assertTrue(EndToEnd.exchange(accept, e2e.get()).endsWith(EndToEnd.PAGE));
	}
}

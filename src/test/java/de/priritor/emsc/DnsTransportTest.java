package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The dns transport end to end: the stand-in (de.priritor.standin.StandIn with its DNS server for
 * the tunnel's domain on 127.0.0.1) and Main --nogui each in a child JVM, the client's queries going
 * to the stand-in's DNS port as tunnel host and port. A page of a local web server is fetched
 * through the client's web proxy.
 */
class DnsTransportTest
{
	static final String PAGE = "page through the dns tunnel";

	@TempDir
	Path dir;

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	Process java(String log, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + dir));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile()).start();
	}

	static int freeUdpPort() throws IOException
	{
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits until the child's log has a line containing want; false when the child ends or time is up. */
	boolean waitForLog(Process p, String log, String want, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (Files.readString(dir.resolve(log), StandardCharsets.ISO_8859_1).contains(want)) {
				return true;
			}
			if (!p.isAlive()) {
				return false;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void fetchesLocalPageThroughDnsTunnel() throws Exception
	{
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			byte[] b = PAGE.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		int dns = freeUdpPort(), webproxy = freePort();
		String cp = System.getProperty("java.class.path");
		Process standin = null, client = null;
		try {
			standin = java("standin.log", "-cp", cp, "de.priritor.standin.StandIn", "--user", "u1", "--password", "p1",
					"--port", "0", "--dns-port", "" + dns, "--dns-domain", "t.test");
			assertTrue(waitForLog(standin, "standin.log", "dns (udp) on", 30000), Files.readString(dir.resolve("standin.log")));

			Files.writeString(dir.resolve("dns.cfg"), "tunnelhost 127.0.0.1\ntunnelport " + dns + "\nprotocol dns\n"
					+ "dns_domain t.test\nusername u1\npassword p1\nrekey false\nencryption false\nredirect_dns false\n"
					+ "webproxy " + webproxy + "\nlocale en_US\n");
			client = java("client.log", "-cp", cp, Main.class.getName(), "--nogui", "--configfile=" + dir.resolve("dns.cfg"));
			assertTrue(waitForLog(client, "client.log", "received profile", 40000), Files.readString(dir.resolve("client.log")));

			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/")
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", webproxy)));
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertEquals(PAGE, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			if (client != null) {
				client.destroy();
				client.waitFor(10, TimeUnit.SECONDS);
			}
			if (standin != null) {
				standin.destroy();
				standin.waitFor(10, TimeUnit.SECONDS);
			}
			web.stop(0);
		}
	}
}

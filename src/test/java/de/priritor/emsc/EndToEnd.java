package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.priritor.emsc.lang.Xlate;
import de.priritor.standin.StandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * What the end-to-end tests share: a web page and an echo service on this machine, the server
 * stand-in (user u1, password p1, one port accept), and an EMS joined as Main joins it (config
 * text read by Config.readConfig, then init and start).
 */
class EndToEnd implements AutoCloseable
{
	static final String PAGE = "<html>through the tunnel</html>";

	final HttpServer web;
	final ServerSocket echo;
	final StandIn standIn;

	EndToEnd() throws IOException
	{
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			byte[] b = PAGE.getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		web.start();
		echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = echo.accept();
					Thread e = new Thread(() -> {
						try (Socket c = s) {
							c.getInputStream().transferTo(c.getOutputStream());
						} catch (IOException ex) {
						}
					});
					e.setDaemon(true);
					e.start();
				} catch (IOException ex) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		standIn = StandIn.start("u1", "p1", 0, new int[] { 0 }, 5000);
	}

	@Override
	public void close() throws IOException
	{
		standIn.stop();
		web.stop(0);
		echo.close();
	}

	int webPort()
	{
		return web.getAddress().getPort();
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A config as a config file names it: the stand-in as server, user u1, rekey off (the
	 * stand-in has not the client's secret), DNS not redirected to a public resolver, and the
	 * given lines.
	 */
	Config config(String protocol, String password, String... lines) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("tunnelhost 127.0.0.1\n");
		sb.append("tunnelport ").append(standIn.getPort()).append('\n');
		sb.append("protocol ").append(protocol).append('\n');
		sb.append("username u1\npassword ").append(password).append('\n');
		sb.append("rekey false\nredirect_dns false\n");
		// the defaults would open 1080 and 8080
		sb.append("socks ").append(freePort()).append("\nproxy ").append(freePort()).append('\n');
		for (String l : lines)
			sb.append(l).append('\n');
		Config config = new Config();
		Config.readConfig(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), config);
		return config;
	}

	/**
	 * Starts an EMS with the config of protocol and lines, waits for the profile and fetches the
	 * page through its web proxy port.
	 */
	void pageThroughTransport(String protocol, String... lines) throws Exception
	{
		int webproxy = freePort();
		String[] all = new String[lines.length + 1];
		System.arraycopy(lines, 0, all, 0, lines.length);
		all[lines.length] = "webproxy " + webproxy;
		EMS ems = start(config(protocol, "p1", all), null);
		try {
			awaitConnected(ems);
			assertEquals("FreeFreedom", ems.profile.name);
			String reply = exchange(webproxy, proxyGet());
			assertTrue(reply.startsWith("HTTP/1.") && reply.endsWith(PAGE), reply);
		} finally {
			ems.stop("test", true);
		}
	}

	static EMS start(Config config, EMS_Frontend frontend)
	{
		// as Main does before it starts the engine
		if (Xlate.getCurrent() == null)
			Xlate.setCurrent(Xlate.getInstance("en_US"));
		EMS ems = new EMS(config, EmsOptions.create());
		ems.init();
		if (frontend != null)
			ems.setFrontEnd(frontend);
		ems.start();
		return ems;
	}

	/** Waits until the connection runs with the profile received. */
	static void awaitConnected(EMS ems) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (ems.connectionState() != 2) {
			if (System.currentTimeMillis() > end)
				fail("not connected, state " + ems.connectionState());
			Thread.sleep(100);
		}
	}

	/** Sends request on a new connection to port and returns all that comes back. */
	static String exchange(int port, String request) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	String get()
	{
		return "GET / HTTP/1.0\r\nHost: 127.0.0.1:" + webPort() + "\r\n\r\n";
	}

	String proxyGet()
	{
		return "GET http://127.0.0.1:" + webPort() + "/ HTTP/1.0\r\nHost: 127.0.0.1:" + webPort() + "\r\n\r\n";
	}

	/** Reads up to and including the empty line that ends an HTTP head. */
	static String readHead(InputStream is) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int nl = 0;
		while (nl < 2) {
			int c = is.read();
			if (c < 0)
				break;
			b.write(c);
			if (c == '\n')
				nl++;
			else if (c != '\r')
				nl = 0;
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** Writes text and reads as many bytes back. */
	static String echoed(Socket s, String text) throws IOException
	{
		OutputStream os = s.getOutputStream();
		os.write(text.getBytes(StandardCharsets.US_ASCII));
		os.flush();
		return new String(s.getInputStream().readNBytes(text.length()), StandardCharsets.US_ASCII);
	}
}

package de.priritor.emsc;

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

import com.sun.net.httpserver.HttpServer;

/**
 * The program as a user starts it: the server stand-in (user u1, password p1) and
 * Main --nogui --configfile=FILE, each in a child JVM, over the http transport or the given one.
 * The config file holds the stand-in as server, rekey off (the stand-in has not the client's
 * secret) and the given lines.
 */
class ChildTunnel implements AutoCloseable
{
	final Path dir;
	Process standin, client;
	int socks;

	ChildTunnel(Path dir, String... lines) throws Exception
	{
		this(dir, freePort(), lines);
	}

	private ChildTunnel(Path dir, int port, String... lines) throws Exception
	{
		this(dir, "http", port, new String[] { "--port", "" + port }, "listening on", new String[0], lines);
	}

	/**
	 * The stand-in takes standinOpts and is up when its log has ready; the config names protocol
	 * and tunnelport (none when 0); the client JVM takes jvmOpts (e.g. -D properties).
	 */
	ChildTunnel(Path dir, String protocol, int tunnelport, String[] standinOpts, String ready, String[] jvmOpts,
			String... lines) throws Exception
	{
		this.dir = dir;
		try {
			start(protocol, tunnelport, standinOpts, ready, jvmOpts, lines);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private void start(String protocol, int tunnelport, String[] standinOpts, String ready, String[] jvmOpts,
			String... lines) throws Exception
	{
		socks = freePort();
		String cp = System.getProperty("java.class.path");
		List<String> args = new ArrayList<String>(Arrays.asList("-cp", cp, "de.priritor.standin.StandIn", "--user", "u1",
				"--password", "p1"));
		args.addAll(Arrays.asList(standinOpts));
		standin = java("standin.log", args.toArray(new String[0]));
		if (!waitForLog(standin, "standin.log", ready, 30000))
			throw new IllegalStateException(log("standin.log"));
		StringBuilder cfg = new StringBuilder("tunnelhost 127.0.0.1\n" + (tunnelport == 0 ? "" : "tunnelport " + tunnelport + "\n")
				+ "protocol " + protocol + "\nusername u1\npassword p1\nrekey false\nlocale en_US\n"
				// the defaults would open 1080 and 8080
				+ "socks " + socks + "\nproxy " + freePort() + "\n");
		for (String l : lines)
			cfg.append(l).append('\n');
		Files.writeString(dir.resolve("ems.cfg"), cfg);
		args = new ArrayList<String>(Arrays.asList(jvmOpts));
		args.addAll(Arrays.asList("-cp", cp, Main.class.getName(), "--nogui", "--configfile=" + dir.resolve("ems.cfg")));
		client = java("client.log", args.toArray(new String[0]));
		if (!waitForLog(client, "client.log", "received profile", 40000))
			throw new IllegalStateException(log("client.log"));
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static int freeUdpPort() throws IOException
	{
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Serves page on a local web server and fetches it through the client's web proxy on port
	 * webproxy; returns the answer's code, a space and its body.
	 */
	static String fetchPage(int webproxy, String page) throws IOException
	{
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			byte[] b = page.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/")
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", webproxy)));
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			int code = c.getResponseCode();
			try (InputStream in = c.getInputStream()) {
				return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			web.stop(0);
		}
	}

	private Process java(String log, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + dir));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile()).start();
	}

	/** Waits until the child's log has a line containing want; false when the child ends or time is up. */
	private boolean waitForLog(Process p, String log, String want, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (log(log).contains(want))
				return true;
			if (!p.isAlive())
				return false;
			Thread.sleep(200);
		}
		return false;
	}

	String log(String log) throws IOException
	{
		return Files.readString(dir.resolve(log), StandardCharsets.ISO_8859_1);
	}

	@Override
	public void close() throws Exception
	{
		for (Process p : new Process[] { client, standin }) {
			if (p != null) {
				p.destroy();
				p.waitFor(10, TimeUnit.SECONDS);
			}
		}
	}
}

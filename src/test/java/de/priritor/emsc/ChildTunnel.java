package de.priritor.emsc;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program as a user starts it: the server stand-in (user u1, password p1) and
 * Main --nogui --configfile=FILE, each in a child JVM, over the http transport. The config file
 * holds the stand-in as server, rekey off (the stand-in has not the client's secret) and the
 * given lines.
 */
class ChildTunnel implements AutoCloseable
{
	final Path dir;
	Process standin, client;
	int socks;

	ChildTunnel(Path dir, String... lines) throws Exception
	{
		this.dir = dir;
		try {
			start(lines);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private void start(String... lines) throws Exception
	{
		int port = freePort();
		socks = freePort();
		String cp = System.getProperty("java.class.path");
		standin = java("standin.log", "-cp", cp, "de.priritor.standin.StandIn", "--user", "u1", "--password", "p1",
				"--port", "" + port);
		if (!waitForLog(standin, "standin.log", "listening on", 30000))
			throw new IllegalStateException(log("standin.log"));
		StringBuilder cfg = new StringBuilder("tunnelhost 127.0.0.1\ntunnelport " + port + "\nprotocol http\n"
				+ "username u1\npassword p1\nrekey false\nlocale en_US\n"
				// the defaults would open 1080 and 8080
				+ "socks " + socks + "\nproxy " + freePort() + "\n");
		for (String l : lines)
			cfg.append(l).append('\n');
		Files.writeString(dir.resolve("ems.cfg"), cfg);
		client = java("client.log", "-cp", cp, Main.class.getName(), "--nogui", "--configfile=" + dir.resolve("ems.cfg"));
		if (!waitForLog(client, "client.log", "received profile", 40000))
			throw new IllegalStateException(log("client.log"));
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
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

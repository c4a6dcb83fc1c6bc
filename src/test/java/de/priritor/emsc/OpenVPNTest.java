package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OpenVPN job from the program's start: the stand-in with its OpenVPN server (--openvpn
 * true) and Main --nogui with an openvpn port, each in a child JVM. The engine writes
 * client.ovpn, starts openvpn against the local OpenVPN port, the datagrams cross the tunnel to
 * the stand-in's server, and a ping to the server's tunnel address comes back through it.
 * Needs openvpn (and openssl, ip) installed and tun devices allowed (root).
 */
@Timeout(150)
class OpenVPNTest
{
	@TempDir
	Path dir;

	@Test
	void openvpnSessionOverTheTunnelAnswersAPing() throws Exception
	{
		assumeTrue(installed("openvpn") && installed("openssl"), "openvpn or openssl is not installed");
		assumeTrue(new File("/dev/net/tun").exists() && "root".equals(System.getProperty("user.name")),
				"no tun devices here (needs /dev/net/tun and root)");
		String cp = System.getProperty("java.class.path");
		int port = ChildTunnel.freePort(), ovport = ChildTunnel.freePort();
		Process standin = null, client = null;
		try {
			standin = java("standin.log", "-cp", cp, "de.priritor.standin.StandIn", "--user", "u1", "--password", "p1",
					"--port", "" + port, "--openvpn", "true");
			Matcher m = Pattern.compile("openvpn client classpath (\\S+)").matcher(waitFor(standin, "standin.log",
					"openvpn client classpath .*\n"));
			assertTrue(m.find(), log("standin.log"));
			Files.writeString(dir.resolve("ems.cfg"), "tunnelhost 127.0.0.1\ntunnelport " + port + "\nprotocol http\n"
					+ "username u1\npassword p1\nrekey false\nlocale en_US\nsocks " + ChildTunnel.freePort() + "\nproxy "
					+ ChildTunnel.freePort() + "\nopenvpn " + ovport + "\nopenvpn_tmp " + dir + "\n");
			client = java("client.log", "-cp", cp + File.pathSeparator + m.group(1), Main.class.getName(), "--nogui",
					"--configfile=" + dir.resolve("ems.cfg"));
			waitFor(client, "client.log", "OpenVPN is ready");

			String cfg = Files.readString(dir.resolve("client.ovpn"));
			assertTrue(cfg.contains("remote localhost " + ovport) && cfg.contains("proto udp")
					&& cfg.contains("route 1.0.0.0 255.0.0.0 default default") && !cfg.contains("route 127.0.0.0"), cfg);
			Matcher a = Pattern.compile("tunnel address (\\S+)").matcher(log("standin.log"));
			assertTrue(a.find());
			boolean answered = false;
			for (int i = 0; i < 3 && !answered; i++)
				answered = InetAddress.getByName(a.group(1)).isReachable(3000);
			assertTrue(answered, "no answer from " + a.group(1) + " through the tunnel\n" + log("client.log"));
		} finally {
			for (Process p : new Process[] { client, standin }) {
				if (p != null) {
					p.descendants().forEach(ProcessHandle::destroy); // as Ctrl-C on the terminal would
					p.destroy();
					p.waitFor(20, TimeUnit.SECONDS);
				}
			}
		}
	}

	private static boolean installed(String program)
	{
		try {
			Process p = new ProcessBuilder(program, "--version").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			return p.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return false;
		}
	}

	private Process java(String log, String... args) throws Exception
	{
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + dir));
		cmd.addAll(java.util.Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile()).start();
	}

	/** Waits up to 60 s for the child's log to match want (a regex); returns the log. */
	private String waitFor(Process p, String log, String want) throws Exception
	{
		Pattern w = Pattern.compile(want);
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			String l = log(log);
			if (w.matcher(l).find())
				return l;
			assertTrue(p.isAlive(), l);
		}
		throw new AssertionError("no \"" + want + "\" in " + log + ":\n" + log(log));
	}

	private String log(String log) throws Exception
	{
		return Files.readString(dir.resolve(log), StandardCharsets.ISO_8859_1);
	}
}

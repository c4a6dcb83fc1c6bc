package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local ports and other computers (config "relay", the profile's relay permission): a request
 * from a network namespace joined to this machine by a veth pair, to the web proxy and SOCKS
 * ports at this machine's end of the pair, beside one from 127.0.0.1. Needs root, ip and curl.
 */
@Timeout(120)
class RelayTest
{
	static final String NS = "relayns", HOST = "10.213.0.1";
	/** other computers log in to the ports (localauth applies on top) */
	static final String LOCALAUTH = "localauth lu\tlp";
	static EndToEnd e2e;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception
	{
		assumeTrue("root".equals(System.getProperty("user.name")) && run("ip", "-V").startsWith("0 ")
				&& run("curl", "--version").startsWith("0 "), "needs root, ip and curl");
		String r = run("sh", "-c", "ip netns add " + NS + " && ip link add relayh type veth peer name relayn netns " + NS
				+ " && ip addr add " + HOST + "/30 dev relayh && ip link set relayh up"
				+ " && ip -n " + NS + " addr add 10.213.0.2/30 dev relayn && ip -n " + NS + " link set relayn up");
		assertTrue(r.startsWith("0 "), r);
		e2e = new EndToEnd();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		run("ip", "netns", "del", NS); // the veth pair goes with it
		if (e2e != null)
			e2e.close();
	}

	/** refused while relay is off, and while it is on but the profile says "relay no" (the stand-in's) */
	@Test
	void otherComputersAreRefusedUnlessRelayIsOnAndPermitted() throws Exception
	{
		int webproxy = EndToEnd.freePort(), socks = EndToEnd.freePort();
		EMS ems = EndToEnd.start(e2e.config("http", "p1", "webproxy " + webproxy, "socks " + socks, LOCALAUTH), null);
		try {
			EndToEnd.awaitConnected(ems);
			assertServed(false, webproxy, socks);
			ems.newConfig.set(Config.RELAY, true);
			assertServed(false, webproxy, socks);
		} finally {
			ems.stop("test", true);
		}
	}

	/** served with relay on against the stand-in started with --relay true */
	@Test
	void otherComputersAreServedWhenRelayIsOnAndPermitted() throws Exception
	{
		int port = EndToEnd.freePort(), webproxy = EndToEnd.freePort();
		try (ChildTunnel t = new ChildTunnel(dir, "http", port, new String[] { "--port", "" + port, "--relay", "true" },
				"listening on", new String[0], "webproxy " + webproxy, "relay true", LOCALAUTH)) {
			assertServed(true, webproxy, t.socks);
		}
	}

	/** Fetches the page through both ports from 127.0.0.1 (always served) and from the namespace. */
	private static void assertServed(boolean fromNamespace, int webproxy, int socks) throws Exception
	{
		for (String proxy : new String[] { "http://%s:" + webproxy, "socks5://%s:" + socks }) {
			String local = curl("127.0.0.1", proxy), other = curl(HOST, proxy);
			assertTrue(local.endsWith(EndToEnd.PAGE), local);
			assertEquals(fromNamespace, other.endsWith(EndToEnd.PAGE), other);
		}
	}

	/** curl through proxy at host, run in the namespace when host is this machine's end of the pair */
	private static String curl(String host, String proxy)
	{
		List<String> cmd = new ArrayList<String>(HOST.equals(host) ? Arrays.asList("ip", "netns", "exec", NS) : List.of());
		cmd.addAll(Arrays.asList("curl", "-sS", "-m", "20", "--noproxy", "", "--proxy-digest", "-U", "lu:lp", "-x",
				String.format(proxy, host), "http://127.0.0.1:" + e2e.webPort() + "/"));
		return run(cmd.toArray(new String[0]));
	}

	/** Runs cmd; returns its exit code, a space and its output (-1 when it can't be run). */
	private static String run(String... cmd)
	{
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			return p.waitFor() + " " + out;
		} catch (Exception e) {
			return "-1 " + e;
		}
	}
}

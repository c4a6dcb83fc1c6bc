package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void fetchesLocalPageThroughDnsTunnel() throws Exception
	{
		int dns = ChildTunnel.freeUdpPort(), webproxy = ChildTunnel.freePort();
		try (ChildTunnel t = new ChildTunnel(dir, "dns", dns,
				new String[] { "--port", "0", "--dns-port", "" + dns, "--dns-domain", "t.test" }, "dns (udp) on",
				new String[0], "dns_domain t.test", "encryption false", "redirect_dns false", "webproxy " + webproxy)) {
			assertEquals("200 " + PAGE, ChildTunnel.fetchPage(webproxy, PAGE));
		}
	}
}

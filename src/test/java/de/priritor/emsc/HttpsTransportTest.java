package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The https transport end to end: the stand-in (de.priritor.standin.StandIn with its TLS port) and
 * Main --nogui each in a child JVM; the client trusts the stand-in's certificate through
 * javax.net.ssl.trustStore. A page of a local web server is fetched through the client's web proxy.
 */
class HttpsTransportTest
{
	static final String PAGE = "page through the https tunnel";

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void fetchesLocalPageThroughHttpsTunnel() throws Exception
	{
		int https = ChildTunnel.freePort(), webproxy = ChildTunnel.freePort();
		Path trust = dir.resolve("trust.p12");
		try (ChildTunnel t = new ChildTunnel(dir, "https", https,
				new String[] { "--port", "0", "--https-port", "" + https, "--https-truststore", trust.toString() },
				"https (tls: http) on",
				new String[] { "-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=standin" },
				"redirect_dns false", "webproxy " + webproxy)) {
			assertEquals("200 " + PAGE, ChildTunnel.fetchPage(webproxy, PAGE));
		}
	}
}

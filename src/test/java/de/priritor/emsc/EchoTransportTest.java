package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The echo transport end to end: the stand-in (de.priritor.standin.StandIn with its echo port) and
 * Main --nogui each in a child JVM; the client's raw socket is the native part's stand-in
 * (de.priritor.standin.EchoSocketStandIn, chosen by system property). A page of a local web
 * server is fetched through the client's web proxy.
 */
class EchoTransportTest
{
	static final String PAGE = "page through the echo tunnel";

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void fetchesLocalPageThroughEchoTunnel() throws Exception
	{
		int echo = ChildTunnel.freeUdpPort(), webproxy = ChildTunnel.freePort();
		try (ChildTunnel t = new ChildTunnel(dir, "echo", 0, new String[] { "--port", "0", "--echo-port", "" + echo },
				"echo (payloads",
				new String[] { "-Demsc.echo.socket=de.priritor.standin.EchoSocketStandIn", "-Dstandin.echo.port=" + echo },
				"encryption false", "redirect_dns false", "webproxy " + webproxy)) {
			assertEquals("200 " + PAGE, ChildTunnel.fetchPage(webproxy, PAGE));
		}
	}
}

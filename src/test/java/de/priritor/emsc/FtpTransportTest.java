package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ftp transport end to end: the stand-in (de.priritor.standin.StandIn with its FTP port) and
 * Main --nogui each in a child JVM; the client logs in on the FTP control channel and carries the
 * tunnel in a STOR and a RETR (passive mode). A page of a local web server is fetched through the
 * client's web proxy.
 */
class FtpTransportTest
{
	static final String PAGE = "page through the ftp tunnel";

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void fetchesLocalPageThroughFtpTunnel() throws Exception
	{
		int ftp = ChildTunnel.freePort(), webproxy = ChildTunnel.freePort();
		try (ChildTunnel t = new ChildTunnel(dir, "ftp", ftp, new String[] { "--port", "0", "--ftp-port", "" + ftp },
				"ftp on", new String[0], "redirect_dns false", "webproxy " + webproxy)) {
			assertEquals("200 " + PAGE, ChildTunnel.fetchPage(webproxy, PAGE));
		}
	}
}

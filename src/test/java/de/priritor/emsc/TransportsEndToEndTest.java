package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.priritor.ems.Profile;
import de.priritor.emsc.lang.Xlate;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each transport of the client against the server stand-in: log in, receive the profile, and
 * fetch a page of this machine through the web proxy port.
 */
@Timeout(90)
class TransportsEndToEndTest
{
	static EndToEnd e2e;

	@BeforeAll
	static void setUp() throws Exception
	{
		e2e = new EndToEnd();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		e2e.close();
	}

	@Test
	void http() throws Exception
	{
		e2e.pageThroughTransport("http");
	}

	/** with avoid_dns the http transport reaches a tunnel host that only the table resolver knows (the host file doesn't) */
	@Test
	void httpAvoidsDNS() throws Exception
	{
		TableResolver.init();
		TableResolver.ipv4.put("tunnel.avoiddns.test", "127.0.0.1");
		try {
			e2e.pageThroughTransport("http", "tunnelhost tunnel.avoiddns.test", "avoid_dns true");
		} finally {
			TableResolver.ipv4.remove("tunnel.avoiddns.test");
		}
	}

	@Test
	void cgi() throws Exception
	{
		e2e.pageThroughTransport("cgi");
	}

	@Test
	void post() throws Exception
	{
		e2e.pageThroughTransport("post");
	}

	/** udp keys its frames with the client's secret after login when encryption is on */
	@Test
	void udp() throws Exception
	{
		e2e.pageThroughTransport("udp", "encryption false");
	}

	@Test
	void wrongPasswordEndsInAuthenticationFailure() throws Exception
	{
		final CompletableFuture<String> stop = new CompletableFuture<String>();
		EMS_Frontend fe = new EMS_Frontend() {
			public void receivedStop(String message) { stop.complete(message); }
			public void connectionStateChanged() { }
			public void serverInfoMayHaveChanged() { }
			public void receivedUserMessage(String message) { }
			public void userMessage(String message) { }
			public void receivedErrorMessage(String message) { }
			public void latestClientVersion(String version) { }
			public void receivedProfile(Profile p) { }
			public void connectionFailed() { }
			public void reduceUplinkBandwidth(int bw_uplink) { }
		};
		EMS ems = EndToEnd.start(e2e.config("http", "wrong"), fe);
		try {
			assertEquals(Xlate.get("MSG_AUTH_BAD"), stop.get(30, TimeUnit.SECONDS));
			assertNull(ems.c);
			assertNull(ems.profile);
		} finally {
			ems.stop("test", true);
		}
	}
}

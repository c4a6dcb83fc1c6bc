package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class EMSC_ServerConnectionTest
{
	static EMS ems(String protocol) throws IOException
	{
		Config config = new Config();
		config.set(Config.USERNAME, "test");
		config.set(Config.PASSWORD, "secret");
		config.set(Config.PROTOCOL, protocol);
		config.set(Config.TUNNELHOST, "127.0.0.1");
		try (ServerSocket s = new ServerSocket(0)) {
			config.set(Config.TUNNELPORT, s.getLocalPort());
		}
		config.set(Config.CONNECT_TIMEOUT, 1000);
		config.set(Config.RECONNECT_DELAY, 60000);
		return new EMS(config, EmsOptions.create());
	}

	@Test
	void connectionUsesTheTransportThatProtocolNames() throws Exception
	{
		String[] protocols = { "http", "udp" };
		Class<?>[] transports = { EMSC_SC_http.class, EMSC_SC_udp.class };
		for (int i = 0; i < protocols.length; i++) {
			EMS ems = ems(protocols[i]);
			ems.start();
			try {
				EMSC_ServerConnection c = assertInstanceOf(EMSC_ServerConnection.class, ems.c);
				assertInstanceOf(transports[i], c.getSC());
			} finally {
				ems.stop("test", true);
			}
		}
	}

	@Test
	void unknownProtocolIsRefused() throws Exception
	{
		EMS ems = ems("carrierpigeon");
		assertThrows(IllegalArgumentException.class, () -> new EMSC_ServerConnection(ems));
		ems.start();
		assertNull(ems.c);
	}
}

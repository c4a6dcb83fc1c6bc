package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class EMSTest
{
	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean accepts(int port)
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void opensConfiguredPortsAndClosesThemOnStop() throws Exception
	{
		int webproxy = freePort(), socks = freePort(), forward = freePort();
		Config config = new Config();
		config.set(Config.USERNAME, "test");
		config.set(Config.PASSWORD, "secret");
		config.set(Config.PROTOCOL, "http");
		config.set(Config.TUNNELHOST, "127.0.0.1");
		config.set(Config.TUNNELPORT, freePort());
		config.set(Config.WEBPROXY, webproxy);
		config.set(Config.SOCKS, socks);
		config.add(Config.PORTFORWARD, new PortForward(forward, "127.0.0.1", 7));

		EMS ems = new EMS(config, EmsOptions.create());
		ems.start();
		try {
			assertTrue(accepts(webproxy));
			assertTrue(accepts(socks));
			assertTrue(accepts(forward));
		} finally {
			ems.stop("test", true);
		}
		assertFalse(accepts(webproxy));
		assertFalse(accepts(socks));
		assertFalse(accepts(forward));
	}
}

package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest
{
	@Test
	void writtenConfigReadsBackWithItsValues(@TempDir Path dir) throws Exception
	{
		Config src = new Config();
		src.set(Config.TUNNELHOST, "tunnel host.example");
		src.set(Config.PASSWORD, "se cret");
		src.set(Config.SOCKS, 1081);
		src.add(Config.PORTFORWARD, new PortForward(2222, "::1", 22));
		src.add(Config.PORTACCEPT, new PortAccept(8022, "127.0.0.1", 22));

		Path file = dir.resolve("config.txt");
		try (OutputStream os = Files.newOutputStream(file)) {
			Config.writeConfig(os, src);
		}
		Config dest = new Config();
		try (InputStream is = Files.newInputStream(file)) {
			Config.readConfig(is, dest);
		}

		assertEquals("tunnel host.example", dest.get(Config.TUNNELHOST));
		assertEquals("se cret", dest.get(Config.PASSWORD));
		assertEquals(1081, dest.get(Config.SOCKS));
		assertEquals(1, dest.get(Config.PORTFORWARD).size());
		PortForward pf = dest.get(Config.PORTFORWARD).get(0);
		assertEquals("2222:::1:22", pf.toString());
		assertEquals("::1", pf.remotehost);
		assertEquals(1, dest.get(Config.PORTACCEPT).size());
		PortAccept pa = dest.get(Config.PORTACCEPT).get(0);
		assertEquals(8022, pa.remoteport);
		assertEquals("127.0.0.1", pa.localhost);
		assertEquals(22, pa.localport);
	}
}

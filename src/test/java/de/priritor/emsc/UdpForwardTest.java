package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A UDP forward as an application asks the SOCKS port of the program (started by Main from a
 * config file) for one: a DNS query to a name server on this machine, named by host name, goes
 * through the tunnel and the answer comes back with the SOCKS5 UDP header of its source.
 */
class UdpForwardTest
{
	@TempDir
	Path dir;

	@Test
	@Timeout(90)
	void dnsQueryThroughUdpForward() throws Exception
	{
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket nameserver = new DatagramSocket(0, lo); DatagramSocket app = new DatagramSocket(0, lo);
				ChildTunnel t = new ChildTunnel(dir, "redirect_dns false");
				Socket control = new Socket(lo, t.socks)) {
			nameserver.setSoTimeout(20000);
			app.setSoTimeout(20000);
			control.setSoTimeout(20000);
			InputStream is = control.getInputStream();
			OutputStream os = control.getOutputStream();
			os.write(new byte[] { 5, 1, 0 });
			assertEquals(0, is.readNBytes(2)[1]);
			os.write(new byte[] { 5, 3, 0, 1, 0, 0, 0, 0, 0, 0 });
			byte[] r = is.readNBytes(10);
			assertEquals(0, r[1]);
			int relay = ((r[8] & 0xff) << 8) | (r[9] & 0xff);

			// query id 0x1234, recursion desired, one question: A record of tunnel.test
			byte[] query = { 0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 6, 't', 'u', 'n', 'n', 'e', 'l', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1 };
			ByteBuffer d = ByteBuffer.allocate(200).put(new byte[] { 0, 0, 0, 3, 9 }).put("localhost".getBytes(StandardCharsets.US_ASCII))
					.putShort((short) nameserver.getLocalPort()).put(query);
			app.send(new DatagramPacket(d.array(), d.position(), lo, relay));

			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			nameserver.receive(p);
			assertArrayEquals(query, Arrays.copyOf(p.getData(), p.getLength()));
			// the answer: response flag, one answer record for the question's name, 127.0.0.2
			ByteBuffer a = ByteBuffer.allocate(200).put(query).put(new byte[] { (byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 2 });
			a.put(2, (byte) 0x81).put(3, (byte) 0x80).put(7, (byte) 1);
			nameserver.send(new DatagramPacket(a.array(), a.position(), p.getSocketAddress()));

			DatagramPacket back = new DatagramPacket(new byte[512], 512);
			app.receive(back);
			ByteBuffer b = ByteBuffer.wrap(back.getData(), 0, back.getLength());
			assertArrayEquals(new byte[] { 0, 0, 0, 1, 127, 0, 0, 1 }, Arrays.copyOf(back.getData(), 8));
			assertEquals(nameserver.getLocalPort(), b.getShort(8) & 0xffff);
			assertArrayEquals(Arrays.copyOf(a.array(), a.position()), Arrays.copyOfRange(back.getData(), 10, back.getLength()));
		}
	}
}

package de.priritor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import de.priritor.dns.resolver.DNSRR;

class DNS2Test {

	/** A nameserver on this machine that answers ANY with no records and A with 127.0.0.9. */
	@Test
	void anEmptyAnswerToAnyFallsBackToTheAQuery() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					server.receive(p);
					byte[] q = p.getData();
					int end = 12;
					while (q[end] != 0)
						end += q[end] + 1;
					end += 5; // root label, type and class
					boolean a = q[end - 3] == DNSRR.A;
					byte[] rr = { (byte) 0xc0, 0x0c, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 9 };
					byte[] reply = Arrays.copyOf(q, end + (a ? rr.length : 0));
					reply[2] |= (byte) 0x80;
					reply[7] = (byte) (a ? 1 : 0);
					reply[9] = 0;
					reply[11] = 0;
					if (a)
						System.arraycopy(rr, 0, reply, end, rr.length);
					server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			DNS2.resolver.removeAllSources();
			DNS2.resolver.addSource("127.0.0.1", server.getLocalPort());
			assertArrayEquals(new String[] { "127.0.0.9" }, DNS2.lookupIPs("no-any.example.org", DNS2.FILTER_ANY));
		} finally {
			server.close();
			DNS2.updateResolver();
		}
	}
}

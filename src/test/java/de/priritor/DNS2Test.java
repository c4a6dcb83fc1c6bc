package de.priritor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSResolverTest;

class DNS2Test {

	/** A nameserver on this machine that answers ANY with no records and A with 127.0.0.1. */
	@Test
	void anEmptyAnswerToAnyFallsBackToTheAQuery() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					server.receive(p);
					int len = p.getLength();
					byte[] reply = DNSResolverTest.answer(p.getData(), len);
					// The question's type ends 2 bytes before its class, the request's last field.
					if (p.getData()[len - 3] != DNSRR.A) {
						reply = Arrays.copyOf(reply, len);
						reply[7] = 0;
					}
					server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			DNS2.resolver.removeAllSources();
			DNS2.resolver.addSource("127.0.0.1", server.getLocalPort());
			assertArrayEquals(new String[] { "127.0.0.1" }, DNS2.lookupIPs("no-any.example.org", DNS2.FILTER_ANY));
		} finally {
			server.close();
			DNS2.updateResolver();
		}
	}
}

package de.priritor.dns.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

public class DNSResolverTest {

	/** A reply to request: its header and question, QR set, one A record 127.0.0.1 for the question name. */
	public static byte[] answer(byte[] request, int len) {
		byte[] rr = { (byte) 0xc0, 0x0c, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1 };
		byte[] reply = new byte[len + rr.length];
		System.arraycopy(request, 0, reply, 0, len);
		System.arraycopy(rr, 0, reply, len, rr.length);
		reply[2] |= (byte) 0x80;
		reply[7] = 1;
		return reply;
	}

	@Test
	void requestAndReplyRoundTripThroughAServer() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				server.receive(p);
				byte[] reply = answer(p.getData(), p.getLength());
				server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			DNSResolver resolver = new DNSResolver();
			assertTrue(resolver.addSource("127.0.0.1", server.getLocalPort()));
			DNSReply reply = resolver.query("host.example.org", DNSRR.A, DNSRR.IN);
			assertNotNull(reply);
			assertEquals(1, reply.getAnCount());
			DNSRR a = reply.getAnswers().get(0);
			assertEquals("host.example.org", a.getName());
			assertEquals("127.0.0.1", a.getHostAddress());
			resolver.removeAllSources();
		} finally {
			server.close();
		}
	}

	@Test
	void replyWithAnotherIdIsNotTaken() {
		DNSRequest req = DNSRequest.make("host.example.org", DNSRR.A, DNSRR.IN, true, null);
		byte[] raw = answer(req.getRaw(), req.getRawLength());
		raw[1] ^= 1;
		DNSReply reply = new DNSReply(raw, 0, raw.length, null);
		assertTrue(reply.valid);
		assertFalse(req.receivedReply(reply));
	}

	@Test
	void nonAsciiLabelGoesOnTheWireAsPunycodeAndComesBack() {
		byte[] raw = DNSRR.makeRawName("bücher.example");
		assertEquals("\rxn--bcher-kva\007example\000", new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1));
		byte[] packet = new byte[12 + raw.length];
		System.arraycopy(raw, 0, packet, 12, raw.length);
		assertEquals("bücher.example", DNSRR.extractName(packet, 12, packet.length).name);
	}
}

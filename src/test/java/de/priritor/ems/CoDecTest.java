package de.priritor.ems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.utils.Charsets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CoDecTest {

	static final byte[] PAYLOAD = "GET / HTTP/1.0\r\n\r\n with some more bytes behind it".getBytes(Charsets.US_ASCII);

	static Frame dataFrame(int seqno) {
		return Frame.getInstance(Frame.FRAME_STREAM_DATA, 6, seqno, PAYLOAD);
	}

	static void assertSameFrame(Frame expected, Frame actual) {
		assertNotNull(actual);
		assertEquals(expected.getType(), actual.getType());
		assertEquals(expected.getStreamId(), actual.getStreamId());
		assertEquals(expected.getSeqNo(), actual.getSeqNo());
		assertArrayEquals(Arrays.copyOf(expected.getDataBuffer(), expected.getDataLength()),
			Arrays.copyOf(actual.getDataBuffer(), actual.getDataLength()));
	}

	@Test
	void bytestreamFrameSurvivesDisguisedSplitDelivery() {
		CoDec tx = new CoDec_bytestream(null, new DisguiserAES("sidX" + "uplink"));
		CoDec rx = new CoDec_bytestream(new DisguiserAES("sidX" + "uplink"), null);
		byte[] buf = new byte[CoDec_bytestream.BUFFERSIZE];
		int len = tx.Client_encode(buf, dataFrame(7));

		assertNull(rx.Server_decode(Arrays.copyOf(buf, 10)));
		assertSameFrame(dataFrame(7), rx.Server_decode(Arrays.copyOfRange(buf, 10, len)));
	}

	@Test
	void byteblockFrameSurvivesFragmentationIntoSmallBlocks() {
		CoDec_byteblock client = new CoDec_byteblock("abcdefgh", false);
		CoDec_byteblock server = new CoDec_byteblock("abcdefgh", true);
		client.feedFrame(dataFrame(3));
		int blocks = 0;
		for (byte[] b; (b = client.getBlock(40)) != null; blocks++)
			server.feedBlock(b);

		assertTrue(blocks > 1);
		assertSameFrame(dataFrame(3), server.getFrame());
	}

	@Test
	void byteblockFrameArrivesWhileManyFramesAreIncomplete() {
		CoDec_byteblock client = new CoDec_byteblock("abcdefgh", false);
		CoDec_byteblock server = new CoDec_byteblock("abcdefgh", true);
		for (int i = 0; i < CoDec_byteblock.MAX_COLLECTORS; i++) {
			client.feedFrame(dataFrame(100 + i));
			server.feedBlock(client.getBlock(40));
			while (client.getBlock(40) != null)
				;
		}
		client.feedFrame(dataFrame(4));
		for (byte[] b; (b = client.getBlock(40)) != null;)
			server.feedBlock(b);

		assertSameFrame(dataFrame(4), server.getFrame());
	}

	@Test
	void udpFrameSurvivesRoundTripWithCredentials() {
		byte[] secret = "shared secret".getBytes(Charsets.US_ASCII);
		CoDec_UDP client = new CoDec_UDP(new DisguiserAES("abcdefgh" + "downlink"), new DisguiserAES("abcdefgh" + "uplink"));
		client.setSessionID("abcdefgh");
		client.setEncryptionSecret(secret);
		client.startUsingCredentials();
		CoDec_UDP server = new CoDec_UDP(new DisguiserAES(), new DisguiserAES());
		server.setEncryptionSecret(secret);
		byte[] packet = new byte[2000];
		int len = client.Client_encode(packet, dataFrame(9));

		assertEquals("abcdefgh", CoDec_UDP.peekSessionId(packet, len));
		assertSameFrame(dataFrame(9), server.Server_decode(packet, len));
	}

	@Test
	void htmlUplinkFramesSurviveTheMultipartBody() throws Exception {
		CoDec_HTML client = new CoDec_HTML();
		client.setRandomSep();
		client.setTXDisguiser(new DisguiserAES("sidX" + "uplink"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[25000];
		body.write(buf, 0, client.Client_encode(buf, dataFrame(1)));
		body.write(buf, 0, client.Client_encode(buf, Frame.getInstance(Frame.FRAME_KEEPALIVE)));
		byte[] b = body.toByteArray();
		for (byte c : b)
			assertTrue(c > 0, "the cgi transport sends the body as US-ASCII");

		CoDec_HTML server = new CoDec_HTML(true);
		server.setRXDisguiser(new DisguiserAES("sidX" + "uplink"));
		assertNull(server.Server_decode(Arrays.copyOf(b, 50), 50));
		assertSameFrame(dataFrame(1), server.Server_decode(Arrays.copyOfRange(b, 50, b.length)));
		Frame keepalive = server.Server_decode(null);
		assertNotNull(keepalive);
		assertEquals(Frame.FRAME_KEEPALIVE, keepalive.getType());
		assertNull(server.Server_decode(null));
		assertEquals(client.getSep(), server.getSep());
	}

	@Test
	void htmlDownlinkFrameIsFoundInsideAnHtmlPage() throws Exception {
		CoDec_HTML server = new CoDec_HTML(true);
		server.setTXDisguiser(new DisguiserAES("sidX" + "downlink"));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		page.write("<html><body>\r\n".getBytes(Charsets.US_ASCII));
		byte[] buf = new byte[25000];
		page.write(buf, 0, server.Server_encode(buf, dataFrame(2)));
		page.write("</body></html>".getBytes(Charsets.US_ASCII));
		byte[] b = page.toByteArray();

		CoDec_HTML client = new CoDec_HTML(false);
		client.setRXDisguiser(new DisguiserAES("sidX" + "downlink"));
		client.clearRX();
		assertSameFrame(dataFrame(2), client.Client_decode(b, b.length));
		assertNull(client.Client_decode(null));
	}
}

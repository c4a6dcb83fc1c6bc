package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SIP forward of a config file (sipforward LOCALPORT:HOST:PORT), opened by Main at start: a
 * phone registers and calls through the local SIP port; a SIP proxy on this machine answers 200 OK,
 * and the call's media (RTP) flows both ways through the forwarder the client sets up from the SDP.
 */
class SipForwardTest
{
	static final Pattern AUDIO = Pattern.compile("m=audio (\\d+) ");

	@TempDir
	Path dir;

	InetAddress lo;
	DatagramSocket phone, proxy;
	int sip;

	@Test
	@Timeout(90)
	void registerAndCallThroughSipForward() throws Exception
	{
		lo = InetAddress.getByName("127.0.0.1");
		sip = ChildTunnel.freePort();
		try (DatagramSocket phone = new DatagramSocket(0, lo); DatagramSocket proxy = new DatagramSocket(0, lo);
				DatagramSocket phoneRtp = new DatagramSocket(0, lo); DatagramSocket proxyRtp = new DatagramSocket(0, lo);
				ChildTunnel t = new ChildTunnel(dir, "sipforward " + sip + ":127.0.0.1:" + proxy.getLocalPort())) {
			this.phone = phone;
			this.proxy = proxy;
			for (DatagramSocket s : new DatagramSocket[] { phone, proxy, phoneRtp, proxyRtp })
				s.setSoTimeout(20000);

			assertTrue(call("REGISTER", "", "").startsWith("SIP/2.0 200 OK"));

			String answer = call("INVITE", sdp(phoneRtp.getLocalPort()), sdp(proxyRtp.getLocalPort()));
			Matcher m = AUDIO.matcher(answer);
			assertTrue(answer.startsWith("SIP/2.0 200 OK") && m.find(), answer);
			send(phoneRtp, "rtp out", new InetSocketAddress(lo, Integer.parseInt(m.group(1))));
			DatagramPacket p = receive(proxyRtp);
			assertEquals("rtp out", text(p));
			send(proxyRtp, "rtp in", p.getSocketAddress());
			assertEquals("rtp in", text(receive(phoneRtp)));
		}
	}

	/**
	 * The phone sends a request to the local SIP port; the proxy takes it and answers 200 OK with the
	 * given body; returns what reaches the phone.
	 */
	String call(String method, String body, String answerBody) throws Exception
	{
		String head = "Via: SIP/2.0/UDP 127.0.0.1:" + phone.getLocalPort() + ";branch=z9hG4bK" + method
				+ "\r\nFrom: <sip:u1@127.0.0.1>;tag=1\r\nTo: <sip:u1@127.0.0.1>\r\nCall-ID: " + method + "@127.0.0.1\r\nCSeq: 1 "
				+ method + "\r\n";
		String type = body.isEmpty() ? "" : "Content-Type: application/sdp\r\n";
		send(phone, method + " sip:127.0.0.1 SIP/2.0\r\n" + head + "Contact: <sip:u1@127.0.0.1:" + phone.getLocalPort()
				+ ">\r\n" + type + "Content-Length: " + body.length() + "\r\n\r\n" + body, new InetSocketAddress(lo, sip));
		DatagramPacket p = receive(proxy);
		String request = text(p);
		assertTrue(request.startsWith(method + " sip:127.0.0.1 SIP/2.0"), request);
		// the media port the proxy sees is the server's, not the phone's
		if (!body.isEmpty())
			assertTrue(AUDIO.matcher(request).find() && !request.contains(body.substring(body.indexOf("m=audio"))), request);
		type = answerBody.isEmpty() ? "" : "Content-Type: application/sdp\r\n";
		send(proxy, "SIP/2.0 200 OK\r\n" + head + type + "Content-Length: " + answerBody.length() + "\r\n\r\n" + answerBody,
				p.getSocketAddress());
		return text(receive(phone));
	}

	static String sdp(int rtp)
	{
		return "v=0\r\no=u1 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp + " RTP/AVP 0\r\n";
	}

	static void send(DatagramSocket s, String text, SocketAddress to) throws Exception
	{
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		s.send(new DatagramPacket(b, b.length, to));
	}

	static DatagramPacket receive(DatagramSocket s) throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		s.receive(p);
		return p;
	}

	static String text(DatagramPacket p)
	{
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
	}
}

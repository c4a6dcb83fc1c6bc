package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class PushbackSocketTest {

	@Test
	void pushedBackBytesAreReadAgainBeforeTheRest() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket("127.0.0.1", ss.getLocalPort());
				Socket accepted = ss.accept()) {
			client.getOutputStream().write("GET / HTTP/1.0\r\n".getBytes("US-ASCII"));
			PushbackSocket ps = PushbackSocket.createFromSocket(accepted, 64);
			InputStream is = ps.getInputStream();
			byte[] head = new byte[4];
			int n = 0;
			while (n < 4)
				n += is.read(head, n, 4 - n);
			ps.pushback(head, 0, 4);
			byte[] all = new byte[16];
			n = 0;
			while (n < 16)
				n += is.read(all, n, 16 - n);
			assertEquals("GET / HTTP/1.0\r\n", new String(all, "US-ASCII"));
			assertEquals(accepted.getPort(), ps.getPort());
		}
	}
}

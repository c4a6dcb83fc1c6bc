package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class IPCSocketTest {

	@Test
	void mirrorReadsUntilEndOfStreamAfterPrimaryCloses() throws Exception {
		IPCSocket ipcs = new IPCSocket("127.0.0.1", 80);
		Socket mirror = ipcs.getMirrorSocket();
		InputStream in = mirror.getInputStream();
		OutputStream out = ipcs.getOutputStream();
		out.write("reply".getBytes("US-ASCII"));
		ipcs.close();
		String got = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] b = new byte[16];
			int n;
			while ((n = in.read(b, 0, b.length)) != -1)
				all.write(b, 0, n);
			return all.toString("US-ASCII");
		});
		assertEquals("reply", got);
	}
}

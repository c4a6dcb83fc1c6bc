package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MD5Test {

	private static String md5(String s) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateASCII(s);
		md5.finish();
		return Misc.hex(md5.digestBits).toLowerCase();
	}

	@Test
	void givesTheRfc1321Digests() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5("message digest"));
	}

	@Test
	void piecewiseUpdatesEqualOneUpdateAndInitStartsAfresh() {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8("garbage");
		md5.finish();
		md5.init();
		md5.updateUTF8("mess");
		// only the first 3 bytes count
		md5.update("age-and-more".getBytes(), 3);
		md5.update(" digest".getBytes());
		md5.finish();
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", Misc.hex(md5.digestBits).toLowerCase());
	}
}

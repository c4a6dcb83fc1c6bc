package de.priritor;

import de.priritor.utils.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental MD5 digest: init(), any number of update calls, finish(); the 16-byte digest is then
 * in digestBits.
 */
public class MD5 {
	/** The digest, set by finish(). */
	public byte[] digestBits;

	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e);
		}
	}

	/** Start a new digest. */
	public void init() {
		md.reset();
		digestBits = null;
	}

	public void update(byte[] b) {
		md.update(b);
	}

	/** Digest the first len bytes of b. */
	public void update(byte[] b, int len) {
		md.update(b, 0, len);
	}

	public void updateASCII(String s) {
		md.update(s.getBytes(Charsets.US_ASCII));
	}

	public void updateISO88591(String s) {
		md.update(s.getBytes(Charsets.ISO_8859_1));
	}

	public void updateUTF8(String s) {
		md.update(s.getBytes(Charsets.UTF_8));
	}

	/** Complete the digest into digestBits. */
	public void finish() {
		digestBits = md.digest();
	}
}

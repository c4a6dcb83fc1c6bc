package de.priritor.ems;

import de.priritor.MD5;
import de.priritor.Misc;

import java.util.Random;

/**
 * Disguises data by XOR with a pseudo random pool seeded from an MD5 digest.
 */
public class DisguiserRandom implements Disguiser {
	
	static final String sharedSecret = "EatMyShorts is Your Freedom";

	static final int POOLSIZE = 4096;
	static final boolean DEBUG = false;

	Random random;
	final byte[] pool = new byte[POOLSIZE];
	int offset;



	public DisguiserRandom() {
	}

	public DisguiserRandom(String seed) {
		seed(seed);
	}

	/** prepare the obfuscator */
	synchronized
	public long seed(String session_id, String username, String password, byte[] key, int len) {
		MD5 md5 = new MD5();
		md5.init();

		md5.updateUTF8(session_id);
		md5.updateUTF8(username);
		md5.updateUTF8(password);
		md5.update(key, len);

		return _seed(md5);
	}

	/** prepare the obfuscator */
	@Override
	synchronized
	public long seed(String session_id, byte[] encryption_secret, byte[] key, int len) {		

		MD5 md5 = new MD5();
		md5.init();

		md5.updateUTF8(session_id);
		md5.update (encryption_secret);
		md5.update(key, len);

		return _seed(md5);
	}

	/**
	 * Seeds from the shared secret and the session id; if iv is nonzero,
	 * the credentials and the iv are mixed in as well.
	 */
	synchronized
	public long seed(String session_id, String username, String password, int iv) {
		MD5 md5 = new MD5();
		md5.init();

		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(session_id);
		if (iv != 0) {
			if (username != null)
				md5.updateUTF8(username);
			if (password != null)
				md5.updateUTF8(password);
			byte[] b = Misc.intToBytes(iv);
			md5.update(b, 4);
		}

		return _seed(md5);
	}

	/**
	 * Seeds from the shared secret and the session id; if iv is nonzero,
	 * the encryption secret and the iv are mixed in as well.
	 */
	@Override
	synchronized
	public long seed(String session_id, byte[] encryption_secret, int iv) {
		MD5 md5 = new MD5();
		md5.init();

		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(session_id);
		if (iv != 0) {
			if (encryption_secret != null)
				md5.update(encryption_secret);
			byte[] b = Misc.intToBytes(iv);
			md5.update(b, 4);
		}

		return _seed(md5);
	}

	/** prepare the obfuscator */
	@Override
	synchronized
	public final long seed(String seed) {		

		MD5 md5 = new MD5();
		md5.init();

		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(seed);

		return _seed(md5);
	}

	private long _seed(MD5 md5) {
		md5.finish();
		byte[] k = md5.digestBits;

		long key = ((k[0] & 0xffL)  <<40)  | ((k[1] & 0xffL)  <<32) | ((k[2] & 0xffL)  <<24) | ((k[3] & 0xffL)  <<16) | ((k[4] & 0xffL)  <<8) | (k[5] & 0xffL);

		random = new Random(key);
		offset = POOLSIZE; // refill on first call
		return key;
	}

	/**
	 * XORs one byte with the next pool byte, refilling the pool when it is used up.
	 */
	private synchronized byte disguise(byte b) {
		if (offset >= POOLSIZE) {
			offset = 0;
			random.nextBytes(pool);
		}
		return (byte) (b ^ pool[offset++]);
	}

	private void disguise(byte[] b) {
		disguise(b, 0, b.length);
	}

	private synchronized
	void disguise(byte[] b, int offs, int length) {
		int old_offs = offs;
		int old_len = length;
		while (length > 0) {
			int howmany = POOLSIZE - offset;
			if (howmany > length) {
				howmany = length;
			} else if (howmany == 0) {
				offset = 0;
				random.nextBytes(pool);
				continue;
			}
			length -= howmany;
			while (howmany > 0) {
				b[offs] = (byte) (b[offs] ^ pool[offset]);
				offs++;
				offset++;
				howmany --;
			}
		}
	}

	/** 
	 * XORs s with the pool into d, leaving s unchanged.
	 */
	private synchronized
	void disguise(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
		int old_offs = d_offs;
		int old_len = length;
		while (length > 0) {
			int howmany = POOLSIZE - offset;
			if (howmany > length) {
				howmany = length;
			} else if (howmany == 0) {
				offset = 0;
				random.nextBytes(pool);
				continue;
			}
			length -= howmany;
			while (howmany > 0) {
				d[d_offs] = (byte) (s[s_offs] ^ pool[offset]);
				s_offs++;
				d_offs++;
				offset++;
				howmany --;
			}
		}
	}

	@Override
	public byte encrypt(byte b) {
		return disguise(b);
	}
	
	@Override
	public void encrypt(byte[] b) {
		disguise(b);
	}

	@Override
	public void encrypt(byte[] b, int offs, int length) {
		disguise(b, offs, length);
	}
	
	@Override
	public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
		disguise(s, s_offs, length, d, d_offs);
	}

	@Override
	public byte decrypt(byte b) {
		return disguise(b);
	}
	
	@Override
	public void decrypt(byte[] b) {
		disguise(b);
	}

	@Override
	public void decrypt(byte[] b, int offs, int length) {
		disguise(b, offs, length);
	}
	
	@Override
	public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
		disguise(s, s_offs, length, d, d_offs);
	}
}

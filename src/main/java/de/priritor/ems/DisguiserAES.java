/*
 * Implements the byte transform with AES in a CFB mode, chosen as CFB8 by the public constructors.
 * Each seed overload hashes its inputs with MD5 into the AES key and builds an IV from an int,
 * then initializes separate encrypt and decrypt ciphers. Because the ciphers keep state between
 * calls, both ends must seed identically and pass the same bytes through in the same order. A seed
 * call is needed before any encrypt or decrypt.
 */
package de.priritor.ems;

import de.priritor.MD5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DisguiserAES implements Disguiser {
	static final String sharedSecret = "This will not make it any more secure.";
	static final String MODE_CFB8 = "AES/CFB8/NoPadding";
	static final String MODE_CFB = "AES/CFB/NoPadding";
	
	/**
	 * Separate ciphers keep the encrypting and decrypting stream positions independent, so one
	 * direction does not disturb the other.
	 */
	Cipher cipher_e, cipher_d;
	SecretKeySpec secretKeySpec;
	IvParameterSpec ivParameterSpec;
	
	public DisguiserAES() {
		init(false);
	}
	public DisguiserAES(String seed) {
		this(seed, false);
	}

	@Deprecated
	private DisguiserAES(String seed, boolean useCFB) {
		init(useCFB);
		if (seed != null)
			seed(seed);
	}
	@Deprecated
	private DisguiserAES(boolean useCFB)  {
		init(useCFB);
	}
	
	/**
	 * If the mode is unavailable, the stack trace is printed and the cipher fields remain null.
	 */
	private void init(boolean useCFB) {
		String mode = useCFB ? MODE_CFB : MODE_CFB8;
		try {
			cipher_e=Cipher.getInstance(mode);
			cipher_d=Cipher.getInstance(mode);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	private void _setKey(byte[] key) {
		secretKeySpec = new SecretKeySpec(key, "AES");
	}
	byte[] iv = new byte[16];
	/**
	 * The key must already be set by _setKey, since both ciphers are initialized with
	 * secretKeySpec. The IV repeats the seed's four big-endian bytes four times; seed 0x01020304
	 * gives 01 02 03 04 01 02 03 04 and so on up to 16 bytes.
	 */
	private void _seed(int seed) {	
		iv[0] = iv[4] = iv[8] = iv[12] = (byte) (seed >> 24);
		iv[1] = iv[5] = iv[9] =  iv[13] = (byte) ((seed & 0x00ff0000) >> 16);
		iv[2] = iv[6] = iv[10] = iv[14] = (byte) ((seed & 0x0000ff00) >> 8);
		iv[3] = iv[7] = iv[11] = iv[15] =    (byte) (seed & 0x000000ff);
		
		ivParameterSpec = new IvParameterSpec(iv);		
		try {
			cipher_e.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			cipher_d.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}
	
	
	 @Override
	 public long seed(String session_id, byte[] encryption_secret, byte[] key, int len) {		
		 MD5 md5 = new MD5();
		 md5.init();
		 md5.updateUTF8(session_id);
		 if (encryption_secret != null)
			 md5.update(encryption_secret);
		 md5.update(key, len);
		 md5.finish();
		 byte[] k = md5.digestBits;
		 _setKey(k);
		 _seed(0);
		 return 0L;
	 }
	 
	
	 @Override
	 public long seed(String session_id, byte[] encryption_secret, int iv) {
		 MD5 md5 = new MD5();
		 md5.init();
		 md5.updateUTF8(sharedSecret);
		 md5.updateUTF8(session_id);
		 if (encryption_secret != null)
			 md5.update(encryption_secret);
		 md5.finish();
		 byte[] k = md5.digestBits;
		 _setKey(k);
		 _seed(iv);
		 return 0L;
	 }
	
	@Override
	public final long seed(String seed) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(seed);
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(0);
		return 0L;
	}
	
	/**
	 * One-byte scratch buffers shared by single-byte encrypt and decrypt, which avoids allocating
	 * per call.
	 */
	byte[] bb = new byte[1];
	byte[] ee = new byte[1];
	@Override
	public byte encrypt(byte b) {
		bb[0] = b;
		try {
			cipher_e.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException e) {
			e.printStackTrace();
			return 0;
		}
		return ee[0];
	}

	@Override
	public void encrypt(byte[] b) {
		encrypt(b, 0, b.length, b, 0);		
	}
	@Override
	public void encrypt(byte[] b, int offs, int length) {
		encrypt(b, offs, length, b, offs);
	}
	@Override
	public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
		try {
			// Each update continues the cipher's running state, so splitting data across calls
			// gives the same output as one call over the whole.
			cipher_e.update(s, s_offs, length, d, d_offs);
		} catch (ShortBufferException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public byte decrypt(byte b) {
		bb[0] = b;
		try {
			cipher_d.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException e) {
			e.printStackTrace();
			return 0;
		}
		return ee[0];
	}

	@Override
	public void decrypt(byte[] b, int offs, int length) {
		decrypt(b, offs, length, b, offs);		
	}
	@Override
	public void decrypt(byte[] b) {
		decrypt(b, 0, b.length, b, 0);		
	}
	@Override
	public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
		try {
			cipher_d.update(s, s_offs, length, d, d_offs);
		} catch (ShortBufferException e) {
			e.printStackTrace();
		}
	}
}

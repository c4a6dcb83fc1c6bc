/*
 * Disguises byte streams with AES in CFB8 mode without padding, so every input byte yields exactly
 * one output byte and data can be handled a byte or a slice at a time. Each seed overload hashes
 * its inputs with MD5 into the AES key, then _seed builds the IV and initialises separate encrypt
 * and decrypt ciphers with them. A seed call must come before any encrypt or decrypt, since init
 * only creates the ciphers; both keep running state, so peers stay aligned only when they process
 * the same bytes in the same order.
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
  final static String sharedSecret = "This will not make it any more secure.";

  /**
   * Separate ciphers because each direction carries its own CFB state.
   */
  Cipher cipher_e;
  Cipher cipher_d;
  
  SecretKeySpec secretKeySpec;
  IvParameterSpec ivParameterSpec;

   // Disguiser based on AES/CFB8, which shouldn't
   // actually make anything any more secure.

  public DisguiserAES() {
    init();
  }

  /**
   * init has to run first, since seeding initialises the ciphers it creates.
   */
  public DisguiserAES(final String seed) {
    init();
    seed(seed);
  }

  private void init() {
    try {
      cipher_e = Cipher.getInstance("AES/CFB8/NoPadding");
      cipher_d = Cipher.getInstance("AES/CFB8/NoPadding");
    } catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch(NoSuchPaddingException e) {
      e.printStackTrace();
    }
  }

  private void _setKey(final byte [] key) {
    secretKeySpec = new SecretKeySpec(key, "AES");
  }

  byte [] iv = new byte[16];

   private void _seed(final int seed) {
     // Writes the seed's four bytes high-first and repeats that group four times: seed 0x01020304
     // gives 01 02 03 04 01 02 03 04 and so on.
     iv[12] = iv[8] = iv[4] = iv[0] = (byte) (seed >> 24);
     iv[13] = iv[9] = iv[5] = iv[1] = (byte)((seed & (255 << 16)) >> 16);
     iv[14] = iv[10] = iv[6] = iv[2] = (byte)((seed & (255 << 8)) >>  8);
     iv[15] = iv[11] = iv[7] = iv[3] = (byte)(seed & 255);
     ivParameterSpec = new IvParameterSpec(iv);

     try {
       // Reinitialising restarts both streams from the new IV, discarding state left from earlier
       // data.
       cipher_e.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
       cipher_d.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
     } catch(InvalidKeyException e) {
       e.printStackTrace();
     } catch(InvalidAlgorithmParameterException e) {
       e.printStackTrace();
     }
  }

  /**
   * key contributes through md5.update(key, len); the IV always comes from seed 0 and the result
   * is always 0.
   */
  public long seed(String session_id, byte [] encryption_secret, byte [] key, int len) {
    MD5 md5;

    // key = md5(<session_id_as_utf8><encryption_secret><key>)

    md5 = new MD5();
    md5.init();
    md5.updateUTF8(session_id);
    if(encryption_secret != null)
      md5.update(encryption_secret);
    md5.update(key, len);
    md5.finish();

    // An MD5 digest has 16 bytes, so the key is a 128-bit AES key.
    final byte [] digest = md5.digestBits;
    _setKey(digest);
    _seed(0);
    return(0);
  }

  /**
   * Unlike the other overloads, the int iv is passed to _seed, so equal session ids and secrets
   * still give different streams for different iv values.
   */
  public long seed(String session_id, byte [] encryption_secret, int iv) {
    MD5 md5;

    // key = md5(<shared-secret><session_id_as_utf8><encryption_secret>), iv seeds the cipher

    md5 = new MD5();
    md5.init();
    md5.updateUTF8(sharedSecret);
    md5.updateUTF8(session_id);
    if(encryption_secret != null)
      md5.update(encryption_secret);
    md5.finish();

    final byte [] digest = md5.digestBits;
    _setKey(digest);
    _seed(iv);
    return(0);
  }


  public final long seed(final String seed) {
    MD5 md5 = new MD5();
    md5.init();
    md5.updateUTF8(seed);
    md5.finish();
    final byte [] digest = md5.digestBits;
    _setKey(digest);
    _seed(0);
    return(0);
  }

  byte [] bb = new byte[1]; // buffer for operations
  byte [] ee = new byte[1]; // buffer for operations

  public byte encrypt(final byte b) {
     bb[0] = b;
     try {
       cipher_e.update(bb, 0, 1, ee, 0);
       return ee[0];
     } catch(ShortBufferException e) {
       e.printStackTrace();
       return 0;
     }
  }

  public void encrypt(final byte [] b) {
     encrypt(b, 0, b.length, b, 0);
  }

  public void encrypt(final byte [] b, final int offs, final int length) {
     encrypt(b, offs, length, b, offs);
  }

  public void encrypt(final byte [] s, final int s_offs, final int length, final byte [] d, final int d_offs) {
    try {
      // Cipher.update allows the same array as input and output, which the in-place overloads rely
      // on.
      cipher_e.update(s, s_offs, length, d, d_offs);
    } catch(ShortBufferException e) {
      e.printStackTrace();
    }
  }

  public byte decrypt(final byte b) {
     bb[0] = b;
     try {
       cipher_d.update(bb, 0, 1, ee, 0);
       return ee[0];
     } catch(ShortBufferException e) {
       e.printStackTrace();
       return 0;
     }
  }

  public void decrypt(final byte [] b, final int offs, final int length) {
     decrypt(b, offs, length, b, offs);
  }

  public void decrypt(final byte [] b) {
     decrypt(b, 0, b.length, b, 0);
  }

  public void decrypt(final byte [] s, final int s_offs, final int length, final byte [] d, final int d_offs) {
    try {
      cipher_d.update(s, s_offs, length, d, d_offs);
    } catch(ShortBufferException e) {
    e.printStackTrace();
    }
  }
}

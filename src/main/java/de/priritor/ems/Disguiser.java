/*
 * Symmetric byte transform: a seed overload sets up key state, then encrypt and decrypt transform
 * single bytes or arrays, in place or from a source into a destination array.
 */
package de.priritor.ems;

public interface Disguiser {

	public long seed(String session_id, byte[] encryption_secret, byte[] key, int len);

	public long seed(String session_id, byte[] encryption_secret, int iv);

	public long seed(String seed);

	public byte encrypt(byte b);

	public void encrypt(byte[] b);

	public void encrypt(byte[] b, int offs, int length);

	public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs);

	public byte decrypt(byte b);

	public void decrypt(byte[] b);

	public void decrypt(byte[] b, int offs, int length);

	public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs);
}

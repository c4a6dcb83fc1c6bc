package de.priritor;

import de.priritor.utils.Charsets;

/**
 * Fast RC4 class to apply a RC4 cipher or decipher to byte arrays
 * 
 */
public class RC4
{
	byte key[];
	byte cipherbytes[];
	int jump, iptr;

	/**
	 * Create a new RC4 cipher with a given byte-array key
	 * @param key 1 to 256 bytes RC4 key
	 */
	public RC4(byte[] key)
	{
		prepare(key);
	}

	/**
	 * Create a new RC4 cipher with a String key. Given string must be ascii compatible
	 * @param key 1 to 256 bytes RC4 key
	 */
	public RC4(String key)
	{
		byte kb[] = null;
		kb = key.getBytes(Charsets.US_ASCII);
		prepare(kb);
	}

	private void prepare(byte[] keybytes) throws IllegalArgumentException
	{
		if (keybytes == null || keybytes.length == 0 || keybytes.length > 256)
			throw new IllegalArgumentException("key needs to be defined and max 256 bytes long");
		/* create a 256-bytes key table from the given key */
		key = new byte[256];
		cipherbytes = new byte[256];
		int i;
		for (i = 0; i < 256; i++)
		{
			key[i] = keybytes[i % keybytes.length];
			cipherbytes[i] = (byte) i;
		}
		int l_jump = 0;
		for (i = 0; i < 256; i++)
		{
			l_jump = ((l_jump + cipherbytes[i] + key[i]) & 0xFF);
			byte tmp = cipherbytes[i];
			cipherbytes[i] = cipherbytes[l_jump];
			cipherbytes[l_jump] = tmp;
		}
		jump = 0;
		iptr = 0; // iterator
	}

	/**
	 * decipher or encipher given bytes. The given array is used as data source and directly replaced by the result. 
	 * @param data
	 */
	public void doCrypto(byte[] data)
	{
		doCrypto(data, 0, data.length);
	}

	/**
	 * decipher or encipher given bytes. The given array is used as data source and directly replaced by the cipher result. 
	 * @param data
	 * @param offset 0-based offset of the first byte to decipher/encipher from the given buffer
	 * @param length number of bytes to process
	 */
	public void doCrypto(byte[] data, int offset, int length)
	{
		int x;
		byte tmp;

		int end = offset + length;
		for (x = offset; x < end; x++)
		{
			iptr = (iptr + 1) & 0xFF;
			tmp = cipherbytes[iptr];
			jump = (jump + (tmp & 0xFF)) & 0xFF;
			// swap again to prepare next crypt operation:
			int sum = (tmp + cipherbytes[jump]) & 0xFF;
			cipherbytes[iptr] = cipherbytes[jump];
			cipherbytes[jump] = tmp;
			data[x] ^= cipherbytes[sum & 0xFF];
		}
	}
}

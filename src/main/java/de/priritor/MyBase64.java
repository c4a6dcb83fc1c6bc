package de.priritor;

import java.util.Base64;

/**
 * Base64 (standard alphabet) between byte arrays and strings.
 */
public class MyBase64 {
	/** Encode b with padding and without line breaks. */
	public static String byteArrayToBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Decode s. Characters outside the Base64 alphabet (line breaks, blanks, the '~' around
	 * Config's encrypted values) are skipped.
	 *
	 * @return the bytes, null if s is null
	 * @throws IllegalArgumentException
	 *             if s is not valid Base64
	 */
	public static byte[] base64ToByteArray(String s) {
		if (s == null) {
			return null;
		}
		return Base64.getMimeDecoder().decode(s);
	}
}

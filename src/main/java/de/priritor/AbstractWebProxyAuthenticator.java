package de.priritor;

import de.priritor.utils.Charsets;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Base for proxy authenticators that offer Basic and Digest challenges; public methods are
 * synchronized so the cached nonce is built only once.
 */
public abstract class AbstractWebProxyAuthenticator implements IWebProxyAuthenticator {
	String permanent_nonce;
	/**
	 * Secret mixed into each nonce hash, so a nonce is only accepted by the instance that created
	 * it.
	 */
	private final byte[] nonceKey = newNonceKey();
	/**
	 * "nonce:cnonce:nc" of each Digest answer taken, so the same answer is not taken twice; emptied
	 * when a new nonce is built.
	 */
	private final HashSet<String> usedNonceCounts = new HashSet<String>();

	private static byte[] newNonceKey() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return key;
	}

	@Override
	public abstract boolean authenticationRequired(String method, String obj, String client_ip, String via);

	@Override
	public synchronized boolean authenticationValid(String method, String authstring) {
		// Splits into scheme and credentials; a header without whitespace after the scheme is
		// rejected.
		String[] a = authstring.split("\\s+", 2);
		if (a.length < 2) {
			return false;
		}

		if ("Basic".equalsIgnoreCase(a[0])) {
			if (!allowBasicAuthentication()) {
				// Basic credentials are refused when Basic is disabled, even if they match.
				return false; // even if correct, be it unwanted.
			}

			return authenticationValid_Basic(a[1]);

		} else if ("Digest".equalsIgnoreCase(a[0])) {
			return authenticationValid_Digest(a[1], method);
		}

		return false;
	}

	@Override
	public synchronized String[] getAuthenticationRequests() {
		// The first entry is overwritten in both branches below, so only the branch result is
		// returned.
		String[] ar = new String[1];
		ar[0] = getAuthenticationRequest_Basic();
		// With Basic allowed, Basic is offered first and Digest second; otherwise only Digest is
		// offered.
		if (allowBasicAuthentication()) {
			ar = new String[2];
			ar[0] = getAuthenticationRequest_Basic();
			ar[1] = getAuthenticationRequest_Digest();
		} else {
			ar = new String[1];
			ar[0] = getAuthenticationRequest_Digest();
		}

		return ar;
	}




	protected boolean allowBasicAuthentication() {
		return true;
	}


	protected String getRealm() {
		return "";
	}


	/**
	 * The nonce is built once per instance and reused for every challenge; its form is hex time, a
	 * dash, then hex MD5 of the time bytes and the key.
	 */
	protected synchronized String getNonce() {
		if (permanent_nonce == null || !isValidNonce(permanent_nonce)) {
			long time = System.currentTimeMillis();
			MD5 md5 = new MD5();
			md5.init();
			md5.update(Misc.longToBytes(time));
			md5.update(nonceKey);
			md5.finish();
			StringBuilder sb = new StringBuilder();
			sb.append(Long.toHexString(time));
			sb.append('-');
			sb.append(Misc.hex(md5.digestBits));

			permanent_nonce = sb.toString();
			usedNonceCounts.clear();
		}
		return permanent_nonce;
	}


	/**
	 * Rejects nonces older than 86400000 ms (24 hours) or whose hash part does not match this
	 * instance's key.
	 */
	protected boolean isValidNonce(String nonce) {
		if (nonce == null) {
			return false;
		}
		String[] n = nonce.split("-");
		if (n.length != 2) {
			return false;
		}

		// A non-hex time part makes the nonce invalid.
		long time;
		try {
			time = Long.parseLong(n[0], 16);
		} catch (NumberFormatException ex) {
			return false;
		}
		if ((System.currentTimeMillis() - time) > 86400000L) {
			return false;
		}

		MD5 md5 = new MD5();
		md5.init();
		md5.update(Misc.longToBytes(time));
		md5.update(nonceKey);
		md5.finish();
		String x = Misc.hex(md5.digestBits);
		if (!x.equals(n[1])) {
			return false;
		}

		return true;
	}


	protected String getOpaque() {
		// overwrite to return a specific string value.
		return null;
	}


	protected abstract boolean isValidUsername(String username);
	protected abstract boolean isValidPasswordForUsername(
			String username,
			String password);


	/**
	 * querys stored username/password associations for a plaintext password of
	 * a given user.
	 * 
	 * @param username
	 *            the username.
	 * @return the plaintext password, if known.
	 */
	protected abstract String getPasswordForUsername(String username);


	/**
	 * derives a_1 from given username and realm.
	 * 
	 * @param username
	 *            The username.
	 * @param realm
	 *            The authentication realm.
	 * @return the HEX digest of MD5(username:realm:pass)
	 */
	protected String getA1HashForUsernameAndRealm(String username, String realm) {
		// A null password means the user is unknown, and the Digest check then fails.
		final String password = getPasswordForUsername(username);
		if (password == null) {
			return null;
		}

		MD5 md5 = new MD5();
		md5.init();
		md5.updateISO88591(username);
		md5.updateASCII(":");
		md5.updateISO88591(realm);
		md5.updateASCII(":");
		md5.updateISO88591(password);
		md5.finish();
		// Lower case is needed because the hex string is hashed again as text.
		return Misc.hex(md5.digestBits).toLowerCase();
	}



	protected String getAuthenticationRequest_Basic() {
		// Advertises UTF-8, which is why credentials are decoded as UTF-8 first.
		return "Basic realm=\"" + getRealm() + "\", accept-charset=\"UTF-8\", encoding=\"UTF-8\"";
	}


	/**
	 * Interpret the string given after Basic authentication.
	 */
	protected boolean authenticationValid_Basic(String b64) {
		byte[] up;
		try {
			up = MyBase64.base64ToByteArray(b64);
		} catch (IllegalArgumentException ex) {
			return false;
		}
		if (up == null) {
			return false;
		}

		String upstring = new String(up, Charsets.UTF_8);
		// Limit 2 keeps any further colons inside the password.
		String[] a = upstring.split(":", 2);
		if (a.length < 2) {
			return false;
		}

		if (isValidUsername(a[0])) {
			if (isValidPasswordForUsername(a[0], a[1])) {
				return true;
			}
		}

		// try falling back to ISO-8859-1
		upstring = new String(up, Charsets.ISO_8859_1);
		// Reached only when UTF-8 failed; the length check above still holds because the split is
		// on the same bytes.
		a = upstring.split(":", 2);
		if (isValidUsername(a[0])) {
			if (isValidPasswordForUsername(a[0], a[1])) {
				return true;
			}
		}

		return false;
	}


	protected String getAuthenticationRequest_Digest() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("Digest ");

		sb.append("realm=\"").append(getRealm()).append("\", ");
		sb.append("nonce=\"").append(getNonce()).append("\", ");

		String opaque = getOpaque();
		System.out.println("opaque = " + opaque);
		if (opaque != null) {
			sb.append("opaque=\"").append(opaque).append("\", ");
		}

		// Only plain MD5 is announced, although MD5-sess is also accepted when verifying.
		sb.append("algorithm=\"MD5\", ");
		sb.append("qop=\"auth\"");

		return sb.toString();
	}


	/**
	 * Every required parameter must be present and match before any hashing; a missing one returns
	 * false.
	 */
	protected boolean authenticationValid_Digest(String params, String method) {
		HashMap<String, String> p = extractParams(params);
		if (p == null) {
			return false;
		}

		String realm = p.get("realm");
		// The realm must equal this instance's realm exactly, case included.
		if (!getRealm().equals(realm)) {
			return false;
		}

		String nonce = p.get("nonce");
		// A missing nonce makes isValidNonce return false.
		if (!isValidNonce(nonce)) {
			return false;
		}

		String qop = p.get("qop");
		if (!"auth".equalsIgnoreCase(qop)) {
			return false;
		}

		String algorithm = p.get("algorithm");
		if (!"MD5".equalsIgnoreCase(algorithm) && !"MD5-sess".equalsIgnoreCase(algorithm)) {
			return false;
		}

		String uri = p.get("uri");
		if (uri == null) {
			return false;
		}

		String username = p.get("username");
		if (username == null) {
			return false;
		}

		String cnonce = p.get("cnonce");
		if (cnonce == null) {
			return false;
		}

		String nc = p.get("nc");
		if (nc == null) {
			return false;
		}

		String response = p.get("response");
		if (response == null) {
			return false;
		}


		String HA1Hex = getA1HashForUsernameAndRealm(username, realm);
		if (HA1Hex == null) {
			return false;
		}
		HA1Hex = HA1Hex.toLowerCase();
		// With MD5-sess, HA1 becomes MD5(HA1:nonce:cnonce) before it is used.
		if ("MD5-sess".equalsIgnoreCase(algorithm)) {
			MD5 md5 = new MD5();
			md5.init();
			md5.updateASCII(HA1Hex);
			md5.updateASCII(":");
			md5.updateISO88591(nonce); // WARNING: ISO-8859-1 might be incorrect.
			md5.updateASCII(":");
			md5.updateISO88591(cnonce); // WARNING: ISO-8859-1 might be incorrect.
			md5.finish();
			HA1Hex = Misc.hex(md5.digestBits).toLowerCase();
		}


		// HA2 = MD5(method:digestURI)
		MD5 md5 = new MD5();
		md5.init();
		md5.updateISO88591(method); // WARNING: ISO-8859-1 might be incorrect.
		md5.updateASCII(":");
		md5.updateISO88591(uri);
		md5.finish();
		String HA2Hex = Misc.hex(md5.digestBits).toLowerCase();


		// request-digest = MD5(A1:nonce:nc:cnonce:qop:A2)
		md5 = new MD5();
		md5.init();
		md5.updateASCII(HA1Hex);
		md5.updateASCII(":");
		md5.updateISO88591(nonce); // WARNING: ISO-8859-1 might be incorrect.
		md5.updateASCII(":");

		// qop is always "auth" at this point, so this branch is always taken.
		if ((qop != null) && (!"".equals(qop))) {
			md5.updateISO88591(nc); // WARNING: ISO-8859-1 might be incorrect.
			md5.updateASCII(":");
			md5.updateISO88591(cnonce); // WARNING: ISO-8859-1 might be incorrect.
			md5.updateASCII(":");
			md5.updateISO88591(qop); // WARNING: ISO-8859-1 might be incorrect.
			md5.updateASCII(":");
		}

		md5.updateASCII(HA2Hex);
		md5.finish();
		String expectedResponse = Misc.hex(md5.digestBits);
		// Hex case is ignored when comparing with the client's response. A replayed answer (same
		// nonce, cnonce and nc) is refused.
		return expectedResponse.equalsIgnoreCase(response) && usedNonceCounts.add(nonce + ":" + cnonce + ":" + nc);
	}



	/**
	 * Parses comma-separated key=value pairs whose values may be quoted; an unterminated quote
	 * returns null.
	 */
	static HashMap<String, String> extractParams(String line) {
		HashMap<String, String> e = new HashMap<String, String>();

		while (line.length() > 0) {
			String[] a = line.split("=", 2);
			if (a.length < 2) {
				return null;
			}
			String key = a[0];
			// A key without '=' returns null; a value that is empty at the end of the input is
			// stored as an empty string.
			line = a[1];

			String value;

			if ((line.length() > 0) && (line.charAt(0) == '"')) {
				int pos = line.indexOf("\"", 1);
				if (pos < 0) {
					return null;
				}
				value = line.substring(1, pos);
				line = line.substring(pos + 1);
			} else {
				int pos = line.indexOf(",");
				if (pos < 0) {
					value = line;
					line = "";
				} else {
					value = line.substring(0, pos);
					// The comma is left in place for the separator loop below.
					line = line.substring(pos);
				}
			}

			if ((key != null) && (value != null)) {
				e.put(key, value);
			}

			// skip separators and whitespace before the next key
			while (line.length() > 0) {
				if ((line.charAt(0) == ',') || Character.isWhitespace(line.charAt(0))) {
					line = line.substring(1);
				} else {
					break;
				}
			}
		}


		return e;
	}

}

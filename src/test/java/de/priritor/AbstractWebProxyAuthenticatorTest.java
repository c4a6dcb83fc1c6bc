package de.priritor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

public class AbstractWebProxyAuthenticatorTest {

	/** An authenticator knowing user lu with password lp. */
	static AbstractWebProxyAuthenticator authenticator() {
		return new AbstractWebProxyAuthenticator() {
			@Override
			public boolean authenticationRequired(String method, String obj, String client_ip, String via) {
				return true;
			}

			@Override
			protected boolean isValidUsername(String username) {
				return "lu".equals(username);
			}

			@Override
			protected boolean isValidPasswordForUsername(String username, String password) {
				return "lu".equals(username) && "lp".equals(password);
			}

			@Override
			protected String getPasswordForUsername(String username) {
				return "lu".equals(username) ? "lp" : null;
			}
		};
	}

	public static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void nonceOlderThanADayIsReplacedByAValidOne() {
		AbstractWebProxyAuthenticator a = authenticator();
		String stale = Long.toHexString(System.currentTimeMillis() - 2 * 86400000L) + "-00";
		a.permanent_nonce = stale;
		String nonce = a.getNonce();
		assertNotEquals(stale, nonce);
		assertTrue(a.isValidNonce(nonce));
	}

	@Test
	void aDigestAnswerIsTakenOnceAndTheNextCountIsTakenToo() throws Exception {
		AbstractWebProxyAuthenticator a = authenticator();
		String nonce = a.getNonce();
		String ha1 = md5("lu::lp"), ha2 = md5("GET:http://h/");
		String[] auth = new String[3];
		for (int nc = 1; nc <= 2; nc++) {
			String count = "0000000" + nc;
			auth[nc] = "Digest username=\"lu\", realm=\"\", nonce=\"" + nonce + "\", uri=\"http://h/\", algorithm=MD5, response=\""
				+ md5(ha1 + ":" + nonce + ":" + count + ":c0ffee:auth:" + ha2) + "\", qop=auth, nc=" + count + ", cnonce=\"c0ffee\"";
		}
		assertTrue(a.authenticationValid("GET", auth[1]));
		assertFalse(a.authenticationValid("GET", auth[1]));
		assertTrue(a.authenticationValid("GET", auth[2]));
	}
}

package de.priritor;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AbstractWebProxyAuthenticatorTest {

	@Test
	void nonceOlderThanADayIsReplacedByAValidOne() {
		AbstractWebProxyAuthenticator a = new AbstractWebProxyAuthenticator() {
			@Override
			public boolean authenticationRequired(String method, String obj, String client_ip, String via) {
				return true;
			}

			@Override
			protected boolean isValidUsername(String username) {
				return false;
			}

			@Override
			protected boolean isValidPasswordForUsername(String username, String password) {
				return false;
			}

			@Override
			protected String getPasswordForUsername(String username) {
				return null;
			}
		};
		String stale = Long.toHexString(System.currentTimeMillis() - 2 * 86400000L) + "-00";
		a.permanent_nonce = stale;
		String nonce = a.getNonce();
		assertNotEquals(stale, nonce);
		assertTrue(a.isValidNonce(nonce));
	}
}

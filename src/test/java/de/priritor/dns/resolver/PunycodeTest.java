package de.priritor.dns.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PunycodeTest {

	@Test
	void encodesAndDecodesANonAsciiLabel() {
		assertTrue(Punycode.needsEncoding("bücher"));
		assertFalse(Punycode.needsEncoding("buecher"));
		assertEquals("bcher-kva", Punycode.encode("bücher"));
		assertEquals("bücher", Punycode.decode("bcher-kva"));
		// RFC 3492 7.1 (B), Chinese without basic code points
		assertEquals("ihqwcrb4cv8a8dqg056pqjye", Punycode.encode("他们为什么不说中文"));
		assertEquals("他们为什么不说中文", Punycode.decode("ihqwcrb4cv8a8dqg056pqjye"));
	}

	@Test
	void invalidPunycodeStaysAsItCame() {
		assertEquals("xn--abc-!", Punycode.decode("abc-!"));
	}
}

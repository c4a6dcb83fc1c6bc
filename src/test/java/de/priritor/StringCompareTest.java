package de.priritor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringCompareTest {

	@Test
	void serialRecipientsAreCloseDifferentOnesAreNot() {
		assertTrue(StringCompare.distance(new ArrayList<String>(List.of("a1@x.com", "a2@x.com", "a3@x.com"))) <= 1.0);
		assertTrue(StringCompare.distance(new ArrayList<String>(List.of("alice@x.com", "bob@y.org", "carol@z.net"))) > 1.0);
	}
}

package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MiscTest {

	@Test
	void arraycompareComparesTheGivenRangesInBothModes() {
		byte[] a = { 9, 1, 2, 3 };
		byte[] b = { 1, 2, 3 };
		byte[] c = { 1, 2, 4 };
		assertTrue(Misc.arraycompare(a, 1, b, 0, 3, true));
		assertTrue(Misc.arraycompare(a, 1, b, 0, 3, false));
		assertFalse(Misc.arraycompare(a, 1, c, 0, 3, true));
		assertFalse(Misc.arraycompare(a, 1, c, 0, 3, false));
	}

	@Test
	void numberformatterScalesOnlyWhatDoesNotFit() {
		assertEquals("   3000", Misc.numberformatter(3000, 7));
		assertEquals(" 117M", Misc.numberformatter(123456789L, 5));
		// the policer's rate display: at least k, inset between number and unit
		assertEquals("  2.0 k", Misc.numberformatter(2048, 7, "k", 1024, " "));
	}
}

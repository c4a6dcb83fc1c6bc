package de.priritor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.priritor.utils.Charsets;

import org.junit.jupiter.api.Test;

class MyBase64Test {

	@Test
	void givesTheRfc4648Results() {
		assertEquals("Zm8=", MyBase64.byteArrayToBase64("fo".getBytes(Charsets.US_ASCII)));
		assertEquals("Zm9vYmFy", MyBase64.byteArrayToBase64("foobar".getBytes(Charsets.US_ASCII)));
		assertArrayEquals("fo".getBytes(Charsets.US_ASCII), MyBase64.base64ToByteArray("Zm8="));
	}

	@Test
	void decodingSkipsTheTildesAroundConfigValues() {
		assertArrayEquals("foobar".getBytes(Charsets.US_ASCII), MyBase64.base64ToByteArray("~Zm9vYmFy~"));
	}

	@Test
	void malformedInputThrowsIllegalArgument() {
		assertThrows(IllegalArgumentException.class, () -> MyBase64.base64ToByteArray("Zm9vY"));
	}
}

package de.priritor.ems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TMessageTest {

	@Test
	void messageKeepsItsLastEmptyArgumentOverTheWire() {
		TMessage sent = new TMessage("%s logged in%s", new Object[] { "u1", "" }, TMessage.LEVEL_NOTICE);

		TMessage got = new TMessage(sent.getFrame());

		assertEquals("%s logged in%s", got.getMessage());
		assertArrayEquals(new Object[] { "u1", "" }, got.getArgs());
	}
}

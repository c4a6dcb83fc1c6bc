package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CommandLineTest {

	@Test
	void emptyValueWordIsTakenAsTheValue() {
		CommandLine cl = new CommandLine(new String[] { "--configfile", "", "--nogui" });
		cl.add(new CommandLineArg("configfile", "configfile", 0, String.class));
		cl.add(new CommandLineArg("nogui", "nogui", 0, Boolean.class, Boolean.FALSE));
		assertFalse(cl.parse());
		assertEquals("", cl.getArgs().get("configfile"));
		assertEquals(Boolean.TRUE, cl.getArgs().get("nogui"));
	}

	@Test
	void shortFlagLeavesAFollowingFlagAlone() {
		CommandLine cl = new CommandLine(new String[] { "-s", "--nogui" });
		cl.add(new CommandLineArg("start", "start", 's', Boolean.class, Boolean.FALSE));
		cl.add(new CommandLineArg("nogui", "nogui", 0, Boolean.class, Boolean.FALSE));
		assertFalse(cl.parse(), cl.getProblem());
		assertEquals(Boolean.TRUE, cl.getArgs().get("start"));
		assertEquals(Boolean.TRUE, cl.getArgs().get("nogui"));
	}
}

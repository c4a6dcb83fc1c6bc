package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogTest {

	@Test
	void aFacilityWithItsOwnMinimumGetsNothingBelowIt() {
		List<Integer> got = new ArrayList<Integer>();
		LogFacility warnOnly = new LogFacility() {
			@Override
			public int getMinLevel() {
				return Log.LEVEL_WARN;
			}

			@Override
			public void log(int level, String message) {
				got.add(level);
			}
		};
		int global = Log.getLog().minlevel;
		Log.getLog().setMinLevel(Log.LEVEL_DEBUG);
		Log.getLog().add(warnOnly);
		try {
			Log.getLog().log(Log.LEVEL_DEBUG, "debug");
			Log.getLog().log(Log.LEVEL_ERROR, "error");
		} finally {
			Log.getLog().remove(warnOnly);
			Log.getLog().setMinLevel(global);
		}
		assertEquals(List.of(Log.LEVEL_ERROR), got);
	}
}

package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExcludeTest {

	@Test
	void routesCoverEverythingButTheExcludedNets() {
		ArrayList<Exclude> excludes = new ArrayList<Exclude>();
		excludes.add(new Exclude("10.0.0.0", 8));
		excludes.add(new Exclude("192.168.1.5"));
		List<long[]> routes = Exclude.print_routes(excludes);
		long covered = 0;
		long next = 0;
		for (long[] r : routes) {
			long size = (~r[1] & 0xffffffffL) + 1;
			assertEquals(r[0], r[0] & r[1]);
			assertTrue(r[0] >= next); // ascending, no overlap
			next = r[0] + size;
			assertTrue(next <= 0x0a000000L || r[0] >= 0x0b000000L); // outside 10/8
			assertTrue(next <= 0xc0a80105L || r[0] > 0xc0a80105L); // outside the host
			covered += size;
		}
		assertEquals(0x100000000L - 0x1000000L - 1, covered);
	}
}

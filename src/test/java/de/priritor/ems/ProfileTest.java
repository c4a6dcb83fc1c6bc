package de.priritor.ems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfileTest {

	@Test
	void profileReadFromItsWireFormGivesItsLimitsAndAcl() {
		Profile p = new Profile();
		p.parseLine("streams 12", "test.profile");
		p.parseLine("streams_pending 4", "test.profile");
		p.parseLine("bw_uplink 64000", "test.profile");
		p.parseLine("acl_dst permit 10.0.0.0/255.0.0.0 80", "test.profile");
		p.parseLine("acl_dst deny ANY", "test.profile");

		Profile q = Profile.unpack(p.packUp());

		assertEquals(12, q.streams);
		assertEquals(4, q.streams_pending);
		assertEquals(64000, q.bw_uplink);
		assertEquals(2, q.dst_acl.length);
		assertTrue(q.permit_openRemote("10.9.9.9", 80));
		assertFalse(q.permit_openRemote("10.9.9.9", 81));
	}

	@Test
	void uplinkAfterALongIdleNeedsNoSleep() {
		Profile p = new Profile();
		p.actual_bw_uplink = 64000;
		// 64 kbit/s, last frame some 18.6 hours ago.
		p.UP_policerLastRun = System.currentTimeMillis() - 67000000L;

		assertEquals(0, p.policeFrameUplink(null, 100));
	}
}

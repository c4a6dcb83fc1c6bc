package de.priritor.ems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ACLTest {

	static ACL[] rules() {
		ACL hidden = new ACL(false, "10.1.0.0", "255.255.0.0", 0, 65535, null);
		hidden.setHide(true);
		return new ACL[] {
			hidden,
			new ACL(true, "10.0.0.0", "255.0.0.0", 80, 80, null),
			new ACL(true, "0.0.0.0", "0.0.0.0", 443, 443, "httpproxy"),
		};
	}

	@Test
	void firstMatchingRuleDecidesAndNoMatchDenies() {
		ACL[] acl = rules();
		assertTrue(ACL.test(acl, "10.2.3.4", 80));
		assertFalse(ACL.test(acl, "10.1.3.4", 80), "the deny before the permit wins");
		assertFalse(ACL.test(acl, "10.2.3.4", 81));
		assertEquals("httpproxy", ACL.testProto(acl, "192.0.2.1", 443));
		assertEquals("deny", ACL.testProto(null, "10.2.3.4", 80));
	}

	@Test
	void rulesSurvivePackUpAndUnpack() {
		ACL[] back = ACL.unpack(ACL.packUp(rules()));

		assertEquals(3, back.length);
		assertEquals("hidden", back[0].dump_addrmask());
		assertFalse(ACL.test(back, "10.1.3.4", 80));
		assertEquals("permit", ACL.testProto(back, "10.2.3.4", 80));
		assertEquals("permit 10.0.0.0/255.0.0.0 80", back[1].dump());
		assertEquals("httpproxy", ACL.testProto(back, "192.0.2.1", 443));
	}
}

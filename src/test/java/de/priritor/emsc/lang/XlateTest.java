package de.priritor.emsc.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class XlateTest {

	@Test
	void englishTextsComeFromTheBundle() {
		// as Main.fixup_xl does for an English user
		Xlate.setCurrent(Xlate.getInstance("en_US"));

		assertEquals("Configure", Xlate.get("Configure"));
		// formatted with the bundle's own locale, as VoucherPanelTableModel shows a date
		assertEquals("Jan 2, 2020", Xlate.get("VPTM_VALIDUNTIL", new GregorianCalendar(2020, 0, 2).getTime()));
	}

	@Test
	void unknownConditionIsLeftAsIs() {
		Xlate xl = Xlate.getInstance("en_US");
		assertEquals("a {Foo} b",
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> xl.applyConditions("a {Foo} b")));
	}

	@Test
	void conditionAfterALineBreakIsResolved() {
		Xlate xl = Xlate.getInstance("en_US");
		assertEquals("line\nno", xl.applyConditions("line\n{Android|yes|no}"));
	}
}

package de.priritor.emsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

/**
 * Settings input checked and stored without a display: a port field and the OpenVPN excludes.
 */
class SettingsInputTest
{
	@BeforeEach
	void english()
	{
		Xlate.setCurrent(Xlate.getInstance("en_US"));
	}

	@Test
	void aPortTooLongForAnIntIsReportedOutOfBounds()
	{
		InputValidatorText iv = new InputValidatorText(true, true, true, true, 1, 65535);
		assertNotNull(iv.validate("99999999999"));
	}

	@Test
	void aSingleAddressExcludeIsKeptAsItIsStored()
	{
		Config c = new Config();
		c.add(Config.OPENVPN_EXCLUDE, "10.1.2.3");
		ExcludesTableModel tm = new ExcludesTableModel(null);
		tm.updateFromConfig(c);
		assertFalse(tm.updateConfig());
		assertEquals(Arrays.asList("10.1.2.3"), c.get(Config.OPENVPN_EXCLUDE));
	}
}

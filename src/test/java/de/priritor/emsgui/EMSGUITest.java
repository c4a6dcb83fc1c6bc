package de.priritor.emsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EmsOptions;
import de.priritor.emsc.lang.Xlate;

/** Needs a display (e.g. Xvfb with DISPLAY set); skipped otherwise. */
class EMSGUITest
{
	static List<String> titles(JTabbedPane tp)
	{
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < tp.getTabCount(); i++) {
			t.add(tp.getTitleAt(i));
		}
		return t;
	}

	@Test
	void mainWindowShowsItsTabsAndSettingsWindowItsPanes() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display");
		int rcport;
		try (ServerSocket s = new ServerSocket(0)) {
			rcport = s.getLocalPort();
		}
		// a complete config, as Main reads it, so no setup wizard opens
		Config config = new Config();
		Config.readConfig(new ByteArrayInputStream(("locale en_US\nrcport " + rcport + "\nusername someone\n"
				+ "password secret\nprotocol http\ntunnelhost 127.0.0.1\ntunnelport 1\n").getBytes()), config);
		Xlate.setCurrent(Xlate.getInstance("en_US"));
		EmsGuiOptions options = EmsGuiOptions.create();
		options.setNoTray(true);
		EMS ems = new EMS(config, EmsOptions.create());
		ems.init();
		final EMSGUI gui = new EMSGUI(options, ems);
		ems.setFrontEnd(gui);
		try {
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(gui.window.isShowing());
				assertTrue(titles(gui.tp).containsAll(Arrays.asList(Xlate.get("Status"), Xlate.get("Streams"),
						Xlate.get("AccountProfile"), Xlate.get("Ports"), Xlate.get("Messages"),
						Xlate.get("Vouchers"), Xlate.get("About"))), titles(gui.tp).toString());
				gui.sp.configure(false);
			});
			final ConfWindow cw = gui.sp.confwindow;
			assertNotNull(cw);
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(Arrays.asList(Xlate.get("CW_Account"), Xlate.get("CW_Proxy"),
						Xlate.get("CW_ServerSelection"), Xlate.get("CW_OpenVPN"), Xlate.get("CW_POSTSettings"),
						Xlate.get("CW_GETSettings")), titles(cw.tp));
			});
			for (int i = 0; i < cw.tp.getTabCount(); i++) {
				final int n = i;
				SwingUtilities.invokeAndWait(() -> cw.tp.setSelectedIndex(n));
				SwingUtilities.invokeAndWait(() -> assertTrue(cw.tp.getComponentAt(n).isShowing(), cw.tp.getTitleAt(n)));
			}
			SwingUtilities.invokeAndWait(() -> cw.cancel());
		} finally {
			SwingUtilities.invokeAndWait(() -> gui.window.dispose());
		}
	}
}

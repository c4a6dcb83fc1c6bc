package de.priritor.emsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EchoSocket;
import de.priritor.emsc.EmsOptions;
import de.priritor.emsc.Main;
import de.priritor.emsc.SearchServersParallel;
import de.priritor.emsc.Server;
import de.priritor.emsc.lang.Xlate;
import de.priritor.standin.DnsFront;
import de.priritor.standin.EchoFront;
import de.priritor.standin.StandIn;

/**
 * The jobs of the Ports tab, the settings window and the configuration wizard, run as a user runs
 * them, against the server stand-in (user u1, password p1) on this machine. Needs a display (e.g.
 * Xvfb with DISPLAY set); skipped otherwise.
 */
@Timeout(90)
class GuiSettingsJobsTest
{
	StandIn standIn;
	ServerSocket echo;
	EMS ems;
	EMSGUI gui;
	Runnable savedTask;
	final AtomicInteger saves = new AtomicInteger();

	@BeforeEach
	void startStandIn() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display");
		standIn = StandIn.start("u1", "p1", 0, new int[0], 5000);
		savedTask = Main.saveConfigTask;
		Main.saveConfigTask = () -> saves.incrementAndGet();
	}

	@AfterEach
	void stop() throws Exception
	{
		if (gui != null) {
			if (ems.c != null)
				SwingUtilities.invokeAndWait(() -> gui.stopConnection("test done"));
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
		}
		if (echo != null)
			echo.close();
		if (standIn != null)
			standIn.stop();
		if (savedTask != null)
			Main.saveConfigTask = savedTask;
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The window as Main joins it to the engine, for a config naming the stand-in. */
	void open(String... lines) throws Exception
	{
		StringBuilder text = new StringBuilder("locale en_US\nrcport " + freePort() + "\ntunnelhost 127.0.0.1\ntunnelport "
				+ standIn.getPort() + "\nprotocol http\nusername u1\npassword p1\nrekey false\nredirect_dns false\n"
				+ "socks " + freePort() + "\nproxy " + freePort() + "\n");
		for (String l : lines)
			text.append(l).append('\n');
		Config config = new Config();
		Config.readConfig(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), config);
		Xlate.setCurrent(Xlate.getInstance("en_US"));
		EmsGuiOptions options = EmsGuiOptions.create();
		options.setNoTray(true);
		ems = new EMS(config, EmsOptions.create());
		Log.getLog(); // as Main does before the window
		ems.init();
		gui = new EMSGUI(options, ems);
		ems.setFrontEnd(gui);
	}

	static void await(String what, BooleanSupplier cond) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting: " + what);
			Thread.sleep(100);
		}
	}

	/** An echo service on this machine, the target of a port forward. */
	int startEcho() throws IOException
	{
		echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket c = echo.accept()) {
					c.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException ex) {
					if (echo.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return echo.getLocalPort();
	}

	static String echoed(int port, String text) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
			s.getOutputStream().flush();
			return new String(s.getInputStream().readNBytes(text.length()), StandardCharsets.US_ASCII);
		}
	}

	/** The validator's error popup, if one shows; it is closed. */
	static boolean closeErrorPopup() throws Exception
	{
		final boolean[] found = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && Xlate.get("IV_WRONG_INPUT").equals(((JDialog) w).getTitle())) {
					found[0] = true;
					w.dispose();
				}
			}
		});
		return found[0];
	}

	void connect() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("connected", () -> ems.connectionState() == 2);
	}

	@Test
	void portsTabEditorsSaveEntriesTheEngineOpensThemAndInvalidPortsAreRefused() throws Exception
	{
		open();
		connect();
		final PortsPanel pop = gui.pop;
		final int echoPort = startEcho();
		final int lp = freePort();
		SwingUtilities.invokeAndWait(() -> pop.pf_add.doClick());
		final ConfEditPortForward epf = pop.epf;
		SwingUtilities.invokeAndWait(() -> {
			epf.tf_lp.setText("" + lp);
			epf.tf_rh.setText("127.0.0.1");
			epf.tf_rp.setText("" + echoPort);
			epf.accept.doClick();
		});
		assertEquals("127.0.0.1", ems.newConfig.get(Config.PORTFORWARD).get(0).remotehost);
		assertEquals(lp, ems.newConfig.get(Config.PORTFORWARD).get(0).localport);
		assertTrue(saves.get() > 0);
		assertEquals("through", echoed(lp, "through"));

		// a non-numeric local port is refused; nothing is added
		SwingUtilities.invokeAndWait(() -> pop.pf_add.doClick());
		final ConfEditPortForward bad = pop.epf;
		SwingUtilities.invokeAndWait(() -> bad.tf_lp.setText("12x"));
		SwingUtilities.invokeLater(() -> bad.accept.doClick());
		await("error popup", () -> {
			try {
				return closeErrorPopup();
			} catch (Exception e) {
				return false;
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(bad.accepted);
			assertTrue(bad.isDisplayable());
			bad.cancel.doClick();
		});
		assertEquals(1, ems.newConfig.get(Config.PORTFORWARD).size());

		// a SIP forward and a port accept are saved to the config
		final int sp = freePort();
		SwingUtilities.invokeAndWait(() -> pop.sf_add.doClick());
		SwingUtilities.invokeAndWait(() -> {
			pop.esf.tf_lp.setText("" + sp);
			pop.esf.tf_rh.setText("127.0.0.1");
			pop.esf.tf_rp.setText("5060");
			pop.esf.accept.doClick();
		});
		assertEquals(sp, ems.newConfig.get(Config.SIPFORWARD).get(0).localport);
		SwingUtilities.invokeAndWait(() -> pop.pa_add.doClick());
		SwingUtilities.invokeAndWait(() -> {
			pop.epa.tf_rp.setText("8182");
			pop.epa.tf_lh.setText("127.0.0.1");
			pop.epa.tf_lp.setText("" + echoPort);
			pop.epa.accept.doClick();
		});
		assertEquals(8182, ems.newConfig.get(Config.PORTACCEPT).get(0).remoteport);

		// removing the forward closes its port
		SwingUtilities.invokeAndWait(() -> {
			pop.pf_t.setRowSelectionInterval(0, 0);
			pop.pf_remove.doClick();
		});
		assertTrue(ems.newConfig.get(Config.PORTFORWARD).isEmpty());
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", lp).close());

		// the web proxy field: unticked, the port is closed and the value gone; ticked, opened again
		final int wp = ems.newConfig.get(Config.PROXY);
		new Socket("127.0.0.1", wp).close();
		SwingUtilities.invokeAndWait(() -> pop.cetf_proxy.getJCheckBox().doClick());
		assertNull(ems.newConfig.get(Config.PROXY));
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", wp).close());
		SwingUtilities.invokeAndWait(() -> pop.cetf_proxy.getJCheckBox().doClick());
		assertEquals(wp, ems.newConfig.get(Config.PROXY).intValue());
		new Socket("127.0.0.1", wp).close();
	}

	@Test
	void settingsWindowShowsTheConfigAndItsPanesSaveWhatIsChanged() throws Exception
	{
		open("proxyhost upstream.test", "proxyport 3128", "get_min_holdoff 7", "dont_show_popups true");
		ems.newConfig.get(Config.HEADER).put("X-One", "1");
		SwingUtilities.invokeAndWait(() -> gui.sp.configure(false));
		final ConfWindow cw = gui.sp.confwindow;
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("u1", cw.ca.ctf_un.getText());
			assertEquals("upstream.test", cw.cp.ctf_ph.getText());
			assertEquals("3128", cw.cp.ctf_pp.getText());
			assertEquals("X-One: 1", cw.cp.ctf_hdr.getText());
			assertEquals("7", cw.cgs.fields.get(0).ctf.getText());
			cw.ca.ctf_un.setText("u2");
			cw.ca.cc_lang.setSelectedIndex(cw.ca.cc_lang.getSelectedIndex() == 0 ? 1 : 0);
			cw.cp.ctf_ph.setText("other.test");
			cw.cp.ctf_hdr.setText("X-One: 1\nX-Two: 2");
			cw.css.csps.get(0).setValue(cw.css.csps.get(0).getValue() == 0 ? 10 : 0);
			cw.cgs.fields.get(0).ctf.setText("9");
			cw.cps.fields.get(0).ctf.setText("11");
			cw.covpn.ex_add.doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			cw.covpn.eex.tf_ip.setText("10.1.2.3");
			cw.covpn.eex.accept.doClick();
			cw.localAuthButton.doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			cw.localauth.cb_localhost_too.doClick();
			cw.localauth.dispose();
		});
		await("local authentication saved", () -> ems.newConfig.get(Config.LOCALAUTH_LOCAL) != null && cw.localauth == null);
		assertTrue(ems.newConfig.get(Config.LOCALAUTH_LOCAL));
		assertTrue(ems.newConfig.get(Config.OPENVPN_EXCLUDE).toString().contains("10.1.2.3"));
		int before = saves.get();
		final String lang = cw.ca.cc_lang.shortnames[(Integer) cw.ca.cc_lang.getSelectedItem()];
		final int crit = cw.css.csps.get(0).getValue();
		SwingUtilities.invokeAndWait(() -> cw.saveAndExitButton.doClick());
		assertTrue(saves.get() > before);
		assertFalse(cw.isDisplayable());
		assertEquals("u2", ems.newConfig.get(Config.USERNAME));
		assertEquals(lang, ems.newConfig.get(Config.LOCALE));
		assertEquals("other.test", ems.newConfig.get(Config.PROXYHOST));
		assertEquals("2", ems.newConfig.get(Config.HEADER).get("X-Two"));
		assertEquals(crit, ems.newConfig.get(Config.SERVER_CRITERION).iterator().next().value);
		assertEquals(9, ems.newConfig.get(Config.GET_MIN_HOLDOFF).intValue());
		assertEquals(11, ems.newConfig.get(Config.POST_MIN_HOLDOFF).intValue());
	}

	/**
	 * The server search probes the http port the code names (80), so the stand-in has to listen
	 * there; skipped where that port can't be had.
	 */
	@Test
	void wizardRunsToTheEndAndTheChosenFoundServerIsWrittenToTheConfig() throws Exception
	{
		StandIn on80;
		try {
			on80 = StandIn.start("u1", "p1", 80, new int[0], 5000);
		} catch (IOException e) {
			on80 = null;
		}
		assumeTrue(on80 != null, "port 80 not free");
		try {
			open();
			ems.newConfig.set(Config.TUNNELPORT, 1);
			SwingUtilities.invokeAndWait(() -> gui.sp.configure(true));
			final ConfWindow cw = gui.sp.confwindow;
			final Wizard wz = cw.wizard;
			stepTo(wz, Wizard.STAGE_FINDSERVER);
			await("servers found", () -> wz.sl_t != null);
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(wz.sltm.getRowCount() > 0);
				wz.sl_t.setRowSelectionInterval(0, 0);
				wz.servsel_setButtons();
			});
			assertEquals("http", ems.newConfig.get(Config.PROTOCOL));
			assertEquals(80, ems.newConfig.get(Config.TUNNELPORT).intValue());
			assertTrue(ems.newConfig.get(Config.TUNNELHOST).contains("127.0.0.1"), ems.newConfig.get(Config.TUNNELHOST));
			stepTo(wz, Wizard.STAGE_FINISH);
			SwingUtilities.invokeAndWait(() -> wz.saveAndExit()); // its "Save and exit" button
			assertFalse(wz.isDisplayable());
			assertNull(cw.wizard);
		} finally {
			on80.stop();
		}
	}

	/**
	 * The search with DNS (and FTP) selected finds the stand-in's DNS server for the configured
	 * dns_domain on the port the code names (53), so it has to listen there; skipped where that
	 * port can't be had.
	 */
	@Test
	void wizardSearchFindsTheServerOverDnsAndChoosingItWritesProtocolDns() throws Exception
	{
		DnsFront dns;
		try {
			dns = DnsFront.start(standIn, 53, "t.test");
		} catch (IOException e) {
			dns = null;
		}
		assumeTrue(dns != null, "port 53 not free");
		try {
			open("dns_domain t.test");
			final Wizard wz = wizardAt(Wizard.STAGE_SELECT_PROTOCOLS);
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < wz.protocols.length; i++)
					if (wz.proto[i] != null) // ECHO is not offered here
						wz.proto[i].setSelected("DNS".equals(wz.protocols[i]) || "FTP".equals(wz.protocols[i]));
			});
			stepTo(wz, Wizard.STAGE_FINDSERVER);
			chooseFirstServer(wz, 9);
			assertEquals("dns", ems.newConfig.get(Config.PROTOCOL));
			assertEquals(53, ems.newConfig.get(Config.TUNNELPORT).intValue());
			assertEquals("127.0.0.1", ems.newConfig.get(Config.TUNNELHOST));
		} finally {
			dns.stop();
		}
	}

	/**
	 * The wizard offers ECHO only when the native library (EMSLIB) is loaded, which this repo
	 * doesn't hold: the search runs as the wizard joins it, with ECHO (and FTP) selected, the native
	 * part's stand-in carrying the echo payloads to the stand-in's echo port, and the wizard shows
	 * its results and writes the chosen server.
	 */
	@Test
	void searchWithEchoFindsTheServerOverEchoAndChoosingItWritesProtocolEcho() throws Exception
	{
		EchoFront front = new EchoFront(standIn, 0);
		front.start();
		System.setProperty(EchoSocket.PROPERTY, "de.priritor.standin.EchoSocketStandIn");
		System.setProperty("standin.echo.port", "" + front.getPort());
		try {
			open();
			final Wizard wz = wizardAt(Wizard.STAGE_SELECT_PROTOCOLS);
			final Server[] found = new SearchServersParallel(ems, wz.config, wz, new String[] { "ECHO", "FTP" }, false).getResults();
			SwingUtilities.invokeAndWait(() -> wz.servers = found);
			stepTo(wz, Wizard.STAGE_FINDSERVER);
			chooseFirstServer(wz, 10);
			assertEquals("echo", ems.newConfig.get(Config.PROTOCOL));
			assertEquals("127.0.0.1", ems.newConfig.get(Config.TUNNELHOST));
		} finally {
			System.clearProperty(EchoSocket.PROPERTY);
			System.clearProperty("standin.echo.port");
			front.stop();
		}
	}

	/** The configuration wizard opened from the status panel, shown at stage. */
	Wizard wizardAt(int stage) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> gui.sp.configure(true));
		Wizard wz = gui.sp.confwindow.wizard;
		stepTo(wz, stage);
		return wz;
	}

	/** Clicks the wizard's Next until it shows stage. */
	static void stepTo(Wizard wz, int stage) throws Exception
	{
		while (true) {
			final int[] st = new int[1];
			SwingUtilities.invokeAndWait(() -> st[0] = wz.stage);
			System.out.println("wizard stage " + st[0]);
			if (st[0] == stage)
				return;
			SwingUtilities.invokeAndWait(() -> wz.b_next.doClick());
		}
	}

	/**
	 * Waits for the wizard's table of found servers; its first server works over the protocol of
	 * column col and not over ftp (column 7: port 21 is not served here); chooses it.
	 */
	static void chooseFirstServer(Wizard wz, int col) throws Exception
	{
		await("servers found", () -> wz.sl_t != null);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(Xlate.get("yes"), wz.sltm.getValueAt(0, col));
			assertEquals(Xlate.get("no"), wz.sltm.getValueAt(0, 7));
			wz.sl_t.setRowSelectionInterval(0, 0);
			wz.servsel_setButtons();
		});
	}
}

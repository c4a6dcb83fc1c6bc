package de.priritor.emsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EmsOptions;
import de.priritor.emsc.lang.Xlate;
import de.priritor.standin.StandIn;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of the main window, run as a user runs them, against the server stand-in (user u1,
 * password p1) on this machine. Needs a display (e.g. Xvfb with DISPLAY set); skipped otherwise.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GuiJobsTest
{
	StandIn standIn;
	EMS ems;
	EMSGUI gui;

	@BeforeEach
	void startStandIn() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display");
		standIn = StandIn.start("u1", "p1", 0, new int[0], 5000);
	}

	@AfterEach
	void stop() throws Exception
	{
		if (gui != null) {
			if (ems.c != null)
				SwingUtilities.invokeAndWait(() -> gui.stopConnection("test done"));
			SwingUtilities.invokeAndWait(() -> gui.window.dispose());
		}
		if (standIn != null)
			standIn.stop();
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The window as Main joins it to the engine, for a config naming the stand-in. */
	void open(String password) throws Exception
	{
		String text = "locale en_US\nrcport " + freePort() + "\ntunnelhost 127.0.0.1\ntunnelport " + standIn.getPort()
				+ "\nprotocol http\nusername u1\npassword " + password + "\nrekey false\nredirect_dns false\n"
				+ "socks " + freePort() + "\nproxy " + freePort() + "\nwebproxy " + freePort() + "\n";
		Config config = new Config();
		Config.readConfig(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), config);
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

	@Test
	void statusTabConnectButtonStartsAndStopsTheConnection() throws Exception
	{
		open("p1");
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("connected", () -> ems.connectionState() == 2);
		await("server shown", () -> {
			gui.sp.tableModel.update();
			return "127.0.0.1".equals(gui.sp.tableModel.getValueAt(1, 1));
		});
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(gui.sp.ii_go, gui.sp.indicator.getIcon());
			assertEquals(Xlate.get("StopConnection"), gui.sp.b_start.getText());
		});
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("stopped", () -> ems.connectionState() == 0);
		SwingUtilities.invokeAndWait(() -> {
			assertNull(ems.c);
			assertEquals(gui.sp.ii_nogo, gui.sp.indicator.getIcon());
			assertEquals(Xlate.get("StartConnection"), gui.sp.b_start.getText());
		});
	}

	/** The notification line shows the text now or has it queued. */
	boolean notified(String text)
	{
		ScolllingNotifications sn = gui.sp.scrollbar;
		synchronized (sn) {
			return text.equals(sn.cm) || sn.mq.contains(text);
		}
	}

	@Test
	void statusTabShowsTheFailureOfAWrongPassword() throws Exception
	{
		open("wrong");
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		String shown = Xlate.get("ConnTermServerSays", Xlate.get("MSG_AUTH_BAD"));
		await("failure shown", () -> notified(shown));
		await("stopped", () -> ems.connectionState() == 0);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(gui.sp.ii_nogo, gui.sp.indicator.getIcon());
			assertEquals(Xlate.get("StartConnection"), gui.sp.b_start.getText());
		});
	}

	@Test
	void streamsProfileBandwidthAndMessagesFollowADownload() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// a download that runs until the test has seen it
		web.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			try {
				while (!done.await(200, TimeUnit.MILLISECONDS)) {
					os.write(new byte[32768]);
					os.flush();
				}
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		web.start();
		int wp = web.getAddress().getPort();
		try {
			open("p1");
			SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
			await("connected", () -> ems.connectionState() == 2);
			try (Socket s = new Socket("127.0.0.1", ems.newConfig.get(Config.PROXY))) {
				s.getOutputStream().write(("GET http://127.0.0.1:" + wp + "/ HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				InputStream is = s.getInputStream();
				assertTrue(is.readNBytes(10000).length == 10000);
				await("stream listed", () -> {
					for (int r = 0; r < gui.stp.sptm.getRowCount(); r++) {
						Object rb = gui.stp.sptm.getValueAt(r, 7);
						if (Xlate.get("STREAM_STATE_OPEN").equals(gui.stp.sptm.getValueAt(r, 5)) && rb != null
								&& ((Long) rb) > 0)
							return true;
					}
					return false;
				});
				BandwidthMonitor bm = gui.sp.bd.bm;
				await("traffic graphed", () -> {
					synchronized (bm.samples) {
						for (int i = 0; i < bm.count; i++)
							if (bm.samples[i] > 0)
								return true;
					}
					return false;
				});
				done.countDown();
			}
			await("profile shown", () -> "FreeFreedom".equals(gui.pp.pptm.getValueAt(0, 1)));
			assertEquals(2, gui.pp.artm.getRowCount());
			assertTrue(String.valueOf(gui.pp.artm.getValueAt(0, 1)).contains("127.0.0.0"));
			await("server's message in the log", () -> {
				synchronized (gui.mp.messages) {
					for (MessagesPanel.LogEntry le : gui.mp.messages)
						if (le.message != null && le.message.startsWith("Received server identity"))
							return true;
				}
				return false;
			});
		} finally {
			done.countDown();
			web.stop(0);
		}
	}

	@Test
	void voucherAndTestDriveGoThroughTheEngineAndStayUnpaid() throws Exception
	{
		open("p1");
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("connected", () -> ems.connectionState() == 2);
		SwingUtilities.invokeAndWait(() -> {
			gui.vp.vc.setText("abc123");
			gui.vp.b_send.doClick();
		});
		String refused = Xlate.get("VP_S_NO_SUCH_VOUCHER", "ABC123");
		await("voucher refused", () -> refused.equals(gui.vp.status.getText()));
		// a code added to the list is shown (autofit off the event thread once deadlocked the window)
		SwingUtilities.invokeAndWait(() -> {
			gui.vp.voc.setText("abcde12345");
			gui.vp.b_add.doClick();
		});
		await("voucher listed", () -> gui.vp.vptm.getRowCount() == 1 && "ABCDE12345".equals(gui.vp.vptm.getValueAt(0, 0)));
		SwingUtilities.invokeAndWait(() -> gui.vp.table.getPreferredSize());
		await("test drive offered", () -> gui.pp.b_tbyb.isEnabled());
		SwingUtilities.invokeAndWait(() -> gui.pp.b_tbyb.doClick());
		TryBeforeYouBuy tbyb = gui.pp.w_tbyb;
		SwingUtilities.invokeAndWait(() -> tbyb.b_action.doClick());
		await("test drive refused", () -> Xlate.get("TBYB_REFUSED").equals(tbyb.status.getText()));
		// the unpaid package stays as it was
		assertEquals("FreeFreedom", ems.c.getProfile().name);
		SwingUtilities.invokeAndWait(() -> tbyb.exit());
	}

	/** Types the number that the typing test's window shows (right) or another one, and presses its OK button. */
	static void answer(TuringTest tt, boolean right) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : tt.getContentPane().getComponents())
				if (c instanceof JLabel) {
					Matcher m = Pattern.compile("\\d{5}").matcher(((JLabel) c).getText());
					assertTrue(m.find());
					tt.jtfv_num.setText(right ? m.group() : m.group() + "1");
				}
			for (Component c : tt.bbox.getComponents())
				if (Xlate.get("OK").equals(((JButton) c).getText()))
					((JButton) c).doClick();
		});
	}

	@Test
	void aNaggedConnectStartsOnlyAfterTheTuringTest() throws Exception
	{
		open("p1");
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("connected", () -> ems.connectionState() == 2 && gui.profile != null);
		// the unpaid package has an auto-disconnect (the stand-in's default) and is nagged after a disconnect
		assertEquals(Xlate.get("PPTM_MINUTES", 60), gui.pp.pptm.getValueAt(10, 1));
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("stopped", () -> ems.connectionState() == 0);
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		TuringTest tt = gui.tt;
		assertTrue(tt != null && tt.isShowing());
		assertNull(ems.c);
		SwingUtilities.invokeAndWait(() -> assertTrue(!gui.sp.b_start.isEnabled()));
		answer(tt, false);
		assertNull(gui.tt);
		assertNull(ems.c);
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		answer(gui.tt, true);
		await("connected after the test", () -> ems.connectionState() == 2);
	}

	@Test
	void theServersVersionAnswerIsReportedAndRemoteControlShowsTheWindow() throws Exception
	{
		open("p1");
		SwingUtilities.invokeAndWait(() -> gui.sp.b_start.doClick());
		await("connected", () -> ems.connectionState() == 2);
		// the stand-in names this client's version as the current one: nothing to report
		Thread.sleep(500);
		assertTrue(!notified(Xlate.get("NotLatestVersionLong", EMS.getClientVersion())));
		// a list without this client's version reports its first entry
		ems.receivedClientVersionsMessage("9.9, 9.8".getBytes(StandardCharsets.UTF_8));
		assertTrue(notified(Xlate.get("NotLatestVersionLong", "9.9")));
		SwingUtilities.invokeAndWait(() -> gui.window.setVisible(false));
		assertEquals("OK", RemoteControl.sendCommand(ems.newConfig, "window show"));
		SwingUtilities.invokeAndWait(() -> assertTrue(gui.window.isVisible()));
	}
}

/*
 * Runs the Swing desktop front end for an EMS client. It builds a fixed-size tabbed main window
 * and an optional system tray icon with its own popup menu, and it receives the engine's callbacks
 * (connection state, profiles, server messages, failures), passing them on to the panels, to
 * scrolling messages and to non-modal popup dialogs. Starting a connection is gated: once pester()
 * has set a deadline, any start before that deadline runs a TuringTest instead, and ems.start()
 * runs only from the success callback. After each start, a self-rescheduling timer enqueues
 * encouragement messages chosen from the current profile. The constructor's order matters:
 * look-and-feel, scaler, size, fonts, tray, window, remote control, then the optional connection.
 */
package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.EMS_Frontend;
import de.priritor.emsc.Main;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.SIPForward;
import de.priritor.emsc.Server;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.desktop.NewWizPanel;
import de.priritor.emsgui.handlers.AppHandlerRegistry;
import de.priritor.utils.OsArchHelper;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as the EMS frontend and as the listener for both TuringTest results and the encouragement
 * timer, so every callback lands on this one object.
 */
public final class EMSGUI implements EMS_Frontend, TuringTestListener, TimeOutable {

	/**
	 * Length of the gate window in ms that pester() opens; any start inside it requires a
	 * TuringTest.
	 */
	static final int PESTER_TIME = 1000 * 60 * 5; // 5 minutes

	/**
	 * Mean delay in ms between encouragement messages; scheduleEncouragement spreads each actual
	 * delay between 85% and 115% of it.
	 */
	static final int ENCOURAGE_EVERY = 1000 * 60 * 5; // 5 minutes

	/**
	 * Base sizes in unscaled pixels; getScreenSize passes each through scaler before use.
	 */
	private final int DEFAULT_WIDTH = 630;
	private final int MAX_WIDTH = 800;
	private final int DEFAULT_HEIGHT = 470;
	private final int MAX_HEIGHT = 470;
	private final int MARGIN_WIDTH = 8;
	private final int MARGIN_HEIGHT = 65;

	/**
	 * Size of the tabbed area. getScreenSize sets it in the constructor before any window exists;
	 * the tab sizes and the Linux app wizard check read it.
	 */
	public int WIDTH;
	public int HEIGHT;

	final EMS ems;
	final Scaler scaler;

	public Server[] servers;
	volatile TuringTest tt;
	public static Font font;
	public static Font default_font;

	Profile profile;
	Profile lastProfile;

	/**
	 * Deadline in ms since the epoch before which a start needs a TuringTest; 0 means no gate.
	 */
	volatile long pesterIfBefore;

	// GUI components
	public volatile JFrame window = null;
	JPanel panel = null;
	JTabbedPane tp = null;
	boolean profilePanelUpdated = false;
	public StatusPanel sp = null;
	StreamsPanel stp = null;
	ProfilePanel pp = null;
	PortsPanel pop = null;
	MessagesPanel mp = null;
	VoucherPanel vp = null;
	AboutPanel ap = null;
	Image[] sti;
	SystemTray tray;
	TrayIcon trayIcon;

	/**
	 * Shared encouragement timer; timeout() compares identity with it, so a callback from any
	 * other TimeOuter is ignored.
	 */
	final TimeOuter to_enc = TimeOuterFactory.create("EMSGUI encouragement");

	JPopupMenu popupMenu;
	public JMenuItem context_configure;
	public JMenuItem context_connect;
	public JMenuItem context_update;

	int iconclosed;
	int iconfailing;
	int iconopened;
	int iconopenedwide;

	boolean connect_on_startup = true;

	RemoteControl remotecontrol;
	/**
	 * Stops the connection with a reason before exit(), so the engine shuts down before the
	 * location is stored and the JVM ends.
	 */
	private AbstractAction exitAction = new AbstractAction(Xlate.get("Exit")) {

		public void actionPerformed(ActionEvent e) {
			stopConnection("Exiting");
			exit();
		}

	};

	private final EmsGuiOptions options;

	public AbstractAction getExitAction() {
		return exitAction;
	}

	public EMSGUI(EmsGuiOptions options, EMS ems) {
		this.options = options;
		this.ems = ems;
		// Runs before any component is built, so every later component uses the chosen
		// look-and-feel.
		setLAF();
		// getScreenSize and all font sizes depend on the scaler, so it must exist before them.
		scaler = new Scaler(ems.newConfig);

		getScreenSize();

		// default_font keeps the plain Dialog font. font is replaced when the language names its
		// own font; if that load returns null, font stays null and createMainWindow skips
		// installing it.
		font = default_font = scaler.getFont("Dialog", Font.PLAIN, 12);
		String fontname = Xlate.getCurrent().getFontName();

		if(fontname != null) {
			font = scaler.getFont(fontname, Font.PLAIN, 12);
			if(font == null) Log.getLog().error("unable to load font: " + fontname);
		}

		if(scaler.scale()) {
			int sh = UIManager.getInt("Slider.thumbHeight");
			UIManager.put("Slider.thumbHeight", scaler.scale(sh));

			int sw = UIManager.getInt("Slider.thumbWidth");
			UIManager.put("Slider.thumbWidth", scaler.scale(sw));
		}

		// The tray must be set up before the window, because createMainWindow uses hasSystray() to
		// decide whether closing the window exits.
		if(!options.isNoTray() &&
					SystemTray.isSupported()) setupSystray();

		// If this fails, the error is reported through Barfers, window stays null and startup
		// continues with the remote control.
		try {
			window = createMainWindow(hasSystray());
		} catch(Exception e) {
			Barfers.barf("EMSGUI createMainWindow", e);
		}
		try {
			remotecontrol = new RemoteControl(this);
			remotecontrol.start();
		} catch(Exception e) {
			Barfers.barf("EMSGUI init rc", e);
		}

		Log.getLog().debug("rc port initialized");

		if(options.isConnectOnStartup()) {
			startConnection();
		}
	}

	/**
	 * Picks a factor from screen width alone. For example, 3840 gives 1.5, 2560 gives 1.25, and
	 * both 1920 and 2200 leave 1.0.
	 */
	public static float getRecommendedScalingFactor() {
		float scale = 1.0f;
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screen = tk.getScreenSize();

		int w = (int) screen.getWidth();

		if(w >= 2500) {
			if(w >= 3100) {
				if(scale < 1.5f) scale = 1.5f;
			} else if(w >= 2500) {
				if(scale < 1.25f) scale = 1.25f;
			}
		} else if(w < 2000) {
			if(scale > 1.0f) scale = 1.0f;
		}

		return scale;
	}

	/**
	 * Fits the window to the screen. At scale 1 on a 1366x768 screen, 768 >= 470 + 65, so the size
	 * is 630x470. On an 800x500 screen, 500 < 535, so width = min(800, 792) = 792 and height =
	 * min(470, 435) = 435. Short screens thus get wider windows.
	 */
	private void getScreenSize() {
		Toolkit tk = Toolkit.getDefaultToolkit();

		Dimension screen = tk.getScreenSize();

		int w = (int) screen.getWidth();
		int h = (int) screen.getHeight();

		int default_height = scaler.scale(DEFAULT_HEIGHT);
		int margin_height = scaler.scale(MARGIN_HEIGHT);
		int max_height = scaler.scale(MAX_HEIGHT);

		int default_width = scaler.scale(DEFAULT_WIDTH);
		int margin_width = scaler.scale(MARGIN_WIDTH);
		int max_width = scaler.scale(MAX_WIDTH);

		if(h < (default_height + margin_height)) {
			WIDTH = Math.min(max_width, w - margin_width);
			HEIGHT = Math.min(max_height, h - margin_height);
		} else {
			WIDTH = default_width;
			HEIGHT = Math.min(default_height, h - margin_height);
		}
	}

	/**
	 * True only when the icon was created and not dropped after a failed tray add.
	 */
	public boolean hasSystray() {
		return trayIcon != null;
	}

	/**
	 * Windows XP gets the Windows look-and-feel. Elsewhere the cross-platform one replaces the
	 * default unless the system look-and-feel is GTK. Failures are only printed, and the default
	 * stays in place.
	 */
	void setLAF() {
		String strOS = System.getProperty("os.name");
		if(strOS.contains("Windows XP")) {
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch(Exception e) {
				System.out.println("Could not explicitly set Windows LAF, trying to continue");
			}
		} else {
			try {
				String slaf = UIManager.getSystemLookAndFeelClassName();
				if(slaf != null && !slaf.contains("GTK")) {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}
			} catch(Exception e) {
				System.out.println("Could not set system LAF");
			}
		}

	}

	EmsGuiOptions getOptions() {
		return options;
	}

	public void timeout(TimeOuter to) {
		if(to == to_enc) encourage();
	}

	void scheduleEncouragement() {
		scheduleEncouragement(ENCOURAGE_EVERY);
	}

	/**
	 * Re-arms the shared timer. A random value of 0.5 gives (0.5 * 0.3 + 0.85) * 300000 = 300000
	 * ms, and init must come before advance.
	 */
	void scheduleEncouragement(int average_delay) {
		int delay = (int) ((Misc.randomFloat() * .3f + .85f) * (float) average_delay);
		to_enc.init(this);
		to_enc.advance(delay);
	}

	/**
	 * Picks a message key from the profile name. BasicFreedom qualifies when its downlink limit is
	 * 262144 and the measured rate is at least 200000, or when Misc.randomInt(10) returns 0.
	 * EnhancedFreedom qualifies at 20 or more streams. Other profiles, or no profile, get no
	 * message.
	 */
	void encourage() {
		int enc_delay = ENCOURAGE_EVERY;
		String enc = null;
		final Profile p = ems.profile;
		if(p != null) {
			if("FreeFreedom".equals(p.name)) {
				enc = "ENC_BASIC";
				/*
				 * free freedom annoys the user twice as often
				 */

				enc_delay /= 2;
			} else {
				if("BasicFreedom".equals(p.name)) {
					if(p.bw_downlink == 262144 && p.actual_bw_downlink >= 200000 || Misc.randomInt(10) == 0) {
						enc = "ENC_ENHANCED";
					}
				} else {
					if("EnhancedFreedom".equals(p.name)) {
						final EMSC_ServerConnection sc = (EMSC_ServerConnection) ems.c;
						if(sc != null) {
							final int streams = sc.getNumOfStreams();
							if(streams >= 20) {
								enc = "ENC_TOTAL";
							}
						}
					}
				}
			}
		}
		if(enc != null) {
			enc = Xlate.get(enc);
			// Skips a message already queued, so repeated timeouts do not stack copies.
			if(!sp.scrollbar.isEnqueued(enc)) sp.scrollbar.enqueueMessage(enc);
		}
		// Reschedules even when no message was chosen, so the timer runs on for the life of the
		// process once started.
		scheduleEncouragement(enc_delay);
	}

	/**
	 * called on startup, sets up a system tray with icons
	 */
	private void setupSystray() {
		// The array order matches setTrayIcon's state values, which index it directly.
		sti = new Image[4];
		URL url = this.getClass().getResource("icons/iconclosed.gif");
		sti[0] = Toolkit.getDefaultToolkit().getImage(url);
		url = this.getClass().getResource("icons/iconfailing.gif");
		sti[1] = Toolkit.getDefaultToolkit().getImage(url);
		url = this.getClass().getResource("icons/iconopened.gif");
		sti[2] = Toolkit.getDefaultToolkit().getImage(url);
		url = this.getClass().getResource("icons/iconopenedwide.gif");
		sti[3] = Toolkit.getDefaultToolkit().getImage(url);

		// No AWT popup is given; the Swing popupMenu is shown by hand from the mouse listener
		// below.
		trayIcon = new TrayIcon(sti[0], Xlate.get("YourWayToFreedom"), null);
		trayIcon.setImageAutoSize(true);

		popupMenu = new JPopupMenu();
		popupMenu.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		final JMenuItem context_exit = new JMenuItem(exitAction);
		context_exit.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		popupMenu.add(context_exit);

		popupMenu.addSeparator();
		context_configure = new JMenuItem(Xlate.get("Configure"));
		context_configure.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				ems.not_idle();
				sp.configure(false);
			}
		});
		context_configure.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		popupMenu.add(context_configure);

		// The update item is added only when an update is possible, so context_update stays null
		// otherwise.
		if(Updater.updatePossible()) {
			context_update = new JMenuItem(Xlate.get("UpdateButton"));
			context_update.addMouseListener(new MouseAdapter() {

				public void mouseReleased(MouseEvent e) {
					sp.fireUpdate();
				}
			});
			context_update.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
			popupMenu.add(context_update);
		}

		popupMenu.addSeparator();

		context_connect = new JMenuItem(Xlate.get("StartConnection"));
		context_connect.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				ems.not_idle();
				sp.startStopConnection();
			}
		});
		context_connect.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		popupMenu.add(context_connect);

		popupMenu.addSeparator();

		final JMenuItem context_show = new JMenuItem(Xlate.get("ShowYourFreedomWindow"));
		// createMainWindow reuses an existing frame and brings it to the front, so this never
		// builds a second window.
		context_show.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				ems.not_idle();
				try {
					createMainWindow(true);
				} catch(Exception ee) {
					Barfers.barf("EMSGUI.setupSystray", ee);
					return;
				}
				window.setVisible(true);
			}
		});

		context_show.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		popupMenu.add(context_show);

		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			// Show is disabled while the window is already visible.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				assert window != null;
				context_show.setEnabled(!window.isVisible());
			}
		});

		trayIcon.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {

				// On Vista and Windows 7, only a popup-trigger release opens the menu, and other
				// releases are ignored. Elsewhere, any release opens it.
				if((OsArchHelper.windows_vista || OsArchHelper.windows_7) && !e.isPopupTrigger()) {
					return;
				}
				popupMenu.setLocation(e.getX(), e.getY());
				// Making the menu its own invoker lets it show without any visible owner
				// component.
				popupMenu.setInvoker(popupMenu);
				popupMenu.setVisible(true);
			}
		});

		// Pushes a queue that hides the popup instead of propagating runtime exceptions raised by
		// tray icon events.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PopupFixQueue(popupMenu));

		// The icon is shown by default and hidden only when HIDE_TRAY_ICON is true.
		setSystemTrayIconVisible(!ems.newConfig.get(Config.HIDE_TRAY_ICON, Boolean.valueOf(false)).booleanValue());
	}

	volatile boolean sti_is_visible = false;

	/**
	 * Does nothing when the state is unchanged. A failed add sets trayIcon to null, so
	 * hasSystray() reports false from then on.
	 */
	void setSystemTrayIconVisible(boolean visible) {
		if(sti_is_visible == visible) return;
		tray = SystemTray.getSystemTray();
		if(visible) {
			try {
				tray.add(trayIcon);
				sti_is_visible = true;
			} catch(AWTException e) {
				Log.getLog().error("System tray unavailable");
				trayIcon = null;
			}
		} else {
			if(trayIcon != null) tray.remove(trayIcon);
			sti_is_visible = false;
		}
	}

	public class PopupFixQueue extends EventQueue {

		private final JPopupMenu popup;

		public PopupFixQueue(JPopupMenu popup) {
			this.popup = popup;
		}

		/**
		 * An exception from a tray icon event is swallowed here and the popup is hidden; exceptions
		 * from any other event are passed on.
		 */
		protected void dispatchEvent(AWTEvent event) {
			try {
				super.dispatchEvent(event);
			} catch(RuntimeException ex) {
				if(event.getSource() instanceof TrayIcon) popup.setVisible(false);
				else throw ex;
			}
		}
	}

	/**
	 * creates a "YourFreedom" main window, with several tabs inside
	 */
	public JFrame createMainWindow(boolean hassystem) {

		// An existing frame is only shown and raised, so popups and tray clicks can call this
		// freely. This path shows the frame even when START_MINIMIZED is set.
		if(window != null) {
			window.setVisible(true);
			window.toFront();
			return window;
		}

		// Installs the chosen font for the listed Swing UI keys before any components are created,
		// so they pick it up.
		if(font != null) {
			String[] items = { "Button.font", "CheckBox.font", "CheckBoxMenuItem.font",
						"ComboBox.font", "EditorPane.font", "FileChooser.listFont", "FormattedTextField.font",
						"InternalFrame.titleFont", "Label.font", "List.font", "PopupMenu.font", "Menu.font",
						"MenuBar.font", "MenuItem.font", "RadioButton.font", "RadioButtonMenuItem.font",
						"OptionPane.font", "OptionPane.messageFont", "OptionPane.buttonFont", "Panel.font",
						"PasswordField.font", "ProgressBar.font", "ScrollPane.font", "Slider.font",
						"Spinner.font", "TabbedPane.font", "Table.font", "TableHeader.font", "TextArea.font",
						"TextField.font", "TextPane.font", "TitledBorder.font", "ToggleButton.font",
						"ToolBar.font", "ToolTip.font", "Tree.font", "Viewport.font"
			};

			for(String item : items) {
				UIManager.put(item, font);
			}

		}

		window = new JFrame(Xlate.get("YourFreedom"));
		window.applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		int x = ems.newConfig.get(Config.LOCATION_X, Integer.valueOf(0)).intValue();
		int y = ems.newConfig.get(Config.LOCATION_Y, Integer.valueOf(0)).intValue();

		// A saved position is reset to 0 if it is negative or within 100 pixels of the screen
		// size.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		if(x < 0) x = 0;
		// For example, on a 1920-wide screen a saved x of 1850 is at least 1820, so it becomes 0.
		if(x >= screen.width - 100) x = 0;
		if(y < 0) y = 0;
		if(y >= screen.height - 100) y = 0;
		window.setLocation(x, y);

		window.setResizable(false);

		// Closing always stores the location. JFrame's default close operation only hides the
		// frame, so with a tray the window just disappears, while without one the second listener
		// exits.
		window.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				storeLocation();
			}
		});

		if(!hassystem) window.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		// Panels are created once and reused. Each start() runs only on first creation.
		if(panel == null) {
			panel = new JPanel();
			panel.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		}

		window.setContentPane(panel);

		if(tp == null) {
			tp = new JTabbedPane();
			tp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
			Dimension d = new Dimension(WIDTH, HEIGHT);
			tp.setPreferredSize(d);
			tp.setMinimumSize(d);
			tp.setMaximumSize(d);
		}

		panel.add(tp);
		// tp has fixed preferred, minimum and maximum sizes, so packing before the tabs are added
		// already gives the final frame size.
		window.pack();

		if(sp == null) {
			sp = new StatusPanel(this);
		}
		tp.add(sp, Xlate.get("Status"));

		if(stp == null) {
			stp = new StreamsPanel(this);
			stp.start();
		}
		tp.add(stp, Xlate.get("Streams"));

		if(pp == null) {
			pp = new ProfilePanel(this);
		}
		tp.add(pp, Xlate.get("AccountProfile"));

		if(pop == null) {
			pop = new PortsPanel(this);
			pop.start();
		}
		tp.add(pop, Xlate.get("Ports"));

		if(mp == null) {
			mp = new MessagesPanel(this);
			mp.start();
		}
		tp.add(mp, Xlate.get("Messages"));

		if(vp == null) {
			vp = new VoucherPanel(this);
			vp.start();
		}
		tp.add(vp, Xlate.get("Vouchers"));

		// The applications tab is dropped when the option asks for it, on a 64-bit JVM under
		// Windows, or on Linux when WIDTH is not the scaled default. For example, at scale 1 a
		// 1366x500 screen gives WIDTH 800, not 630.
		boolean noappwizard = options.isNoAppWizard();

		if(OsArchHelper.windows) {
			String arch = System.getProperty("sun.arch.data.model");
			int dm = Misc.extractInt(arch);
			if(dm == 64) {
				noappwizard = true;
			}

		}
		if(OsArchHelper.linux && WIDTH != scaler.scale(630)) {
			noappwizard = true;
		}

		if(!noappwizard && AppHandlerRegistry.getInstance().hasHandlers()) {
			final NewWizPanel wizardPanel = new NewWizPanel();
			wizardPanel.setConfig(ems.newConfig);
			tp.add(wizardPanel, Xlate.get("Applications"));
		}

		if(ap == null) {
			ap = new GraphicalAboutPanel(this);
		}
		tp.add(ap, Xlate.get("About"));

		// The frame stays hidden only when START_MINIMIZED is set on Windows; on other systems it
		// is always shown.
		if(!ems.newConfig.get(Config.START_MINIMIZED, Boolean.valueOf(false)).booleanValue()
					|| !OsArchHelper.windows) {
			window.setVisible(true);
		}

		// Applied again so the tabs added after the first call get the same orientation.
		window.applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		return window;
	}

	/**
	 * For example, pester() at t = 0 on an auto-disconnect profile sets the deadline to 300000. A
	 * start at t = 120000 then runs a TuringTest, while one at t = 400000 calls ems.start().
	 */
	public void startConnection() {
		profilePanelUpdated = false;
		if(pesterIfBefore != 0 && pesterIfBefore >= System.currentTimeMillis()) {
			tt = new TuringTest(this, "PESTER_FREERIDERS", this);
			sp.setButtons();
		} else {
			ems.start();
			scheduleEncouragement();
		}
	}

	public void updateButtons() {
		sp.setButtons();
	}

	/**
	 * Clears tt, then performs the start that startConnection deferred, including scheduling
	 * encouragement.
	 */
	public void TuringTest_successful() {
		tt = null;
		sp.setButtons();
		ems.start();
		scheduleEncouragement();
	}

	public void TuringTest_failed() {
		tt = null;
		sp.setButtons();
	}

	public void stopConnection(String reason) {
		ems.stop(reason, true);
		connectionDown();
	}

	/**
	 * vp and pp are checked because they exist only once createMainWindow has reached them.
	 */
	public void connectionStateChanged() {
		sp.connectionStateChanged();
		if(vp != null) vp.connectionStateChanged();
		if(pp != null) pp.setTBYB();
	}

	void connectionDown() {
		sp.connectionStateChanged();
		if(pp != null) pp.setTBYB();
	}

	/**
	 * Does nothing until receivedProfile has stored a profile. A profile whose autodisconnect is 0
	 * clears any existing gate.
	 */
	public void pester() {
		if(profile == null) return;
		if(profile.autodisconnect != 0) pesterIfBefore = System.currentTimeMillis() + PESTER_TIME;
		else pesterIfBefore = 0;
	}

	public void updateProfilePanel() {
		if(pp == null || ems.c == null) return;
		updateProfilePanel(ems.c.getProfile());
	}

	/**
	 * lastProfile is compared by reference, so sp.receivedProfile() runs only when a different
	 * Profile object arrives.
	 */
	public void updateProfilePanel(final Profile p) {
		pp.updateFromProfile(p);
		if(p != lastProfile) {
			lastProfile = p;
			sp.receivedProfile();
		}
	}

	public void serverInfoMayHaveChanged() {
		sp.serverInfoMayHaveChanged();

	}

	/**
	 * A null message only updates the connection state, with no popup or scroll text.
	 */
	public void receivedStop(final String message) {
		if(message != null) {
			popupInfo(JOptionPane.ERROR_MESSAGE, Xlate.get("ConnTermServerSays", message));
			sp.scrollbar.enqueueDirtyMessage(Xlate.get("ConnTermServerSays", message));
		}
		connectionDown();
	}

	public void receivedUserMessage(String message) {
		sp.scrollbar.enqueueDirtyMessage(message);
	}

	public void userMessage(String message) {
		sp.scrollbar.enqueueDirtyMessage(message);
	}

	public void receivedErrorMessage(String message) {
		popupInfo(JOptionPane.WARNING_MESSAGE, Xlate.get("ErrorFromServer", message));
		sp.scrollbar.enqueueDirtyMessage(Xlate.get("ErrorFromServer", message));
	}

	volatile boolean latestClientVersionShowing = false;

	/**
	 * A notice with identical text that is already queued is not added again.
	 */
	public void latestClientVersion(String version) {
		final String message = Xlate.get("NotLatestVersionLong", version);

		if(sp.scrollbar.isEnqueued(message)) return;
		sp.scrollbar.enqueueMessage(message);
	}

	/**
	 * The profile is stored after the panels update; pester() reads it.
	 */
	public void receivedProfile(final Profile p) {
		sp.receivedProfile();
		updateProfilePanel(p);
		profile = p;
	}

	/**
	 * Returns early once ems.c is null, so the popup and message appear once per failure.
	 */
	public void connectionFailed() {
		if(ems.c == null) return;
		ems.c = null; // disable being called again
		connectionDown();

		popupInfo(JOptionPane.ERROR_MESSAGE, Xlate.get("ConnectionFailed"));
		sp.scrollbar.enqueueDirtyMessage(Xlate.get("ConnectionFailed"));
	}

	/**
	 * Suppressed entirely when DONT_SHOW_POPUPS is set. Otherwise it makes sure the window exists,
	 * and is visible, to own the dialog, then builds the non-modal dialog on a separate thread
	 * named popup.
	 */
	void popupInfo(final int type, final String message) {
		if(message == null) return;
		if(ems.newConfig.get(Config.DONT_SHOW_POPUPS, Boolean.valueOf(false)).booleanValue()) return;
		try {
			createMainWindow(true);
		} catch(Exception e) {
			Barfers.barf("EMSGUI.popupInfo", e);
			return;
		}

		GregorianCalendar g = new GregorianCalendar();

		Date now = new Date();
		final String title = Xlate.get("YourFreedomMessage", now, now);

		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					String m;
					// The first six characters are compared ignoring case, and a missing prefix is
					// added so the option pane renders the text as HTML; for example, "Error"
					// becomes "<html>Error".
					if(message.length() >= 6
								&& message.substring(0, 6).equalsIgnoreCase("<html>")) m = message;
					else m = "<html>" + message;
					final JOptionPane op = new JOptionPane(m, type);

					final JDialog dialog = new JDialog(window, title, false);

					dialog.setContentPane(op);
					dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

					Dimension d = window.getSize();

					dialog.pack();

					Dimension i = dialog.getPreferredSize();

					// Caps the dialog at the main window's width and keeps its height; the second
					// pack applies it. For example, a 900-wide message under a 640-wide window
					// becomes 640 wide.
					if(i.getWidth() > d.getWidth()) {
						dialog.setPreferredSize(new Dimension((int) d.getWidth(), (int) i.getHeight()));
					}
					dialog.pack();
					dialog.setLocationRelativeTo(window);
					// Any property change on the pane, such as pressing OK, disposes the dialog;
					// the listener removes itself first so it fires once.
					op.addPropertyChangeListener(new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent evt) {
							op.removePropertyChangeListener(this);
							dialog.dispose();
						}
					});
					dialog.setVisible(true);

				} catch(Exception e) {
					Barfers.barf("popupInfo", e);
				}
			}
		});
		t.setName("popup");
		t.start();
	}

	String twodigits(int num) {
		if(num < 10) return "0" + num;
		return "" + num;
	}

	void exit() {
		storeLocation();
		System.exit(0);
	}

	/**
	 * getLocationOnScreen throws when the frame is not showing, and a null window throws too. Both
	 * are swallowed, so exit() still reaches System.exit.
	 */
	void storeLocation() {
		try {
			Point p = window.getLocationOnScreen();
			ems.newConfig.set(Config.LOCATION_X, p.x);
			ems.newConfig.set(Config.LOCATION_Y, p.y);
			Main.saveConfigTask.run();
		} catch(Exception x) {

		}
	}

	public void reduceUplinkBandwidth(int bw_uplink) {
		sp.reduceUplinkBandwidth(bw_uplink);
		popupInfo(JOptionPane.INFORMATION_MESSAGE, Xlate.get("LowerBandwidthRecommended"));
	}

	/**
	 * Without a tray icon this does nothing. Otherwise state must be 0 to 3, because it indexes
	 * sti directly; the frame icon follows the tray icon.
	 */
	public void setTrayIcon(int state) {
		if(hasSystray()) {
			if(window != null) window.setIconImage(sti[state]);
			trayIcon.setImage(sti[state]);
			// state indexes sti: 0 closed, 1 failing, 2 opened, 3 opened wide
			switch(state) {
				case 0:
					trayIcon.setToolTip(Xlate.get("YourWayToFreedom"));
					break;
				case 1:
					trayIcon.setToolTip(Xlate.get("YourFreedomIsEndangered"));
					break;
				case 2:
				case 3:
					trayIcon.setToolTip(Xlate.get("ConnectedTo", ems.current_server(), ems.current_server_external_ip()));
					break;
			}
		}
	}

	/**
	 * Matches the port kind by identity against the Config constants; any other kind is ignored
	 * after marking the client not idle.
	 */
	public void activatePort(Config.ValueDef what, int port) {
		ems.not_idle();
		if(what == Config.SOCKS) ems.addSocksPort(port);
		else if(what == Config.PROXY) ems.addProxyPort(port);
		else if(what == Config.OPENVPN) ems.addOpenVPNPort(port);
	}

	public void activatePortForward(PortForward pf) {
		ems.addPortForward(pf);
	}

	public void activateSIPForward(SIPForward sf) {
		ems.addSIPForward(sf);
	}

	public void deactivatePort(int port) {
		ems.removePort(port);
	}

	/**
	 * pop is checked because it exists only once the window has been built.
	 */
	public void updatePortsPanel() {
		if(pop != null) pop.update();
	}
}

/*
 * Builds the main status view: a connection table, an action row with configure, start/stop,
 * restart, an optional update button and exit, plus a state icon, a scrolling notifications area
 * and upstream/downstream bandwidth panels. connectionStatisticsUpdated does not refresh the UI
 * itself. It hands three hints to TimeOuterFirer.fire, and runq_run maps each hint to one refresh
 * step: the table, the bandwidth panels or the profile panel. setButtons recomputes button
 * enablement from shared state: whether a connection exists, whether a ConfWindow is open and
 * whether the config is complete. Child windows report back through closing, which clears the
 * matching field and refreshes buttons.
 */
package de.priritor.emsgui;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * StatusPanel in EMSGUI.
 */
@SuppressWarnings("serial")
public class StatusPanel extends JPanel implements ConnectionStatisticsListener, Closing, Runq_Runnable {

	/**
	 * Distinct hint codes passed to TimeOuterFirer.fire and matched in runq_run; each selects one
	 * of the three _connectionStatisticsUpdated_ steps, so they must stay different from each
	 * other.
	 */
	private static final int HINT_CSU_1 = 268435457;
	private static final int HINT_CSU_2 = 268435458;
	private static final int HINT_CSU_3 = 268435459;

	/** The Swing Application this belongs to */
	EMSGUI emsgui;

	/** Panel for connection info */
	JPanel connectionPanel;

	/** Table Model for table to display (some) connection info */
	StatusPanelTableModel tableModel;

	/** Start/Stop Button */
	public JButton b_start;

	/** Restart Connection Button */
	JButton b_restart;

	/** Configure Button */
	JButton b_configure;

	/** Update Button */
	JButton b_update;

	/** Bandwidth Panel, Upstream */
	BandwidthPanel bu;

	/** Bandwidth Panel, Downstream */
	BandwidthPanel bd;

	/** Scrollbar for notification lines */
	ScolllingNotifications scrollbar;

	/** Icons with which to mark connection states */
	ImageIcon ii_vpn, ii_go, ii_failing, ii_nogo;

	/** Label to show connection state image */
	JLabel indicator;

	/** The last connection state, used to decide if UI needs updating */
	int lastConnectionState = -1;

	/** ConfWindow */
	ConfWindow confwindow;

	/** Wizard Window */
	Wizard wizard;

	/** Updater window */
	Updater updater;

	/** RunQ state used by RunQ for bookkeeping */
	int runq_state;

	/** RunQ name used by RunQ for bookkeeping */
	String runq_name;

	/** Constructor creating and showing StatusPanel
	 * @param emsgui The Swing Application this belongs to
	 */
	public StatusPanel(EMSGUI emsgui) {
		// BorderLayout holds the connection, actions and notifications stack at PAGE_START and the
		// bandwidth panels at PAGE_END.
		super(new BorderLayout());
		this.emsgui = emsgui;
		initComponents();
	}

	/**
	 * Builds the component tree once, in an order that matters: the statistics refresh, setButtons
	 * and setConnectionIndicator read fields that must already be assigned when they are called.
	 */
	private void initComponents() {
		applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		Box topbox = Box.createVerticalBox();
		topbox.setComponentOrientation(Xlate.getCurrent()
				.getComponentOrientation());
		this.add(topbox, BorderLayout.PAGE_START);
		connectionPanel = new JPanel(new BorderLayout());
		connectionPanel.setComponentOrientation(Xlate.getCurrent()
				.getComponentOrientation());
		connectionPanel.setBorder(new TitledBorder(Xlate.get("Connection")));
		topbox.add(connectionPanel);

		/* Table Model */
		tableModel = new StatusPanelTableModel(emsgui);

		// Must run after tableModel is created because the first hint updates it; bu and bd are
		// still null here, which _connectionStatisticsUpdated_2 tolerates by checking them.
		connectionStatisticsUpdated(); // UI-setup

		/* Table */
		JTable statusTable = new JTable(tableModel);
		statusTable.setComponentOrientation(Xlate.getCurrent()
				.getComponentOrientation());
		// Column 0 holds labels and column 1 values, as laid out by StatusPanelTableModel; widths
		// and row height go through the scaler so the table grows with the display scale.
		statusTable.getColumnModel().getColumn(0)
				.setPreferredWidth(emsgui.scaler.scale(200));
		statusTable.getColumnModel().getColumn(1)
				.setPreferredWidth(emsgui.scaler.scale(300));
		statusTable.setRowHeight(emsgui.scaler.scale(statusTable.getRowHeight()));
		connectionPanel.add(statusTable, BorderLayout.CENTER);
		/* Actions Panel */
		Insets insets = emsgui.scaler.getInsets(3, 3, 3, 3);
		GridBagLayout gbl = new GridBagLayout();
		JPanel actionsPanel = new JPanel(gbl);
		actionsPanel.setComponentOrientation(Xlate.getCurrent()
				.getComponentOrientation());
		actionsPanel.setBorder(new TitledBorder(Xlate.get("Actions")));
		topbox.add(actionsPanel);

		/* Buttons */
		Box buttonbox = new Box(BoxLayout.LINE_AXIS);
		buttonbox.setComponentOrientation(Xlate.getCurrent()
				.getComponentOrientation());
		actionsPanel.add(buttonbox);
		// The button row gets weightx 1 and fills horizontally, so the indicator in grid column 1
		// keeps its natural size at the line end.
		gbl.setConstraints(buttonbox, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));

		/* Configure Button */
		b_configure = new JButton(Xlate.get("Configure"));
		buttonbox.add(b_configure);

		/* Configure Listener */
		ActionListener configurePressed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Counts the click as activity, then opens the config window with fireUpWizard set
				// to false.
				emsgui.ems.not_idle();
				configure(false);
			}
		};
		b_configure.addActionListener(configurePressed);

		/* Start/stop Button */
		b_start = new JButton("");
		buttonbox.add(b_start);
		/* Start/Stop Listener */
		ActionListener startPressed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startStopConnection();
			}
		};
		b_start.addActionListener(startPressed);

		/* Restart Connection Button */
		b_restart = new JButton(Xlate.get("RestartConnection"));
		buttonbox.add(b_restart);

		/* Restart Listener */
		ActionListener restartPressed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The cast expects the active connection to be an EMSC_ServerConnection; a click
				// with no connection, or one that cannot restart, does nothing, matching how
				// setConnButtonState enables this button.
				EMSC_ServerConnection emsc = (EMSC_ServerConnection) emsgui.ems.c;
				if (emsc != null && emsc.hasRestartConnection())
				{
					restartConnection();
				}
			}
		};
		b_restart.addActionListener(restartPressed);

		/* Update Button */
		if (Updater.updatePossible()) {
			b_update = new JButton(Xlate.get("UpdateButton"));
			buttonbox.add(b_update);

			/* Update Listener */
			ActionListener updatePressed = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireUpdate();
				}
			};
			b_update.addActionListener(updatePressed);
		}

		/* Exit Button */
		JButton b_exit = new JButton(emsgui.getExitAction());
		setExitButtonState();
		buttonbox.add(b_exit);

		// Runs only after b_configure, b_start and b_restart exist, since the three state setters
		// dereference them; this call also gives b_start its first Start/Stop text.
		setButtons();

		/* Images Indicator for connection state */
		indicator = new JLabel();
		ii_vpn = new ImageIcon(getClass().getResource("image_vpn.png"));
		ii_go = new ImageIcon(getClass().getResource("image_go.png"));
		ii_failing = new ImageIcon(getClass().getResource("image_failing.png"));
		ii_nogo = new ImageIcon(getClass().getResource("image_nogo.png"));
		// When scaling is active, each icon's image is replaced by a scaled copy before any icon
		// is shown.
		if (emsgui.scaler.scale()) {
			Image image;
			image = ii_vpn.getImage(); image = emsgui.scaler.getImage(image, this); ii_vpn.setImage(image);
			image = ii_go.getImage(); image = emsgui.scaler.getImage(image, this); ii_go.setImage(image);
			image = ii_failing.getImage(); image = emsgui.scaler.getImage(image, this); ii_failing.setImage(image);
			image = ii_nogo.getImage(); image = emsgui.scaler.getImage(image, this); ii_nogo.setImage(image);

		}
		// lastConnectionState starts at -1, so this first call sets the icon, the tray icon and
		// the buttons for the current state.
		setConnectionIndicator();
		actionsPanel.add(indicator);
		gbl.setConstraints(indicator, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,
				0));

		/* Scrollbar for notifications */
		Font font = EMSGUI.font != null ? EMSGUI.font : EMSGUI.default_font;
		scrollbar = new ScolllingNotifications(font, emsgui.scaler);
		GridBagLayout gbls = new GridBagLayout();
		JPanel notificationsPanel = new JPanel(gbls);
		notificationsPanel
				.setBorder(new TitledBorder(Xlate.get("Notifications")));
		notificationsPanel.add(scrollbar);
		gbls.setConstraints(scrollbar, new GridBagConstraints(0, 0, 1, 1, 1,
				0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
		topbox.add(notificationsPanel);
		notificationsPanel.setVisible(true);
		scrollbar.setVisible(true);

		/* Bandwidth Panel */
		JPanel bandwidthPanel = new JPanel();
		bandwidthPanel.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		Box bwbox = new Box(BoxLayout.LINE_AXIS);
		bwbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		bu = new BandwidthPanel(emsgui, true);
		bwbox.add(bu);
		bd = new BandwidthPanel(emsgui, false);
		bwbox.add(bd);
		bandwidthPanel.add(bwbox);
		this.add(bandwidthPanel, BorderLayout.PAGE_END);

		/* Fire up Wizard if necessary */
		if (configIncomplete() && ! emsgui.getOptions().isNoAppWizard()) {
			// Opens only when configIncomplete finds missing settings and the app-wizard option is
			// not disabled; the wizard starts at its welcome stage and receives newConfig.
			wizard = new Wizard(emsgui, this, emsgui.ems.newConfig);
			wizard.setVisible(true);
			wizard.setEnabled(true);
			wizard.start(Wizard.STAGE_WELCOME);
		}
	}

	/** Start/Stop connection */
	public void startStopConnection() {
		// A null connection means the button acts as Start; otherwise it acts as Stop.
		if (emsgui.ems.c == null) {
			/* Connect button pressed .. */
			emsgui.startConnection();
		} else
		/* .. or something was running & disconnect button was pressed */
		{
			int streams = emsgui.ems.c.getNumOfStreams();
			/* Warning msg if currently in use */
			if (streams > 0) {
				String title = Xlate.get("YourFreedom");
				String message = Xlate.get("OpenStreams", streams);
				// Confirmation is asked only while streams are open; only a Cancel reply returns
				// early, and any other reply goes on to stop the connection.
				int reply = JOptionPane.showConfirmDialog(null, message, title,
						JOptionPane.OK_CANCEL_OPTION);
				if (reply == JOptionPane.CANCEL_OPTION) {
					return;
				}
			}
			emsgui.stopConnection("stop button pressed");
		}
		/* connection state changed */
		setConnectionIndicator();
		// Buttons are refreshed here as well, because setConnectionIndicator returns early without
		// touching them when the state number is unchanged.
		setButtons();
		connectionPanel.repaint();
	}

	/** Fire up an Update */
	void fireUpdate() {
		// Allows one Updater at a time; closing clears this field and re-enables the button when
		// the updater window closes.
		if (updater != null) {
			return;
		}
		if (b_update != null) {
			b_update.setEnabled(false);
		}
		updater = new Updater(emsgui, this);
		updater.start();
	}

	/** Restart Connection */
	public void restartConnection() {
		if (emsgui.ems.c != null) {
			emsgui.ems.restart();
		}
	}

	/** Set connection state indicator */
	public void setConnectionIndicator() {
		// States 0 to 3 select the nogo, failing, go and vpn icons, and state 0 also calls pester.
		// An unchanged state returns at once; any other state number leaves the icon as it was but
		// is still stored and passed to setTrayIcon.
		int state = emsgui.ems.connectionState();
		if (state == lastConnectionState) {
			return;
		}
		switch (state) {
		case 0:
			indicator.setIcon(ii_nogo);
			emsgui.pester();
			break;
		case 1:
			indicator.setIcon(ii_failing);
			break;
		case 2:
			indicator.setIcon(ii_go);
			break;
		case 3:
			indicator.setIcon(ii_vpn);
			break;
		}
		lastConnectionState = state;
		emsgui.setTrayIcon(state);
		setButtons();
	}

	/** Connection state changed
	 */
	public void connectionStateChanged() {
		setConnectionIndicator();
		setButtons();
		connectionPanel.repaint();
		// The bandwidth panels' monitors run while a connection exists and are stopped once it is
		// gone.
		if (emsgui.ems.c != null) {
			bu.bm_start();
			bd.bm_start();
		} else {
			bu.bm_stop();
			bd.bm_stop();
		}
		connectionStatisticsUpdated(); // UI-setup
	}

	/** Notification that Profile of Account has been received & thus
	 * Up- and Downstream Bandwidth is known.
	 */
	public void receivedProfile() {
		// Both panels send their settings first and then take the new maximum, since the received
		// profile makes the bandwidths known.
		bu.sendSetting();
		bd.sendSetting();
		bu.updateMaximumValue();
		bd.updateMaximumValue();
	}

	/* Buttons handling */
	/** Set state of configure button */
	void setConfButtonState() {
		// Configuring is allowed only while disconnected and with no ConfWindow open; the
		// context-menu item, when present, mirrors the button.
		if (emsgui.ems.c == null && confwindow == null) {
			b_configure.setEnabled(true);
			if (emsgui.context_configure != null) {
				emsgui.context_configure.setEnabled(true);
			}
		} else {
			b_configure.setEnabled(false);
			if (emsgui.context_configure != null) {
				emsgui.context_configure.setEnabled(false);
			}
		}
	}

	/** Set state of connect button */
	void setConnButtonState() {
		// Connecting requires no open ConfWindow, a complete config and emsgui.tt to be null.
		// Example: with a complete config but an open ConfWindow, the button and menu item are
		// disabled.
		if (confwindow == null && !configIncomplete() && emsgui.tt == null) {
			b_start.setEnabled(true);
			if (emsgui.context_connect != null) {
				emsgui.context_connect.setEnabled(true);
			}
		} else {
			b_start.setEnabled(false);
			if (emsgui.context_connect != null) {
				emsgui.context_connect.setEnabled(false);
			}
		}
		// The label reads Stop while connected and Start otherwise; restart is enabled only when
		// the connection reports hasRestartConnection.
		EMSC_ServerConnection emsc = (EMSC_ServerConnection)emsgui.ems.c;
		String text;
		if (emsc != null) {
			text = Xlate.get("StopConnection");
			b_restart.setEnabled(emsc.hasRestartConnection());
		} else {
			text = Xlate.get("StartConnection");
			b_restart.setEnabled(false);
		}
		b_start.setText(text);
		if (emsgui.context_connect != null) {
			emsgui.context_connect.setText(text);
		}
	}

	/** Set exit button / menu choice */
	void setExitButtonState() {
		// Exit follows the same rule as configure: it is enabled only with no connection and no
		// open ConfWindow.
		if (confwindow == null && emsgui.ems.c == null) {
			emsgui.getExitAction().setEnabled(true);
		} else {
			emsgui.getExitAction().setEnabled(false);
		}
	}

	/** Update all buttons */
	void setButtons() {
		// Each setter decides independently from current state, so call this after any change to
		// the connection or to confwindow.
		setConfButtonState();
		setConnButtonState();
		setExitButtonState();
	}

	/** Set ConnectionStatisticsUpdated for receiving updates about the number
	 * of open streams. Also call directly on startup.
	 */
	@Override
	public void connectionStatisticsUpdated() {
		// Each hint is handed to TimeOuterFirer.fire and handled later in runq_run. Open streams
		// count as activity, and the panel registers itself again as a statistics listener.
		TimeOuterFirer.fire(this, HINT_CSU_1);
		TimeOuterFirer.fire(this, HINT_CSU_2);
		TimeOuterFirer.fire(this, HINT_CSU_3);
		if (emsgui.ems.cs != null && emsgui.ems.cs.getOpenStreams() != 0) {
			emsgui.ems.not_idle();
		}
		emsgui.ems.cs.addConnectionStatisticsListener(this);
	}
	/**
	 * Reloads every table value and repaints the connection panel.
	 */
	private void _connectionStatisticsUpdated_1()
	{
			/* update connection statistics table/s */
			tableModel.update();
			connectionPanel.repaint();
	}

	/**
	 * The null checks matter because initComponents triggers this refresh before the bandwidth
	 * panels are created.
	 */
	private void _connectionStatisticsUpdated_2()
	{
			/* update bandwidth state */
			if (emsgui.ems.cs != null && bu != null) {
				bu.setCurrentBandwidth(emsgui.ems.cs.getSendRate());
			}
			if (emsgui.ems.cs != null && bd != null) {
				bd.setCurrentBandwidth(emsgui.ems.cs.getReceiveRate());
			}
	}
	private void _connectionStatisticsUpdated_3()
	{
			/* Trigger update of profile panel */
			emsgui.updateProfilePanel();
	}

	/** Open/show ConfWindow
	 */
	public void configure(boolean fireUpWizard) {
		// Counts as activity, then opens at most one ConfWindow; setButtons runs right after the
		// assignment so configure, connect and exit are disabled while the window is open.
		emsgui.ems.not_idle();
		if (confwindow == null) {
			confwindow = new ConfWindow(emsgui, this, fireUpWizard);
			setButtons();
			confwindow.setLocationRelativeTo(emsgui.window);
			confwindow.setVisible(true);
		}
	}

	/** A child window (ConfWindow, Wizard or Updater) is closing.
	 */
	@Override
	public void closing(Window w) {
		// Identifies the child window by reference. The ConfWindow branch clears confwindow so
		// buttons can re-enable, and the table reloads because the config may have changed.
		if (w == confwindow) {
			confwindow = null;
			setButtons();
			tableModel.update();
		} else if (w == wizard) {
			// The wizard edits newConfig, so buttons, the table and the ports panel are refreshed.
			setButtons();
			tableModel.update();
			emsgui.updatePortsPanel();
		} else if (w == updater) {
			updater = null;
			if (b_update != null) {
				b_update.setEnabled(true);
			}
		}
	}

	/** EMSC has info about new server.
	 */
	public void serverInfoMayHaveChanged() {
		tableModel.update();
	}

	/** Test if config isn't sufficient for starting up.
	 */
	boolean configIncomplete() {
		// Incomplete means a missing or empty username, password or tunnel host, a missing
		// protocol or one equal to the text "null", or a tunnel port of 0 with any protocol other
		// than echo. Example: protocol echo with port 0 counts as complete, while protocol http
		// with port 0 counts as incomplete.
		Config config = emsgui.ems.newConfig;
		if (config == null) {
			return true;
		}
		String username = config.get(Config.USERNAME);
		String password = config.get(Config.PASSWORD);
		if (username == null || username.equals("") || password == null
				|| password.equals("") || config.get(Config.TUNNELHOST) == null
				|| config.get(Config.TUNNELHOST).equals("")
				|| config.get(Config.PROTOCOL) == null
				|| config.get(Config.PROTOCOL).equals("null")
				|| (config.get(Config.TUNNELPORT, Integer.valueOf(0)) == 0
					&& !"echo".equals(config.get(Config.PROTOCOL)))
				) {
			return true;
		}
		return false;
	}

	/** Reduce Uplink bandwidth from profile.
	 */
	public void reduceUplinkBandwidth(int bw_uplink) {
		// Passes the reduced uplink value to the upstream panel, once that panel exists.
		if (bu != null) {
			bu.reduceBandwidth(bw_uplink);
		}
	}

	/**
	 * @return runq state
	 */
	public int getRunqState() {
		return runq_state;
	}

	/**
	 * @param state for the runq
	 */
	public void setRunqState(int state) {
		runq_state = state;
	}

	@Override
	public void runq_setName(String name) {
		runq_name = name;
	}

	@Override
	public String runq_getName() {
		return runq_name;
	}

	@Override
	public void runq_run(int hint) {
		// Dispatches the hints fired in connectionStatisticsUpdated; any other hint is ignored.
		switch(hint) {
		case HINT_CSU_1: _connectionStatisticsUpdated_1(); break;
		case HINT_CSU_2: _connectionStatisticsUpdated_2(); break;
		case HINT_CSU_3: _connectionStatisticsUpdated_3(); break;
		}
	}
}

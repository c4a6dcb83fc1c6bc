/*
 * Panel that displays a connection profile and offers two account actions. It stacks a two-column
 * "General" table, a label listing forwarded remote ports and a scrollable access-restrictions
 * table. Below them are buttons for the account page and the try-before-you-buy window.
 * updateFromProfile pushes a profile into both table models and the label, then re-evaluates the
 * try-before-you-buy button. That button is enabled only while no such window is open, the
 * username is not "unregistered" and the connection is active; the window reports back through
 * closing, which clears w_tbyb and enables the button again. The account button opens a browser
 * URL carrying the username and an MD5-derived auth value stamped with the current time.
 */
package de.priritor.emsgui;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.Connection;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ProfilePanel extends JPanel implements Closing {
	private final static boolean HAVE_TBYB = true;
	private final static String ACCOUNT_URL = "https://www.vpn-service.example/account";
	static int PANELWIDTH = 570;
	EMSGUI parent;
	ProfilePanelTableModel pptm;
	AccessRestrictionsTableModel artm;
	JLabel rpl;
	Box topbox;
	/**
	 * Volatile so that assignments made on one thread, such as clearing the window in closing, are
	 * seen by readers on another.
	 */
	volatile JButton b_tbyb;
	volatile TryBeforeYouBuy w_tbyb;

	public ProfilePanel(EMSGUI e) {
		super(new BorderLayout());

		parent = e;

		setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		topbox = Box.createVerticalBox();
		topbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		add(topbox, BorderLayout.PAGE_START);

		//General

		JPanel sp1 = new JPanel(new BorderLayout());
		sp1.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		sp1.setBorder(new TitledBorder(Xlate.get("General")));

		pptm = new ProfilePanelTableModel(e);
		// Starts with no profile; real data arrives through updateFromProfile.
		pptm.updateFromProfile(null);
		JTable ppt = new JTable(pptm);
		ppt.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		ppt.setRowHeight(e.scaler.scale(ppt.getRowHeight()));
		TableColumn column = ppt.getColumnModel().getColumn(0);
		// Each of the two columns gets half of PANELWIDTH (285) before scaling.
		column.setPreferredWidth(e.scaler.scale(PANELWIDTH*1/2));
		column = ppt.getColumnModel().getColumn(1);
		column.setPreferredWidth(e.scaler.scale(PANELWIDTH*1/2));
		ppt.getPreferredSize();
		sp1.add(ppt, BorderLayout.CENTER);
		topbox.add(sp1);

		//Ports Forwarded

		GridBagLayout gbl2 = new GridBagLayout();
		JPanel sp2 = new JPanel(gbl2);
		sp2.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		sp2.setBorder(new TitledBorder(Xlate.get("RemotePortsForwarded")));
		// Placeholder text, replaced only when updateFromProfile receives a non-null profile.
		rpl = new JLabel(Xlate.get("unknown")); //to be updated later
		rpl.setBackground(Color.white);
		rpl.setForeground(Color.black);
		rpl.setOpaque(true);
		rpl.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp2.add(rpl);
		gbl2.setConstraints(rpl, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, e.scaler.getInsets(3,3,3,3), 0, 0));

		topbox.add(sp2);

		//Access Restrictions

		JPanel sp3 = new JPanel(new BorderLayout());
		sp3.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		sp3.setBorder(new TitledBorder(Xlate.get("AccessRestrictions")));

		artm = new AccessRestrictionsTableModel(e);
		artm.updateFromProfile(null);
		JTable art = new JTable(artm);
		art.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		art.setRowHeight(e.scaler.scale(art.getRowHeight()));
		column = art.getColumnModel().getColumn(0);
		column.setPreferredWidth(e.scaler.scale(60));
		column = art.getColumnModel().getColumn(1);
		// The widths 60, 410 and 100 add up to PANELWIDTH before scaling.
		column.setPreferredWidth(e.scaler.scale(PANELWIDTH - 160));
		column = art.getColumnModel().getColumn(2);
		column.setPreferredWidth(e.scaler.scale(100));
		JScrollPane jsp = new JScrollPane(art,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp3.add(jsp, BorderLayout.CENTER);

		add(sp3, BorderLayout.CENTER);

		JPanel sp4 = new JPanel(new BorderLayout());
		sp4.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		add(sp4, BorderLayout.PAGE_END);

		Box buttons = Box.createHorizontalBox();
		sp4.add(buttons, BorderLayout.CENTER);

		JButton b_vwp = new JButton(Xlate.get("AccountOperationsButton"));
		ActionListener b_vwp_pressed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openAccountsPage();
			}
		};
		b_vwp.addActionListener(b_vwp_pressed);
		buttons.add(b_vwp);

		b_tbyb = new JButton(Xlate.get("TryBeforeYouBuyButton"));
		ActionListener b_tbyb_pressed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tryBeforeYouBuy();
			}
		};
		b_tbyb.addActionListener(b_tbyb_pressed);
		buttons.add(b_tbyb);
		// Runs last because it needs b_tbyb to exist; it also reads parent.ems.newConfig, so
		// parent must already be set up.
		setTBYB();
	}

	final void setTBYB() {
		if (b_tbyb == null)
			return;
		boolean state = HAVE_TBYB;
		// An open window always disables the button; otherwise the username and then the
		// connection state are checked.
		if (w_tbyb == null) {
			String username = parent.ems.newConfig.get(Config.USERNAME);
			// The comparison ignores case, so "Unregistered" is also blocked.
			if ("unregistered".equalsIgnoreCase(username)) state = false; // unregistered users cannot use this
			else {
				Connection c = parent.ems.c;
				if (c==null || !c.isActive())
					state = false;
			}
		}
		else state = false;
		b_tbyb.setEnabled(state);
	}

	public void updateFromProfile(Profile profile) {
		pptm.updateFromProfile(profile);
		artm.updateFromProfile(profile);
		// A null profile clears both tables but leaves the label's previous text.
		if (profile != null)
			rpl.setText(profile.listPorts());
		setTBYB();
	}

	private String urlencode(String plain) {
		try {
			// ISO-8859-1 is a standard charset that every JVM provides, so the catch is not
			// expected to run.
			return URLEncoder.encode(plain, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	void openAccountsPage() {
		//map the first two chars of the locale to the account page's language parameter
		int L = 0;
		String locale = parent.ems.newConfig.get(Config.LOCALE);
		// Locales shorter than two chars, or with an unmatched prefix, leave L at 0; "de_DE" gives
		// 2.
		if (locale!=null && locale.length()>=2) {
			String cc = locale.substring(0, 2);
			if ("de".equals(cc)) L = 2;
			else if ("fr".equals(cc)) L = 3;
			else if ("nl".endsWith(cc)) L = 6;
			else if ("es".equals(cc)) L = 7;
		}

		// The username is lowercased here, so both the hash and the username parameter use the
		// lowercase form.
		String username = parent.ems.newConfig.get(Config.USERNAME).toLowerCase();
		String password = parent.ems.newConfig.get(Config.PASSWORD);
		byte[] up = (username + password).getBytes(Charsets.UTF_8);
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) { return; }
		md5.update(up);
		byte[] digest = md5.digest();

		// First hash: lowercase hex of MD5 over the UTF-8 bytes of username followed by password.
		String uphash = Misc.hex(digest).toLowerCase();

		md5.reset();
		// Seconds since the epoch, cast to int, so the auth value changes every second.
		int timestamp = (int)(System.currentTimeMillis()/1000);
		final String altogether = uphash + timestamp;
		// Encoded with the platform default charset; uphash and the digits are plain ASCII, so the
		// bytes are the same on any platform.
		final byte[] b_altogether = altogether.getBytes();
		md5.update(b_altogether);
		digest = md5.digest();
		String auth = Misc.hex(digest);

		String url = ACCOUNT_URL + "?L=" + L + "&username=" + urlencode(username) + "&auth=" + urlencode(auth) + "&ts=" + timestamp;
		openWebPage(url);
	}

	void openWebPage(String url) {
		// keep query parameters (credentials) out of the log
		String logUrl = url;
		int q = url.indexOf('?');
		if (q >= 0) logUrl = url.substring(0, q);
		Log.getLog().debug("open web page: " + logUrl);
		if (!Desktop.isDesktopSupported()) {
			Log.getLog().error("cannot open URLs, Desktop is not supported on your platform");
			return;
		}
		final Desktop d = Desktop.getDesktop();
		// Logs which Desktop actions the platform supports, which helps explain a failed browse.
		for (Desktop.Action action: Desktop.Action.values()) {
			Log.getLog().debug("action " + action + " support: " + d.isSupported(action));
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Log.getLog().error("bad URL: " + logUrl);
			return;
		}
		try {
			d.browse(uri);
		} catch (IOException e) {
			Log.getLog().error("IOException browsing URL " + logUrl);
			return;
		}
	}
	@Override
        public void closing(Window w) {
		// Only the try-before-you-buy window is handled, matched by identity; other windows are
		// ignored.
		if ( w!=null && w==w_tbyb) {
			w_tbyb = null;
			setTBYB();
		}
	}

	void tryBeforeYouBuy() {
		// w_tbyb must be set before setTBYB runs, because a non-null window is what disables the
		// button.
		w_tbyb = new TryBeforeYouBuy(parent, this);
		setTBYB(); //disable the button before the window starts
		w_tbyb.start();
	}
}

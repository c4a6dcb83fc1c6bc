package de.priritor.emsgui;

import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * The settings window, one tab per settings pane. All panes edit emsgui.ems.newConfig; "Save and
 * exit" checks every pane, writes them into the config and saves it, "Cancel" drops what has not
 * been written yet. The setup wizard and the local authentication window can be opened from here;
 * while the wizard runs the buttons that would close this window are off. The StatusPanel that
 * opened the window is told when it closes.
 */
public class ConfWindow extends JFrame implements Closing {

	private static final long serialVersionUID = 1L;

	final EMSGUI emsgui;
	final StatusPanel statusPanel;

	JTabbedPane tp;
	ConfAccount ca;
	ConfProxy cp;
	ConfServerSelection css;
	ConfOpenVPN covpn;
	ConfPOSTSettings cps;
	ConfGETSettings cgs;

	public JButton wizardButton;
	public JButton saveAndExitButton;
	public JButton cancelButton;
	JButton localAuthButton;

	Wizard wizard;
	ConfLocalAuth localauth;

	/**
	 * @param fireUpWizard start the setup wizard right away
	 */
	public ConfWindow(EMSGUI emsgui, StatusPanel statusPanel, boolean fireUpWizard) {
		super(Xlate.get("CW_TITLE"));
		this.emsgui = emsgui;
		this.statusPanel = statusPanel;

		JPanel panel = new JPanel(new BorderLayout());
		setContentPane(panel);

		tp = new JTabbedPane();
		tp.setPreferredSize(new Dimension(emsgui.WIDTH, emsgui.HEIGHT));
		panel.add(tp, BorderLayout.CENTER);

		ca = new ConfAccount(emsgui, this);
		tp.add(ca, Xlate.get("CW_Account"));
		cp = new ConfProxy(emsgui, this);
		tp.add(cp, Xlate.get("CW_Proxy"));
		css = new ConfServerSelection(emsgui, this);
		css.start();
		tp.add(css, Xlate.get("CW_ServerSelection"));
		covpn = new ConfOpenVPN(emsgui, this);
		tp.add(covpn, Xlate.get("CW_OpenVPN"));
		cps = new ConfPOSTSettings(emsgui, this);
		tp.add(cps, Xlate.get("CW_POSTSettings"));
		cgs = new ConfGETSettings(emsgui, this);
		tp.add(cgs, Xlate.get("CW_GETSettings"));

		Box buttons = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttons, BorderLayout.PAGE_END);

		localAuthButton = new JButton(Xlate.get("CLA_TITLE"));
		buttons.add(localAuthButton);
		localAuthButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLocalAuth();
			}
		});

		wizardButton = new JButton(Xlate.get("CW_Wizard"));
		buttons.add(wizardButton);
		wizardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runWizard();
			}
		});

		buttons.add(Box.createHorizontalGlue());

		saveAndExitButton = new JButton(Xlate.get("SaveAndExit"));
		buttons.add(saveAndExitButton);
		saveAndExitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndExit();
			}
		});

		cancelButton = new JButton(Xlate.get("Cancel"));
		buttons.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		// Closing the frame counts as Cancel, but not while a wizard holds the buttons.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (cancelButton.isEnabled()) cancel();
			}
		});

		applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		pack();

		if (fireUpWizard) runWizard();
	}

	/**
	 * Shows the tab of the given pane (used by panes with wrong input).
	 */
	public void setSelectedPane(JPanel pane) {
		tp.setSelectedComponent(pane);
		toFront();
	}

	/**
	 * The wizard works on newConfig directly; the panes are reloaded when it closes.
	 */
	void runWizard() {
		cp.setButtons(false);
		wizard = new Wizard(emsgui, this, emsgui.ems.newConfig);
		wizard.start(Wizard.STAGE_WELCOME);
	}

	void openLocalAuth() {
		localAuthButton.setEnabled(false);
		localauth = new ConfLocalAuth(emsgui, this);
		localauth.init();
	}

	public void closing(Window w) {
		if (w == wizard) {
			wizard = null;
			refresh();
			cp.setButtons(true);
		} else if (w == localauth) {
			localauth = null;
			localAuthButton.setEnabled(true);
		}
	}

	void refresh() {
		ca.refresh();
		cp.refresh();
		css.refresh();
		covpn.refresh();
		cps.refresh();
		cgs.refresh();
	}

	/**
	 * Stops at the first pane with wrong input (that pane shows its error); otherwise writes all
	 * panes and saves the config if anything changed.
	 */
	void saveAndExit() {
		if (ca.validateInput() || cp.validateInput() || css.validateInput()
				|| cps.validateInput() || cgs.validateInput()) {
			return;
		}
		// The OpenVPN pane cannot bring itself to the front, so its tab is shown here.
		if (covpn.validateInput()) {
			setSelectedPane(covpn);
			return;
		}
		boolean changed = false;
		changed |= ca.updateConfig();
		changed |= cp.updateConfig();
		changed |= css.updateConfig();
		changed |= covpn.updateConfig();
		changed |= cps.updateConfig();
		changed |= cgs.updateConfig();
		if (changed) Main.saveConfigTask.run();
		close();
	}

	void cancel() {
		close();
	}

	void close() {
		if (localauth != null) localauth.dispose();
		dispose();
		statusPanel.closing(this);
	}
}

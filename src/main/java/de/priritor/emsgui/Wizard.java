/*
 * Drives a multi-page Swing setup dialog that takes the user through proxy settings, a proxy
 * reachability check, tweak selection, protocol choice, a parallel server search and account
 * entry, writing each page's values into a Config. displayStage builds each page: it clears the
 * panel, adds the Back, Cancel, Again and Next or Save-and-Exit buttons, and dispatches on the
 * stage number. The Next handler validates through update, pushes the current stage onto v_back,
 * and moves to stage+1 unless a page or a worker thread has set next. The proxy check and the
 * server search run on background threads that report back by adding labels, setting next and
 * enabling Next. Selecting a row in the search result table writes host, port and protocol into
 * the config, and saveAndExit hands the config and server list back to the owning GUI.
 */
package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.EMSLIB;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.PrivilegeChecker;
import de.priritor.emsc.Config;
import de.priritor.emsc.Main;
import de.priritor.emsc.SearchServersParallel;
import de.priritor.emsc.SearchStatus;
import de.priritor.emsc.Server;
import de.priritor.emsc.Tweaks;
import de.priritor.emsc.WPAD;
import de.priritor.emsc.WebConnection;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

/**
 * Setup wizard frame that also receives search progress as the SearchStatus listener of
 * SearchServersParallel.
 */
public class Wizard extends JFrame implements SearchStatus {
	/**
	 * Default endStage value; no page has this number, so the stage==endStage checks in
	 * displayStage never match it.
	 */
	public static final int STAGE_DONE = -1; // this stage is *not* handled in displayStage
	public static final int STAGE_WELCOME         = 0;
	public static final int STAGE_PROXY           = 1;
	public static final int STAGE_PROXYCHECK      = 2;
	public static final int STAGE_PROXYAUTH       = 3;
	public static final int STAGE_PROXYAUTHCHECK  = 4;
	public static final int STAGE_TWEAKS          = 5;
	public static final int STAGE_SELECT_PROTOCOLS= 6;
	public static final int STAGE_FINDSERVER      = 7;
	public static final int STAGE_ACCOUNT         = 8;
	public static final int STAGE_CONFIGURE_SERVER= 9;
	/**
	 * Reached from STAGE_ACCOUNT through next rather than by stage+1; this page gets Save-and-Exit
	 * instead of Next.
	 */
	public static final int STAGE_FINISH          = 11;

	public static final boolean HAVE_DEFAULT_SERVER = false;
	/**
	 * Filled into the tunnel host field on the manual server page when the config has no tunnel
	 * host yet.
	 */
	public static final String DEFAULT_TUNNELHOST = "ems.tunnel-service.example";
	/**
	 * Passed as an argument to the translated account page text.
	 */
	public static final String WEBSITE="http://www.tunnel-service.example/";
	/**
	 * Unscaled width of the horizontal padding placed at both ends of the north and center boxes.
	 */
	static final int STRUT=8;

	EMSGUI emsgui;
	Closing closing;
	Config config;

	/**
	 * Stage the Next button last left; findservers passes previousstage!=STAGE_SELECT_PROTOCOLS to
	 * SearchServersParallel.
	 */
	int previousstage; // needed for findserver
	/**
	 * Page currently shown; stage handlers may overwrite it to jump to another page, which
	 * displayStage's loop then builds.
	 */
	int stage;
	/**
	 * Page the Again button jumps to; 0 means Again does nothing, so STAGE_WELCOME can never be an
	 * Again target.
	 */
	int againstage;

	JPanel panel;
	JButton b_next;
	JButton b_again;
	JButton b_back;
	
	Box northbox;
	Box centerbox;
	
	/**
	 * Scaled insets shared by every GridBagConstraints on all pages.
	 */
	Insets insets;

	// create input validators
	InputValidatorText iv_text;
	InputValidatorText iv_pass;
	InputValidatorText iv_text2;

	InputValidatorText iv_num;
	InputValidatorText iv_num2;
	InputValidatorText iv_textuser;
	InputValidatorText iv_textpass;

	// create config fields
	ConfTextField ctf_ph;	// proxyhost
	ConfTextField ctf_pp;	// proxyport
	ConfTextField ctf_pun;	// proxyuser
	ConfPasswordField ctf_ppw; 	// proxypassword
	ConfTextField ctf_pdo;	// proxydomain

	ConfTextField ctf_th;	// tunnelhost
	ConfTextField ctf_un;   // username
	ConfPasswordField ctf_pw; // password

	ConfChooser cc_tweaks;

	JCheckBox cb_stopafter_tried;
	ConfTextField ctf_stopafter_tried;
	JCheckBox cb_stopafter_found;
	ConfTextField ctf_stopafter_found;

	/**
	 * One checkbox per entry of protocols, same index; a slot stays null if that protocol was
	 * never offered.
	 */
	JCheckBox[] proto;
	JCheckBox cb_https_nonstandard;
	/**
	 * Display names and also the protocol tokens passed to the search, so renaming an entry
	 * changes what is searched and which tweaks match it.
	 */
	final String[] protocols = {"HTTPS", "HTTP", "FTP", "UDP", "DNS", "ECHO", "CGI relays"};

	/**
	 * Volatile because the search thread assigns it while the cancel paths read it on the event
	 * thread.
	 */
	volatile SearchServersParallel search;
	/**
	 * Server list shown on the search page; null forces findservers to run a new search, and it is
	 * copied back to emsgui only in saveAndExit.
	 */
	Server[] servers;

	JTable sl_t;
	ServerlistTableModel sltm;

	JLabel label_ss_major;
	JLabel label_ss_minor;
	JLabel label_ss_detail;

	JPanel resultpanel;

	/**
	 * History of visited stages used as a stack by Back; Next pushes, Back pops under its lock.
	 */
	final ArrayList<Integer> v_back;
	/**
	 * One-shot override of the following stage set by pages or worker threads; 0 means stage+1,
	 * and Next resets it after use.
	 */
	int next=0;

	/**
	 * When the wizard reaches this stage, displayStage saves and closes right after building it.
	 */
	private int endStage=STAGE_DONE;

	/**
	 * Identity token of the current search thread; findservers drops its results when this no
	 * longer points at itself, which Back and cancel use by nulling it.
	 */
	Thread t_findservers;
	
	/**
	 * Builds and shows an empty fixed-size, centered frame; start must be called afterwards to
	 * build the first page.
	 */
	public Wizard(EMSGUI _emsgui, Closing _closing, Config _config) {
		super(Xlate.get("W_TITLE"));
		assert(_config != null);
		emsgui=_emsgui;
		closing=_closing;
		config=_config;
		servers=emsgui.servers;

		setResizable(false); // wizard is not resizable

		// initialize input validators
		iv_text = new InputValidatorText(true, true, true, false, true);
		iv_pass = new InputValidatorText(true, true, false, false, true);

		iv_text2= new InputValidatorText(true, true, true, false, false);
		iv_num = new InputValidatorText(true, true, true, true, true);
		iv_num2 = new InputValidatorText(true, true, true, true, false);

		iv_textuser = new InputValidatorText(true, true, false, false, false);
		iv_textpass = new InputValidatorText(false, false, false, false, false);

		panel=new JPanel(new BorderLayout());
		// Preferred, minimum and maximum are all set to the same scaled size so pack gives a fixed
		// panel size regardless of page content.
		Dimension d=new Dimension(emsgui.scaler.scale(700), emsgui.scaler.scale(385));
		panel.setPreferredSize(d);
		panel.setMinimumSize(d);
		panel.setMaximumSize(d);
		getContentPane().add(panel);
		
		pack();
		// center frame on screen
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		final int w = getSize().width;
		final int h = getSize().height;
		final int x = (dim.width-w)/2;
		final int y = (dim.height-h)/2;
		setLocation(x, y);
		setVisible(true);
		toFront();
		insets=emsgui.scaler.getInsets(3, 3, 3, 3);
		
		v_back=new ArrayList<Integer>();
	}
	
	/**
	 * Set the stage in which the wizard should end ; use STAGE_DONE for normal operation.
	 * @param stage the stage after which the wizard saves and exits
	 */
	public void setEndStage(int stage) {
		endStage=stage;
	}

	
	/**
	 * Builds the given page; the Back history starts empty, so the first page has no Back button.
	 */
	public void start(int stage) {
		setStage(stage);
	}

	/**
	 * Every page change goes through here, rebuilding the whole panel for the new stage.
	 */
	public void setStage(int _stage) {
		stage=_stage;
		displayStage();
	}

	/**
	 * Clears the title row and puts back the leading strut; findservers calls it to replace the
	 * title once results arrive.
	 */
	void northbox_start() {
		northbox.removeAll();
		northbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
	}
	
	void northbox_end() {
		northbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
	}

	/**
	 * Rebuilds the window for the current stage: drops all old components, creates fresh boxes and
	 * buttons, then lets the stage handler fill them in. Buttons are recreated each time, so
	 * b_next and b_again always refer to the current page's buttons.
	 */
	void displayStage() {
		// cleanup old stage
		panel.removeAll();
		panel.repaint();

		// build new stage
		northbox=new Box(BoxLayout.LINE_AXIS);
		northbox_start();

		panel.add(northbox, BorderLayout.PAGE_START);
		
		centerbox=new Box(BoxLayout.LINE_AXIS);
		centerbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));

		panel.add(centerbox, BorderLayout.CENTER);

		Box buttons = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttons, BorderLayout.PAGE_END);

		// Back is shown only when there is a stage to return to.
		if (!v_back.isEmpty()) {
			b_back=new JButton(Xlate.get("Back"));
			buttons.add(b_back);
			ActionListener backPressed=new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Nulling the search thread token makes a running findservers ignore its
					// results instead of drawing on the page being left.
					t_findservers=null;
					// The return value is ignored: valid values are written to the config, invalid
					// ones are dropped, and Back goes ahead either way.
					update(); // save any changed values
					Integer i=null;
					synchronized(v_back) {
						// needs check for not empty due to possible race condition
						if (!v_back.isEmpty()) i=v_back.remove(v_back.size()-1);
					}
					if (i!=null) setStage(i.intValue());
				}
			};
			b_back.addActionListener(backPressed);
		}

		// Cancel is always present; on the search page it first stops a running search instead of
		// closing.
		JButton b_cancel=new JButton(Xlate.get("Cancel"));
		buttons.add(b_cancel);
		ActionListener cancelPressed=new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				if (stage==STAGE_FINDSERVER) cancel_findserver();
				else cancel();
			}
		};
		b_cancel.addActionListener(cancelPressed);

		// Again exists only on the search page; its target comes from againstage, which
		// stage_findserver sets and stage_configureserver clears.
		if (stage==STAGE_FINDSERVER) {
			b_again=new JButton(Xlate.get("Again"));
			buttons.add(b_again);
			ActionListener againPressed=new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// The jump does not push onto v_back, so Back afterwards still returns to the
					// page before the search.
					if (againstage!=0) {
						int st=againstage;
						if (st==STAGE_FINDSERVER)
							servers=null;
						againstage=0;
						setStage(st);
					}
				}
			};
			b_again.addActionListener(againPressed);
		}

		// The finish page replaces Next with Save-and-Exit.
		if (stage!=STAGE_FINISH) {
			b_next=new JButton(Xlate.get("Next"));
			buttons.add(b_next);
			ActionListener nextPressed=new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// check if update wants us to continue
					if (!update()) {
						v_back.add(new Integer(stage));
						previousstage=stage;
						// Example: from STAGE_PROXYCHECK with next set to STAGE_PROXYAUTH by
						// threadCheck, the wizard goes to 3 instead of 3 by default; from
						// STAGE_ACCOUNT next=STAGE_FINISH skips to 11.
						int nextstage=stage+1;
						if (next!=0) {
							nextstage=next;
							next=0; // reset next for normal operation
						}
						setStage(nextstage);
					}
				}
			};
			b_next.addActionListener(nextPressed);
		} else {
			JButton b_sae=new JButton(Xlate.get("SaveAndExit"));
			buttons.add(b_sae);
			ActionListener saePressed=new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveAndExit();
				}
			};
			b_sae.addActionListener(saePressed);
		}

		// A handler may change stage, as stage_proxycheck does when no proxy is set; the loop then
		// runs the new stage's handler into the same boxes.
		int laststage;
		for(;;) {
			setVisible(true);
			laststage=stage;
			// display current stage
			switch(stage) {
			case STAGE_WELCOME:   stage_welcome();  break;
			case STAGE_PROXY:     stage_proxy(); break;
			case STAGE_PROXYCHECK:     stage_proxycheck(); break;
			case STAGE_PROXYAUTH:     stage_proxyauth(); break;
			// Re-runs the same reachability check with the credentials just entered; threadCheck
			// then sends the user on to protocol selection or back to the auth page.
			case STAGE_PROXYAUTHCHECK:     stage_proxycheck(); break; // use the same procedure for checking
			case STAGE_TWEAKS:     stage_tweaks(); break;
			case STAGE_SELECT_PROTOCOLS:      stage_select_protocols(); break;
			case STAGE_FINDSERVER: stage_findserver(); break;
			// stage_account returns true, so this case continues like the others.
			case STAGE_ACCOUNT:    if (!stage_account()) return; break;
			case STAGE_CONFIGURE_SERVER: stage_configureserver(); break;
			case STAGE_FINISH:     stage_finish(); break;
			}

			// for endStage and wizards finishing inside a stage the
			// stage may change ; in that case, redo this from the top
			// of this for(;;) loop ; otherwise continue
			if (stage==laststage || stage==endStage) break;
		}
		
		// Closing struts and layout direction are applied after the handler so they also cover the
		// components it added.
		northbox_end();

		centerbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
		
		panel.applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		getContentPane().applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		
		pack();

		// if this wizard is supposed to end in this stage, finish it now
		if (stage==endStage) saveAndExit();
	}
	
	/**
	 * Copies the wizard's config into the GUI's pending config when they are different objects,
	 * runs the save task, publishes the server list to the GUI and closes.
	 */
	void saveAndExit() {
		if (emsgui.ems.newConfig != config)
			emsgui.ems.newConfig.assume(config);
		Main.saveConfigTask.run();
		emsgui.servers=servers;
		dispose();
		if (closing!=null) closing.closing(this);
	}
	
	/**
	 * Closes without saving and without publishing the server list; edits already written into
	 * config stay in that object.
	 */
	void cancel() {
		// Errors from stopping the search are ignored so closing always proceeds.
		if (search!=null)
			try { search.cancel(); } catch (Exception ex) {}
		t_findservers = null;
		dispose();
		if (closing!=null) closing.closing(this);
	}

	/**
	 * After each button pressed, do this check and update for the current
	 * wizard page. If return type is false, i.e., everythings is ok,
	 * let the wizard show a new page.
	 * @return true if there is still something wrong in the data for this
	 * wizard page
	 */
	boolean update() {
		// validateInput returns true on a bad value; with || later fields are not checked once one
		// fails, and the config is written only when all fields of the page pass.
		boolean problem=false;

		switch(stage) {
		case STAGE_PROXY:
			if (ctf_ph.validateInput() || ctf_pp.validateInput())
				problem=true;
			else {
				ctf_ph.updateConfig();
				ctf_pp.updateConfig();
			}
			break;
		case STAGE_PROXYAUTH:
			if (ctf_pun.validateInput() || ctf_ppw.validateInput() || ctf_pdo.validateInput())
				problem=true;
			else {
				ctf_pun.updateConfig();
				ctf_ppw.updateConfig();
				ctf_pdo.updateConfig();
			}
			break;
		case STAGE_TWEAKS:
			// The tweak chooser has no validation step and is saved directly.
			cc_tweaks.updateConfig();
			break;
		case STAGE_CONFIGURE_SERVER:
			if (ctf_th.validateInput())
				problem=true;
			else
				ctf_th.updateConfig();
			break;
		case STAGE_ACCOUNT:
			// The account fields exist only after the account page has been built once.
			if (ctf_un != null) {
				if (ctf_un.validateInput() || ctf_pw.validateInput())
					problem=true;
				else {
					ctf_un.updateConfig();
					ctf_pw.updateConfig();
				}
			}
			break;
		}
		return problem;
	}

	void stage_welcome() {
		JLabel welcome = new JLabel(Xlate.get("WizardWelcome"));
		northbox.add(welcome);
	}

	/**
	 * Shows proxy host and port fields plus a button for automatic detection, filled first from
	 * the registry on Windows when no proxy host is configured yet.
	 */
	void stage_proxy() {
		if (config.get(Config.PROXYHOST) == null) {
			if ((System.getProperty("os.name").indexOf("Windows") >= 0)) {
				fillInProxyFromRegistry(config);
				fillInProxyAuthFromEnvironment(config);
			}
		}
		JLabel proxy = new JLabel(Xlate.get("WizardProxyServer"));
		northbox.add(proxy);
		GridBagLayout gbl3;
		gbl3=new GridBagLayout();
		JPanel proxypanel=new JPanel(gbl3);

		JLabel l_ph= new JLabel(Xlate.get("CP_ADDR"), SwingConstants.TRAILING);
		proxypanel.add(l_ph);

		gbl3.setConstraints(l_ph, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_ph=new ConfTextField(config, Config.PROXYHOST, 40, iv_text2);
		proxypanel.add(ctf_ph);
		gbl3.setConstraints(ctf_ph, new GridBagConstraints(1, 0, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_pp= new JLabel(Xlate.get("Port"), SwingConstants.TRAILING);
		proxypanel.add(l_pp);

		gbl3.setConstraints(l_pp, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		// The port validator receives the host field, so the port check is tied to what was
		// entered as host.
		InputValidatorText iv=new InputValidatorText(true, true, true, true, ctf_ph);
		ctf_pp=new ConfTextField(config, Config.PROXYPORT, 5, iv);
		proxypanel.add(ctf_pp);
		gbl3.setConstraints(ctf_pp, new GridBagConstraints(1, 1, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		// automatic proxy server detection
		JButton b_det=new JButton(Xlate.get("W_TRY_AUTO"));
		proxypanel.add(b_det);
		ActionListener detPressed=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Next is disabled during detection, which runs on the event thread.
				b_next.setEnabled(false);
				WPAD wpad=new WPAD(emsgui.ems.dump);
				String p=wpad.findProxy();
				// Example: a result of "proxy:3128" fills host "proxy" and port "3128"; a result
				// without ':' fills only the host, and a null split leaves both fields untouched.
				String[] pp=Misc.StringSplit(p, ':');
				if (pp!=null) {
					ctf_ph.setText(pp[0]);
					if (pp.length>1) ctf_pp.setText(pp[1]);
				}
				b_next.setEnabled(true);
			}
		};
		b_det.addActionListener(detPressed);
		gbl3.setConstraints(b_det, new GridBagConstraints(0, 2, 2, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		panel.add(proxypanel, BorderLayout.CENTER);
	}

	/**
	 * Skips straight to the tweaks page when no proxy is configured; otherwise shows a title and
	 * runs the proxy test on a separate thread with Next disabled until the result is in.
	 */
	void stage_proxycheck() {
		if (config.get(Config.PROXYHOST)==null) {
			// Changing stage here makes displayStage's loop build the tweaks page in place of this
			// one.
			stage=STAGE_TWEAKS;
			return;
		}

		JLabel pcheck = new JLabel(Xlate.get("WizardProxyCheck"));
		northbox.add(pcheck);
		pack();

		b_next.setEnabled(false);
		// launch a thread to check the proxy
		Thread t=new Thread(new Runnable() {
			public void run() {
				try {
					threadCheck();
				} catch (Exception ex) {
					// since no one catches exceptions in threads, we catch and barf them here
					Barfers.barf("Wizard threadCheck", ex);
				}
			}
		});
		t.start();

		pack();
	}

	void stage_tweaks() {
		JLabel proxy = new JLabel(Xlate.get("WizardTweaks"));
		northbox.add(proxy);
		GridBagLayout gbl3;
		gbl3=new GridBagLayout();
		JPanel tweakspanel=new JPanel(gbl3);

		JLabel l_tweaks= new JLabel(Xlate.get("Tweaks"), SwingConstants.TRAILING);
		tweakspanel.add(l_tweaks);

		gbl3.setConstraints(l_tweaks, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		// Loads the option lists into ConfConnection's static fields, which the chooser below
		// reads, so this must come first.
		ConfConnection.loadTweakOptions();
		cc_tweaks = new ConfChooser<>(config, Config.TWEAKS,
				ConfConnection.tweaks_options, ConfConnection.tweaks_options_dis);
		tweakspanel.add(cc_tweaks);
		gbl3.setConstraints(cc_tweaks, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		panel.add(tweakspanel, BorderLayout.CENTER);

		ActionListener tweaksChanged=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saves a new tweak choice at once, so later pages such as protocol selection see
				// it in the config.
				update(); // save any changes immediately
			}
		};
		cc_tweaks.addActionListener(tweaksChanged);
	}
	
	/**
	 * Runs on the check thread: it shows the result label and sets next so Next goes to protocol
	 * selection (proxy fine) or to the auth page (auth needed). On any other result Next stays
	 * disabled, leaving Back or Cancel.
	 */
	void threadCheck() {
		int w=checkProxySettings();
		if (w==0) {
			JLabel fine = new JLabel(Xlate.get("WizardProxyCheckAllFine"));
			centerbox.add(fine);
			next=STAGE_SELECT_PROTOCOLS;
			b_next.setEnabled(true);
		} else if (w==1) {
			JLabel needauth = new JLabel(Xlate.get("WizardProxyCheckNeedAuth"));
			centerbox.add(needauth);
			next=STAGE_PROXYAUTH;
			b_next.setEnabled(true);
		} else {
			JLabel bad = new JLabel(Xlate.get("WizardProxyCheckBad"));
			centerbox.add(bad);
			b_next.setEnabled(false);
		}
		pack();
	}

	/**
	 * Returns 0 if the proxy settings are OK ; 
	 * 1 if the proxy needs auth;
	 * 2 if some arbitrary error was detected.
	 * @return the result code of the check
	 */
	int checkProxySettings() {
		try {
			Thread.yield();
			WebConnection wc=new WebConnection(emsgui.ems.dump);
			wc.setProxy(config.get(Config.PROXYHOST), config.get(Config.PROXYPORT, 0));
			wc.setProxyType(config.get(Config.PROXYTYPE));
			if (config.get(Config.PROXYUSER)!=null)
				wc.setProxyAuth(config.get(Config.PROXYUSER), config.get(Config.PROXYPASS),
						config.get(Config.PROXYDOMAIN), config.get(Config.PROXYAUTH));
			wc.setProtocol("http");
			wc.setURI("/");
			wc.setTarget("www.microsoft.com", 80);
			wc.setMethod("GET");
			Map<String, Object> headers=new HashMap<String, Object>();
			// Asks for the connection to be closed after the single request.
			headers.put("Connection", "close");
			wc.setHeaders(headers);

			try {
				wc.request(5000);
			} catch (Exception ex) {
				return 2; // probably no connection
			}

			int ec=wc.errcode();
			if (ec==407 || ec==401 || ec==403)
				return 1; // auth needed
			else if (ec>=200 && ec<=399)
				return 0; // everything fine!
			return 2; // generic error
		} catch (Exception ex) {
			return 2; // generic error
		}
	}

	/**
	 * Shows user, password and domain fields for proxy authentication; Next then runs the check
	 * again as STAGE_PROXYAUTHCHECK.
	 */
	void stage_proxyauth() {
		JLabel proxy = new JLabel(Xlate.get("WizardProxyAuth"));
		northbox.add(proxy);
		GridBagLayout gbl3;
		gbl3=new GridBagLayout();
		JPanel proxypanel=new JPanel(gbl3);

		JLabel l_pun= new JLabel(Xlate.get("CP_USER"), SwingConstants.TRAILING);
		proxypanel.add(l_pun);

		gbl3.setConstraints(l_pun, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_pun=new ConfTextField(config, Config.PROXYUSER, 40, iv_textuser);
		proxypanel.add(ctf_pun);
		gbl3.setConstraints(ctf_pun, new GridBagConstraints(1, 0, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_ppw= new JLabel(Xlate.get("CP_PASS"), SwingConstants.TRAILING);
		proxypanel.add(l_ppw);

		gbl3.setConstraints(l_ppw, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_ppw=new ConfPasswordField(config, Config.PROXYPASS, 40, iv_textpass);
		proxypanel.add(ctf_ppw);
		gbl3.setConstraints(ctf_ppw, new GridBagConstraints(1, 1, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_pdo= new JLabel(Xlate.get("CP_DOMAIN"), SwingConstants.TRAILING);
		proxypanel.add(l_pdo);

		gbl3.setConstraints(l_pdo, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_pdo=new ConfTextField(config, Config.PROXYDOMAIN, 40, iv_text2);
		proxypanel.add(ctf_pdo);
		gbl3.setConstraints(ctf_pdo, new GridBagConstraints(1, 2, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		centerbox.add(proxypanel);
	}

	/**
	 * Lists the protocol checkboxes with defaults taken from the tweaks, plus optional stop limits
	 * for the search.
	 */
	void stage_select_protocols() {
		// Forgetting old results is what makes findservers start a new search when the search page
		// follows.
		servers=null; // forget previous results so that a new search is run
		JLabel label = new JLabel(Xlate.get("WizardSelectProtocols"));
		northbox.add(label);

		GridBagLayout gbl3;
		gbl3=new GridBagLayout();
		JPanel panel3=new JPanel(gbl3);

		JScrollPane jsp=new JScrollPane();
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setViewportView(panel3);
		centerbox.add(jsp);

		Tweaks tweaks=Tweaks.get(config.get(Config.TWEAKS));

		// Reused when this page is shown again; every offered entry is replaced by a fresh
		// checkbox each time.
		if (proto==null) proto=new JCheckBox[protocols.length];
		boolean defaultvalue;
		int row=0;
		for(int i=0; i<protocols.length; i++) {
			// && binds tighter than ||, so every protocol but ECHO is always offered and ECHO only
			// when EMSLIB is available and the highest privilege level is held.
			if (EMSLIB.available && PrivilegeChecker.hasHighestPrivilegeLevel() || !"ECHO".equals(protocols[i])) { // ECHO is only offered with the highest privilege level
				proto[i]=new JCheckBox();
				defaultvalue=true;
				// Defaults: CGI relays and ECHO off, the rest on; a tweak disabling the protocol
				// turns it off, and a tweak enabling it wins over both because it is applied last.
				if ("CGI relays".equals(protocols[i]) || "ECHO".equals(protocols[i])) defaultvalue=false;
				if (tweaks.protocolDisabled(protocols[i])) defaultvalue=false;
				if (tweaks.protocolEnabled(protocols[i])) defaultvalue=true;
				proto[i].setSelected(defaultvalue);
				panel3.add(proto[i]);
				gbl3.setConstraints(proto[i], new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
				JLabel plabel=new JLabel(protocols[i]);
				panel3.add(plabel);
				gbl3.setConstraints(plabel, new GridBagConstraints(1, row, 2, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
				row++;
				// HTTPS gets a second indented row for trying non-standard ports, so its rows are
				// 0 and 1 and HTTP lands on row 2.
				if ("HTTPS".equals(protocols[i])) {
					cb_https_nonstandard=new JCheckBox();
					cb_https_nonstandard.setSelected(true);
					panel3.add(cb_https_nonstandard);
					gbl3.setConstraints(cb_https_nonstandard, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
					plabel=new JLabel(Xlate.get("W_TRY_NONHTTPS_PORTS"));
					panel3.add(plabel);
					gbl3.setConstraints(plabel, new GridBagConstraints(2, row, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
					row++;
				}
			}
		}

		cb_stopafter_tried=new JCheckBox();
		cb_stopafter_tried.setSelected(false);
		panel3.add(cb_stopafter_tried);
		gbl3.setConstraints(cb_stopafter_tried, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		Box b_tried=Box.createHorizontalBox();
		panel3.add(b_tried);
		gbl3.setConstraints(b_tried, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		JLabel stopafter_tried_label=new JLabel(Xlate.get("W_STOP_AFTER_TRIED"));
		b_tried.add(stopafter_tried_label);
		b_tried.add(Box.createHorizontalStrut(5));
		ctf_stopafter_tried=new ConfTextField(config, Config.STOPAFTER_TRIED, 5, iv_num);
		Dimension d=new Dimension(50, 20);
		ctf_stopafter_tried.setMinimumSize(d);
		ctf_stopafter_tried.setPreferredSize(d);
		ctf_stopafter_tried.setMaximumSize(d);
		b_tried.add(ctf_stopafter_tried);

		ActionListener al_stopafter_tried=new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				// Ticking fills in 20 when the field is empty or reads as 0 and enables it;
				// unticking clears and disables it, which findservers then reads as no limit.
				boolean is=cb_stopafter_tried.isSelected();
				if (is) {
					String val=ctf_stopafter_tried.getText();
					int v=0;
					if (val!=null) v=Misc.extractInt(val);
					if (v == 0)
						ctf_stopafter_tried.setText("20");

					ctf_stopafter_tried.setEnabled(true);
				} else {
					ctf_stopafter_tried.setText("");
					ctf_stopafter_tried.setEnabled(false);
				}
			}
		};
		cb_stopafter_tried.addActionListener(al_stopafter_tried);
		row++;

		cb_stopafter_found=new JCheckBox();
		cb_stopafter_found.setSelected(false);
		panel3.add(cb_stopafter_found);
		gbl3.setConstraints(cb_stopafter_found, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		Box b_found=Box.createHorizontalBox();
		panel3.add(b_found);
		gbl3.setConstraints(b_found, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		JLabel stopafter_found_label=new JLabel(Xlate.get("W_STOP_AFTER_FOUND"));
		b_found.add(stopafter_found_label);
		b_found.add(Box.createHorizontalStrut(5));
		ctf_stopafter_found=new ConfTextField(config, Config.STOPAFTER_FOUND, 5, iv_num);
		ctf_stopafter_found.setMinimumSize(d);
		ctf_stopafter_found.setPreferredSize(d);
		ctf_stopafter_found.setMaximumSize(d);
		b_found.add(ctf_stopafter_found);

		ActionListener al_stopafter_found=new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				// Same logic as the tried limit, with a default of 10 servers found.
				boolean is=cb_stopafter_found.isSelected();
				if (is) {
					String val=ctf_stopafter_found.getText();
					int v=0;
					if (val!=null) v=Misc.extractInt(val);
					if (v == 0)
						ctf_stopafter_found.setText("10");

					ctf_stopafter_found.setEnabled(true);
				} else {
					ctf_stopafter_found.setText("");
					ctf_stopafter_found.setEnabled(false);
				}
			}
		};
		cb_stopafter_found.addActionListener(al_stopafter_found);
		row++;

		b_next.setEnabled(true);
	}

	/**
	 * Shows three progress labels, disables Next and Again, sets Again to return to protocol
	 * selection, and starts findservers on a named thread.
	 */
	void stage_findserver() {
		JLabel label = new JLabel(Xlate.get("WizardSearchServers"));
		northbox.add(label);

		GridBagLayout gbl3;
		gbl3=new GridBagLayout();
		resultpanel=new JPanel(gbl3);

		Dimension d=new Dimension(400, 150);
		resultpanel.setMinimumSize(d);
		resultpanel.setPreferredSize(d);
		resultpanel.setMaximumSize(d);
		centerbox.add(resultpanel);

		label_ss_major=new JLabel("");
		resultpanel.add(label_ss_major);
		gbl3.setConstraints(label_ss_major, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		label_ss_minor=new JLabel("");
		resultpanel.add(label_ss_minor);
		gbl3.setConstraints(label_ss_minor, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		label_ss_detail=new JLabel("");
		resultpanel.add(label_ss_detail);
		gbl3.setConstraints(label_ss_detail, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		b_next.setEnabled(false);
		againstage=STAGE_SELECT_PROTOCOLS;
		if (b_again!=null) b_again.setEnabled(false);
		t_findservers=new Thread(new Runnable() {
			public void run() {
				try {
					findservers();
				} catch (Exception ex) {
					// since no one catches exceptions in threads, we catch and barf them here
					Barfers.barf("Wizard findservers", ex);
				}
			}
		});
		t_findservers.setName("find servers");
		t_findservers.start();
	}

	/**
	 * Runs on the search thread: when servers is null it builds the protocol list and runs a new
	 * search, otherwise it reuses the previous list, as after Back from the account page. It then
	 * shows the servers in a table, or a none-found message that points Next at the manual server
	 * page.
	 */
	void findservers() {
		if (servers==null) {
			// search_for_servers
			String[] protos=null;
			if (proto!=null) {
				// Entries for unticked or never offered protocols stay null in protos; index order
				// follows protocols.
				protos=new String[protocols.length];
				for(int i=0; i<protocols.length; i++)
				if (proto[i]!=null)
				if (proto[i].isSelected()) {
					protos[i]=protocols[i];
					// Example: with HTTPS and the non-standard box ticked, protos[0] becomes
					// "HTTPS/non-standard".
					if ("HTTPS".equals(protocols[i]) && cb_https_nonstandard.isSelected())
						protos[i]=protos[i]+"/non-standard";
				}
			}
			
			search=new SearchServersParallel(emsgui.ems, config, this, protos, previousstage!=STAGE_SELECT_PROTOCOLS);
			int stopafter_found=0;
			// Text that cannot be read as a number leaves the limit at 0.
			try {
				String s=ctf_stopafter_found.getText();
				stopafter_found = Misc.extractInt(s);
			} catch (Exception ex) {}
			int stopafter_tried=0;
			try {
				String s=ctf_stopafter_tried.getText();
				stopafter_tried = Misc.extractInt(s);
			} catch (Exception ex) {}
			search.setStopAfterFound(stopafter_found);
			search.setStopAfterTried(stopafter_tried);
			// Back, Cancel or a newer search replaced the token, so these results belong to a page
			// no longer shown and are discarded.
			if (t_findservers!=Thread.currentThread()) return;
			servers=search.getResults();
		}
		centerbox.remove(resultpanel);
		if (b_again!=null) b_again.setEnabled(true);
		String problem=null;
		if (problem==null && servers!=null) {
			if (t_findservers!=Thread.currentThread()) return;
			// serverlist
			JLabel msg = new JLabel(Xlate.get("WizardSearchServersFound"));
			northbox_start();
			northbox.add(msg);
			northbox_end();
			sltm=new ServerlistTableModel(emsgui.ems.newConfig, this);
			sltm.start(servers);
			sl_t = new JTable(sltm);
			sl_t.setColumnSelectionAllowed(false);
			sl_t.setRowSelectionAllowed(true);
			// Selects the first row so a server is chosen without a click; servsel_setButtons is
			// called directly below because the listener is added after this.
			sl_t.changeSelection(0, 0, true, false);
			sl_t.setRowHeight(emsgui.scaler.scale(sl_t.getRowHeight()));
			ListSelectionListener lsl=new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					servsel_setButtons();
				}
			};
			sl_t.getSelectionModel().addListSelectionListener(lsl);
			servsel_setButtons();
			sltm.autofit(sl_t);
			JTableHeader header=sl_t.getTableHeader();
			header.setUpdateTableInRealTime(true);
			header.addMouseListener(sltm.new ColumnListener(sl_t, sltm));
			header.setReorderingAllowed(true);
			JScrollPane jsp=new JScrollPane(sl_t);
			centerbox.add(jsp);
			pack();
			return;
		}
		if (problem==null)
			problem=Xlate.get("W_NO_SERVERS_FOUND");

		JLabel err = new JLabel(Xlate.get("WizardSearchServersNoneFound", problem));
		centerbox.add(err);
		pack();

		// With no servers the user is sent to enter a tunnel host by hand.
		next=STAGE_CONFIGURE_SERVER;
		b_next.setEnabled(true);
	}
	
	/**
	 * First press stops a running search and leaves the page with its partial results; a press
	 * with no search running closes the wizard.
	 */
	void cancel_findserver() {
		if (search!=null && search.searchesRunning()>0) {
			search.cancel();
		} else {
			cancel();
		}
	}

	/**
	 * Enables Next only for exactly one selected row, and writes that server's host, port and
	 * protocol into the config.
	 */
	void servsel_setButtons() {
		if (sl_t==null) return; // server table not created yet
		
		int rows=sl_t.getSelectedRowCount();
		if (rows==1) {
			int rownum=sl_t.getSelectedRow();
			// Maps the table row, which may be sorted, to the index in servers; a negative index
			// leaves the config untouched but still enables Next.
			int index=sltm.getIndex(rownum);
			if (index>=0) {
				Server s=servers[index];
				// found connection -> set config
				config.set(Config.FOLLOW_SERVER_RECOMMENDATIONS, false);
				// Starts from "name:address" and is overwritten below by a protocol's working
				// address when the server reports one.
				config.set(Config.TUNNELHOST, s.getString("name")+":"+s.getString("address"));
				int pref=0;
				// pick the most preferred working protocol
				if (s.getInt("state_https")==2 && pref<99) {
					config.set(Config.PROTOCOL, "https");
					config.set(Config.TUNNELPORT, s.getInt("https_port"));
					if (s.getString("https_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("https_working_address"));
					pref=99;
				}
				if (s.getInt("state_ftp")==2 && pref<80) {
					config.set(Config.PROTOCOL, "ftp");
					config.set(Config.TUNNELPORT, 21);
					if (s.getString("ftp_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("ftp_working_address"));
					pref=80;
				}
				if (s.getInt("state_http")==2 && pref<50) {
					String use="http";
					String tweaks=config.get(Config.TWEAKS);
					if (tweaks!=null) { 
						Tweaks t=Tweaks.get(tweaks);
						// When both tweaks are set the POST check comes last, so "post" wins over
						// "cgi".
						if (t!=null && t.useCGIforHTTP()) use="cgi";
						if (t!=null && t.usePOSTforHTTP()) use="post";
					}
					config.set(Config.PROTOCOL, use);
					config.set(Config.TUNNELPORT, 80);
					if (s.getString("http_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("http_working_address"));
					pref=50;
				}
				if (s.getInt("state_udp")==2 && pref<30) {
					config.set(Config.PROTOCOL, "udp");
					config.set(Config.TUNNELPORT, s.getInt("udp_port"));
					if (s.getString("udp_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("udp_working_address"));
					pref=30;
				}
				if (s.getInt("state_echo")==2 && pref<25) {
					// ECHO leaves TUNNELPORT as it was before this call.
					config.set(Config.PROTOCOL, "echo");
					if (s.getString("echo_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("echo_working_address"));
					pref=25;
				}
				if (s.getInt("state_cgir")==2 && pref<20) {
					config.set(Config.PROTOCOL, "cgi");
					config.set(Config.TUNNELPORT, 80);
					config.set(Config.TUNNELHOST, s.getString("name"));
					pref=20;
				}
				if (s.getInt("state_dns")==2 && pref<5) {
					config.set(Config.PROTOCOL, "dns");
					config.set(Config.TUNNELPORT, 53);
					if (s.getString("dns_working_address")!=null)
						config.set(Config.TUNNELHOST, s.getString("dns_working_address"));
					pref=5;
				}
			}
			b_next.setEnabled(true);
		} else {
			b_next.setEnabled(false);
		}
	}

	/**
	 * Lets the user type a tunnel host after a search found nothing; protocol and port are fixed
	 * to https and 443 here.
	 */
	void stage_configureserver() {
		if (b_again!=null) b_again.setEnabled(false);
		// Clearing againstage makes Again do nothing from now on even if its button is shown
		// again.
		againstage=0;

		JLabel cs = new JLabel(Xlate.get("WizardEnterServer"));
		northbox.add(cs);
		GridBagLayout gbl;
		gbl=new GridBagLayout();
		JPanel serverpanel=new JPanel(gbl);

		centerbox.add(serverpanel);

		JLabel l_th= new JLabel(Xlate.get("W_FSA"), SwingConstants.TRAILING);
		l_th.setHorizontalAlignment(JLabel.TRAILING);
		serverpanel.add(l_th);

		gbl.setConstraints(l_th, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		if (config.get(Config.TUNNELHOST)==null)
			config.set(Config.TUNNELHOST, DEFAULT_TUNNELHOST);
		config.set(Config.PROTOCOL, "https");
		config.set(Config.TUNNELPORT, 443);
		ctf_th=new ConfTextField(config, Config.TUNNELHOST, 40, iv_text);
		serverpanel.add(ctf_th);
		gbl.setConstraints(ctf_th, new GridBagConstraints(1, 0, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}

	/**
	 * Shows username and password fields and points Next at the finish page, skipping
	 * STAGE_CONFIGURE_SERVER which follows by number.
	 */
	boolean stage_account() {

		JLabel ac = new JLabel(Xlate.get("WizardAccount", WEBSITE));
		northbox.add(ac);

		GridBagLayout gbl;
		gbl=new GridBagLayout();
		JPanel accountpanel=new JPanel(gbl);

		centerbox.add(accountpanel);

		JLabel l_un= new JLabel(Xlate.get("Username"), SwingConstants.TRAILING);
		l_un.setHorizontalAlignment(JLabel.TRAILING);
		accountpanel.add(l_un);

		gbl.setConstraints(l_un, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_un=new ConfTextField(config, Config.USERNAME, 40, iv_text);
		accountpanel.add(ctf_un);
		gbl.setConstraints(ctf_un, new GridBagConstraints(1, 0, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_pw= new JLabel(Xlate.get("Password"), SwingConstants.TRAILING);
		l_pw.setHorizontalAlignment(JLabel.TRAILING);
		accountpanel.add(l_pw);

		gbl.setConstraints(l_pw, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		ctf_pw=new ConfPasswordField(config, Config.PASSWORD, 40, iv_pass);
		accountpanel.add(ctf_pw);
		gbl.setConstraints(ctf_pw, new GridBagConstraints(1, 1, 1, 1, 0.9, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		next=STAGE_FINISH;
		return true;
	}

	void stage_finish() {
		JLabel finish = new JLabel(Xlate.get("WizardFinish"));
		northbox.add(finish);
	}

	/**
	 * Reads the Windows Internet Settings registry key through reg.exe and sets PROXYHOST and
	 * PROXYPORT when the proxy is enabled, or clears both when it is disabled.
	 */
	void fillInProxyFromRegistry(Config config) {
		boolean proxyEnable = false;
		String proxyString = "";
		
		try {
			//
			// Call reg.exe to get the required information
			//
			ProcessBuilder pb = new ProcessBuilder("reg.exe", "query", "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
			Process start = pb.start();
			Scanner sc = new Scanner(start.getInputStream());
			try {
				// reg prints name, type and data as separate tokens, for example "ProxyEnable
				// REG_DWORD 0x1", so one token is skipped before the value is read.
				do {
					// scan the tokens of the reg output for the value names of interest;
					// the value follows after the type token
					String s = sc.next();
					if(s.equals("ProxyEnable")) {
						sc.next();
						String s2 = sc.next();
						proxyEnable = s2.equals("0x1");
					} else if (s.equals("ProxyServer")) {
						sc.next();
						proxyString = sc.next();
					}
				} while(sc.hasNext());
			} catch(NoSuchElementException nsee) {
				// in case registry keys do not exist
			}
			
			// If the registry output could not be read at all, proxyEnable stays false and the
			// proxy settings are cleared.
			if(proxyEnable) {
				String protocol = config.get(Config.PROTOCOL);
				
				// Picks the entry for the configured protocol from a per-protocol list before
				// splitting host and port.
				proxyString = extractProxyString(proxyString, protocol);
				
				// Example: "proxy:8080" gives host "proxy" and port 8080; a string without ':'
				// only logs a warning and leaves the config unchanged.
				int index = proxyString.indexOf(':');
				String hostString, portString;
				if(index == -1) {
					Log.getLog().warn("fillInProxyFromRegistry: Could not interpret proxy string. HOST:PORT expected but " + proxyString + " found ");
					return;
				} else {
					hostString = proxyString.substring(0, index);
					portString = proxyString.substring(index + 1);
				}
				int portInt = Integer.parseInt(portString);
				config.set(Config.PROXYHOST, hostString);
				config.set(Config.PROXYPORT, portInt);
			} else {
				// proxy is disabled in the registry
				config.set(Config.PROXYHOST, null);
				config.set(Config.PROXYPORT, null);
			}
		} catch (IOException ex) {
			Log.getLog().warn("fillInProxyFromRegistry: Could not execute reg");
		}
	}
	
	void fillInProxyAuthFromEnvironment(Config config) {
	}

	public void SearchStatus_text_major(String text) {
		if (label_ss_major!=null) {
			// An empty JLabel has no text height, so a single space keeps the three status rows
			// from collapsing; null is passed through unchanged.
			if ("".equals(text)) text=" ";
			label_ss_major.setText(text);
		}
	}
	public void SearchStatus_text_minor(String text) {
		if (label_ss_minor!=null) {
			if ("".equals(text)) text=" ";
			label_ss_minor.setText(text);
		}
	}
	public void SearchStatus_text_detail(String text) {
		if (label_ss_detail!=null) {
			if ("".equals(text)) text=" ";
			label_ss_detail.setText(text);
		}
	}

	/**
	 * Percentage updates are not shown on any page.
	 */
	public void SearchStatus_done_major(int percentage) {
	}

	/**
	 * Returns the working list, which may hold newer results than emsgui.servers until saveAndExit
	 * publishes it.
	 */
	public Server[] getServers() {
		return servers;
	}
	
	/**
	 * Returns proxyString unchanged when it has no ';'. Otherwise it takes the value after '=' of
	 * the first entry that starts with protocol, and falls back to the first entry starting with
	 * "http". Example: "ftp=f:21;http=h:80;https=s:443" with protocol "https" first picks "h:80"
	 * as fallback, then "s:443" on the exact match. An entry without '=' is returned whole, since
	 * indexOf gives -1 and substring starts at 0.
	 */
	protected static String extractProxyString(String proxyString, String protocol) {
		if(proxyString.contains(";")) {
			String[] split = proxyString.split(";");
			boolean foundHttp = false;
			for(String s2 : split) {
				if(s2.startsWith(protocol)) {
					proxyString = s2.substring(s2.indexOf('=') + 1);
					break;
				} else if(!foundHttp && s2.startsWith("http")) {
					proxyString = s2.substring(s2.indexOf('=') + 1);
					foundHttp = true;
				}
			}
		}
		return proxyString;
	}
}

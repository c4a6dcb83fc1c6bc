/*
 * Builds the GUI's ports settings panel. A grid of local-service toggles (SOCKS, web proxy,
 * OpenVPN with its UDP option, relay, flatten bursts) sits at the top, with three tables below for
 * local port forwards, SIP forwards and server port forwards, each with Add/Remove/Edit buttons.
 * The constructor only creates the empty top and bottom boxes; start() must run afterwards to
 * build the sections, and update() reloads every control and table from emsgui.ems.newConfig. Add
 * and Edit open a dialog that is given this panel. When closing() is later called with that
 * window, the result is applied to the table model, ports are activated or deactivated through
 * emsgui, and the config is saved. While a section's dialog is open, all three of that section's
 * buttons stay disabled.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMSC_SC;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.Main;
import de.priritor.emsc.OpenVPN;
import de.priritor.emsc.PortAccept;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.SIPForward;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class PortsPanel extends JPanel implements Closing {

    private static final boolean
	HAVE_RELAY_SETTINGS = false,
	HAVE_OLD_PROXY_IMPL = true,
	HAVE_PROXY_SETTINGS = false;


    /**
     * Width in pixels of the strut placed before the OpenVPN UDP checkbox, so that checkbox sits
     * indented beneath the OpenVPN checkbox.
     */
    static final int INDENT = 18;

    static int PANELWIDTH = 570;
    EMSGUI emsgui;
    Box box;
    Box southbox;

    /**
     * Shared by every GridBagConstraints in the local services grid; assigned at the start of
     * setupLocalServices.
     */
    Insets insets;
    /**
     * One validator shared by the SOCKS, OpenVPN and web proxy port fields; its bounds are 1024
     * and 65535.
     */
    InputValidatorText iv_num;

    ConfEnableTextField
	cetf_socks;

    ConfEnableTextField
	cetf_proxy;
    JLabel cetf_proxy_icon;

    /**
     * Not assigned anywhere in this class, which is why update() refreshes it only when non-null.
     */
    ConfEnableField
	cef_old_proxy;

    ConfEnableTextField
	cetf_openvpn;
    /**
     * Last seen selection of the OpenVPN checkbox. A ChangeListener on a button also fires for
     * rollover, arming and pressing, so the listener reacts only when this value actually differs.
     */
    volatile boolean cetf_openvpn_cb_previous;
    ConfEnableField
	cef_openvpn_udp;
    volatile boolean cef_openvpn_udp_previous;

    ConfEnableField
	cef_relay;
    JLabel cef_relay_icon;

    /**
     * Flatten-bursts toggle; a real change is pushed to the server connection by the listener set
     * up in setupLocalServices.
     */
    ConfEnableField
	cef_bursts;
    /**
     * Last seen selection of cef_bursts, compared against in its ChangeListener so the server is
     * told only about real flips.
     */
    volatile boolean cef_bursts_previous;

    PortForwardsTableModel pf_tm;
    /**
     * Port forward being added or edited; the dialog's result replaces it in closing().
     */
    PortForward pf;
    /**
     * Open port forward dialog, or null when none is open; pfp_setButtons and closing() depend on
     * this.
     */
    ConfEditPortForward epf;
    /**
     * Table row under edit, or -1 for a new entry; closing() uses the sign to choose add or
     * replace.
     */
    int cepf_index;
    /**
     * Local port before the edit, deactivated in closing() when an existing row is replaced.
     */
    int pf_oldport;
    JScrollPane pf_jsp;
    JTable pf_t;
    JButton
	pf_add,
	pf_remove,
	pf_edit;

    PortAcceptsTableModel pa_tm;
    /**
     * Server port forward being added or edited; unlike the other two sections, no old port is
     * kept for it.
     */
    PortAccept pa;
    ConfEditPortAccept epa;
    /**
     * Row under edit in the server port forward table, or -1 when adding.
     */
    int cepa_index;
    JScrollPane pa_jsp;
    JTable pa_t;
    JButton
	pa_add,
	pa_remove,
	pa_edit;

    SIPForwardsTableModel sf_tm;
    SIPForward sf;
    /**
     * Open SIP forward dialog, or null when none is open.
     */
    ConfEditSIPForward esf;
    int cesf_index;
    /**
     * Local port of the SIP forward before editing, deactivated before the edited entry is
     * activated.
     */
    int sf_oldport;
    JScrollPane sf_jsp;
    JTable sf_t;
    JButton
	sf_add,
	sf_remove,
	sf_edit;

    /**
     * Creates only the top and bottom boxes; the settings sections and tables are built later in
     * start().
     */
    public PortsPanel(EMSGUI e)
    {
	super(new BorderLayout());
	emsgui = e;
	setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
	// The four true flags follow the inline notes. The last two arguments bound the accepted port
	// to 1024..65535.
	iv_num = new InputValidatorText(
		true, //trim leading 0s
		true, //allow leading plus
		true, // allow "888:9000"
		true, // allow decimal
		1024, 65535);
	box = Box.createVerticalBox();
	box.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	// box holds the local services grid at the top, and southbox holds the SIP and server forward
	// panels at the bottom. setupPortForwards later fills BorderLayout.CENTER, so the local
	// forward table gets the remaining height.
	add(box, BorderLayout.PAGE_START);
	southbox = Box.createVerticalBox();
	southbox.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	add(southbox, BorderLayout.PAGE_END);
    }

    /**
     * southbox is a BoxLayout box, which stacks children in the order they are added and ignores
     * the BorderLayout constraints passed to add. Calling setupSIPPorts before setupPortAccepts is
     * therefore what places SIP forwards above the server port forwards.
     */
    public void start()
    {
	setupLocalServices();
	setupPortForwards();
	setupSIPPorts();
	setupPortAccepts();
    }


    void setupLocalServices()
    {
	// Two pixels of padding on the left and right of each grid cell; none above or below.
	insets = new Insets(0, 2, 0, 2);
	GridBagLayout gbl_lsp = new GridBagLayout();
	JPanel lsp =  new JPanel(gbl_lsp);
	lsp.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	lsp.setBorder(new TitledBorder(
		Xlate.get("PP_LocalServices")));
	box.add(lsp);

	// Column layout for rows 0 and 1: columns 0-2 hold the checkbox, the "port" label and the text
	// field, column 3 is a stretchable spacer, columns 4-6 hold OpenVPN, and columns 7-8 hold
	// relay or bursts.
	cetf_socks = new ConfEnableTextField(
		emsgui, Config.SOCKS, Xlate.get("PP_SOCKS45"), 5, "1080", iv_num, true, true);
	JCheckBox cetf_socks_cb = cetf_socks.getJCheckBox();
	ConfTextField cetf_socks_ctf = cetf_socks.getConfTextField();
	cetf_socks_cb.setToolTipText(Xlate.get("SOCKSToolTip"));
	cetf_socks_ctf.setToolTipText(Xlate.get("SOCKSToolTip"));
	JLabel socks_port = new JLabel(Xlate.get("PP_PORT"));

	lsp.add(cetf_socks_cb);
	lsp.add(cetf_socks_ctf);
	lsp.add(socks_port);

	gbl_lsp.setConstraints(cetf_socks_cb, new GridBagConstraints(
		0, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(socks_port, new GridBagConstraints(
		1, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_END,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(cetf_socks_ctf, new GridBagConstraints(
		2, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL,
		insets,
		0, 0) // ipadX, ipadY
		);

	JLabel spacer1 = new JLabel("");
	lsp.add(spacer1);

	// With offs_middle = 4, spacer1 goes to column 3 and the OpenVPN checkbox, label and field go
	// to columns 4, 5 and 6.
	int offs_middle = 4;

	// weightx 1 lets this empty label absorb extra width, so the OpenVPN group moves apart from
	// the SOCKS/proxy group when the panel widens.
	gbl_lsp.setConstraints(spacer1, new GridBagConstraints(
		offs_middle - 1, 0, //X, Y
		1, 1, // Width, Height
		1, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL,
		insets,
		5, 0) // ipadX, ipadY
		);

	cetf_openvpn = new ConfEnableTextField(
		emsgui, Config.OPENVPN, Xlate.get("PP_OPENVPN"), 5, "1194", iv_num, true, true);
	JCheckBox cetf_openvpn_cb = cetf_openvpn.getJCheckBox();
	ConfTextField cetf_openvpn_ctf = cetf_openvpn.getConfTextField();
	cetf_openvpn_cb.setToolTipText(Xlate.get("OpenVPNToolTip"));
	cetf_openvpn_ctf.setToolTipText(Xlate.get("OpenVPNToolTip"));
	JLabel openvpn_port = new JLabel(Xlate.get("PP_PORT"));

	lsp.add(cetf_openvpn_cb);
	lsp.add(cetf_openvpn_ctf);
	lsp.add(openvpn_port);

	gbl_lsp.setConstraints(cetf_openvpn_cb, new GridBagConstraints(
		offs_middle + 0, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(openvpn_port, new GridBagConstraints(
		offs_middle + 1, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_END,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(cetf_openvpn_ctf, new GridBagConstraints(
		offs_middle + 2, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL,
		insets,
		0, 0) // ipadX, ipadY
		);

	cef_openvpn_udp = new ConfEnableField(
		emsgui, Config.OPENVPN_UDP, true);
	JLabel cef_openvpn_udp_text = new JLabel(Xlate.get("PP_OPENVPN_UDP"));
	cef_openvpn_udp_text.setToolTipText(Xlate.get("UseUDPToolTip"));

	Box udpbox = new Box(BoxLayout.LINE_AXIS);
	udpbox.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	udpbox.add(Box.createHorizontalStrut(INDENT));
	udpbox.add(cef_openvpn_udp);
	udpbox.add(cef_openvpn_udp_text);
	lsp.add(udpbox);

	// Row 1, spanning the three columns 4-6, so the UDP option spans the OpenVPN checkbox, label
	// and field above it.
	gbl_lsp.setConstraints(udpbox, new GridBagConstraints(
		// Align under the OpenVPN check box
		offs_middle + 0, 1, //X, Y
		3, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);

	// When OpenVPN is unavailable, the whole OpenVPN control is disabled; the UDP checkbox is
	// handled separately below.
	if (!OpenVPN.isAvailable()) {
	    cetf_openvpn.setEnabled(false);
	}


	// Here we allow this box to expand when stretched with the
	// panel frame.

	int offs_right = 7;

	JLabel spacer2 = new JLabel("");
	lsp.add(spacer2);
	// Column 7 also gets weightx 1 from this spacer, so it takes extra width too; relay and bursts
	// checkboxes anchored LINE_END in that column stay next to their labels in column 8.
	gbl_lsp.setConstraints(spacer2, new GridBagConstraints(
		offs_right + 0, 0, //X, Y
		1, 1, // Width, Height
		1, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL,
		insets,
		5, 0) // ipadX, ipadY
		);

	cef_relay = new ConfEnableField(
		emsgui, Config.RELAY, true);
	JLabel cef_relay_text = new JLabel(Xlate.get("PP_RELAY"));
	cef_relay.setToolTipText(Xlate.get("RelayForOthersToolTip"));
	cef_relay_text.setToolTipText(Xlate.get("RelayForOthersToolTip"));

	lsp.add(cef_relay);
	lsp.add(cef_relay_text);

	gbl_lsp.setConstraints(cef_relay, new GridBagConstraints(
		offs_right + 0, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_END,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(cef_relay_text, new GridBagConstraints(
		offs_right + 1, 0, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);


	// HTTP Proxy

	cetf_proxy = new ConfEnableTextField(
		emsgui, Config.PROXY, Xlate.get("PP_WEB_PROXY"), 5, "8080", iv_num, true, true);
	JCheckBox cetf_proxy_cb = cetf_proxy.getJCheckBox();
	ConfTextField cetf_proxy_ctf = cetf_proxy.getConfTextField();
	cetf_proxy_cb.setToolTipText(Xlate.get("WebProxyToolTip"));
	cetf_proxy_ctf.setToolTipText(Xlate.get("WebProxyToolTip"));
	JLabel proxy_port = new JLabel(Xlate.get("PP_PORT"));

	lsp.add(cetf_proxy_cb);
	lsp.add(cetf_proxy_ctf);
	lsp.add(proxy_port);

	// The web proxy controls use the same columns 0-2 as SOCKS, one row lower.
	gbl_lsp.setConstraints(cetf_proxy_cb, new GridBagConstraints(
		0, 1, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(proxy_port, new GridBagConstraints(
		1, 1, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_END,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(cetf_proxy_ctf, new GridBagConstraints(
		2, 1, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL,
		insets,
		0, 0) // ipadX, ipadY
		);


	cef_bursts = new ConfEnableField(
		emsgui, Config.FLATTEN_BURSTS, true);
	JLabel cef_bursts_text = new JLabel(Xlate.get("PP_FLATTEN_BURSTS"));
	cef_bursts_text.setToolTipText(Xlate.get("FlattenBurstsToolTip"));
	lsp.add(cef_bursts);
	lsp.add(cef_bursts_text);

	gbl_lsp.setConstraints(cef_bursts, new GridBagConstraints(
		offs_right + 0, 1, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_END,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);
	gbl_lsp.setConstraints(cef_bursts_text, new GridBagConstraints(
		offs_right + 1, 1, //X, Y
		1, 1, // Width, Height
		0, 0, //weight X, weight Y
		GridBagConstraints.LINE_START,
		GridBagConstraints.NONE,
		insets,
		0, 0) // ipadX, ipadY
		);

	// Seed the last-seen values from the config-backed checkboxes before listeners are added, so
	// the first real toggle is recognised as a change.
	cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
	cef_openvpn_udp_previous = cef_openvpn_udp.isSelected();
	// The UDP checkbox is enabled only when OpenVPN is available and the OpenVPN checkbox is
	// unticked. For example, ticking OpenVPN greys out UDP, and unticking it enables UDP again.
	cef_openvpn_udp.setEnabled(OpenVPN.isAvailable() && ! cetf_openvpn_cb_previous);
	ChangeListener coc_changed = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		if (cetf_openvpn_cb_previous != cetf_openvpn_cb.isSelected()) {
		    cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
		    cef_openvpn_udp.setEnabled(OpenVPN.isAvailable() && ! cetf_openvpn_cb_previous);
		}
	    }
	};
	cetf_openvpn_cb.addChangeListener(coc_changed);

	cef_bursts_previous = cef_bursts.isSelected();
	ChangeListener cb_changed = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		if (cef_bursts_previous != cef_bursts.isSelected()) {
		    cef_bursts_previous = cef_bursts.isSelected();
		    // A null connection casts to a null sc. With no server connection, the new value is
		    // only recorded in cef_bursts_previous and nothing is sent.
		    Connection c = emsgui.ems.c;
		    EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
		    if (sc != null) {
			EMSC_SC emsc_sc = sc.getSC();
			// Sends the new boolean under the key "flatten_bursts", so the running server picks up
			// the change without waiting for a config reload.
			emsc_sc.sendConfigParameter(
				"flatten_bursts", cef_bursts_previous);
		    }
		}
	    }
	};
	cef_bursts.addChangeListener(cb_changed);
    }

    private void adjustProxySettingsIcon() {
	JCheckBox cetf_proxy_cb = cetf_proxy.getJCheckBox();
	cetf_proxy_icon.setEnabled(
		cetf_proxy_cb.isSelected() && ! cef_old_proxy.isSelected() );
    }
    private void adjustRelayForOthersSettingsIcon() {
	cef_relay_icon.setEnabled(cef_relay.isSelected());
    }


    void setupPortForwards()
    {
	// Local port forwards panel, placed in the CENTER of this panel between the top and bottom
	// boxes.
	JPanel pfp =  new JPanel(new BorderLayout());
	pfp.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pfp.setBorder(new TitledBorder(
		Xlate.get("PP_LOCAL_PORT_FORWARDS")));
	add(pfp, BorderLayout.CENTER);

	// Set a fixed height ...
	pfp.setMaximumSize(new Dimension(630, 130));
	// Both maximum and preferred sizes are 630x130, which keeps the panel's height fixed.
	pfp.setPreferredSize(new Dimension(630, 130));

	Box buttonbox = Box.createVerticalBox();
	buttonbox.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pfp.add(buttonbox, BorderLayout.LINE_END);
	pf_add = new JButton(Xlate.get("BUTTON_ADD"));
	buttonbox.add(pf_add);
	ActionListener addpfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addPortForward();
	    }
	};
	pf_add.addActionListener(addpfPressed);
	pf_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
	buttonbox.add(pf_remove);
	ActionListener rmpfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removePortForward();
	    }
	};
	pf_remove.addActionListener(rmpfPressed);
	// Starts disabled; pfp_setButtons at the end sets the real state once the table exists.
	pf_remove.setEnabled(false);
	pf_edit = new JButton(Xlate.get("BUTTON_EDIT"));
	buttonbox.add(pf_edit);
	ActionListener editpfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		editPortForward();
	    }
	};
	pf_edit.addActionListener(editpfPressed);

	pf_tm = new PortForwardsTableModel(emsgui);
	// The model is filled from emsgui.ems.newConfig, the same config that update() reloads from
	// later.
	pf_tm.start(emsgui.ems.newConfig);
	pf_t = new JTable(pf_tm);
	pf_t.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pf_t.setColumnSelectionAllowed(false);
	pf_t.setRowSelectionAllowed(true);
	// The widths 60/300/60 assume the model has at least three columns; getColumn would throw
	// otherwise.
	TableColumn column = pf_t.getColumnModel().getColumn(0);
	column.setPreferredWidth(60);
	column = pf_t.getColumnModel().getColumn(1);
	column.setPreferredWidth(300);
	column = pf_t.getColumnModel().getColumn(2);
	column.setPreferredWidth(60);

	pf_jsp = new JScrollPane(pf_t);
	pf_jsp.setVerticalScrollBarPolicy(
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	pf_jsp.setHorizontalScrollBarPolicy(
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	pfp.add(pf_jsp, BorderLayout.CENTER);

	final ListSelectionListener lsl = new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent e) {
		pfp_setButtons();
	    }
	};
	// Every selection change re-evaluates which of Add/Remove/Edit are usable.
	pf_t.getSelectionModel().addListSelectionListener(lsl);
	// Sets the initial button state: no rows are selected and no dialog is open, so only Add is
	// enabled.
	pfp_setButtons();
    }

    /**
     * Edit needs exactly one selected row, Remove needs at least one, and all three buttons need
     * epf to be null. For example, with two rows selected and no dialog open, Edit is off while
     * Remove and Add are on.
     */
    void pfp_setButtons()
    {
	int rows = pf_t.getSelectedRowCount();
	if (rows == 1 && epf == null) {
	    pf_edit.setEnabled(true);
	} else {
	    pf_edit.setEnabled(false);
	}
	if (rows > 0 && epf == null) {
	    pf_remove.setEnabled(true);
	} else {
	    pf_remove.setEnabled(false);
	}
	if (epf == null) {
	    pf_add.setEnabled(true);
	} else {
	    pf_add.setEnabled(false);
	}
    }

    void addPortForward()
    {
	// A fresh entry with index -1 tells closing() to append rather than replace. pf_oldport is
	// left unchanged because only the replace path uses it.
	pf = new PortForward();
	cepf_index = -1;
	_editPortForward();
    }

    void removePortForward()
    {
	// Ports are deactivated first, while the selected indices still point at the rows being
	// removed.
	int[] rows = pf_t.getSelectedRows();
	for (int i = 0; i < rows.length; i++) {
	    PortForward this_pf = pf_tm.getPortForward(rows[i]);
	    emsgui.deactivatePort(
		    this_pf.localport);
	}
	pf_tm.removeRows(rows);
	// The config is saved only when updateConfig() reports true.
	if (pf_tm.updateConfig()) {
	    Main.saveConfigTask.run();
	}
    }

    void editPortForward()
    {
	// Edit is enabled only with exactly one selected row, so this is normally a valid index.
	cepf_index = pf_t.getSelectedRow();
	pf = pf_tm.getPortForward(cepf_index);
	// The port is remembered before the dialog can change it, so closing() can shut down the old
	// listener even if the port was edited.
	pf_oldport = pf.localport;
	_editPortForward();
    }

    void _editPortForward()
    {
	// With no entry there is nothing to edit, so no dialog opens and the buttons are left
	// unchanged.
	if (pf == null) {
	    return;
	}
	// epf is set before pfp_setButtons so the buttons see an open dialog and disable themselves.
	epf = new ConfEditPortForward(pf, this, emsgui);
	pfp_setButtons();
	epf.setVisible(true);
    }

    /**
     * Only a local port of 0 is rejected; other fields are not checked here.
     */
    boolean validPortForward(PortForward pf)
    {
	if (pf.localport == 0) {
	    return false;
	}
	return true;
    }

    /**
     * Called with a closing dialog window, which is matched by identity against the three pending
     * dialogs. For any other window this method does nothing.
     */
    public void closing(Window closing)
    {
	if (closing == epf) {
	    if (epf.accepted) {
		// Cancelled or invalid results are dropped, leaving the table and config untouched.
		pf = epf.pf;
		if (validPortForward(pf)) {
		    if (cepf_index < 0) {
			pf_tm.addPortForward(pf);
		    } else {
			// For an edit from port 8000 to 8001, this deactivates 8000, replaces the row at
			// cepf_index, and then activates 8001 below.
			emsgui.deactivatePort(pf_oldport);
			pf_tm.updatePortForward(pf, cepf_index);
		    }
		    emsgui.activatePortForward(pf);
		    if (pf_tm.updateConfig()) {
			Main.saveConfigTask.run();
		    }
		}
	    }
	    // Cleared whether the dialog was accepted or not, so the section's buttons become usable
	    // again.
	    epf = null;
	    pfp_setButtons();
	} else if (closing == esf) {
	    if (esf.accepted) {
		sf = esf.sf;
		if (validSIPForward(sf)) {
		    if (cesf_index < 0) {
			sf_tm.addSIPForward(sf);
			// SIP forwards are activated in both the add and the replace branch; each branch saves
			// only when updateConfig() returns true.
			emsgui.activateSIPForward(sf);
			if (sf_tm.updateConfig()) {
			    Main.saveConfigTask.run();
			}
		    } else {
			// The old SIP port is released before the edited entry is stored and activated, in
			// case the local port changed.
			emsgui.deactivatePort(sf_oldport);
			sf_tm.updateSIPForward(sf, cesf_index);
			emsgui.activateSIPForward(sf);
			if (sf_tm.updateConfig()) {
			    Main.saveConfigTask.run();
			}
		    }
		}
	    }
	    esf = null;
	    sfp_setButtons();
	} else if (closing == epa) {
	    if (epa.accepted) {
		pa = epa.pa;
		// Server port forwards are stored in the table only; nothing is activated or deactivated
		// through emsgui for them.
		if (validPortAccept(pa)) {
		    if (cepa_index < 0) {
			pa_tm.addPortAccept(pa);
		    } else {
			pa_tm.updatePortAccept(pa, cepa_index);
		    }
		    pa_tm.updateConfig();
		    // In this branch the config is saved regardless of what updateConfig() returns.
		    Main.saveConfigTask.run();
		}
	    }
	    epa = null;
	    pap_setButtons();
	}
    }

    void setupPortAccepts()
    {
	JPanel pap =  new JPanel(new BorderLayout());
	pap.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pap.setBorder(new TitledBorder(
		Xlate.get("PP_SERVER_PORT_FORWARDS")));
	// This is added after the SIP panel in southbox, so it appears below it.
	southbox.add(pap, BorderLayout.PAGE_END);

	// Set a fixed height ...
	pap.setMaximumSize(new Dimension(630, 130));
	// Fixed height of 130, the same as the local port forward panel.
	pap.setPreferredSize(new Dimension(630, 130));

	Box buttonbox = Box.createVerticalBox();
	buttonbox.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pap.add(buttonbox, BorderLayout.LINE_END);
	pa_add = new JButton(Xlate.get("BUTTON_ADD"));
	buttonbox.add(pa_add);
	ActionListener addpaPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addPortAccept();
	    }
	};
	pa_add.addActionListener(addpaPressed);
	pa_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
	buttonbox.add(pa_remove);
	ActionListener rmpaPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removePortAccept();
	    }
	};
	pa_remove.addActionListener(rmpaPressed);
	pa_remove.setEnabled(false);
	pa_edit = new JButton(Xlate.get("BUTTON_EDIT"));
	buttonbox.add(pa_edit);
	ActionListener editpaPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		editPortAccept();
	    }
	};
	pa_edit.addActionListener(editpaPressed);

	pa_tm = new PortAcceptsTableModel(emsgui);
	pa_tm.start(emsgui.ems.newConfig);
	pa_t = new JTable(pa_tm);
	pa_t.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	pa_t.setColumnSelectionAllowed(false);
	pa_t.setRowSelectionAllowed(true);
	TableColumn column = pa_t.getColumnModel().getColumn(0);
	column.setPreferredWidth(60);
	column = pa_t.getColumnModel().getColumn(1);
	column.setPreferredWidth(300);
	column = pa_t.getColumnModel().getColumn(2);
	column.setPreferredWidth(60);

	pa_jsp = new JScrollPane(pa_t);
	pa_jsp.setVerticalScrollBarPolicy(
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	pa_jsp.setHorizontalScrollBarPolicy(
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	pap.add(pa_jsp, BorderLayout.CENTER);

	final ListSelectionListener lslpa = new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent e) {
		pap_setButtons();
	    }
	};
	pa_t.getSelectionModel().addListSelectionListener(lslpa);
	pap_setButtons();
    }

    /**
     * Same rules as pfp_setButtons, keyed on epa instead of epf.
     */
    void pap_setButtons()
    {
	int rows = pa_t.getSelectedRowCount();
	if (rows == 1 && epa == null) {
	    pa_edit.setEnabled(true);
	} else {
	    pa_edit.setEnabled(false);
	}
	if (rows > 0 && epa == null) {
	    pa_remove.setEnabled(true);
	} else {
	    pa_remove.setEnabled(false);
	}
	if (epa == null) {
	    pa_add.setEnabled(true);
	} else {
	    pa_add.setEnabled(false);
	}
    }

    void addPortAccept()
    {
	pa = new PortAccept();
	cepa_index = -1;
	_editPortAccept();
    }

    /**
     * No ports are deactivated for server port forwards; the rows are removed and the config is
     * always saved.
     */
    void removePortAccept()
    {
	int[] rows = pa_t.getSelectedRows();
	pa_tm.removeRows(rows);
	pa_tm.updateConfig();
	Main.saveConfigTask.run();
    }

    void editPortAccept()
    {
	// No old port is recorded, because closing() does not deactivate anything for server port
	// forwards.
	cepa_index = pa_t.getSelectedRow();
	pa = pa_tm.getPortAccept(cepa_index);
	_editPortAccept();
    }

    void _editPortAccept()
    {
	if (pa == null) {
	    return;
	}
	epa = new ConfEditPortAccept(pa, this, emsgui);
	pap_setButtons();
	epa.setVisible(true);
    }

    /**
     * Both the remote and the local port must be non-zero.
     */
    boolean validPortAccept(PortAccept pa)
    {
	if (pa.remoteport == 0) {
	    return false;
	}
	if (pa.localport == 0) {
	    return false;
	}
	return true;
    }

    void setupSIPPorts()
    {
	JPanel sfp =  new JPanel(new BorderLayout());
	sfp.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	sfp.setBorder(new TitledBorder(
		Xlate.get("PP_SIP_FORWARDS")));
	// Added first to southbox, so it sits above the server port forwards panel.
	southbox.add(sfp, BorderLayout.PAGE_START);

	// Set a fixed height ...
	sfp.setMaximumSize(new Dimension(630, 110));
	// The SIP panel's fixed height is 110, lower than the 130 of the other two tables.
	sfp.setPreferredSize(new Dimension(630, 110));

	Box buttonbox = Box.createVerticalBox();
	buttonbox.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	sfp.add(buttonbox, BorderLayout.LINE_END);
	sf_add = new JButton(Xlate.get("BUTTON_ADD"));
	buttonbox.add(sf_add);
	ActionListener addsfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addSIPForward();
	    }
	};
	sf_add.addActionListener(addsfPressed);
	sf_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
	buttonbox.add(sf_remove);
	ActionListener rmsfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removeSIPForward();
	    }
	};
	sf_remove.addActionListener(rmsfPressed);
	sf_remove.setEnabled(false);
	sf_edit = new JButton(Xlate.get("BUTTON_EDIT"));
	buttonbox.add(sf_edit);
	ActionListener editsfPressed = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		editSIPForward();
	    }
	};
	sf_edit.addActionListener(editsfPressed);

	sf_tm = new SIPForwardsTableModel(emsgui);
	sf_tm.start(emsgui.ems.newConfig);
	sf_t = new JTable(sf_tm);
	sf_t.setComponentOrientation(
		Xlate.getCurrent().getComponentOrientation());
	sf_t.setColumnSelectionAllowed(false);
	sf_t.setRowSelectionAllowed(true);
	TableColumn column = sf_t.getColumnModel().getColumn(0);
	column.setPreferredWidth(60);
	column = sf_t.getColumnModel().getColumn(1);
	column.setPreferredWidth(300);
	column = sf_t.getColumnModel().getColumn(2);
	column.setPreferredWidth(60);

	sf_jsp = new JScrollPane(sf_t);
	sf_jsp.setVerticalScrollBarPolicy(
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	sf_jsp.setHorizontalScrollBarPolicy(
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	sfp.add(sf_jsp, BorderLayout.CENTER);

	final ListSelectionListener lsl = new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent e) {
		sfp_setButtons();
	    }
	};
	sf_t.getSelectionModel().addListSelectionListener(lsl);
	sfp_setButtons();
    }

    /**
     * Same rules as pfp_setButtons, keyed on esf.
     */
    void sfp_setButtons()
    {
	int rows = sf_t.getSelectedRowCount();
	if (rows == 1 && esf == null) {
	    sf_edit.setEnabled(true);
	} else {
	    sf_edit.setEnabled(false);
	}
	if (rows > 0 && esf == null) {
	    sf_remove.setEnabled(true);
	} else {
	    sf_remove.setEnabled(false);
	}
	if (esf == null) {
	    sf_add.setEnabled(true);
	} else {
	    sf_add.setEnabled(false);
	}
    }

    void addSIPForward()
    {
	sf = new SIPForward();
	cesf_index = -1;
	_editSIPForward();
    }

    void removeSIPForward()
    {
	// As with local forwards, each selected SIP forward's local port is deactivated before its row
	// is removed.
	int[] rows = sf_t.getSelectedRows();
	for (int i = 0; i < rows.length; i++) {
	    SIPForward this_sf = sf_tm.getSIPForward(rows[i]);
	    emsgui.deactivatePort(
		    this_sf.localport);
	}
	sf_tm.removeRows(rows);
	if (sf_tm.updateConfig()) {
	    Main.saveConfigTask.run();
	}
    }

    void editSIPForward()
    {
	cesf_index = sf_t.getSelectedRow();
	sf = sf_tm.getSIPForward(cesf_index);
	// Kept so that closing() can deactivate the previous port before activating the edited entry.
	sf_oldport = sf.localport;
	_editSIPForward();
    }

    void _editSIPForward()
    {
	if (sf == null) {
	    return;
	}
	esf = new ConfEditSIPForward(sf, this, emsgui);
	sfp_setButtons();
	esf.setVisible(true);
    }

    /**
     * Both ports must be non-zero.
     */
    boolean validSIPForward(SIPForward sf)
    {
	if (sf.localport == 0 || sf.remoteport == 0) {
	    return false;
	}
	return true;
    }

    /**
     * Re-reads every toggle and all three tables from emsgui.ems.newConfig. It needs start() to
     * have run first, because the controls and models are created there.
     */
    public void update()
    {
	cetf_socks.refresh();
	cetf_proxy.refresh();
	if (cef_old_proxy != null) {
	    cef_old_proxy.refresh();
	}
	cetf_openvpn.refresh();
	cef_openvpn_udp.refresh();
	cef_relay.refresh();
	cef_bursts.refresh();
	pf_tm.updateFromConfig(emsgui.ems.newConfig);
	pa_tm.updateFromConfig(emsgui.ems.newConfig);
	sf_tm.updateFromConfig(emsgui.ems.newConfig);
    }


}

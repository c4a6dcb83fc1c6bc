/*
 * Builds the status view: a table of connection values, a row of action buttons beside a
 * connection-state icon, a notifications strip and two bandwidth panels. Statistics callbacks are
 * split into three hints handed with this panel to TimeOuterFirer, and runq_run maps each hint
 * back to one refresh step: the table, the bandwidth readings or the profile panel. The confwindow
 * and updater fields mark open windows, and closing clears them. setButtons recomputes every
 * enabled state from ems.c, confwindow, emsgui.tt and configIncomplete. When the configuration is
 * incomplete at construction and the options allow it, a Wizard is opened.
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
 * The Status Panel.
 *
 */
public class StatusPanel extends JPanel 
implements ConnectionStatisticsListener, Closing, Runq_Runnable {

    final int SCROLLBAR_FONTSIZE = 10;
    
    
    /* references to main components */
    EMSGUI emsgui;
    JPanel connectionPanel;
    StatusPanelTableModel tableModel;
    public JButton b_start;
    JButton b_restart;
    JButton b_configure; 
    JButton b_update;
    BandwidthPanel bu, bd;
    ScolllingNotifications scrollbar;
    ImageIcon ii_vpn, ii_go, ii_failing, ii_nogo;
    JLabel indicator;
    /**
     * Starts at -1, which matches none of the cases 0 to 3, so the first setConnectionIndicator
     * call that sees one of those states counts as a change.
     */
    int lastConnectionState = -1;
    /**
     * Non-null while the configuration window is open. configure builds one only when this is null
     * and closing resets it, so this panel opens at most one at a time; while it is set, the
     * configure, start and exit controls are disabled.
     */
    ConfWindow confwindow;
    Wizard wizard;
    /**
     * Set by fireUpdate and cleared in closing; while it is set, fireUpdate returns at once.
     */
    Updater updater;
    
    public StatusPanel(EMSGUI e) {
        super(new BorderLayout());
        // Must be assigned before initComponents, which reads emsgui for the table model, the exit
        // action and the wizard check.
        emsgui = e;
        initComponents();
    }
    
    private void initComponents() {
        applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        
        Box topbox = Box.createVerticalBox();
        topbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        add(topbox, BorderLayout.PAGE_START);

        // -- Connection -------------------------------

        connectionPanel = new JPanel(new BorderLayout());
        connectionPanel.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        connectionPanel.setBorder(new TitledBorder(Xlate.get("Connection")));
        topbox.add(connectionPanel);
        
            tableModel = new StatusPanelTableModel(emsgui);
            // Placed after tableModel and connectionPanel exist, because the first refresh step
            // updates the one and repaints the other; bu and bd are created later, which is why
            // the bandwidth step checks them for null.
            connectionStatisticsUpdated(); // force update
            JTable statusTable = new JTable(tableModel);
            statusTable.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
            statusTable.getColumnModel().getColumn(0).setPreferredWidth(200);
            statusTable.getColumnModel().getColumn(1).setPreferredWidth(300);
            connectionPanel.add(statusTable, BorderLayout.CENTER);

        // -- Actions ----------------------------------

        final Insets insets = new Insets(3,3,3,3);
        GridBagLayout gbl = new GridBagLayout();
        JPanel actionsPanel = new JPanel(gbl);
        actionsPanel.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        actionsPanel.setBorder(new TitledBorder(Xlate.get("Actions")));
        topbox.add(actionsPanel);
 
            Box buttonbox = new Box(BoxLayout.LINE_AXIS);
            buttonbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
            actionsPanel.add(buttonbox);
            // Weight 1.0 with horizontal fill at column 0 gives the button row all spare width,
            // while the indicator at column 1 keeps its own size at the line end.
            gbl.setConstraints(buttonbox, new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    insets, 0, 0));

                
                b_configure = new JButton(Xlate.get("Configure"));
                buttonbox.add(b_configure);
                ActionListener configurePressed = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        emsgui.ems.not_idle();
                        configure(false);
                    }
                };
                b_configure.addActionListener(configurePressed);

                // Created without text; setConnButtonState, reached through setButtons below, sets
                // the start or stop label.
                b_start = new JButton("");
                buttonbox.add( b_start );
                ActionListener startPressed = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        startStopConnection();
                    }
                };
                b_start.addActionListener(startPressed);
        
                b_restart = new JButton(Xlate.get("RestartConnection"));
                buttonbox.add( b_restart );
                ActionListener restartPressed = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Restart is only requested when a connection exists and reports
                        // hasRestartConnection.
                        EMSC_ServerConnection emsc = (EMSC_ServerConnection) emsgui.ems.c;
                        if (emsc != null && emsc.hasRestartConnection())
                            restartConnection();
                    }
                };
                b_restart.addActionListener(restartPressed);

                // The update button exists only when Updater.updatePossible is true, so b_update
                // can stay null and every later use checks it.
                if (Updater.updatePossible()) {
                    b_update = new JButton(Xlate.get("UpdateButton"));
                    buttonbox.add( b_update );
                    ActionListener updatePressed = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            fireUpdate();
                        }
                    };
                    b_update.addActionListener(updatePressed);
                }

                // Bound to the shared exit action, so setExitButtonState enables or disables this
                // button through that action.
                JButton b_exit = new JButton(emsgui.getExitAction());
                setExitButtonState();
                buttonbox.add(b_exit);
        
            setButtons();
             
            indicator = new JLabel();
            ii_vpn = new ImageIcon( getClass().getResource("image_vpn.png"));
            ii_go = new ImageIcon( getClass().getResource("image_go.png"));
            ii_failing = new ImageIcon( getClass().getResource("image_failing.png"));
            ii_nogo = new ImageIcon( getClass().getResource("image_nogo.png"));
            // The icons are loaded first because setConnectionIndicator may set one straight away.
            setConnectionIndicator();
            actionsPanel.add( indicator );
            gbl.setConstraints(indicator, new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                    insets, 0, 0));

        // -- Notifications ----------------------------
        
        Font font = (EMSGUI.font != null) ? EMSGUI.font : EMSGUI.default_font;
        scrollbar = new ScolllingNotifications( font );

        GridBagLayout gbls = new GridBagLayout();
        JPanel notificationsPanel = new JPanel(gbls);
        notificationsPanel.setBorder(
                new TitledBorder(Xlate.get("Notifications")));
        notificationsPanel.add( scrollbar );
        gbls.setConstraints(scrollbar, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(3,3,3,3), 0, 0));

        topbox.add( notificationsPanel );
        notificationsPanel.setVisible( true );
        scrollbar.setVisible( true );
     
        // -- Bandwidth --------------------------------

        JPanel bandwidthPanel = new JPanel();
        bandwidthPanel.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

            
            Box bwbox = new Box( BoxLayout.LINE_AXIS );
            bwbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
            bu = new BandwidthPanel(emsgui, true);
            bwbox.add(bu);
            bd = new BandwidthPanel(emsgui, false);
            bwbox.add(bd);
            bandwidthPanel.add(bwbox);

        add(bandwidthPanel, BorderLayout.PAGE_END);

        // Opens only while configIncomplete is true and the app wizard is not switched off; its
        // closing refreshes buttons, table and ports panel.
        if (configIncomplete()
                && !emsgui.getOptions().isNoAppWizard()) {
            wizard = new Wizard(emsgui, this, emsgui.ems.newConfig);
            wizard.setVisible(true);
            wizard.setEnabled(true);
            wizard.start(0);
        }
    } // initComponents

    /**
     * With no ems.c this starts a connection, otherwise it stops it, first asking for confirmation
     * when streams are open. For example, with 3 open streams the OpenStreams message is shown
     * with 3. Only Cancel returns without change; OK, or closing the dialog, which yields
     * CLOSED_OPTION, goes on to the stop.
     */
    public void startStopConnection() {
        
        if (emsgui.ems.c == null)
            emsgui.startConnection();
        else {
            int n = emsgui.ems.c.getNumOfStreams();
            if (n > 0) {
                // Throw some warning ...
                String title = Xlate.get("YourFreedom");
                String mess =
                    Xlate.get("OpenStreams", new Integer(n));
                int reply = JOptionPane.showConfirmDialog(null,
                    mess, title,
                    JOptionPane.OK_CANCEL_OPTION);
                if (reply == JOptionPane.CANCEL_OPTION)
                    return;
            }
            // User really wants to stop connection
            emsgui.stopConnection("stop button pressed");
        }
        setConnectionIndicator();
        setButtons();
        connectionPanel.repaint();
    }

    /**
     * Allows one Updater at a time; the button stays disabled until closing sees the updater
     * window close.
     */
    void fireUpdate() {
        if (updater != null)
            return;
        if (b_update != null)
            b_update.setEnabled(false);
        updater = new Updater(emsgui, this);
        updater.start();
    }
    
    public void restartConnection() {
        if (emsgui.ems.c != null)
            emsgui.ems.restart();
    }

    /**
     * Acts only when connectionState differs from the last value seen. For example, a change from
     * 1 to 2 shows the go icon, sets the tray icon for 2 and refreshes the buttons, while a repeat
     * call with 2 does nothing. A value outside 0 to 3 keeps the old icon but is still recorded
     * and passed to the tray.
     */
    public void setConnectionIndicator() {
        int cs = emsgui.ems.connectionState();
        if (cs != lastConnectionState) {
            switch (cs) {

            case 0:
                indicator.setIcon( ii_nogo );
                // pester runs only on entering state 0, since repeats are filtered above.
                emsgui.pester();
                break;

            case 1:
                indicator.setIcon( ii_failing );
                break;

            case 2:
                indicator.setIcon( ii_go );
                break;
            case 3:
                indicator.setIcon( ii_vpn );
                break;

            default:
                break;
            }; // switch
            lastConnectionState = cs;
            emsgui.setTrayIcon(cs);
            setButtons();
        } // if
    } // setConnectionIndicator

    /**
     * Informs the StatusPanel that the connection state changed.
     */
    public void connectionStateChanged() {
        setConnectionIndicator();
        setButtons();
        connectionPanel.repaint();
        // The bandwidth panels start when ems.c is set after the change and stop when it is null.
        if (emsgui.ems.c != null) {
            // new connection established
            bu.bm_start();
            bd.bm_start();
        } else {
            // ended an existing connection
            bu.bm_stop();
            bd.bm_stop();
        }
        connectionStatisticsUpdated(); // force update
    }
    /**
     * Each bandwidth panel sends its setting before its maximum value is updated, bu before bd.
     */
    public void receivedProfile() {
        bu.sendSetting();
        bd.sendSetting();
        bu.updateMaximumValue();
        bd.updateMaximumValue();
    }
    /**
     * Tweak the configure button according to connection state
     * and availability of configuration dialog 
     */
    void setConfButtonState() {
        // b_configure, context_configure
        if (emsgui.ems.c == null && confwindow == null) {
            b_configure.setEnabled(true);
            if (emsgui.context_configure != null)
                emsgui.context_configure.setEnabled(true);
        } else {
            b_configure.setEnabled(false);
            if (emsgui.context_configure != null)
                emsgui.context_configure.setEnabled(false);
        }
    }
    /**
     * Tweak the start/stop connection button according to connection
     * state and availability of configuration dialog
     */
    void setConnButtonState() {
        // b_start, context_connect
        String text;
        // The enable test ignores ems.c, so while connected the same button stays usable for
        // stopping and only its text changes below.
        if (confwindow == null && !configIncomplete() && emsgui.tt == null) {
            b_start.setEnabled(true);
            if (emsgui.context_connect != null)
                emsgui.context_connect.setEnabled(true);
        } else {
            b_start.setEnabled(false);
            if (emsgui.context_connect != null)
                emsgui.context_connect.setEnabled(false);
        }
        EMSC_ServerConnection emsc = (EMSC_ServerConnection) emsgui.ems.c;
        if (emsc != null) {
            text = Xlate.get("StopConnection");
            // Matches the hasRestartConnection check in the restart button's listener.
            b_restart.setEnabled(emsc.hasRestartConnection());
        } else {
            text = Xlate.get("StartConnection");
            b_restart.setEnabled(false);
        }
        b_start.setText(text);
        if (emsgui.context_connect != null)
            emsgui.context_connect.setText(text);
    }
    /**
     * Tweak the exit button
     */
    void setExitButtonState() {
        // Exit is only allowed with no configuration window and no connection.
        if (confwindow == null && emsgui.ems.c == null)
            emsgui.getExitAction().setEnabled(true);
        else
            emsgui.getExitAction().setEnabled(false);
    }
    /**
     * Tweak all (connection, configuration) buttons.  StatusPanel
     * elements only.  GUI elements out of the StatusPanel have to be
     * updated separately.
     */
    void setButtons() {
        setConfButtonState();
        setConnButtonState();
        setExitButtonState();
    }
    
    /* ConnectionStatisticsListener: ----------------------
     */
    static private final int HINT_CSU_1 = 0x10000001;
    static private final int HINT_CSU_2 = 0x10000002;
    static private final int HINT_CSU_3 = 0x10000003;
    /**
     * The statistics object this panel is registered with as a listener.
     */
    private Object registeredStats;
    /**
     * Registers this listener once per statistics object, so notifications keep arriving after a
     * new one replaces it.
     */
    public void connectionStatisticsUpdated() {
        // Each step is fired separately, so the table, bandwidth and profile refreshes arrive as
        // three runq_run calls.
        TimeOuterFirer.fire(this, HINT_CSU_1);
        TimeOuterFirer.fire(this, HINT_CSU_2);
        TimeOuterFirer.fire(this, HINT_CSU_3);
        if (emsgui.ems.cs != null
                && emsgui.ems.cs.getOpenStreams() != 0)
            emsgui.ems.not_idle();
        if (emsgui.ems.cs != null && emsgui.ems.cs != registeredStats) {
            emsgui.ems.cs.addConnectionStatisticsListener(this);
            registeredStats = emsgui.ems.cs;
        }
    }
    private void _connectionStatisticsUpdated_1() {
        tableModel.update();
        connectionPanel.repaint(); // redraw the whole thing
    }
    private void _connectionStatisticsUpdated_2() {
        // ems.cs can be null, and bu and bd stay null until initComponents creates them. The send
        // rate goes to bu and the receive rate to bd.
        if (emsgui.ems.cs != null && bu != null)
            bu.setCurrentBandwidth(emsgui.ems.cs.getSendRate());
        if (emsgui.ems.cs != null && bd != null)
            bd.setCurrentBandwidth(emsgui.ems.cs.getReceiveRate());
    }
    private void _connectionStatisticsUpdated_3() {
        emsgui.updateProfilePanel(); // redraw profile panel
    }
    
    /**
     * setButtons runs right after confwindow is assigned, so the controls are disabled before the
     * window shows. A call while a window is already open only calls not_idle.
     */
    public void configure(boolean fireUpWizard) {
        emsgui.ems.not_idle();
        if (confwindow == null) {
            confwindow = new ConfWindow(emsgui, this, fireUpWizard);
            setButtons();
            confwindow.setLocationRelativeTo(emsgui.window);
            confwindow.setVisible(true);
        }
    }
    /* Closing: ------------------------------------------
     */
    public void closing(Window w) {
        // Windows are matched by identity; only confwindow and updater are reset here.
        if (w == confwindow) {
            confwindow = null;
            setButtons();
            tableModel.update();
        } else if (w == wizard) {
            // wizard has just closed;
            setButtons();
            tableModel.update();
            emsgui.updatePortsPanel();            
        } else if (w == updater) {
            updater = null;
            if (b_update != null)
                b_update.setEnabled(true);
        }
        // other windows are ignored
    }

    public void serverInfoMayHaveChanged() {
        tableModel.update();
    }
    /**
     * Helper that helps us to decide whether the configuration panel
     * has to be automatically launched or not.
     */
    boolean configIncomplete() {
        final Config c = emsgui.ems.newConfig;
        if (c == null)
            return true;
        String username = c.get(Config.USERNAME);
        String password = c.get(Config.PASSWORD);
        if (username == null || username.equals("")
                || password == null || password.equals("")
                || c.get(Config.TUNNELHOST) == null
                || c.get(Config.TUNNELHOST).equals("")
                || c.get(Config.PROTOCOL) == null
                || c.get(Config.PROTOCOL).equals("null")
                || (c.get(Config.TUNNELPORT, 0) == 0
                	&& ! "echo".equals(c.get(Config.PROTOCOL))))
            return true;
        return false;
    }
    /**
     * Reduce the maximum uplink bandwidth to a certain value.
     */
    public void reduceUplinkBandwidth(int bw_uplink) {
        if (bu != null)
            bu.reduceBandwidth(bw_uplink);
    }
    
    /**
     * Runq_Runnable bookkeeping: this class stores and returns these values but does not act on
     * them.
     */
    int runq_state;
    String runq_name;
    public int getRunqState() { return runq_state; }
    public void setRunqState(int state) { runq_state = state; }
    public void runq_setName(String name) { runq_name = name; }
    public String runq_getName() { return runq_name; }
    
    public void runq_run(int hint) {
        switch (hint) {
        case HINT_CSU_1:
            _connectionStatisticsUpdated_1();
            break;
        case HINT_CSU_2:
            _connectionStatisticsUpdated_2();
            break;
        case HINT_CSU_3:
            _connectionStatisticsUpdated_3();
            break;
        default:
            break;
        }
    }
} // class StatusPanel

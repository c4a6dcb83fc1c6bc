/*
 * A window that lets the user start or stop a trial of one of three service types. The constructor
 * shows an empty, centred frame, and start() must then be called to build the controls and the
 * timer. A button click spawns a thread that builds a newline-separated TESTDRIVE command (user
 * name, CLID, START or STOP, and for START the type). The command is sent through the voucher
 * dialog after this window registers itself as voucher manager and arms the timeout. Either the
 * reply or the timeout unregisters the window, and then, on the Swing thread, the status label is
 * set and the button is enabled again.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.Config;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TryBeforeYouBuy extends JFrame implements VoucherMgr, TimeOutable {

    /**
     * Delay handed to the timer each time a command is sent; the reply has to arrive before it
     * runs out.
     */
    private static final int TIMEOUT = 10000;

    static final int STRUT = 8;

    /**
     * Parallel to descriptions: the combo box shows descriptions, and its selected index picks the
     * option name sent to the server.
     */
    static final String options[] = {
	    "BasicFreedom",
	    "EnhancedFreedom",
	    "TotalFreedom"
    };

    static final String descriptions[] = {
	    Xlate.get("VPTM_TYPE_BASIC"),
	    Xlate.get("VPTM_TYPE_ENHANCED"),
	    Xlate.get("VPTM_TYPE_TOTAL")
    };

    static final int BSTATE_START = 0;
    static final int BSTATE_STOP = 1;

    EMSGUI emsgui;
    Closing closing;
    JPanel panel;
    Insets insets;
    Box northbox;
    JPanel centerpanel;
    GridBagLayout centerbag;
    Box southbox;
    JComboBox jcb_type;
    JButton b_action;
    int buttonState;
    TimeOuter to_timeout;
    JLabel status;

    /**
     * The frame is made visible here but stays empty until start() is called.
     */
    public TryBeforeYouBuy(EMSGUI _emsgui, Closing closing) {
	super(Xlate.get("TBYB_TITLE"));
	this.emsgui = _emsgui;
	this.closing = closing;

	// configure ourself
	setResizable(false);
	panel = new JPanel(new BorderLayout());

	Dimension d = new Dimension(400, 300);
	panel.setPreferredSize(d);
	panel.setMinimumSize(d);
	panel.setMaximumSize(d);
	getContentPane().add(panel);
	pack();

	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	int w = getSize().width;
	int h = getSize().height;
	// Centres the frame, e.g. a 1920x1080 screen and a 400x300 frame give x=(1920-400)/2=760 and
	// y=(1080-300)/2=390.
	int x = (dim.width - w) / 2;
	int y = (dim.height - h) / 2;
	setLocation(x, y);
	setVisible(true);
	toFront();

	insets = new Insets(3, 3, 3, 3);

	addWindowListener(new WindowAdapter() {

	    @Override public void windowClosing(WindowEvent e) {
		exit();
	    }
	});
    }

    /**
     * Call once after the constructor; until then to_timeout, b_action and status are null, and
     * scheduleTimeout and cancelTimeout do nothing.
     */
    void start() {
	this.to_timeout = TimeOuterFactory.create(this, "TryBeforeYouBuy timeout");

	// north
	northbox = new Box(BoxLayout.LINE_AXIS);
	northbox.add(Box.createHorizontalStrut(STRUT));

	panel.add(northbox, BorderLayout.PAGE_START);

	// center
	centerbag = new GridBagLayout();
	centerpanel = new JPanel(centerbag);
	panel.add(centerpanel, BorderLayout.CENTER);

	// south
	southbox = new Box(BoxLayout.LINE_AXIS);
	panel.add(southbox, BorderLayout.PAGE_END);

	// create components
	JLabel intro = new JLabel(Xlate.get("TBYB_INTRO"));
	northbox.add(intro);

	jcb_type = new JComboBox(descriptions);
	centerpanel.add(jcb_type);
	centerbag.setConstraints(jcb_type, new GridBagConstraints(0, 0, 1, 1, 0.2, 0, GridBagConstraints.CENTER,
	        GridBagConstraints.HORIZONTAL, insets, 0, 0));

	b_action = new JButton("");
	centerpanel.add(b_action);
	centerbag.setConstraints(b_action, new GridBagConstraints(0, 1, 1, 1, 0.2, 0, GridBagConstraints.CENTER,
	        GridBagConstraints.HORIZONTAL, insets, 0, 0));

	ActionListener actionButtonPressed = new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		actionButtonClicked();
	    }
	};
	b_action.addActionListener(actionButtonPressed);
	updateActionButton();

	status = new JLabel();
	centerpanel.add(status);
	centerbag.setConstraints(status, new GridBagConstraints(0, 2, 1, 1, 0.2, 0, GridBagConstraints.LINE_START,
	        GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }

    /**
     * The window is disposed first, then the closing callback, if one was given, is told which
     * frame closed.
     */
    void exit() {
	dispose();
	if (closing != null) {
	    closing.closing(this);
	}
    }

    void actionButtonClicked() {
	switch (this.buttonState) {
	case BSTATE_START:
	    startTesting();
	    break;
	case BSTATE_STOP:
	    stopTesting();
	    break;
	}
    }

    /**
     * Sets the button label from buttonState, which is set to BSTATE_START just before the label
     * is chosen.
     */
    void updateActionButton() {
	buttonState = BSTATE_START;

	switch (this.buttonState) {
	case BSTATE_START:
	    b_action.setText(Xlate.get("TBYB_STARTBUTTON"));
	    break;
	case BSTATE_STOP:
	    b_action.setText(Xlate.get("TBYB_STOPBUTTON"));
	    break;
	}

    }

    /**
     * The button stays disabled until a reply or the timeout enables it again; the send runs on
     * its own thread so the Swing thread is not held up.
     */
    void startTesting() {
	b_action.setEnabled(false);

	Thread t = new Thread(new Runnable() {

	    public void run() {
		_startTesting();
	    }
	});
	t.start();
    }

    void stopTesting() {
	b_action.setEnabled(false);

	Thread t = new Thread(new Runnable() {

	    public void run() {
		_stopTesting();
	    }
	});
	t.start();
    }

    /**
     * For combo index 1 this builds "TESTDRIVE\n<user name>\n<CLID>\nSTART\nEnhancedFreedom\n".
     */
    void _startTesting() {
	StringBuilder cmd = new StringBuilder(64);
	cmd.append("TESTDRIVE\n");
	cmd.append(emsgui.ems.newConfig.get(Config.USERNAME));
	cmd.append('\n');
	cmd.append(emsgui.ems.getCLID());
	cmd.append('\n');
	cmd.append("START\n");

	int idx = jcb_type.getSelectedIndex();
	String type = options[idx];
	cmd.append(type);
	cmd.append('\n');

	send_command(cmd.toString());
    }

    void _stopTesting() {
	StringBuilder cmd = new StringBuilder(64);
	cmd.append("TESTDRIVE\n");
	cmd.append(emsgui.ems.newConfig.get(Config.USERNAME));
	cmd.append('\n');
	cmd.append(emsgui.ems.getCLID());
	cmd.append('\n');
	cmd.append("STOP\n");

	send_command(cmd.toString());
    }

    /**
     * Runs on the timer's thread, so the widget updates are posted to the Swing thread.
     */
    void timeoutOccurred() {
	emsgui.ems.unregisterVoucherMgr(this);
	SwingUtilities.invokeLater(new Runnable() {

	    public void run() {
		b_action.setEnabled(true);
		status.setText(Xlate.get("TBYB_TIMEOUT"));
	    }

	});
    }

    private void scheduleTimeout() {
	if (to_timeout == null) {
	    return;
	}
	to_timeout.reschedule(TIMEOUT);
    }

    private void cancelTimeout() {
	if (to_timeout == null) {
	    return;
	}
	to_timeout.cancel();
    }

    /**
     * Registers before sending so that a quick reply already finds this manager, and arms the
     * timer before the command leaves.
     */
    private void send_command(String data) {
	emsgui.ems.registerVoucherMgr(this);
	scheduleTimeout();
	emsgui.ems.sendVoucherDialog(data);
    }

    @Override
    public void receive_reply(final String data) {
	emsgui.ems.unregisterVoucherMgr(this);
	SwingUtilities.invokeLater(new Runnable() {

	    public void run() {
		_receive_reply(data);
	    }

	});
    }

    private void _receive_reply(String data) {
	// Stops the timer first so that a late timeout cannot overwrite the reply's status. Only a
	// "REPLY TESTDRIVE" first line with a second status line is acted on; other data leaves the
	// button disabled.
	cancelTimeout();
	String[] line = Misc.StringSplit(data, '\n');
	int len = line.length;

	// REPLY TESTDRIVE
	if ("REPLY TESTDRIVE".equals(line[0])) {
	    if (len < 2) {
		return;
	    }
	    final String statusreply = line[1];
	    reply_testdrive(statusreply);
	}
    }

    /**
     * "OK" and "REFUSED" have their own messages, and any other status counts as an error; every
     * branch enables the button again.
     */
    private void reply_testdrive(final String statusreply) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		if ("OK".equals(statusreply)) {
		    replyOK();
		} else if ("REFUSED".equals(statusreply)) {
		    replyREFUSED();
		} else {
		    replyERROR();
		}
	    }
	});
    }

    private void replyOK() {
	status.setText(Xlate.get("TBYB_CONFIRM"));
	b_action.setEnabled(true);
    }

    private void replyREFUSED() {
	status.setText(Xlate.get("TBYB_REFUSED"));
	b_action.setEnabled(true);
    }

    private void replyERROR() {
	status.setText(Xlate.get("TBYB_ERROR"));
	b_action.setEnabled(true);
    }

    /**
     * Ignores any timer other than the one created in start().
     */
    @Override
    public void timeout(TimeOuter to) {
	if (to == to_timeout) {
	    timeoutOccurred();
	}
    }
}

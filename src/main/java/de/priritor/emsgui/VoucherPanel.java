/*
 * Manages voucher codes held in the configuration's VM_CODE list and redeems them over the EMS
 * connection. Buttons only pass an action constant to TimeOuterFirer.fire, and runq_run maps those
 * constants to the actions. The actions send line-based LIST, INFO and USE requests through
 * e.ems.sendVoucherDialog and restart one shared timeout. Replies enter via receive_reply, move to
 * the Swing event thread, cancel the timeout and merge voucher records or statuses into the list.
 * The list is locked on itself, and selected table rows are used directly as list indices before
 * the table model is refreshed and refitted.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as VoucherMgr (registered with e.ems in start), as Runq_Runnable (action hints arrive in
 * runq_run) and as TimeOutable (timeout receives the request timer).
 */
public class VoucherPanel extends JPanel implements VoucherMgr, Runq_Runnable, TimeOutable {
	
	/**
	 * Hints handed to TimeOuterFirer.fire and matched in runq_run; the switch there needs every
	 * value to stay distinct.
	 */
	private static final int ACTION_ADD_PRESSED = 1;
	private static final int ACTION_UPDATE_PRESSED = 2;
	private static final int ACTION_CLEANUP_PRESSED = 3;
	private static final int ACTION_SENDSEL_PRESSED = 4;
	private static final int ACTION_SEND_PRESSED = 5;

	/**
	 * Deadline given to to_timeout.reschedule whenever a request goes out; timeout shows the
	 * timeout status if the timer is not cancelled first.
	 */
	private static final int TIMEOUT = 10000;

	/** EMSGUI instance */
	EMSGUI e;
	
	/**
	 * One validator shared by the voucher/carnet field and the direct code field.
	 */
	InputValidatorText iv;
	
	/**
	 * Three-unit margins scaled by e.scaler, used by every GridBag cell in the panel.
	 */
	Insets insets;
	
	JPanel np, sp;
	GridBagLayout npl, spl;
	
	/**
	 * Holds either a 10-character voucher code or a 12-character carnet code; addPressed tells
	 * them apart by length.
	 */
	JTextFieldValidated voc;
	JButton b_add, b_update, b_clean_up, b_send_sel;
	
	/**
	 * Direct code, sent upper-cased but not trimmed by sendPressed.
	 */
	JTextFieldValidated vc;
	JButton b_send;
	
	/**
	 * Single status line; every action and reply overwrites it with a translated message.
	 */
	JLabel status;
	
	JScrollPane jsp;
	
	VoucherPanelTableModel vptm;
	JTable table;
	
	/**
	 * Run-queue state and name are only stored and returned for Runq_Runnable callers.
	 */
	int runq_state;
	String runq_name;
	
	/**
	 * Created lazily by scheduleTimeout and reused for every request, so only the latest deadline
	 * is pending.
	 */
	TimeOuter to_timeout;
	
	/**
	 * The buttons are built before centerPanel adds the selection listener that toggles
	 * b_send_sel; button enablement is left to start.
	 */
	public VoucherPanel(EMSGUI e) {
		super(new BorderLayout());
		this.e = e;
		
		setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		
		insets = e.scaler.getInsets(3, 3, 3, 3);
		
		iv = new InputValidatorText(true, true, true, false, true);
		
		northPanel();
		southPanel();
		
		centerPanel();
		
	}
	
	/**
	 * Syncs buttons and status to the current connection before registering with e.ems, so the
	 * panel shows the right state from the outset.
	 */
	public void start() {
		connectionStateChanged();
		e.ems.registerVoucherMgr(this);
	}
	
	/**
	 * Only the text field has horizontal weight and fills its cell, so it takes the extra width
	 * while the four buttons keep their preferred size.
	 */
	private void northPanel() {
		
		npl = new GridBagLayout();
		np = new JPanel(npl);
		np.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		
		np.setBorder(new TitledBorder(Xlate.get("VP_Manage")));
		add(np, BorderLayout.PAGE_START);
		
		JLabel text = new JLabel(Xlate.get("VP_VoC"));
		np.add(text);
		npl.setConstraints(text, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		
		voc = new JTextFieldValidated("", 35, iv);
		np.add(voc);
		npl.setConstraints(voc, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		
		b_add = new JButton(Xlate.get("VP_B_Add"));
		np.add(b_add);
		npl.setConstraints(b_add, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		b_update = new JButton(Xlate.get("VP_B_Update"));
		np.add(b_update);
		npl.setConstraints(b_update, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		b_clean_up = new JButton(Xlate.get("VP_B_Clean_Up"));
		np.add(b_clean_up);
		npl.setConstraints(b_clean_up, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		b_send_sel = new JButton(Xlate.get("VP_B_Send_Sel"));
		np.add(b_send_sel);
		npl.setConstraints(b_send_sel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		ActionListener addPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_addPressed();
			}
		};
		b_add.addActionListener(addPressed);
		
		ActionListener updatePressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_updatePressed();
			}
		};
		b_update.addActionListener(updatePressed);
		
		ActionListener cleanupPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_cleanupPressed();
			}
		};
		b_clean_up.addActionListener(cleanupPressed);
		
		ActionListener sendselPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_sendselPressed();
			}
		};
		b_send_sel.addActionListener(sendselPressed);
		
	}
	
	/**
	 * sb holds the direct-send box in column 0 and the status box in column 1; only the status box
	 * has vertical weight and fills both ways.
	 */
	private void southPanel() {
		
		GridBagLayout sbl = new GridBagLayout();
		JPanel sb = new JPanel(sbl);
		sb.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		add(sb, BorderLayout.PAGE_END);
		
		spl = new GridBagLayout();
		sp = new JPanel(spl);
		sp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		
		sp.setBorder(new TitledBorder(Xlate.get("VP_Direct")));
		sb.add(sp);
		// The constraints are set on sp, a child of sb, and control where sp is placed.
		sbl.setConstraints(sp, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		JLabel text = new JLabel(Xlate.get("VP_Vc"));
		sp.add(text);
		spl.setConstraints(text, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		
		vc = new JTextFieldValidated("", 10, iv);
		sp.add(vc);
		spl.setConstraints(vc, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		
		b_send = new JButton(Xlate.get("VP_B_Send"));
		sp.add(b_send);
		spl.setConstraints(b_send, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		ActionListener sendPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_sendPressed();
			}
		};
		b_send.addActionListener(sendPressed);
		
		GridBagLayout mepal = new GridBagLayout();
		JPanel mepa = new JPanel(mepal);
		mepa.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		
		mepa.setBorder(new TitledBorder(Xlate.get("VP_Status")));
		sb.add(mepa);
		sbl.setConstraints(mepa, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		
		status = new JLabel("");
		mepa.add(status);
		mepal.setConstraints(status, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		
	}
	
	/**
	 * vptm is started before the JTable is built on it, and autofit runs once the table sits in
	 * the scroll pane; only whole rows are selectable, matching how actions map rows to list
	 * entries.
	 */
	private void centerPanel() {
		
		vptm = new VoucherPanelTableModel(e);
		vptm.start();
		
		table = new JTable(vptm);
		table.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setRowHeight(e.scaler.scale(table.getRowHeight()));
		ListSelectionListener lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				voucherSelection_setButtons();
			}
		};
		table.getSelectionModel().addListSelectionListener(lsl);
		
		jsp = new JScrollPane(table);
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		jsp.setBorder(new TitledBorder(Xlate.get("VP_Managed_vouchers")));
		add(jsp, BorderLayout.CENTER);
		
		vptm.autofit(table);
		
	}
	
	/**
	 * Adding needs only a loaded newConfig, because addVoucher stores codes offline and queries
	 * them only when connected; update and direct send need an active connection. b_clean_up is
	 * never disabled here.
	 */
	public void connectionStateChanged() {
		Connection c = e.ems.c;
		boolean conn_active = false;
		if (c != null)
			conn_active = c.isActive();
		b_add.setEnabled(e.ems.newConfig != null);
		b_update.setEnabled(conn_active);
		b_send.setEnabled(conn_active);
		if (!conn_active)
			status.setText(Xlate.get("VP_S_NotConnected"));
		else
			status.setText(Xlate.get("VP_S_Ready"));
		voucherSelection_setButtons();
	}
	
	/**
	 * Send-selected is enabled only with an active connection and at least one selected row;
	 * called from the selection listener and from connectionStateChanged.
	 */
	protected void voucherSelection_setButtons() {
		Connection c = e.ems.c;
		boolean conn_active = false;
		if (c != null)
			conn_active = c.isActive();
		int rows = table.getSelectedRowCount();
		if (!conn_active || rows == 0)
			b_send_sel.setEnabled(false);
		else
			b_send_sel.setEnabled(true);
	}
	
	/**
	 * Each handler only hands its constant to TimeOuterFirer.fire; the work itself is done by the
	 * private method that runq_run picks for that constant.
	 */
	protected void _addPressed() {
		TimeOuterFirer.fire(this, ACTION_ADD_PRESSED);
	}
	
	protected void _updatePressed() {
		TimeOuterFirer.fire(this, ACTION_UPDATE_PRESSED);
	}
	
	protected void _cleanupPressed() {
		TimeOuterFirer.fire(this, ACTION_CLEANUP_PRESSED);
	}
	
	protected void _sendselPressed() {
		TimeOuterFirer.fire(this, ACTION_SENDSEL_PRESSED);
	}
	
	protected void _sendPressed() {
		TimeOuterFirer.fire(this, ACTION_SEND_PRESSED);
	}
	
	private void addPressed() {
		// Upper-cases, then trims; 12 characters request a carnet list, 10 add one voucher,
		// anything else only shows the invalid-code status. For example " ab12cd34ef " becomes
		// "AB12CD34EF" (10) and is added.
		String voctext = voc.getText().toUpperCase().trim();
		int len = voctext.length();
		if (len == 12)
			getCarnet(voctext);
		else if (len == 10)
			addVoucher(voctext);
		else {
			status.setText(Xlate.get("VP_S_InvalidCode"));
			return;
		}
	}
	
	/**
	 * Queries the selected rows, or every stored code when nothing is selected; an empty list
	 * returns without sending.
	 */
	private void updatePressed() {
		String[] codes;
		int rows = table.getSelectedRowCount();
		if (rows > 0) {
			int[] row = table.getSelectedRows();
			codes = new String[row.length];
			
			List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
			if (v.isEmpty())
				return;
			synchronized(v) {
				// Row numbers index the VM_CODE list directly, so the table must show entries in
				// list order.
				for (int i = 0; i < row.length; i++) {
					int index = row[i];
					VoucherCode code = v.get(index);
					codes[i] = code.getCode();
				}
			}
		} else {
			List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
			if (v.isEmpty())
				return;
			synchronized(v) {
				int l = v.size();
				codes = new String[l];
				for (int i = 0; i < l; i++) {
					codes[i] = v.get(i).getCode();
				}
			}
		}
		update(codes);
	}
	
	private void cleanupPressed() {
		int rows = table.getSelectedRowCount();
		if (rows == 0) {
			cleanupAll();
			return;
		}
		int[] row = table.getSelectedRows();
		
		List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
		if (v.isEmpty())
			return;
		
		synchronized(v) {
			// mark removable selected entries first, then drop them, so row indices stay valid
			for (int i = 0; i < rows; i++) {
				VoucherCode code = v.get(row[i]);
				int stat = code.getStatus();
				// Selected entries with status 0, 2, 3, 4 or 5 are removable; status 0 counts here
				// but is kept by cleanupAll. Status 2 is what reply_use sets after a successful
				// USE.
				if (stat == 2 || stat == 3 || stat == 4 || stat == 5 || stat == 0)
					v.set(row[i], null);
			}
			
			// i advances only past kept entries, because remove shifts the rest down: [A, null,
			// null, B] removes at index 1 twice and ends as [A, B].
			for (int i = 0; i < v.size(); ) {
				if (v.get(i) != null)
					i++;
				else
					v.remove(i);
			}
		}
		vptm.update();
		vptm.autofit(table);
	}
	
	/**
	 * Removes every entry with status 2, 3, 4 or 5; i stays put after a remove because the next
	 * entry then sits at index i.
	 */
	private void cleanupAll() {
		List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
		if (v.isEmpty())
			return;
		
		synchronized(v) {
			int i = 0;
			while (i < v.size()) {
				VoucherCode code = v.get(i);
				int stat = code.getStatus();
				switch (stat) {
					case 2:
					case 3:
					case 4:
					case 5:
						v.remove(i);
						break;
					default:
						i++;
						break;
				}
			}
		}
		vptm.update();
		vptm.autofit(table);
	}
	
	/**
	 * Sends one USE request per selected row, carrying the lowercased user name and the stored
	 * code, under one timeout. It pauses 500 ms between sends but not after the last, so three
	 * rows give two pauses. The list lock is held through the whole loop, pauses included.
	 */
	private void sendselPressed() {
		int rows = table.getSelectedRowCount();
		if (rows == 0)
			return;
		int[] row = table.getSelectedRows();
		
		List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
		if (v == null)
			return;
		synchronized(v) {
			scheduleTimeout();
			for (int i = 0; i < rows; i++) {
				StringBuilder sb = new StringBuilder();
				sb.append("USE\n");
				sb.append(e.ems.newConfig.get(Config.USERNAME).toLowerCase());
				sb.append('\n');
				VoucherCode code = v.get(row[i]);
				String codestring = code.getCode();
				sb.append(codestring);
				sb.append('\n');
				// Overwritten per code, so after the loop the status names the last code sent.
				status.setText(Xlate.get("VP_S_Sending", codestring));
				send_command(sb.toString());
				if ((i + 1) < rows)
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
			}
		}
	}
	
	/**
	 * Unlike sendselPressed, the code need not be stored in the list; it is sent as typed,
	 * upper-cased, with the lowercased user name.
	 */
	private void sendPressed() {
		String code = vc.getText();
		if (code == null)
			return;
		code = code.toUpperCase();
		StringBuilder sb = new StringBuilder();
		sb.append("USE\n");
		sb.append(e.ems.newConfig.get(Config.USERNAME).toLowerCase());
		sb.append('\n');
		sb.append(code);
		sb.append('\n');
		status.setText(Xlate.get("VP_S_Sending", code));
		scheduleTimeout();
		send_command(sb.toString());
	}
	
	/**
	 * The first call creates the timer with this panel as its callback; every call moves the
	 * deadline to TIMEOUT.
	 */
	private void scheduleTimeout() {
		if (to_timeout == null) {
			to_timeout = TimeOuterFactory.create("VoucherPanel Timeout");
			to_timeout.init(this);
		}
		to_timeout.reschedule(TIMEOUT); 
	}
	
	/**
	 * Does nothing before the first request, when no timer exists yet.
	 */
	private void cancelTimeout() {
		if (to_timeout == null)
			return;
		to_timeout.cancel();
	}
	
	public int getRunqState() {
		return runq_state;
	}
	
	public void setRunqState(int state) {
		runq_state = state;
	}
	
	public void runq_setName(String name) {
		runq_name = name;
	}
	
	public String runq_getName() {
		return runq_name;
	}
	
	/**
	 * Hints outside the five action constants match no case and are ignored.
	 */
	public void runq_run(int hint) {
		switch (hint) {
			case ACTION_ADD_PRESSED:
				addPressed();
				break;
			case ACTION_UPDATE_PRESSED:
				updatePressed();
				break;
			case ACTION_CLEANUP_PRESSED:
				cleanupPressed();
				break;
			case ACTION_SENDSEL_PRESSED:
				sendselPressed();
				break;
			case ACTION_SEND_PRESSED:
				sendPressed();
				break;
		}
	}
	
	/**
	 * Reports a timeout only for this panel's own timer.
	 */
	public void timeout(TimeOuter to) {
		if (to == to_timeout) {
			status.setText(Xlate.get("VP_S_Timeout"));
		}
	}
	
	/**
	 * Stores only the part before the first ';', refreshes the table, and sends an INFO request
	 * only when a connection is active, so offline additions stay without server details.
	 */
	private void addVoucher(String code) {
		if (e.ems.newConfig == null)
			return;
		status.setText(Xlate.get("VP_S_VoucherAdded"));
		String[] x = Misc.StringSplit(code, ';');
		addVoucherNoMessage(x[0]);
		vptm.update();
		vptm.autofit(table);
		Connection c = e.ems.c;
		boolean conn_active = false;
		if (c != null)
			conn_active = c.isActive();
		if (conn_active)
			update(code);
	}
	
	/**
	 * Merges a ';'-separated record keyed by its first field. An entry with the same code gets the
	 * whole record via setAll; otherwise a new VoucherCode is appended, so a repeated record adds
	 * no second entry. The return inside the loop releases the lock.
	 */
	private void addVoucherNoMessage(String data) {
		List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
		String[] d = Misc.StringSplit(data, ';');
		synchronized(v) {
			int l = v.size();
			for (int i = 0; i < l; i++) {
				VoucherCode code = v.get(i);
				if (d[0].equals(code.getCode())) {
					code.setAll(data);
					return;
				}
			}
			v.add(new VoucherCode(data));
		}
	}
	
	/**
	 * Sends a LIST request for the 12-character carnet code; the records come back in a REPLY LIST
	 * handled by reply_list.
	 */
	private void getCarnet(String code) {
		status.setText(Xlate.get("VP_S_RequestingCarnet"));
		StringBuilder sb = new StringBuilder();
		sb.append("LIST\n");
		sb.append(code);
		sb.append('\n');
		scheduleTimeout();
		send_command(sb.toString());
	}
	
	/**
	 * One timeout covers all batches; 23 codes give INFO requests of 10, 10 and 3 codes at offsets
	 * 0, 10 and 20.
	 */
	private void update(String[] codes) {
		int offset = 0;
		int num;
		if (codes == null || codes.length == 0)
			return;
		scheduleTimeout();
		// request info in batches of at most 10 codes
		while (offset < codes.length) {
			num = codes.length - offset;
			if (num > 10)
				num = 10;
			StringBuilder sb = new StringBuilder();
			sb.append("INFO\n");
			for (int i = offset; i < (offset + num); i++) {
				sb.append(codes[i]);
				sb.append('\n');
			}
			send_command(sb.toString());
			offset += num;
		}
	}
	
	private void update(String code) {
		status.setText(Xlate.get("VP_S_RequestingVoucherInfo"));
		StringBuilder sb = new StringBuilder();
		sb.append("INFO\n");
		sb.append(code);
		sb.append('\n');
		scheduleTimeout();
		send_command(sb.toString());
	}
	
	/**
	 * Every request reaches the server as one newline-terminated text block through
	 * e.ems.sendVoucherDialog.
	 */
	private void send_command(String data) {
		e.ems.sendVoucherDialog(data);
	}
	
	/**
	 * Moves reply handling onto the Swing event thread, since it updates the status label and the
	 * table model.
	 */
	public void receive_reply(final String data) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_receive_reply(data);
			}
		});
	}
	
	/**
	 * The first line picks the reply type; unknown types are ignored, though the timeout is
	 * already cancelled. For lines REPLY LIST, X, OK, r1 the label is X and the data is [OK, r1];
	 * INFO and USE pass every line after the first.
	 */
	private void _receive_reply(String data) {
		cancelTimeout();
		String line[] = Misc.StringSplit(data, '\n');
		int len = line.length;
		if ("REPLY LIST".equals(line[0])) {
			if (len < 2)
				return;
			String label = line[1];
			String[] d = new String[len - 2];
			System.arraycopy(line, 2, d, 0, len - 2);
			reply_list(label, d);
		} else if ("REPLY INFO".equals(line[0])) {
			String[] d = new String[len - 1];
			System.arraycopy(line, 1, d, 0, len - 1);
			reply_info(d);
		} else if ("REPLY USE".equals(line[0])) {
			String[] d = new String[len - 1];
			System.arraycopy(line, 1, d, 0, len - 1);
			reply_use(d);
		}
	}
	
	public boolean parseReply(String line) {
		return parseReply(line, null);
	}
	
	/**
	 * Splits the status line on whitespace. A first token of OK shows the OK status and returns
	 * true; otherwise the second token picks a translated error, info (such as the voucher code)
	 * goes into the message, and false is returned. A line with one non-OK token gives the generic
	 * error.
	 */
	public boolean parseReply(String line, String info) {
		String[] r = Misc.StringSplitWhitespace(line);
		if ("OK".equals(r[0])) {
			status.setText(Xlate.get("VP_S_OK"));
			return true;
		}
		String ec = null;
		if (r.length < 2) {
			ec = "VP_S_ERROR";
		} else {
			if ("NO_SUCH_TRANSACTION".equals(r[1]))
				ec = "VP_S_NO_SUCH_TRANSACTION";
			else if ("NO_SUCH_USER".equals(r[1]))
				ec = "VP_S_NO_SUCH_USER";
			else if ("NO_SUCH_VOUCHER".equals(r[1]))
				ec = "VP_S_NO_SUCH_VOUCHER";
			else if ("VOUCHER_ALREADY_USED".equals(r[1]))
				ec = "VP_S_VOUCHER_ALREADY_USED";
			else if ("VOUCHER_NOT_YET_VALID".equals(r[1]))
				ec = "VOUCHER_NOT_YET_VALID";
			else if ("VOUCHER_NO_LONGER_VALID".equals(r[1]))
				ec = "VOUCHER_NO_LONGER_VALID";
		}
		status.setText(Xlate.get(ec, info));
		return false;
	}
	
	/**
	 * data[0] is the server's status line; the remaining lines are merged as voucher records only
	 * after it parses as OK.
	 */
	private void reply_list(String label, String[] data) {
		if (data.length < 1)
			return;
		if (!parseReply(data[0]))
			return;
		for (int i = 1; i < data.length; i++) {
			addVoucherNoMessage(data[i]);
		}
		vptm.update();
		vptm.autofit(table);
	}
	
	/**
	 * INFO replies carry no status line; every line is merged as a voucher record, updating
	 * existing codes in place.
	 */
	private void reply_info(String[] data) {
		for (String data1 : data) {
			addVoucherNoMessage(data1);
		}
		vptm.update();
		vptm.autofit(table);
	}
	
	/**
	 * Expects the code line, then the status line; on OK, every stored entry with that code gets
	 * status 2, which both cleanups treat as removable.
	 */
	private void reply_use(String[] data) {
		if (data.length < 2)
			return;
		String codestring = data[0];
		if (!parseReply(data[1], codestring))
			return;
		List<VoucherCode> v = e.ems.newConfig.get(Config.VM_CODE);
		if (v == null)
			return;
		synchronized (v) {
			int len = v.size();
			for (int i = 0; i < len; i++) {
				VoucherCode code = v.get(i);
				if (codestring.equals(code.getCode()))
					code.setStatus(2);
			}
		}
		vptm.update();
		vptm.autofit(table);
	}
	
}

/*
 * Builds the OpenVPN settings page: the executable path, a TAP sleep field on Windows only, an
 * excludes table, and a NAT interface table on Windows only. Add and edit buttons open a
 * ConfEditExclude or ConfEditInterface window. Those windows report back through closing(), which
 * commits the result, saves the config and re-enables the buttons. While an editor is open, eex or
 * eint is non-null and the matching buttons stay disabled, so at most one editor of each kind is
 * open at a time. updateConfig, refresh and validateInput pass through to the fields and tables
 * that exist on the current OS.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.OsArchHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class ConfOpenVPN extends JPanel implements Closing {
	EMSGUI emsgui;

	GridBagLayout gbl;
	Insets insets;

	ConfTextField ctf_op;
	ConfTextField ctf_sleep;

	ExcludesTableModel ex_tm;
	JTable ex_t;
	JButton ex_add;
	JButton ex_remove;
	JButton ex_edit;
	ConfEditExclude eex;
	/**
	 * Row being edited in the excludes table, or -1 for a new exclude that closing() must append.
	 */
	int cee_index;
	/**
	 * Array handed to the exclude editor; when editing an existing row it comes from ex_tm, and
	 * changes made to it are expected to land there in place.
	 */
	String[] ex;

	InterfaceTableModel int_tm;
	JTable int_t;
	JButton int_add;
	JButton int_remove;
	/**
	 * Slot in ints being edited; -1 only until _editInterface appends a placeholder.
	 */
	int cei_index;
	/**
	 * The configuration's own NAT interface list, edited in place by ConfEditInterface and by the
	 * cleanup in closing().
	 */
	List<String> ints;
	ConfEditInterface eint;

	InputValidatorText iv_text3;
	InputValidatorText iv_num2;

	ConfWindow parent;
	
	public ConfOpenVPN(EMSGUI emsgui, ConfWindow parent) {
		this.emsgui = emsgui;
		this.parent = parent;
		ints = emsgui.ems.newConfig.get(Config.OPENVPN_NAT_INTERFACE);

		iv_text3 = new InputValidatorText(true,true,false,false,false);
		iv_num2  = new InputValidatorText(true,true,true,false,1,20);

		insets = emsgui.scaler.getInsets(3,3,3,3);
		gbl = new GridBagLayout();
		setLayout(gbl);

		GridBagLayout optionsLayout = new GridBagLayout();
		JPanel optionspanel = new JPanel(optionsLayout);
		optionspanel.setBorder(new TitledBorder(Xlate.get("COVPN_TITLE")));
		
		JLabel l_op = new JLabel(Xlate.get("COVPN_EXEC"));
		l_op.setHorizontalAlignment(JLabel.TRAILING);
		optionspanel.add(l_op);

		// Counts rows inside the options panel, which has one more row on Windows.
		int row = 0;

		optionsLayout.setConstraints(l_op, new GridBagConstraints(0,row,1,1,0.0,0.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.NONE,insets,0,0));

		ctf_op = new ConfTextField(emsgui.ems.newConfig, Config.OPENVPN_PATH, 50, iv_text3);
		optionspanel.add(ctf_op);
		optionsLayout.setConstraints(ctf_op, new GridBagConstraints(1,row,1,1,0.8,0.0, 
			GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,insets,0,0));

		row++;

		if(OsArchHelper.windows) {
			ctf_sleep = new ConfTextField(emsgui.ems.newConfig, Config.OPENVPN_TAP_SLEEP, 8, iv_num2);

			JLabel ctf_sleep_text = new JLabel(Xlate.get("COVPN_TAP_SLEEP"));
			ctf_sleep_text.setToolTipText(Xlate.get("OpenVPNTAPSleepToolTip"));

			optionspanel.add(ctf_sleep);
			optionspanel.add(ctf_sleep_text);
			optionsLayout.setConstraints(ctf_sleep_text, new GridBagConstraints(0,row,1,1,0.0,0.0, 
				GridBagConstraints.LINE_END,GridBagConstraints.NONE,insets,0,0));
			optionsLayout.setConstraints(ctf_sleep, new GridBagConstraints(1,row,1,1,0.2,0.0, 
				GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,insets,0,0));
			row++;
		}

		add(optionspanel);
		gbl.setConstraints(optionspanel, new GridBagConstraints(0,0,1,1,1.0,0.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.HORIZONTAL,insets,0,0));

		// From here row counts rows in the outer layout: options at 0, excludes at 1, and
		// interfaces at 2 only on Windows.
		row = 1;
		
		excludes(row++);
		if(OsArchHelper.windows) interfaces(row++);
	}

	private void excludes(int row){
		// Excludes
		GridBagLayout excludesLayout = new GridBagLayout();
		JPanel excludespanel = new JPanel(excludesLayout);
		excludespanel.setBorder(new TitledBorder(Xlate.get("COVPN_EXCL")));
		add(excludespanel);
		gbl.setConstraints(excludespanel, new GridBagConstraints(0,row,1,1,1.0,1.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.BOTH,insets,0,0));

		Box buttonbox = Box.createVerticalBox();
		excludespanel.add(buttonbox);
		excludesLayout.setConstraints(buttonbox, new GridBagConstraints(1,0,1,1,0.0,0.0, 
			GridBagConstraints.FIRST_LINE_END,GridBagConstraints.NONE,insets,0,0));

		ex_add = new JButton(Xlate.get("BUTTON_ADD"));
		buttonbox.add(ex_add);
		ActionListener addexPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) { addExclude(); }
		};
		ex_add.addActionListener(addexPressed);

		ex_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
		buttonbox.add(ex_remove);
		ActionListener removeexPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) { removeExclude(); }
		};
		ex_remove.addActionListener(removeexPressed);

		ex_edit = new JButton(Xlate.get("BUTTON_EDIT"));
		buttonbox.add(ex_edit);
		ActionListener editexPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) { editExclude(); }
		};
		ex_edit.addActionListener(editexPressed);

		ex_tm = new ExcludesTableModel(emsgui);
		ex_tm.start();
		ex_t = new JTable(ex_tm);
		ex_t.setColumnSelectionAllowed(false);
		ex_t.setRowSelectionAllowed(true);
		ex_t.setRowHeight(emsgui.scaler.scale(ex_t.getRowHeight()));

		TableColumn column = ex_t.getColumnModel().getColumn(0);
		int width = emsgui.scaler.scale(150);
		column.setPreferredWidth(width);
		column = ex_t.getColumnModel().getColumn(1);
		column.setPreferredWidth(width);

		JScrollPane ex_jsp = new JScrollPane(ex_t);
		ex_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		ex_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		excludespanel.add(ex_jsp);
		excludesLayout.setConstraints(ex_jsp, new GridBagConstraints(0,0,1,1,1.0,1.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.BOTH,insets,0,0));

		ListSelectionListener lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) { ex_setButtons(); }
		};
		ex_t.getSelectionModel().addListSelectionListener(lsl);

		ex_setButtons();
	}

	/**
	 * Edit needs exactly one selected row, remove needs at least one, and all three stay disabled
	 * while an exclude editor is open.
	 */
	void ex_setButtons(){
		int rows = ex_t.getSelectedRowCount();
		if(rows == 1 && eex == null) ex_edit.setEnabled(true);
		else	     ex_edit.setEnabled(false);
		if(rows >  0 && eex == null) ex_remove.setEnabled(true);
		else	     ex_remove.setEnabled(false);
		if(          eex == null) ex_add.setEnabled(true);
		else	     ex_add.setEnabled(false);
	}

	void addExclude(){
		ex = new String[2];
		cee_index = -1;
		_editExclude();
	}

	/**
	 * Config is saved only if the removal actually changed it.
	 */
	void removeExclude(){
		int rows[] = ex_t.getSelectedRows();
		ex_tm.removeRows(rows);
		if(ex_tm.updateConfig()) Main.saveConfigTask.run();
	}

	/**
	 * With no selection the index is -1; if getExclude then returns null, _editExclude opens
	 * nothing.
	 */
	void editExclude(){
		cee_index = ex_t.getSelectedRow();
		ex = ex_tm.getExclude(cee_index);
		_editExclude();
	}

	/**
	 * eex must be set before ex_setButtons so the buttons are disabled while the editor is open.
	 */
	void _editExclude(){
		if(ex == null) return;
		eex = new ConfEditExclude(ex, this, emsgui);
		ex_setButtons();
		eex.setVisible(true);
	}

	private void interfaces(int row){
		// Interfaces
		GridBagLayout interfacesLayout = new GridBagLayout();
		JPanel interfacepanel = new JPanel(interfacesLayout);
		interfacepanel.setBorder(new TitledBorder(Xlate.get("COVPN_NATIF")));
		add(interfacepanel);
		gbl.setConstraints(interfacepanel, new GridBagConstraints(0,row,1,1,1.0,1.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.BOTH,insets,0,0));

		Box buttonbox = Box.createVerticalBox();
		interfacepanel.add(buttonbox);
		interfacesLayout.setConstraints(buttonbox, new GridBagConstraints(1,0,1,1,0.0,0.0, 
			GridBagConstraints.FIRST_LINE_END,GridBagConstraints.NONE,insets,0,0));

		int_add = new JButton(Xlate.get("BUTTON_ADD"));
		buttonbox.add(int_add);
		ActionListener addintPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) { addInterface(); }
		};
		int_add.addActionListener(addintPressed);

		int_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
		buttonbox.add(int_remove);
		ActionListener removeintPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) { removeInterface(); }
		};
		int_remove.addActionListener(removeintPressed);

		int_tm = new InterfaceTableModel(emsgui);
		int_tm.start(emsgui.ems.newConfig);
		int_t = new JTable(int_tm);
		int_t.setColumnSelectionAllowed(false);
		int_t.setRowSelectionAllowed(true);
		int_t.setRowHeight(emsgui.scaler.scale(int_t.getRowHeight()));

		TableColumn column = int_t.getColumnModel().getColumn(0);
		column.setPreferredWidth(emsgui.scaler.scale(200));
		
		JScrollPane int_jsp = new JScrollPane(int_t);
		int_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		int_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		interfacepanel.add(int_jsp);
		interfacesLayout.setConstraints(int_jsp, new GridBagConstraints(0,0,1,1,1.0,1.0, 
			GridBagConstraints.LINE_END,GridBagConstraints.BOTH,insets,0,0));

		ListSelectionListener lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) { int_setButtons(); }
		};
		int_t.getSelectionModel().addListSelectionListener(lsl);

		int_setButtons();
	}

	/**
	 * Unlike excludes there is no edit button; only remove depends on the selection.
	 */
	void int_setButtons(){
		int rows = int_t.getSelectedRowCount();
		if(rows >  0 && eint == null) int_remove.setEnabled(true);
		else	     int_remove.setEnabled(false);
		if(          eint == null) int_add.setEnabled(true);
		else	     int_add.setEnabled(false);
	}

	void addInterface() {
		cei_index = -1;
		_editInterface();
	}

	void removeInterface(){
		int rows[] = int_t.getSelectedRows();
		int_tm.removeRows(rows);
		if(int_tm.updateConfig()) Main.saveConfigTask.run();
	}

	/**
	 * A new interface gets an empty placeholder slot at the end of ints, e.g. with 2 entries
	 * cei_index becomes 2; if it is left empty, closing() removes it again.
	 */
	void _editInterface(){
		if(cei_index == -1) {
			ints.add("");
			cei_index = ints.size() - 1;
		}
		eint = new ConfEditInterface(ints, cei_index, this, emsgui);
		int_setButtons();
		eint.setVisible(true);
	}

	/**
	 * Rejected exclude edits still clear eex so the buttons come back; only accepted ones are
	 * written and saved.
	 */
	public void closing(Window closing) {
		if(closing == eex) {	// This was the ConfEditExclude component
			if(eex.accepted) {
				if(cee_index < 0) {	// A new one
					ex = eex.ex;
					ex_tm.addExclude(ex);
				}
				// else we have been editing in place

				if(ex_tm.updateConfig()) Main.saveConfigTask.run();
			}
			eex = null;
			ex_setButtons();
		}

		else if(closing == eint) {	// This was the ConfEditInterface component
			int i = 0;
			// i advances only when nothing was removed, so the element that slides into i is
			// checked too, e.g. ["a","","b"] drops "" at i=1 and then checks "b" at i=1.
			while(i < ints.size()) {	// Remove empty entries
				String x = ints.get(i);
				if(x == null || x.equals("")) ints.remove(i);
				else i++;
			}

			// The interface config is saved every time the editor closes, whether or not anything
			// changed.
			int_tm.updateFromConfig(emsgui.ems.newConfig); //actually all changes are in place
			Main.saveConfigTask.run();

			eint = null;
			int_setButtons();
		}
	}

	/**
	 * Uses |= instead of || so every component's updateConfig runs even after one reports a
	 * change; the sleep field and interface table are null off Windows.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		changed |= ctf_op.updateConfig();
		if(ctf_sleep != null)
			changed |= ctf_sleep.updateConfig();
		changed |= ex_tm .updateConfig();
		if(int_tm != null)
			changed |= int_tm.updateConfig();
		return changed;
	}

	public void refresh() {
		ctf_op.refresh();
		if(ctf_sleep != null)
			ctf_sleep.refresh();
		ex_tm .refresh();
		if(int_tm != null)
			int_tm.refresh();
	}

	/**
	 * Returns true when input is invalid; the sleep field is checked only if the path passed, so
	 * at most one failure is reported.
	 */
	public boolean validateInput() {
		boolean wrong = ctf_op.validateInput(Xlate.get("COVPN_EXEC"));
		if(!wrong && ctf_sleep != null)
			wrong = ctf_sleep.validateInput(Xlate.get("COVPN_TAP_SLEEP"));
		return wrong;
	}
}

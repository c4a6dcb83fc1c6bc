/*
 * Shows a window for editing the local-auth account list, stored as tab-joined username and
 * password strings, plus a checkbox that is saved when the window closes. The constructor only
 * captures the shared config list, so init must be called afterwards to build and show the window.
 * The table model edits that config list in place, so row edits, additions and removals reach the
 * config as they happen. On close, windowClosed writes the checkbox value, runs the save task and
 * notifies the Closing callback.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class ConfLocalAuth extends JFrame implements WindowListener {
	private static final int WINDOW_SIZE_X = 300;
	private static final int WINDOW_SIZE_Y = 180;

	private static final float ICON_SCALE = 0.08f;
	
	final EMSGUI emsgui;
	final Closing closing;
	final Insets insets;

	/**
	 * Taken straight from newConfig, so every add, set and remove done by UPTableModel changes the
	 * configuration's own list.
	 */
	final List<String> users;	// may only be modified!

	ImageIcon ii_remove;

	GridBagLayout gbl;

	JCheckBox cb_localhost_too;

	UPTableModel up_tm;
	JTable up_t;
	JScrollPane up_jsp;

	/**
	 * Builds no components; the caller must call init to lay out and show the window.
	 */
	public ConfLocalAuth(final EMSGUI emsgui, Closing closing) {
		super(Xlate.get("CLA_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;

		this.insets = emsgui.scaler.getInsets(3, 3, 3, 3);
		
		users = emsgui.ems.newConfig.get(Config.LOCALAUTH);
	}
	
	/**
	 * The option panel gets weighty 0.0 and the table panel 1.0, so extra window height goes only
	 * to the table.
	 */
	public void init() {
		Dimension size = new Dimension(
			emsgui.scaler.scale(WINDOW_SIZE_X),
			emsgui.scaler.scale(WINDOW_SIZE_Y)
		);
		setPreferredSize(size);
		setMinimumSize(size);

		// The icon factor is the configured Swing scale times ICON_SCALE, e.g. a scale of 2.0
		// gives 0.16; with no scale set it is 0.08.
		Scaler scaler= new Scaler(
			emsgui.ems.newConfig.get(Config.SWING_SCALE, 1.0f) * ICON_SCALE);

		ImageIcon icon = new ImageIcon(getClass().getResource("icon_remove.png"));
		Image image = icon.getImage();
		image = scaler.getImage(image, this);
		icon.setImage(image);
		ii_remove = icon;

		gbl = new GridBagLayout();
		setLayout(gbl);

		JPanel op = makeOptionPanel();
		add(op);
		gbl.setConstraints(op, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
			insets, 0, 0));

		JPanel tp = makeTablePanel();
		add(tp);
		gbl.setConstraints(tp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
			insets, 0, 0));

		// DISPOSE_ON_CLOSE is needed so windowClosed fires and saveToConfig runs.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(this);

		pack();

		setLocationRelativeTo(emsgui.window);

		setVisible(true);
		toFront();
	}
	
	JPanel makeOptionPanel() {
		GridBagLayout optionLayout = new GridBagLayout();
		JPanel optionPanel = new JPanel(optionLayout);
		optionPanel.setBorder(new TitledBorder(Xlate.get("Settings")));

		// Starts from LOCALAUTH_LOCAL (false when unset); the ticked state is written back only in
		// saveToConfig.
		cb_localhost_too = new JCheckBox(Xlate.get("CLA_LOCALHOST_TOO"),
			emsgui.ems.newConfig.get(Config.LOCALAUTH_LOCAL, false));
		optionPanel.add(cb_localhost_too);
		optionLayout.setConstraints(cb_localhost_too, new GridBagConstraints(
			0, 0, 1, 1, 0.2, 1.0, GridBagConstraints.LINE_START,
			GridBagConstraints.HORIZONTAL, insets, 0, 0));

		return optionPanel;
	}

	JPanel makeTablePanel() {
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
		tablePanel.setBorder(new TitledBorder(Xlate.get("CLA_ACCOUNTS")));

		up_tm = new UPTableModel();
		up_t = new JTable(up_tm);
		up_t.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		up_t.setColumnSelectionAllowed(false);
		up_t.setRowSelectionAllowed(false);
		up_t.setCellSelectionEnabled(true);
		up_t.setRowHeight(emsgui.scaler.scale(up_t.getRowHeight()));
		up_t.setFillsViewportHeight(true);

		up_t.addMouseListener(new MouseListener(){
			// Clicking the icon in column 0 removes the account; the model marks that column
			// read-only, so removal happens here and not through editing.
			public void mouseClicked(MouseEvent e) {
				int row = up_t.rowAtPoint(e.getPoint());
				int col = up_t.columnAtPoint(e.getPoint());
				// only allow this on existing entries
				// (i.e. not on the last (empty) row)
				if((col==0) && (row >= 0) && (row < users.size()))
					up_tm.removeRow(row);
			}
			public void mousePressed(MouseEvent e) {};
			public void mouseReleased(MouseEvent e) {};
			public void mouseEntered(MouseEvent e) {};
			public void mouseExited(MouseEvent e) {};
		});

		// make remove icon column as small as possible
		TableColumn column = up_t.getColumnModel().getColumn(0);
		// Min, max and preferred are all the same scaled 20, so the icon column cannot be resized.
		column.setPreferredWidth(emsgui.scaler.scale(20));
		column.setMaxWidth(emsgui.scaler.scale(20));
		column.setMinWidth(emsgui.scaler.scale(20));

		// make other 2 columns stretchable
		column = up_t.getColumnModel().getColumn(1);
		column.setPreferredWidth(emsgui.scaler.scale(120));
		column.setMinWidth(emsgui.scaler.scale(20));
		// A very large maximum lets these columns take all the remaining width.
		column.setMaxWidth(100000);

		column = up_t.getColumnModel().getColumn(2);
		column.setPreferredWidth(emsgui.scaler.scale(120));
		column.setMinWidth(emsgui.scaler.scale(20));
		column.setMaxWidth(100000);

		up_jsp = new JScrollPane(up_t);
        up_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        up_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		tablePanel.add(up_jsp);

		return tablePanel;
	}

	/**
	 * Only the checkbox is written here, because account edits already went into the shared list;
	 * the save task then persists both.
	 */
	void saveToConfig() {
		emsgui.ems.newConfig.set(Config.LOCALAUTH_LOCAL, cb_localhost_too.isSelected());
		Main.saveConfigTask.run();
	}
	
	/**
	 * Called after dispose, so settings are saved however the window was closed.
	 */
	public void windowClosed(WindowEvent e) {
		saveToConfig();
		if (closing != null) closing.closing(this);
	}
	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	class UPTableModel extends AbstractTableModel {
		public UPTableModel() {
			initColumnNames();
		}

		/**
		 * The extra last row is always blank; typing into it creates a new account.
		 */
		public int getRowCount() {
			return users.size() + 1;
		}
				
		public int getColumnCount() {
			return 3;
		}
				
		public String getColumnName(int col) {
			return columnNames[col];
		}
				
		public Class getColumnClass(int col) {
			return columnClasses[col];
		}

		/**
		 * Column here is 0 for username and 1 for password; a blank row, or an entry with no tab
		 * piece for that column, yields "".
		 */
		String getVal(int row, int col) {
			if(row >= users.size()) return "";

			String entry = users.get(row);
			String[] x = Misc.StringSplit(entry, '\t', 2);
			if(x.length <= col) return "";
			else return x[col];
		}			

		public Object getValueAt(int rowIndex, int columnIndex) {
			// The blank last row gets no remove icon, so it cannot be clicked away.
			if(columnIndex == 0) {	// remove icon
				if(rowIndex < users.size())
					return ii_remove;
				else return null;
			}

			return getVal(rowIndex, columnIndex - 1);
		}

		protected Class columnClasses[] = { ImageIcon.class, String.class, String.class };
		protected String columnNames[] = null;
		
		/**
		 * Field initializers run before the constructor body, so columnNames is still null at the
		 * first call and the guard only skips later calls.
		 */
		private void initColumnNames() {
			if(columnNames != null) return;
			columnNames = new String[3];
			columnNames[0] = "";
			columnNames[1] = Xlate.get  ("Username");
			columnNames[2] = Xlate.get  ("Password");
		}
		
		public boolean isCellEditable(int row, int col) {
			return col > 0;
		}

		/**
		 * Both fields are re-read and the edited one replaced, e.g. typing "bob" as username in
		 * the blank row with 2 accounts: row 2 >= size 2, x = {"bob", ""}, entry "bob\t" is
		 * appended and the row count goes from 3 to 4.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if(columnIndex == 0) return;
			boolean newRow = (rowIndex >= users.size());
			String[] x = new String[2];
			x[0] = getVal(rowIndex, 0);
			x[1] = getVal(rowIndex, 1);
			x[columnIndex - 1] = (String)value;
			String entry = Misc.join("\t", x);
			
			if(newRow) users.add(entry);
			else users.set(rowIndex, entry);

			fireTableCellUpdated(rowIndex, columnIndex);
			// Announcing the insert makes the table add a fresh blank row under the new account.
			if(newRow) fireTableRowsInserted(rowIndex, rowIndex);
		}
		
		public void removeRow(int rowIndex) {
			// Ignores the blank row and any index past the list.
			if(rowIndex >= users.size()) return;
			users.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
		}		
	}
}

/*
 * Backs a one-column Swing table of interface names from a Config's OPENVPN_NAT_INTERFACE list.
 * updateFromConfig rebuilds the rows. The add, update and remove methods edit the rows under a
 * lock on the row list and notify the table. updateConfig writes the rows back into the list and
 * reports whether anything changed. Rows are re-sorted by plain string order on each add or
 * update.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class InterfaceTableModel extends AbstractTableModel {

	EMSGUI emsgui;
	Config config;
	/**
	 * Null until start or updateFromConfig runs, and getRowCount synchronizes on it, so one of
	 * these must be called before the table queries the model.
	 */
	ArrayList<String> rows;
	int sortColumn = 0;

	public InterfaceTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
	}

	public void start(Config c) {
		updateFromConfig(c);
	}

	public void updateFromConfig(Config c) {
		// The list is replaced and the change announced before loading, so a null Config leaves an
		// empty table.
		this.rows = new ArrayList<String>(0);
		this.fireTableDataChanged();
		config = c;
		if (c == null) return;
		
		List<String> intf = config.get(Config.OPENVPN_NAT_INTERFACE);
		for(String in : intf) {
			addInterface(in);
		}
	}

	void addInterface(String in) {
		synchronized (this.rows) {
			this.rows.add(in);
			sortRows();
		}
		this.fireTableDataChanged();
	}

	void updateInterface(String in, int index) {
		synchronized(this.rows) {
			this.rows.set(index, in);
			sortRows();
		}
		this.fireTableDataChanged();
	}

	void removeInterface(int index) {
		synchronized (this.rows) {
			this.rows.remove(index);
		}
		this.fireTableDataChanged();
	}

	/**
	 * Nulling first and removing after keeps the listed indices valid while the array is walked;
	 * removing {0, 2} from three rows leaves only the original middle one.
	 */
	public void removeRows(int[] remove) {
		synchronized (this.rows) {
			for(int i = 0; i < remove.length; i++) {
				this.rows.set(remove[i], null);
			}
	                while(this.rows.contains(null)) {
	                        this.rows.remove(null);
	                }
		}
		this.fireTableDataChanged();
	}

	/**
	 * Not synchronized itself; updateConfig calls it while already holding the row lock.
	 */
	private String row(int i) {
		if (i > this.rows.size()) return null;
		return this.rows.get(i);
	}

	/**
	 * Appends rows missing from the config list, then collects config entries matching no row and
	 * removes them in a second loop, so the list is not changed while it is scanned. Returns true
	 * if the list changed.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		List<String> in_config = config.get(Config.OPENVPN_NAT_INTERFACE);
		synchronized(this.rows) {
			for(int i = 0; i < this.rows.size(); i++) {
				String o = this.row(i);
				boolean is_in = false;
				for(String c : in_config) {
					if (o.equals(c)) {
						is_in = true;
						break;
					}	
				}
				if (!is_in) {
					in_config.add(o);
					changed = true;
				}
			}
	
			ArrayList<String> remove = new ArrayList<String>();
			if (in_config != null) {
				for(int i = 0; i < in_config.size(); i++) {
					String c = in_config.get(i);
					boolean is_in = false;
					for(int j = 0; j < this.rows.size(); j++) {
						String o = this.row(j);
						if (c.equals(o)) {
							is_in = true;
							break;
						}
					}
					if (!is_in) {
						remove.add(c);
						changed = true;
					}
				}
			}
			for(int i = 0; i < remove.size(); i++) {
				String o = remove.get(i);
				in_config.remove(o);
			}
		}
		return changed;

	}

	public void refresh() {
		updateFromConfig(this.config);
	}


	private void sortRows() {
		int s = this.rows.size();
		for(int i=0; i < s-1; i++) {
			for(int j=i+1; j < s; j++) {
				if (compareRows(i, j) > 0) {
					swapRows(i, j);
				}
			}
		}
	}

        private void swapRows(int row1, int row2) {
                String buffer = this.rows.get(row1);
                this.rows.set(row1, this.rows.get(row2));
                this.rows.set(row2, buffer);
        }

        /**
         * Compares two rows from the table and returns which one is greater.
         * The criteria for comparison is internal to the class.
         */
        private int compareRows(int row1, int row2) {

		String r1 = this.rows.get(row1);
		String r2 = this.rows.get(row2);

		// Case-sensitive order by character code: "eth0" sorts before "eth1" before "tun0", and
		// "Eth0" sorts before "eth0".
		return r1.compareTo(r2);

        }

	protected Class columnClasses[] = {
		String.class,
	};

	protected String[] columnNames = null;

	private void initColumnNames() {
		if (this.columnNames != null) return;
		this.columnNames = new String[1];
		this.columnNames[0] = Xlate.get("Interface");
	}

	public int getColumnCount() {
		return this.columnNames.length;
	}

	public int getRowCount() {
		int size;
		synchronized(rows) {
			size = this.rows.size();
		}
		return size;
	}

	public String getColumnName(int col) {
		return this.columnNames[col];
	}

	public Class getColumnClass(int col) {
		return this.columnClasses[col];
	}

	public Object getValueAt(int row, int col) {
		// Only column 0 exists; any other column reads as null.
		if (col > 0) return null;
		synchronized(this.rows) {
			if (row < 0 || row >= this.rows.size()) return null;
			return this.rows.get(row);
		}
	}

	public String getInterface(int row) {
		synchronized(this.rows) {
			if (row < 0 || row >= this.rows.size()) return null;
			return this.rows.get(row);
		}
	}
}

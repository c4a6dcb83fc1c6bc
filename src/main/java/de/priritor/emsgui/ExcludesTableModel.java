/*
 * Backs a two-column Swing table of route excludes, each row an address and a netmask taken from a
 * Config's OPENVPN_EXCLUDE list. updateFromConfig rebuilds the rows from that list. The add,
 * update and remove methods edit the rows and notify the table. updateConfig writes the rows back
 * into the list and reports whether anything changed. Rows stay sorted by address and then by
 * netmask, because each add or update re-sorts while holding the lock on the row list.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ExcludesTableModel extends AbstractTableModel {

	EMSGUI emsgui;
	Config config;
	/**
	 * Each entry is a String array of address then netmask; every access synchronizes on this list
	 * object.
	 */
	ArrayList<String[]> rows;
	int sortColumn = 0;

	public ExcludesTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
		this.rows = new ArrayList<String[]>();
	}

	public void start() {
		updateFromConfig(emsgui.ems.newConfig);
	}

	public void updateFromConfig(Config c) {
		// The list is replaced rather than cleared, and the table is told at once, so a null
		// Config leaves an empty table.
		this.rows = new ArrayList<String[]>(0);
		this.fireTableDataChanged();
		config = c;
		if (c == null) return;
		List<String> exc = config.get(Config.OPENVPN_EXCLUDE);
		for(String ex : exc) {
			String[] parts = Misc.StringSplitWhitespace(ex);
			// A one-word entry has no netmask, so it is padded to two cells with an empty netmask;
			// getValueAt can then read column 1 of every loaded row.
			if (parts.length == 1) {
				String padded[] = new String[2];
				padded[0] = parts[0];
				padded[1] = "";
				parts = padded;
			}
			addExclude(parts);
		}
	}

	public void addExclude(String[] ex) {
		synchronized (this.rows) {
			this.rows.add(ex);
			sortRows();
		}
		this.fireTableDataChanged();
	}

	public void updateExclude(String[] ex, int index) {
		synchronized(this.rows) {
			this.rows.set(index, ex);
			sortRows();
		}
		this.fireTableDataChanged();
	}

	public void removeExclude(int index) {
		synchronized(this.rows) {
			this.rows.remove(index);
		}
		this.fireTableDataChanged();
	}

	/**
	 * Listed rows are first set to null and only removed afterwards, so earlier removals do not
	 * shift later indices; removing {1, 3} from five rows deletes the original second and fourth
	 * rows.
	 */
	public void removeRows(int[] remove) {
		synchronized(this.rows) {
			for(int i = 0; i < remove.length; i++) {
				this.rows.set(remove[i], null);
			}
	                while(this.rows.contains(null)) {
	                        this.rows.remove(null);
	                }
		}
		this.fireTableDataChanged();
	}

	private String row(int i) {
		String[] cells;
		synchronized(this.rows) {
			if (i > this.rows.size()) return null;
			cells = this.rows.get(i);
		}
		// Rebuilds a row in its config form, trimmed so that a padded row with an empty netmask
		// gives back its one-word entry.
		return Misc.join(" ", cells).trim();
	}

	/**
	 * Two-way sync into the list config.get returns: rows missing from it are appended, then
	 * entries matching no row are collected and removed in a later loop, since removing while
	 * iterating the same list would fail. Returns true if anything was added or removed, and needs
	 * updateFromConfig to have run with a non-null Config.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		synchronized(this.rows) {
			List<String> in_config = config.get(Config.OPENVPN_EXCLUDE);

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
			for(String c : in_config) {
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
			for(String r : remove) {
				in_config.remove(r);
			}
		}
		return changed;
	}

	public void refresh() {
		updateFromConfig(this.config);
	}


	/**
	 * Exchange sort: after pass i, index i holds the smallest of rows i to the end by compareRows.
	 */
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
                String[] buffer = this.rows.get(row1);
                this.rows.set(row1, this.rows.get(row2));
                this.rows.set(row2, buffer);
        }

        /**
         * Compares two rows from the table and returns which one is greater.
         * The criteria for comparison is internal to the class.
         */
        private int compareRows(int row1, int row2) {

		String[] r1 = this.rows.get(row1);
		// Addresses are taken as unsigned 32-bit values and compared first; a row with fewer than
		// two cells counts as having the all-ones mask.
		long ro1 = 0xffffffffL & Misc.IPToInt(r1[0]);
		long rm1 = 0xffffffffL;
		if (r1.length > 1) {
			rm1 = 0xffffffffL & Misc.IPToInt(r1[1]);
		}

		String[] r2 = this.rows.get(row2);
                long ro2 = 0xffffffffL & Misc.IPToInt(r2[0]);
                long rm2 = 0xffffffffL;
                if (r2.length > 1) {
                        rm2 = 0xffffffffL & Misc.IPToInt(r2[1]);
                }

		if (ro1 < ro2) {
			return -1;
		} else if (ro1 > ro2) {
			return 1;
		} else if (~rm1 < ~rm2) {
			return -1;
		} else if (~rm1 > ~rm2) {
			return 1;
		} else {
			return 0;
		}
        }

	protected Class columnClasses[] = {
		String.class,
		String.class,
	};

	protected String[] columnNames = null;

	private void initColumnNames() {
		if (this.columnNames != null) return;
		this.columnNames = new String[2];
		this.columnNames[0] = Xlate.get("IPAddress");
		this.columnNames[1] = Xlate.get("Netmask");
	}

	public int getColumnCount() {
		return this.columnNames.length;
	}

	public int getRowCount() {
		int size;
		synchronized(this.rows) {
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
		synchronized(this.rows) {
			if (row < 0 || row >= this.rows.size()) return null;
			String[] r = this.rows.get(row);
			return r[col];
		}
	}

	public String[] getExclude(int row) {
		synchronized(this.rows) {
			if (row < 0 || row >= this.rows.size()) return null;
			return this.rows.get(row);
		}
	}
}

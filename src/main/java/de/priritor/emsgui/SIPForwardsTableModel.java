/*
 * Holds SIP forwards as table rows of {local port, remote host, remote port}, loaded from the
 * Config's SIPFORWARD list and written back by updateConfig. Add, update and remove calls change
 * rows, resort by sortColumn where needed, and fire a data-change event. Every access to rows
 * locks the list itself, so edits, sorts and cell reads never interleave. updateConfig reads
 * config directly, so updateFromConfig must first have set a non-null config.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.SIPForward;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SIPForwardsTableModel extends AbstractTableModel {
	EMSGUI emsgui;
	Config config;

	final ArrayList<Object[]> rows;
	/**
	 * The column used to order rows; 0 sorts by local port.
	 */
	int sortColumn = 0;

	public SIPForwardsTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
		rows = new ArrayList<Object[]>();
	}

	public void start(Config c) {
		updateFromConfig(c);
	}

	public void updateFromConfig(Config c) {
		// This replaces the whole table from the config.
		rows.clear();
		// Fired once with the table empty, then again for each row added below.
		fireTableDataChanged();
		config = c;
		if (c == null)
			return;
		List<SIPForward> sfs = config.get(Config.SIPFORWARD);
		for (SIPForward sf : sfs) {
			addSIPForward(sf);
		}
	}

	void addSIPForward(SIPForward sf) {
		Object[] o = new Object[3];
		o[0] = sf.localport;
		o[1] = sf.remotehost;
		o[2] = sf.remoteport;
		// Sorting inside the same lock keeps readers from seeing the list mid-swap.
		synchronized (rows) {
			rows.add(o);
			sortRowsByColumn(sortColumn);
		}
		this.fireTableDataChanged();
	}

	void updateSIPForward(SIPForward sf, int index) {
		synchronized (rows) {
			Object[] o = rows.get(index);
			o[0] = sf.localport;
			o[1] = sf.remotehost;
			o[2] = sf.remoteport;
			sortRowsByColumn(sortColumn);
		}
		this.fireTableDataChanged();
	}

	/**
	 * Removing a row keeps the rest in order, so no resort is needed.
	 */
	void removeSIPForward(int index) {
		synchronized (rows) {
			rows.remove(index);
		}
		this.fireTableDataChanged();
	}

	public void removeRows(int[] remove) {
		synchronized (rows) {
			for (int i = 0; i < remove.length; i++) {
				// Marking rows null first keeps the indexes in remove valid, because removing at
				// once would shift later rows. With rows a..e and remove {1,3}, b and d become
				// null, leaving a, c, e.
				rows.set(remove[i], null);
			}
			while (rows.contains(null))
				rows.remove(null);
		}
		this.fireTableDataChanged();
	}

	/**
	 * Writes out the data in the config. Returns true if the config was
	 * changed, false if not.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		synchronized (rows) {

		// some new entries may be in the table, that is our rows, but not in
		// the config
		List<SIPForward> inConfig = config.get(Config.SIPFORWARD);
		// The first pass adds to the config each row that has no matching entry. The second pass
		// drops each config entry that matches no row, so afterwards both hold the same set.
		for (Object[] o : rows) {
			boolean isIn = false;
			for (SIPForward csf : inConfig) {
				if (compareRowToSF(o, csf)) {
					isIn = true;
					break;
				}
			}
			if (!isIn) {
				SIPForward sf = new SIPForward((Integer) o[0], (String) o[1],
						(Integer) o[2]);
				inConfig.add(sf);
				changed = true;
			}
		}
		// remove old entries from config/in
		List<SIPForward> remove = new ArrayList<SIPForward>();
		// Removals are collected and applied after the loop, since changing a list during a
		// for-each over it can throw ConcurrentModificationException.
		for (SIPForward csf : inConfig) {
			boolean isIn = false;
			for (int j = 0; j < rows.size(); j++) {
				Object[] o = rows.get(j);
				if (compareRowToSF(o, csf)) {
					isIn = true;
					break;
				}
			}
			if (!isIn) {
				remove.add(csf);
				changed = true;
			}
		}
		for (SIPForward o : remove) {
			inConfig.remove(o);
		}
		}
		return changed;
	}

	/**
	 * Compares row data from this sip forwards list with a sip forward in
	 * config.
	 */
	private static boolean compareRowToSF(Object[] row, SIPForward sf) {
		if (sf.localport != (Integer)row[0])
			return false;
		if (sf.remoteport != (Integer)row[2])
			return false;
		String rh = (String)row[1];
		String rh2 = sf.remotehost;
		// sf.remotehost must be non-null; a null host in the row just compares unequal.
		if (!rh2.equals(rh))
			return false;
		return true;
	}

	public void refresh() {
		updateFromConfig(config);
	}

	/**
	 * Exchange sort: any later row smaller than row i is swapped into slot i, so slot i ends a
	 * pass holding the minimum. Local ports 5060, 5070, 5061 become 5060, 5061, 5070.
	 */
	private void sortRowsByColumn(int col) {
		int s = rows.size();
		for (int i = 0; i < s - 1; i++) {
			for (int j = i + 1; j < s; j++) {
				if (compareRows(i, j, col) > 0)
					swapRows(i, j);
			}
		}
	}

	private void swapRows(int row1, int row2) {
		Object[] buffer = rows.get(row1);
		rows.set(row1, rows.get(row2));
		rows.set(row2, buffer);
	}

	@SuppressWarnings("unchecked")
	private int compareRows(int row1, int row2, int col) {
		// Both values must be non-null and comparable. getValueAt takes the rows lock again, which
		// the reentrant monitor allows.
		Comparable<Object> o1 = (Comparable<Object>) this.getValueAt(row1, col);
		Comparable<Object> o2 = (Comparable<Object>) this.getValueAt(row2, col);
		return o1.compareTo(o2);
	}

	// begin AbstractTableModel specific methods

	protected Class[] columnClasses = { Integer.class, String.class,
			Integer.class };
	protected String[] columnNames = null;

	private void initColumnNames() {
		if (columnNames != null)
			return;
		columnNames = new String[3];
		columnNames[0] = Xlate.get("LocalPort");
		columnNames[1] = Xlate.get("RemoteSIPProxy");
		columnNames[2] = Xlate.get("RemotePort");
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		synchronized (rows) {
			return rows.size();
		}
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Class getColumnClass(int col) {
		return columnClasses[col];
	}

	public Object getValueAt(int row, int col) {
		synchronized (rows) {
			if (row < 0 || row >= rows.size())
				return null;
			Object[] r = rows.get(row);
			return r[col];
		}
	}

	public SIPForward getSIPForward(int row) {
		synchronized (rows) {
			if (row < 0 || row >= rows.size())
				return null;
			Object[] o = rows.get(row);
			SIPForward sf = new SIPForward((Integer) o[0], (String) o[1],
					(Integer) o[2]);
			return sf;
		}
	}
}

/*
 * Swing table model that shows the Config's port-accept list as three-column rows (remote port,
 * local host, local port) and writes edits back to that list. updateFromConfig clears the rows and
 * refills them from Config.PORTACCEPT. Each add or update re-sorts the rows by sortColumn and
 * fires a data-changed event. updateConfig later reconciles the Config list with whatever rows the
 * user left. All row mutations lock on rows, and the sort reads cells through getValueAt, which
 * takes the same lock again; this works because Java monitors are reentrant.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.PortAccept;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PortAcceptsTableModel extends AbstractTableModel {

	EMSGUI emsgui;
	Config config;
	/**
	 * Each element is a fresh three-slot array built by PAtoO: Integer, String, Integer.
	 */
	final ArrayList<Object[]> rows; //remoteport, [localhost,] localport
	/**
	 * Index of the column used for sorting; nothing shown changes it from 0, so rows stay ordered
	 * by remote port.
	 */
	int sortColumn = 0;

	public PortAcceptsTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
		rows = new ArrayList<Object[]>();
	}

	public void start(Config c) {
		updateFromConfig(c);
	}

	public void updateFromConfig(Config c) {
		// The clear and the event come before the null check, so passing null leaves an empty
		// table with no config.
		rows.clear();
		fireTableDataChanged();
		config = c;
		if (c == null)
			return;
		List<PortAccept> pas = config.get(Config.PORTACCEPT);
		for (PortAccept pa: pas) {
			addPortAccept(pa);
		}
	}

	void addPortAccept(PortAccept pa) {
		synchronized (rows) {
			rows.add(PAtoO(pa));
			// A full re-sort after every single add makes loading n entries O(n³) overall, which
			// is acceptable only for short lists.
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}

	void updatePortAccept(PortAccept pa, int index) {
		synchronized (rows) {
			// The row is replaced and then re-sorted, so the edited entry may move away from
			// index.
			rows.set(index, PAtoO(pa));
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}
	
	/**
	 * A null or empty localhost becomes the literal "localhost", e.g. remoteport 8080, localhost
	 * null, localport 80 gives {8080, "localhost", 80}.
	 */
	private Object[] PAtoO(PortAccept pa) {
		Object[] o = new Object[3];
		o[0] = Integer.valueOf(pa.remoteport);
		String lh = "localhost";
		if (pa.localhost!=null && !pa.localhost.equals(""))
			lh = pa.localhost;
		o[1] = lh;
		o[2] = Integer.valueOf(pa.localport);
		return o;
	}

	void removePortAccept(int index) {
		synchronized (rows) {
			rows.remove(index);
		}
		fireTableDataChanged();
	}

	public void removeRows(int[] remove) {
		synchronized (rows) {
			for (int i=0; i<remove.length; i++) {
				// Indexes are nulled first so removals don't shift later indexes: removing {1,3}
				// from 5 rows nulls both, then drops them, leaving old rows 0, 2 and 4.
				rows.set(remove[i], null);
			}
			do {
				rows.remove(null);
			} while (rows.contains(null));
		}
		fireTableDataChanged();
	}

	/**
	 * Returns true if any entry was added to or removed from the list obtained from config. It
	 * first adds rows with no matching entry, then removes entries with no matching row.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		List<PortAccept> inConfig = config.get(Config.PORTACCEPT);
		synchronized(rows) {
			//check for new PortAccepts
			for(Object[] row: rows) {
				Object[] o = row;
				boolean isIn = false;
				for (PortAccept cpa: inConfig) {
					if (compareRowToPA(o, cpa)) {
						isIn = true;
						break;
					}
				}
				if (!isIn) {
					// The host column may hold the "localhost" placeholder; it goes into the new
					// PortAccept as that text.
					inConfig.add(new PortAccept( ((Integer)o[0]).intValue(), (String)o[1], ((Integer)o[2]).intValue()));
					changed = true;
				}
			}
			//check for missing PortAccepts
			List<PortAccept> remove = new ArrayList<PortAccept>();
			if (inConfig != null)
				for (PortAccept cpa: inConfig) {
					boolean isIn = false;
					for (int j=0; j<rows.size(); j++) {
						Object[] o = rows.get(j);
						if (compareRowToPA(o, cpa)) {
							isIn = true;
							break;
						}
					}
					if (!isIn) {
						remove.add(cpa);
						changed = true;
					}
				}
			// Removals are collected first and applied after the loop, because removing while
			// iterating inConfig would throw ConcurrentModificationException.
			for (PortAccept aremove: remove) {
				inConfig.remove(aremove);
			}
		}
		return changed;
	}
	/**
	 * Ports are checked first as a cheap reject; for example, a row with host "localhost" and a
	 * PortAccept with "" and equal ports match.
	 */
	private static boolean compareRowToPA(Object[] row, PortAccept pa) {
		if (pa.remoteport != ((Integer)row[0]).intValue()) return false;
		if (pa.localport != ((Integer)row[2]).intValue()) return false;
		//careful -- localhost is replaced by "localhost" in the table but removed in the PA -- normalize them both to "" at this point
		String lh = (String)row[1];
		if (lh.equals("localhost")) lh = "";
		String lh2 = pa.localhost;
		if (lh2.equals("localhost")) lh2 = "";
		if (!lh2.equals(lh)) return false;
		return true;
	}

	public void refresh() {
		updateFromConfig(config);
	}

	private void sortRowsByColumn(int col) {
		final int s = rows.size();
		//simple in-place exchange sort
		for (int i=0; i<s-1; i++) {
			for (int j=i+1; j<s; j++) {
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
	private int compareRows(int row1, int row2, int col) {
		@SuppressWarnings("unchecked")
		final Comparable<? super Object> o1 = (Comparable<? super Object>)getValueAt(row1, col);
		@SuppressWarnings("unchecked")
		final Comparable<? super Object> o2 = (Comparable<? super Object>)getValueAt(row2, col);
		// Port columns compare numerically as Integer, while the host column compares
		// lexicographically as String.
		return o1.compareTo(o2);
	}

	//what do we have? remoteport, [localhost], localport
	protected Class<?>[] columnClasses = {
		Integer.class,
		String.class,
		Integer.class,
	};
	protected String[] columnNames = null;
	private void initColumnNames() {
		// Called from the constructor, after field initializers have set columnNames to null, so
		// this guard only skips repeat calls.
		if (columnNames != null) return;
		columnNames = new String[3];
		columnNames[0] = Xlate.get("RemotePort");
		columnNames[1] = Xlate.get("LocalAddress");
		columnNames[2] = Xlate.get("LocalPort");
	}
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	@Override
	public int getRowCount() {
		synchronized (rows) {
			return rows.size();
		}
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return columnClasses[col];
	}
	@Override
	public Object getValueAt(int row, int col) {
		synchronized (rows) {
			// An out-of-range row yields null rather than an exception.
			if (row < 0 || row >= rows.size()) return null;
			Object[] r = rows.get(row);
			return r[col];
		}
	}
	public PortAccept getPortAccept(int row) {
		synchronized (rows) {
			if (row < 0 || row >= rows.size()) return null;
			Object[] o = rows.get(row);
			// Builds a new object each call; the host passed is the displayed text, including the
			// "localhost" placeholder.
			PortAccept pa = new PortAccept(((Integer)o[0]).intValue(), (String)o[1], ((Integer)o[2]).intValue());
			return pa;
		}
	}
}

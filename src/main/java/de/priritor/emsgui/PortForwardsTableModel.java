/*
 * Swing table model that shows the Config's port-forward list as three-column rows (local port,
 * remote host, remote port) and writes edits back to that list. updateFromConfig clears the rows
 * and adds each Config.PORTFORWARD entry. Each add or update re-sorts by sortColumn and fires a
 * data-changed event. A forward without a remote host is shown under a translated dummy label, and
 * updateConfig and compareRowToPF map any host starting with '(' back to "". updateConfig then
 * adds rows the list lacks and drops entries no row matches. The rows list is the shared state,
 * and every access to it locks on rows.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

//NEVER FORGET to synchronize on rows for all accesses to rows

public class PortForwardsTableModel extends AbstractTableModel {

	EMSGUI emsgui;
	Config config;
	/**
	 * Each element is a three-slot array: Integer local port, String host or dummy label, Integer
	 * remote port.
	 */
	final ArrayList<Object[]> rows; //localport, remotehost/dummy, remoteport
	/**
	 * Sort column index; nothing shown changes it from 0, so rows stay ordered by local port.
	 */
	int sortColumn = 0;

	public PortForwardsTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
		rows = new ArrayList<Object[]>();
	}

	public void start(Config c) {
		updateFromConfig(c);
	}

	public void updateFromConfig(Config c) {
		synchronized(rows) {
			rows.clear();
		}
		fireTableDataChanged();
		config = c;
		if (c == null)
			return;
		List<PortForward> pfs = config.get(Config.PORTFORWARD);
		for (PortForward pf: pfs) {
			addPortForward(pf);
		}
	}

	void addPortForward(PortForward pf) {
		Object[] o = new Object[3];
		o[0] = Integer.valueOf(pf.localport);
		// A null or empty remotehost is displayed as this translated label; the round trip back to
		// "" relies on the label starting with '('.
		String rh = Xlate.get("DUMMY_TARGET_FREEDOM");
		if (pf.remotehost!=null && !pf.remotehost.equals(""))
			rh = pf.remotehost;
		o[1] = rh;
		o[2] = Integer.valueOf(pf.remoteport);
		synchronized(rows) {
			rows.add(o);
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}

	void updatePortForward(PortForward pf, int index) {
		synchronized (rows) {
			// Unlike an add, this overwrites the existing array in place, then re-sorts, so the
			// entry may move away from index.
			Object[] o = rows.get(index);
			o[0] = Integer.valueOf(pf.localport);
			String rh = Xlate.get("DUMMY_TARGET_FREEDOM");
			if (pf.remotehost!=null && !pf.remotehost.equals(""))
				rh = pf.remotehost;
			o[1] = rh;
			o[2] = Integer.valueOf(pf.remoteport);
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}

	void removePortForward(int index) {
		synchronized(rows) {
			rows.remove(index);
		}
		fireTableDataChanged();
	}

	public void removeRows(int[] remove) {
		synchronized(rows) {
			// All targets are nulled before any removal so the indexes in remove stay valid;
			// removing {0,2} from 4 rows leaves old rows 1 and 3.
			for (int i=0; i<remove.length; i++) {
				rows.set(remove[i], null);
			}
			do {
				rows.remove(null);
			} while (rows.contains(null));
		}
		fireTableDataChanged();
	}

	/**
	 * Returns true if the list obtained from config gained or lost any entry. New rows are added
	 * first; entries matching no row are then collected and removed after the scan.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		synchronized (rows) {
			List<PortForward> inConfig = config.get(Config.PORTFORWARD);
			//check for new PortForwards
			for(Object[] o: rows) {
				boolean isIn = false;
				for (PortForward cpf: inConfig) {
					if (compareRowToPF(o, cpf)) {
						isIn = true;
						break;
					}
				}
				if (!isIn) {
					String rh = (String)o[1];
					// Turns the dummy label back into an empty host before building the
					// PortForward for config.
					if (rh.length()>0 && rh.charAt(0) == '(') rh = "";
					PortForward pf = new PortForward( ((Integer)o[0]).intValue(), rh, ((Integer)o[2]).intValue());
					inConfig.add(pf);
					changed = true;
				}
			}
			//check for missing PortForwards
			List<PortForward> remove = new ArrayList<PortForward>();
			for (PortForward cpf: inConfig) {
				boolean isIn = false;
				for (int j=0; j<rows.size(); j++) {
					Object[] o = rows.get(j);
					if (compareRowToPF(o, cpf)) {
						isIn = true;
						break;
					}
				}
				if (!isIn) {
					remove.add(cpf);
					changed = true;
				}
			}
			// Removal waits until the scan of inConfig is finished, since removing during that
			// for-each would throw ConcurrentModificationException.
			for (PortForward o: remove) {
				inConfig.remove(o);
			}
		}
		return changed;
	}
	/**
	 * For example, a row showing the dummy label and a PortForward with remotehost "" match when
	 * both ports agree, but "a" and "b" don't.
	 */
	private static boolean compareRowToPF(Object[] row, PortForward pf) {
		if (pf.localport != ((Integer)row[0]).intValue()) return false;
		if (pf.remoteport != ((Integer)row[2]).intValue()) return false;
		//careful -- a dummy route is shown as a parenthesized label in the table but is empty in Config -- normalize both to "" so hosts are only compared for equality if neither is a dummy route
		String rh = (String)row[1];
		if (rh.length()>0 && rh.charAt(0) == '(') rh = "";
		String rh2 = pf.remotehost;
		if (rh2.length()>0 && rh2.charAt(0) == '(') rh2 = "";
		if (!rh2.equals(rh)) return false;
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
		// Integer columns compare numerically and the host column lexicographically, so the dummy
		// label sorts by its text.
		return o1.compareTo(o2);
	}

	//what do we have? localport, remotehost, remoteport
	protected Class<?>[] columnClasses = {
		Integer.class,
		String.class,
		Integer.class,
	};
	protected String[] columnNames = null;
	private void initColumnNames() {
		// Runs from the constructor after field initializers have set columnNames to null; the
		// guard only stops a second fill.
		if (columnNames != null) return;
		columnNames = new String[3];
		columnNames[0] = Xlate.get("LocalPort");
		columnNames[1] = Xlate.get("RemoteAddress");
		columnNames[2] = Xlate.get("RemotePort");
	}
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	@Override
	public int getRowCount() {
		synchronized(rows) {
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
		synchronized(rows) {
			// Rows outside the current range return null instead of throwing.
			if (row < 0 || row >= rows.size()) return null;
			Object[] r = rows.get(row);
			return r[col];
		}
	}

	public PortForward getPortForward(int row) {
		synchronized(rows) {
			if (row < 0 || row >= rows.size()) return null;
			Object[] o = rows.get(row);
			// The host is passed as displayed, so a dummy row yields the label text rather than
			// "".
			PortForward pf = new PortForward(((Integer)o[0]).intValue(), (String)o[1], ((Integer)o[2]).intValue());
			return pf;
		}
	}

}

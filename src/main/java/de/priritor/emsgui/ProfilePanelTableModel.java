/*
 * Shows one profile as an eleven-row, two-column property sheet in a Swing table. Column 0 holds
 * translated labels fixed at construction, and column 1 holds the formatted values that
 * updateFromProfile rebuilds. Row i of items and row i of values describe the same property, so
 * both lists are filled in the same order. The update and the cell reads are synchronized on the
 * model, so a table never reads a half-rebuilt values list.
 */
package de.priritor.emsgui;

import de.priritor.ems.Profile;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ProfilePanelTableModel extends AbstractTableModel {
	private final List<String> items = new ArrayList<String>();
	/**
	 * Empty until updateFromProfile first runs; after that it holds one entry per label in items.
	 */
	private final List<Object> values;

	public ProfilePanelTableModel(EMSGUI emsgui) {
		items.add(Xlate.get("PPTM_ProfileName"));
		items.add(Xlate.get("PPTM_Expires"));
		items.add(Xlate.get("PPTM_ServerGroups"));
		items.add(Xlate.get("PPTM_MaxUplinkBw"));
		items.add(Xlate.get("PPTM_MaxDownlinkBw"));
		items.add(Xlate.get("PPTM_MaxSimStreams"));
		items.add(Xlate.get("PPTM_RemFairQueue"));
		items.add(Xlate.get("PPTM_BindPerm"));
		items.add(Xlate.get("PPTM_Relaying"));
		items.add(Xlate.get("PPTM_MaxServPorts"));
		items.add(Xlate.get("PPTM_MaxConnTime"));

		values = new ArrayList<Object>();
	}

	public synchronized void updateFromProfile(Profile profile) {
		// The list is cleared and refilled in full, then one fireTableDataChanged makes the table
		// reread every cell.
		values.clear();
		if (profile == null) {
			// With no profile, every row shows the same placeholder, so the row count stays at
			// eleven.
			for (int i = 0; i < items.size(); i++) {
				values.add(Xlate.get("unknown"));
			}
		} else {
			values.add(profile.name);
			values.add(formatExpiry(profile.expiry_date));
			values.add(profile.servergroups_joined(", "));
			values.add(bw(profile.bw_uplink));
			values.add(bw(profile.bw_downlink));
			values.add("" + profile.streams);
			values.add(yesno(profile.fairqueue));
			values.add(yesno(profile.bind_permitted));
			values.add(yesno(profile.relay_permitted));
			values.add(profile.numports);
			String x;
			// Zero or a negative value means no time limit; 30 becomes the PPTM_MINUTES text with
			// 30.
			if (profile.autodisconnect > 0)
				x = Xlate.get("PPTM_MINUTES", profile.autodisconnect);
			else
				x = Xlate.get("unlimited");
			values.add(x);
		}
		fireTableDataChanged();
	}

	/**
	 * expiry is read as seconds since the epoch, so 86400 becomes a Date at 86,400,000 ms, printed
	 * by Date.toString in the default time zone.
	 */
	private String formatExpiry(int expiry) {
		if (expiry > 0) {
			String exp = new Date(((long) expiry) * 1000).toString();
			return exp;
		} else if (expiry == 0) {
			return Xlate.get("never");
		} else {
			return Xlate.get("unknown or never");
		}
	}

	/**
	 * A bandwidth of 0 reads as unlimited; any other value goes into the PPTM_BPS text.
	 */
	private String bw(int bandwidth) {
		if (bandwidth == 0)
			return Xlate.get("unlimited");
		else
			return Xlate.get("PPTM_BPS", bandwidth);
	}

	private String yesno(boolean value) {
		if (value)
			return Xlate.get("yes");
		else
			return Xlate.get("no");
	}

	private String listACLs(Profile profile) {
		String out = Xlate.get("ACL_none");
		if (profile.dst_acl == null || profile.dst_acl.length == 0)
			return out;
		out = "<html>";
		for (int i = 0; i < profile.dst_acl.length; i++) {
			out += profile.dst_acl[i].dump() + "<br>";
		}
		out += "</html>";
		return out;
	}

	/**
	 * Both columns are text, matching the fixed count of 2 from getColumnCount.
	 */
	private static final Class[] COLUMN_CLASSES = { String.class, String.class };

	public int getColumnCount() {
		return 2;
	}

	public synchronized int getRowCount() {
		return items.size();
	}

	public String getColumnName(int col) {
		return "";
	}

	public Class getColumnClass(int col) {
		return COLUMN_CLASSES[col];
	}

	public synchronized Object getValueAt(int row, int col) {
		try {
			// Until updateFromProfile has run, values is empty, so values.get throws
			// IndexOutOfBoundsException, which the catch below turns into a null cell.
			if (row >= items.size())
				return null;
			if (col == 0) {
				return items.get(row);
			} else if (col == 1) {
				return values.get(row);
			}
		} catch (IndexOutOfBoundsException ee) {
			return null;
		}
		return null;
	}
}

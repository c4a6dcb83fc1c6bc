/*
 * Supplies a two-column table of labels and values: server, external IP, server location, account
 * profile and traffic counters. Labels and values sit in two parallel lists, filled in a fixed
 * order by the constructor. update then overwrites the values by index, so row positions in the
 * two lists must stay in step. The statistics object is captured once at construction and read on
 * every update. update and the accessors synchronize on the model, so reads wait until a whole
 * update finishes, and the change event fires after the lock is released.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class StatusPanelTableModel extends AbstractTableModel {

	private final EMSGUI emsgui;
	private final List<String> items;
	private final List<Object> values;
	private final ConnectionStatistics cs;

	public StatusPanelTableModel(EMSGUI emsgui) {
		super();
		this.emsgui = emsgui;
		cs = emsgui.ems.cs;

		items = new ArrayList<String>();
		values = new ArrayList<Object>();

		items.add(Xlate.get("SPTM2_FreedomServer"));
		values.add(getServer());

		items.add(Xlate.get("SPTM2_ExternalIP"));
		values.add(emsgui.ems.current_server_external_ip());

		items.add(Xlate.get("SPTM2_ServerLoc"));
		values.add(emsgui.ems.current_server_country());

		items.add(Xlate.get("SPTM2_AccountProfile"));
		values.add(formatAccountProfile());

		items.add(Xlate.get("SPTM2_OpenStreams"));
		values.add(Long.valueOf(0));

		items.add(Xlate.get("SPTM2_BytesSent"));
		values.add(Long.valueOf(0));

		items.add(Xlate.get("SPTM2_BytesRec"));
		values.add(Long.valueOf(0));

		items.add(Xlate.get("SPTM2_SendRate"));
		values.add(Long.valueOf(0));

		items.add(Xlate.get("SPTM2_RecRate"));
		values.add(Long.valueOf(0));
	}

	/** Format account profile
	 */
	private String formatAccountProfile() {
		// An unknown profile shows the UNKNOWN text, and an expiry_date of 0 shows the name alone.
		// Otherwise expiry_date counts seconds and is multiplied by 1000 for Date; for example,
		// 86400 becomes one day after the epoch.
		Profile profile = emsgui.ems.profile;
		if (profile == null) {
			return Xlate.get("UNKNOWN");
		}
		if (profile.expiry_date == 0) {
			return profile.name;
		}
		return Xlate.get("SPTM2_AccountProfileFormat", profile.name, new Date(profile.expiry_date * 1000l) );
	}

	/** Get server host name, port & protocol
	 */
	private String getServer() {
		String host = emsgui.ems.current_server();
		String[] parts;
		if (host != null) {
			parts = Misc.StringSplit(host, ';');
		} else {
			parts = new String[1];
			parts[0] = "???";
		}
		host = parts[0];
		String url = emsgui.ems.newConfig.get(Config.PROTOCOL) + "://";
		int colonIndex = host.indexOf(':');
		if (colonIndex > 0 && host.length() > colonIndex+1
				&& host.indexOf(':', colonIndex+1) > 0) {
			/* Proper way to encode IPv6 addresses in URLs */
			url += '[' + host + ']';
		} else {
			url += host;
		}
		url += ":" + emsgui.ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0));
		return url;
	}

	/** Update table with current values out of ems.c & profile.
	 */
	public void update() {
		/* Update values */
		synchronized (this) {
			// The indices follow the constructor's row order: 0 server, 1 external IP, 2 location,
			// 3 profile, 4 to 8 streams, bytes and rates.
			values.set(0, getServer());
			values.set(1, emsgui.ems.current_server_external_ip());
			values.set(2, emsgui.ems.current_server_country());
			values.set(3, formatAccountProfile());
			values.set(4, Long.valueOf(cs.getOpenStreams()));
			values.set(5, cs.getSentBytes());
			values.set(6, cs.getReceivedBytes());
			values.set(7, Long.valueOf(cs.getSendRate()));
			values.set(8, Long.valueOf(cs.getReceiveRate()));
		}
		fireTableDataChanged();
	}

	/**
	 * getColumnClass reads from this array, so it is indexed only by the two columns that
	 * getColumnCount reports.
	 */
	protected Class[] columnClasses = { String.class, Long.class };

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
		return columnClasses[col];
	}

	/**
	 * A row past the end, or any column other than 0 or 1, yields null instead of throwing.
	 */
	synchronized public Object getValueAt(int row, int col) {
		if (row >= items.size()) {
			return null;
		}
		if (col == 0) {
			return items.get(row);
		} else if (col == 1) {
			return values.get(row);
		}
		return null;
	}

}

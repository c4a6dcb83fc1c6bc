/*
 * Shows a connection's streams as a Swing table with eight columns per row, ordered by stream id.
 * updateFromConnection reads the streams from the server connection and sorts them. It turns each
 * one into an Object[] row, using translated labels for the state and for placeholder remote
 * targets. It then swaps the whole row list in under the rows lock. The table getters read the
 * same list under that lock, so a reader sees either the old rows or the new ones, never a
 * half-built set.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamStats;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class StreamsPanelTableModel extends AbstractTableModel {

    EMSGUI emsgui;
    /**
     * Shared between the thread that calls updateFromConnection and the table's readers; every
     * access locks on this list, and final keeps that lock object fixed.
     */
    final ArrayList<Object[]> rows; // synchronize
    protected String stateNames[];
    protected String columnNames[];

    public StreamsPanelTableModel(EMSGUI emsgui) {

	this.emsgui = emsgui;
	initNames();
	rows = new ArrayList<Object[]>();
    }

    public void updateFromConnection(Connection c) {

	// A null connection just empties the table.
	if (c == null) {
	    synchronized (rows) {
		if (!rows.isEmpty()) {
		    rows.clear();
		}
	    }
	    return;
	}

	// Rows are built in this local list first, so the lock is held only for the final
	// clear-and-add swap.
	ArrayList<Object[]> new_rows = new ArrayList<Object[]>();
	EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
	Stream[] streams = sc.getStreams();

	// sort by id
	int[] ids = new int[streams.length];
	for (int i = 0; i < ids.length; i++) {
	    Stream s = streams[i];
	    if (s != null) {
		ids[i] = s.getStreamId();
	    }
	}
	// simple exchange sort

	for (int i = 0; i < ids.length - 1; i++) {
	    for (int j = i + 1; j < ids.length; j++) {
		if (ids[i] > ids[j]) {
		    int x = ids[i];
		    ids[i] = ids[j];
		    ids[j] = x;
		    Stream y = streams[i];
		    streams[i] = streams[j];
		    streams[j] = y;
		}
	    }
	}

	// one row per stream, columns as in columnNames[]
	for (int j = 0; j < ids.length; j++) {
	    if (ids[j] == -1) {
		continue;
	    }
	    Object[] row = new Object[getColumnCount()];
	    Stream s = streams[j];
	    if (s != null) {
		String rhost = s.get_remotehost();
		int rport = s.get_remoteport();
		// A fake stream gets a placeholder label and port 0; otherwise a null host gets one
		// placeholder and an empty host another.
		if (s.isFake()) {
		    rhost = Xlate.get("DUMMY_TARGET_SOCKS");
		    rport = 0;
		} else {
		    rhost = s.get_remotehost() == null ? Xlate.get("DUMMY_TARGET_UNKNOWN") : s.get_remotehost().equals("") ? Xlate
			    .get("DUMMY_TARGET_FREEDOM") : s.get_remotehost();
		}

		// This test runs on the host string after the substitution above, so it only matches a
		// real loopback host.
		if (rport == 1112 && "127.0.0.1".equals(rhost)) {
		    rhost = Xlate.get("DUMMY_TARGET_OPENVPN");
		    rport = 0;
		}

		int stream_id = s.getStreamId();
		String localhost = s.get_localhost();

		int localport = s.get_localport();
		// get_state() is used as an index here, so it must be 0 to 4 or an
		// ArrayIndexOutOfBoundsException is thrown.
		String state = stateNames[s.get_state()];
		StreamStats sts = s.get_stats();
		long sb = 0;
		long rb = 0;
		// A stream without stats shows zero bytes sent and received.
		if (sts != null) {
		    sb = sts.statSentBytes;
		    rb = sts.statReceivedBytes;
		}

		row[0] = new Integer(stream_id);
		row[1] = localhost;
		row[2] = new Integer(localport);
		row[3] = rhost;
		row[4] = new Integer(rport);
		row[5] = state;
		row[6] = new Long(sb);
		row[7] = new Long(rb);
		new_rows.add(row);
	    }
	}

	// now, publish new_rows replacing old rows
	synchronized (rows) {
	    rows.clear();
	    rows.addAll(new_rows);
	}

    }

    private void initNames() {
	stateNames = new String[5];
	stateNames[0] = Xlate.get("STREAM_STATE_CLOSED");
	stateNames[1] = Xlate.get("STREAM_STATE_OPENING");
	stateNames[2] = Xlate.get("STREAM_STATE_OPEN");
	stateNames[3] = Xlate.get("STREAM_STATE_CLOSING");
	stateNames[4] = Xlate.get("STREAM_STATE_DELAYED");

	columnNames = new String[8];
	columnNames[0] = Xlate.get("COL_NUMBER");
	columnNames[1] = Xlate.get("COL_LOCAL_ADDRESS");
	columnNames[2] = Xlate.get("COL_LOCAL_PORT");
	columnNames[3] = Xlate.get("COL_REMOTE_ADDRESS");
	columnNames[4] = Xlate.get("COL_REMOTE_PORT");
	columnNames[5] = Xlate.get("COL_STATE");
	columnNames[6] = Xlate.get("COL_BYTES_SENT");
	columnNames[7] = Xlate.get("COL_BYTES_RECEIVED");
    }

    /**
     * Same order as columnNames and the row indices set in updateFromConnection; JTable uses these
     * classes to pick numeric rendering and sorting for the Integer and Long columns.
     */
    protected Class columnClasses[] = {
	    Integer.class,
	    String.class,
	    Integer.class,
	    String.class,
	    Integer.class,
	    String.class,
	    Long.class
		    ,
	    Long.class
    };

    public int getColumnCount() {
	return 8;
    }

    public int getRowCount() {
	synchronized (rows) {
	    return rows.size();
	}
    }

    @Override public String getColumnName(int col) {
	return columnNames[col];
    }

    @Override public Class getColumnClass(int col) {
	return columnClasses[col];
    }

    /**
     * An out-of-range column or row returns null instead of throwing; the row check sits inside
     * the lock because the list can be replaced between getRowCount and this call.
     */
    public Object getValueAt(int row, int col) {
	if (col >= getColumnCount()) {
	    return null;
	}
	synchronized (rows) {
	    if (row >= rows.size()) {
		return null;
	    }
	    Object[] r = rows.get(row);
	    return r[col];
	}
    }
}

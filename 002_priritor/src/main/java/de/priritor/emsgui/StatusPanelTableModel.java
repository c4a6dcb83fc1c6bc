/*
 * Backs the two-column status table: column 0 holds translated labels and column 1 the matching
 * values, kept in two parallel lists of nine rows. The constructor fills the labels once and seeds
 * the values, with zeros for the five counters. update rewrites all nine values under the model's
 * lock, then fires a full data-changed event. The statistics object is taken from emsgui.ems.cs
 * once, at construction.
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

public class StatusPanelTableModel extends AbstractTableModel
{
    private final EMSGUI emsgui;
    /**
     * Parallel to values by index; update writes fixed indices 0 to 8, so a new row needs matching
     * changes there.
     */
    private final List<String> items;
    private final List<Object> values;
    private final ConnectionStatistics cs;

    public StatusPanelTableModel(EMSGUI emsgui) {
        this.emsgui = emsgui;
        this.cs = emsgui.ems.cs;
        this.items = new ArrayList<>();
        this.values = new ArrayList<>();
        items.add(Xlate.get("SPTM2_FreedomServer"));
        values.add(getServer());
        items.add(Xlate.get("SPTM2_ExternalIP"));
        values.add(emsgui.ems.current_server_external_ip());
        items.add(Xlate.get("SPTM2_ServerLoc"));
        values.add(emsgui.ems.current_server_country());
        items.add(Xlate.get("SPTM2_AccountProfile"));
        values.add(formatAccountProfile());
        items.add(Xlate.get("SPTM2_OpenStreams"));
        values.add(new Long(0));        
        items.add(Xlate.get("SPTM2_BytesSent"));
        values.add(new Long(0));        
        items.add(Xlate.get("SPTM2_BytesRec"));
        values.add(new Long(0));        
        items.add(Xlate.get("SPTM2_SendRate"));
        values.add(new Long(0));        
        items.add(Xlate.get("SPTM2_RecRate"));
        values.add(new Long(0));
    }

    private String formatAccountProfile() {
        final Profile p = emsgui.ems.profile;
        if (p == null) {
            return Xlate.get("UNKNOWN");
        } else if (p.expiry_date == 0) {
            return p.name;
        } else {
            // expiry_date is multiplied by 1000L into milliseconds, and the long literal keeps the
            // product in long arithmetic.
            return Xlate.get("SPTM2_AccountProfileFormat",
                             p.name,
                             new Date(p.expiry_date * 1000L));
        }        
    }

    private String getServer() {
        String host = emsgui.ems.current_server();
        final String h[];
        if (host != null) {
            // Only the first ';'-separated part is shown; for example, "a;b" gives "a".
            h = Misc.StringSplit(host, ';');
        } else {
            h = new String[1];
            h[0] = "???"; // Unknown
        }
        host = h[0];
        String url = emsgui.ems.newConfig.get(Config.PROTOCOL)
            + "://";
        // hosts with more than one colon (IPv6 literals) are bracketed
        int p = host.indexOf(':');
        if (p > 0 && host.length() > p+1 && host.indexOf(':', p+1) > 0)
            url += '[' + host + ']';
        else
            url += host;
        url += ":" + emsgui.ems.newConfig.get(Config.TUNNELPORT, 0);
        return url;
    }

    public void update() {
        // Shares the model lock with getRowCount and getValueAt, so a reader never sees a
        // half-written row set.
        synchronized (this) {
            values.set(0, getServer());
            values.set(1, emsgui.ems.current_server_external_ip());
            values.set(2, emsgui.ems.current_server_country());
            values.set(3, formatAccountProfile());
            values.set(4, new Long(cs.getOpenStreams()));
            values.set(5, new Long(cs.getSentBytes()));
            values.set(6, new Long(cs.getReceivedBytes()));
            values.set(7, new Long(cs.getSendRate()));
            values.set(8, new Long(cs.getReceiveRate()));
        }
        fireTableDataChanged();
    }

    //
    // TableModel --------------------------------------
    //
    protected Class[] columnClasses = { String.class, Long.class };
    public int getColumnCount() {
        return 2;
    } // getColumnCount
    public synchronized int getRowCount() {
	return items.size();
    } // getRowCount
    public String getColumnName(int col) {
        return "";
    } // getColumnName
    public Class getColumnClass(int col) {
        return columnClasses[col];
    } // getColumnClass
    public synchronized Object getValueAt(int row, int col) {
        if (row >= items.size())
            return null;
        if (col == 0)
            return items.get(row);
        else if (col == 1)
            return values.get(row);
        else
            return null;
    } // getValueAt
}

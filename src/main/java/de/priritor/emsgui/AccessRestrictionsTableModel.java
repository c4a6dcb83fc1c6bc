/*
 * Shows a profile's destination access list as a three-column table of rule, address and ports.
 * updateFromProfile replaces every row and then notifies the table. A null profile or an empty
 * list gives one placeholder row, with a translated message in the first column and blanks in the
 * other two. Row access is synchronized on the model, so a repaint does not read a half-rebuilt
 * list.
 */
package de.priritor.emsgui;

import de.priritor.ems.Profile;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class AccessRestrictionsTableModel extends AbstractTableModel {
    
    EMSGUI emsgui;
    
    public AccessRestrictionsTableModel(EMSGUI emsgui) {
        this.emsgui = emsgui;
        values = new ArrayList<Object>();
        // Must run before updateFromProfile, which adds the unknown and none arrays as rows.
        initNames();
    }

    final ArrayList<Object> values;
    
    public synchronized void updateFromProfile(Profile profile) {
        values.clear();
        if (profile==null) {
            values.add(unknown);
        } else {
            if (profile.dst_acl==null || profile.dst_acl.length==0) {
                values.add(none);
            } else {
                // Each entry becomes one row of permit/deny, address/mask and ports text.
                for (int i=0; i<profile.dst_acl.length; i++) {
            		String[] s = new String[3];
            		s[0] = profile.dst_acl[i].dump_permitdeny();
            		s[1] = profile.dst_acl[i].dump_addrmask();
            		s[2] = profile.dst_acl[i].dump_ports();
            		values.add(s);
                }
            }
        }
        this.fireTableDataChanged();
    }

    protected Class[] columnClasses = { String.class, String.class, String.class };
    protected String[] columnNames;
    protected String[] unknown;
    protected String[] none;

    private void initNames() {
        columnNames = new String[3];
        columnNames[0] = Xlate.get("Rule");
        columnNames[1] = Xlate.get("Address");
        columnNames[2] = Xlate.get("Port");
        unknown = new String[3];
        unknown[0] = Xlate.get("ACL_unknown");
        unknown[2] = unknown[1] = "";
        none = new String[3];
        none[0] = Xlate.get("ACL_none");
        none[2] = none[1] = "";
    }
    
    public int getColumnCount() { return 3; }
    public synchronized int getRowCount() { return values.size(); }
    public String getColumnName(int col) { return columnNames[col]; }
    public Class getColumnClass(int col) { return columnClasses[col]; }
    
    public synchronized Object getValueAt(int row, int col) {
        synchronized(values) {
            // A row past the end returns null rather than throwing.
            if (row>=values.size()) return null;
            return ((String[])values.get(row))[col];
        }
    }

}

/*
 * Swing table model that lists the voucher codes from the pending configuration, one row per
 * voucher, in five text columns: code, type, duration, valid-until and status. update() rebuilds
 * all rows from the VM_CODE list in emsgui.ems.newConfig, translating every field through Xlate,
 * and then tells listeners the data changed. start() just runs update(), and it must be called
 * before the table queries the model, because rows stays null until then. update(), getRowCount()
 * and getValueAt() are synchronized, so a rebuild and a read never overlap. autofit() sizes the
 * columns to their widest rendered cell.
 */
package de.priritor.emsgui;

import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class VoucherPanelTableModel extends AbstractTableModel {

    static final int WIDTHMARGIN = 10;
    EMSGUI emsgui;
    ArrayList<List<String>> rows;

    public VoucherPanelTableModel(EMSGUI emsgui) {
       this.emsgui = emsgui;
       // getColumnCount() reads columnClasses, which is already set here because field
       // initializers run before the constructor body.
       initNames();
    }


    public void start() {
        update();
    }

    public synchronized void update() {
        // A fresh list replaces the old one, so a config without VM_CODE entries shows an empty
        // table.
        rows = new ArrayList<List<String>>();
        List<VoucherCode> vc = emsgui.ems.newConfig.get(Config.VM_CODE);
        if(vc == null) {
            fireTableDataChanged();
            return;
        }
        int lines = vc.size();
        for (int i = 0; i < lines; i++) {
            // Cells are added in the same order as columnNames, and that order must stay aligned
            // with them.
            List<String> row = new ArrayList<String>(getColumnCount());
            
            VoucherCode v = vc.get(i);
            row.add(v.getCode());

            //
            // Write type
            String type=null;
            // Any type letter other than B, E or T shows the translated UNKNOWN text.
            switch(v.getType()) {
                case 'B':
                    type = "VPTM_TYPE_BASIC";
                    break;

                case 'E':
                    type = "VPTM_TYPE_ENHANCED";
                    break;

                case 'T':
                    type = "VPTM_TYPE_TOTAL";
                    break;

                default:
                    type = "UNKNOWN";
                    break;
            }
            type = Xlate.get(type);
            row.add(type);

            //
            // Write duration
            int dur = v.getDuration();
            String duration;
            // The duration is in seconds, and 0 means unknown. Up to one day it is shown in hours,
            // so 5400 becomes 1.5. Above one day it is shown in days, so 172800 becomes 2.0.
            if(dur == 0) {
                duration = Xlate.get("UNKNOWN");
            }
            else if(dur <= 86400) { // 86400 == 1 day
                duration = Xlate.get("VPTM_DURATION_HOURS", ((float)dur)/3600f);
            }
            else {
                duration = Xlate.get("VPTM_DURATION_DAYS", ((float)dur)/86400f);
            }
            row.add(duration);

            //
            // valid until
            long valid_until = v.getDate();
            String valid;
            // Zero means no date is set; otherwise the value is treated as milliseconds since the
            // epoch.
            if(valid_until == 0L) {
                valid = Xlate.get("UNKNOWN");
            }
            else {
                valid = Xlate.get("VPTM_VALIDUNTIL", new Date(valid_until));
            }
            row.add(valid);

            //
            // status
            String status;
            // Status codes 1 to 5 map to their keys, and any other value shows as UNKNOWN.
            switch(v.getStatus()) {
                case 1:
                    status =  "VPTM_CTL_VALID";
                    break;

                case 2:
                    status =  "VPTM_CTL_USED";
                    break;

                case 3:
                    status =  "VPTM_CTL_INVALID";
                    break;

                case 4:
                    status =  "VPTM_CTL_INVALIDATED";
                    break;

                case 5:
                    status =  "VPTM_CTL_EXPIRED";
                    break;

                default:
                    status =  "UNKNOWN";
                    break;
            }
            row.add(Xlate.get(status));


            rows.add(row);
        }

        

        // Listeners are notified only after the whole list is rebuilt.
        fireTableDataChanged();
    }


    /**
     * The five entries fix the column count used throughout, and every column holds Strings.
     */
    protected Class[] columnClasses = {
        String.class,
        String.class,
        String.class,
        String.class,
        String.class
    };

    protected String[] columnNames;

    private void initNames() {
        columnNames = new String[getColumnCount()];
        columnNames[0] = Xlate.get("VPTM_COL_CODE");
        columnNames[1] = Xlate.get("VPTM_COL_TYPE");
        columnNames[2] = Xlate.get("VPTM_COL_DURATION");
        columnNames[3] = Xlate.get("VPTM_COL_VALIDUNTIL");
        columnNames[4] = Xlate.get("VPTM_COL_STATUS");
    }

    public int getColumnCount() {
        return columnClasses.length;
    }

    public synchronized int getRowCount() {
      return rows.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }


    public Class getColumnClass(int col) {
        return columnClasses[col];
    }

    public synchronized Object getValueAt(final int row, final int col) {
        final int s = rows.size();

        // An empty model yields an empty string for any cell, while a row past the end or a column
        // past the row's length yields null.
        if (s == 0) {
            return "";
        }

        if (row >= rows.size()) {
            return null;
        }

        List<String> r = rows.get(row);
        if(r != null) {
            if(col >= r.size()) {
                return null;
            }
            return r.get(col);
        }
        return null;
    }

    

    /**
     * Each column's width starts at 0 and grows to the widest preferred size that the default
     * renderer reports for that column's cells.
     */
    public void autofit(final JTable jt) {
        //
        // Calculate maximum widths for the data in all columns
        //
        final int cols = getColumnCount();
        final int[] width = new int[cols];

        final int num_rows = getRowCount();

        for (int c = 0; c < cols; c++) {
            // Get the cell renderer for this table and column
            final TableCellRenderer tcr = jt.getDefaultRenderer(getColumnClass(c));

            for (int r = 0; r < num_rows; r++) {
                Object o = getValueAt(r, c);
                final Component comp
                        = tcr.getTableCellRendererComponent(jt, o, false, false, r, c);
                final Dimension d = comp.getPreferredSize();

                if (d.width > width[c]) {
                    width[c] = d.width;
                }
            }
            // Yields the thread after each column so other threads can run during long
            // measurements.
            Thread.yield();
        }

        //
        // Set the widths
        //
        TableColumn column = null;
        // The fixed margin of 10 is passed through emsgui.scaler and added to every column's
        // measured maximum.
        final int widthmargin = emsgui.scaler.scale(WIDTHMARGIN);

        for (int i = 0; i < cols; i++) {
            column = jt.getColumnModel().getColumn(i);
            column.setPreferredWidth(width[i] + widthmargin);
        }
    }
}

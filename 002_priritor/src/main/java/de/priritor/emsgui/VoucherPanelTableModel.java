/*
 * Turns the voucher list in the current configuration into a Swing table of five translated text
 * columns: code, type, duration, valid-until date and status. update rebuilds every row from the
 * configuration, and getRowCount, getValueAt and autofit read them, all synchronized on this model
 * so a rebuild cannot swap the rows mid-read. Column names are translated once in the constructor,
 * and start must run before the table asks for rows.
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

public class VoucherPanelTableModel extends AbstractTableModel
{
    
    /**
     * Extra pixels added to each column's widest measured cell in autofit.
     */
    static final int WIDTHMARGIN = 10;
    EMSGUI emsgui;
    /**
     * One list of five display strings per voucher, in column order; it stays null until update
     * first runs, so getRowCount needs start to have been called.
     */
    ArrayList<List<String>> rows;
    
    public VoucherPanelTableModel(EMSGUI emsgui) {
        super();
        
        this.emsgui = emsgui;
        // Field initializers run before this body, so columnClasses already exists and
        // getColumnCount returns 5 here.
        initNames();
        
    }
    
    public void start()
    {
        update();
    }
    
    
    /**
     * Call this when we need to update our internal data because something else in the underlying data may have changed.
     */
    public synchronized void update()
    {
        // A fresh list replaces the old one rather than clearing it, and readers hold the same
        // lock, so none sees a half-built table.
        rows = new ArrayList<List<String>>();
        
        List<VoucherCode> vc =  emsgui.ems.newConfig.get( Config.VM_CODE );
        
        // With no voucher list the table still gets a change event, so it shows empty instead of
        // stale rows.
        if( vc == null ){
            fireTableDataChanged();
            return;
        }
        
        int lines = vc.size();
        for( int i = 0; i < lines; i ++ ){
            List<String> row = new ArrayList<String>(getColumnCount() );
            
            
            
            VoucherCode v = vc.get(i);
            
            // Voucher code
            row.add( v.getCode()  );
            
            // Voucher type
            String type=null;;
            // Only the letters B, E and T have their own keys; any other letter falls back to the
            // UNKNOWN key.
            switch( v.getType()){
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
                    type =  "UNKNOWN";
            }
            // The chosen value is a translation key, and Xlate.get turns it into the displayed
            // text.
            type = Xlate.get( type );
            row.add(type);
            
            // Voucher duration
            int dur = v.getDuration();
            // Zero shows as unknown; up to 86400 seconds shows hours (7200 gives 2.0, 86400 gives
            // 24.0), and anything longer shows days (172800 gives 2.0).
            String duration;
            // <= 86400, report hours
            if( dur == 0 ){
                duration = Xlate.get( "UNKNOWN" );
            }else if( dur <= 86400 ){
                duration = Xlate.get( "VPTM_DURATION_HOURS" , new Float( dur / 3600.0 ) );
            }else{
                duration = Xlate.get( "VPTM_DURATION_DAYS"  ,new Float( dur / 86400.0 ) );
            }
            row.add( duration );
            
            
            // Voucher validity 
            long valid_until = v.getDate();
            String valid;
            // Zero means no date; other values are treated as milliseconds since the epoch by the
            // Date constructor.
            if( valid_until == 0 ){
                valid  = Xlate.get( "UNKNOWN" );
            }else{
                valid = Xlate.get( "VPTM_VALIDUNTIL" , new Date( valid_until  ) );
            }
            row.add( valid );
            
            
            // Voucher status
            String status;
           
            // Status codes 1 to 5 have their own keys, and every other code shows as unknown.
            switch( v.getStatus()){
               
                case 1:
                    status = "VPTM_CTL_VALID";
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
            }
            
            row.add( Xlate.get( status ) );
            
            
            
            
            rows.add( row );
        }
        // Fired after the whole rebuild, so the table queries the new rows once.
        fireTableDataChanged();
               
    }
    
   

    

    /**
     * The length of this array sets the column count used across the model; every column holds
     * String.
     */
    protected Class[] columnClasses = {                    
            String.class, String.class, String.class, String.class, String.class 
           
    };
    

    protected String[] columnNames;
    
    /**
     * The name order must match the order in which update adds values to each row.
     */
    private void initNames(){
            columnNames = new String[ getColumnCount() ];
            columnNames[0] = Xlate.get( "VPTM_COL_CODE" );
            columnNames[1] = Xlate.get( "VPTM_COL_TYPE" );
            columnNames[2] = Xlate.get( "VPTM_COL_DURATION" );
            columnNames[3] = Xlate.get( "VPTM_COL_VALIDUNTIL" );
            columnNames[4] = Xlate.get( "VPTM_COL_STATUS" );
    }

    public int getColumnCount()
    {
        return columnClasses.length;
    }

    
    public synchronized int getRowCount()
    {
        return rows.size();
    }

    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    public Class getColumnClass(int col)
    {
        return columnClasses[col];
    }


    /**
     * An empty table yields "" for any cell, while an out-of-range row or column yields null.
     */
    public synchronized Object getValueAt(int row, int col)
    {
        
        int s = rows.size();
        if( s == 0 )
           return "";
        
        if ( row >= rows.size() )
            return null;
        
        List<String> r = rows.get(row);
        if (r != null) {
            if (col >= r.size())
                return null;
            return r.get(col);
        }
        return null;
    }
    
    
    /**
     * Sets each column's preferred width to its widest rendered cell plus WIDTHMARGIN, measured
     * with the renderer the table uses for that column class; holding the lock keeps the rows
     * fixed while they are measured.
     */
    public synchronized  void autofit(JTable jt) {
        
            int cols = getColumnCount();
            int[] width = new int[cols];
            int num_rows = getRowCount();

            for (int c = 0; c < cols; c++) {
                TableCellRenderer tcr = jt.getDefaultRenderer(getColumnClass(c));
                for (int r = 0; r < num_rows; r++) {
                    Object o = getValueAt(r, c);
                    Component comp = tcr.getTableCellRendererComponent(jt, o, false, false, r, c);
                    Dimension d = comp.getPreferredSize();
                    if (d.width > width[c])
                        width[c] = d.width;
                }
                Thread.yield();
            }
            TableColumn column = null;
            // Columns are taken by position from the table's column model, so widths follow the
            // model's column order.
            for (int i = 0; i < cols; i++) {
                column = jt.getColumnModel().getColumn(i);
                column.setPreferredWidth(width[i] + WIDTHMARGIN);
            }
        }
    
 

}

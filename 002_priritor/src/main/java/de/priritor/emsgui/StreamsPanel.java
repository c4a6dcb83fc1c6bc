/*
 * Shows the stream table in a scroll pane and refreshes it on statistics notifications, merging
 * bursts of them into one refresh. connectionStatisticsUpdated hands the panel to TimeOuterFirer
 * only when no refresh is pending. runq_run with TOF_CSU rebuilds the model from ems.c, sizes the
 * columns to their widest cell, fires a table change and registers again with ems.cs, then clears
 * the pending flag. start triggers the first refresh.
 */
package de.priritor.emsgui;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The stream table.
 */
public class StreamsPanel 
  extends JPanel implements ConnectionStatisticsListener, Runq_Runnable {
  /**
   * Pixels added to each column's widest cell.
   */
  public final int WIDTHMARGIN = 10;
  EMSGUI parent;
  StreamsPanelTableModel sptm;
  JScrollPane jsp;
  JTable jt;

  public StreamsPanel(EMSGUI e) {
    super(new BorderLayout());
    parent = e;
    setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    sptm = new StreamsPanelTableModel(parent);
    jt = new JTable( sptm );
    jt.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    jsp = new JScrollPane( jt );
    jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(jsp); // BorderLayout.CENTER
  }
  
  public void start() {
    connectionStatisticsUpdated(); // force update ASAP
  }
  volatile boolean csu_triggered;
  static public final int TOF_CSU = 1;
  
  public void connectionStatisticsUpdated() {
    boolean start = false;
    // The check-and-set happens under the lock, so concurrent notifications schedule only one
    // refresh.
    synchronized (this) {
      if (!csu_triggered) {
        csu_triggered = true;
        start = true;
      }
    }
    if (start)
      TimeOuterFirer.fire(this, TOF_CSU);
  }
  synchronized void _connectionStatisticsUpdated() {
    sptm.updateFromConnection( parent.ems.c );
    autofit();
    sptm.fireTableDataChanged();
    parent.ems.cs.addConnectionStatisticsListener(this);
    // Cleared last, so notifications that arrive during a refresh do not schedule another.
    csu_triggered = false;
  }

  /**
   * For each column, the default renderer for its class measures every cell, and the widest
   * preferred width plus WIDTHMARGIN becomes the column's preferred width. For example, cells of
   * 40, 85 and 60 give 95; with no rows the width is 10.
   */
  private void autofit() {
    int cols = sptm.getColumnCount();
    int[] width = new int[cols];
    int rows = sptm.getRowCount();
    for (int c = 0; c < cols; c++) {
      // Ask renderer for each cell in a column
      // returns widest preferred size.
      TableCellRenderer tcr =
        jt.getDefaultRenderer( sptm.getColumnClass(c) );
      for (int r = 0; r < rows; r++) {
        Object o = sptm.getValueAt(r, c);
        Component comp = tcr.getTableCellRendererComponent(
                  jt, o, false, false, r, c );
        Dimension d = comp.getPreferredSize();
        if (d.width > width[c])
          width[c] = d.width;
      }
    }
    TableColumn column = null;
    for (int i = 0; i < cols; i++) {
      column = jt.getColumnModel().getColumn(i);
      column.setPreferredWidth(width[i] + WIDTHMARGIN);
    }
  }

  /* Runq_Runnable: ------------------------------------
   */
  int runq_state;
  String runq_name;
  public int getRunqState() { return runq_state; }
  public void setRunqState(int state) { runq_state = state; }
  public void runq_setName(String name) { runq_name = name; }
  public String runq_getName() { return runq_name; }

  public void runq_run(int hint) {
    switch (hint) {
    case TOF_CSU:
      // The name is set before the refresh runs.
      runq_setName("StreamsPanel csu");
      _connectionStatisticsUpdated();
      break;
    } // switch
  }
  
} // class StreamsPanel

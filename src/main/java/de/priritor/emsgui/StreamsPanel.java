/*
 * Shows per-stream data in a scrollable table and resizes its columns to fit their contents on
 * each refresh. Statistics callbacks are coalesced: connectionStatisticsUpdated fires TOF_CSU only
 * when no refresh is pending. The refresh, reached through runq_run, reloads the model from the
 * current connection, refits the columns, notifies the table, re-registers as a listener and
 * clears the pending flag. start triggers the first refresh.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public class StreamsPanel extends JPanel implements ConnectionStatisticsListener, Runq_Runnable {

	/** margin added to each column's width in "autofit" */
	public final int WIDTHMARGIN = 10;

	/**
	 * Hint passed to TimeOuterFirer.fire and matched in runq_run.
	 */
	public static final int TOF_CSU = 1;

	EMSGUI parent;
	StreamsPanelTableModel sptm;
	JScrollPane jsp;
	JTable jt;
	/** RunQ state used by RunQ for bookkeeping */
	int runq_state;
	/** RunQ name used by RunQ for bookkeeping */
	String runq_name;
	/** guard flag against multiple trigger of csu */
	volatile boolean csu_triggered;

	public StreamsPanel(EMSGUI parent) {
		super(new BorderLayout());
		this.parent = parent;
		setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		sptm = new StreamsPanelTableModel(this.parent);
		jt = new JTable(sptm);
		jt.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		jt.setRowHeight( parent.scaler.scale(jt.getRowHeight()));
		jsp = new JScrollPane(jt);
		jsp
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(jsp);
	}

	public void start() {
		connectionStatisticsUpdated();
	}

	/** Called when connection statistics update, for cheaply updating UI.
	 */
	@Override
	public void connectionStatisticsUpdated() {
		// The flag is checked and set under the lock, so concurrent callbacks fire at most once
		// until the refresh clears it. Example: three callbacks arriving before the refresh runs
		// produce a single fire.
		boolean start = false;
		synchronized(this) {
			if (! csu_triggered) {
				start = true;
				csu_triggered = true;
			}
		}
		if (start) {
			TimeOuterFirer.fire(this, TOF_CSU);
		}
	}
	/**
	 * Synchronized like the flag check, so callbacks arriving during a refresh wait. The flag is
	 * cleared last, so the next callback after the refresh schedules a new one.
	 */
	synchronized void _connectionStatisticsUpdated() {
		sptm.updateFromConnection(parent.ems.c);
		autofit();
		sptm.fireTableDataChanged();
		parent.ems.cs.addConnectionStatisticsListener(this);
		csu_triggered = false;
	}

	/**
	 * Adjust column sizes to the preferred sizes of their contents plus a
	 * margin.
	 */
	private void autofit() {
		// find preferred size of all columns based on contents.
		int cols = sptm.getColumnCount();
		// Each column's width is the widest preferred size its default renderer reports over all
		// rows. Example: cell widths 40, 80 and 60 give 80, and the scaled margin is added on top.
		int[] width = new int[cols];
		int rows = sptm.getRowCount();
		for (int c = 0; c < cols; c++) {
			TableCellRenderer tcr = jt.getDefaultRenderer(sptm
					.getColumnClass(c));
			for (int r = 0; r < rows; r++) {
				Object o = sptm.getValueAt(r, c);
				Component comp = tcr.getTableCellRendererComponent(jt, o, false,
						false, r, c);
				Dimension d = comp.getPreferredSize();
				if (d.width > width[c]) {
					width[c] = d.width;
				}
			}
		}
		TableColumn column = null;
		// The margin is scaled like the row height, so padding matches the display scale.
		int widthmargin = parent.scaler.scale(WIDTHMARGIN);
		for (int i = 0; i < cols; i++) {
			column = jt.getColumnModel().getColumn(i);
			column.setPreferredWidth(width[i] + widthmargin);
		}
	}

	public int getRunqState() {
		return runq_state;
	}

	public void setRunqState(int state) {
		runq_state = state;
	}

	@Override
	public void runq_setName(String name) {
		runq_name = name;
	}

	@Override
	public String runq_getName() {
		return runq_name;
	}

	@Override
	public void runq_run(int hint) {
		switch(hint) {
		case TOF_CSU:
			// The job is named before the refresh runs.
			runq_setName("StreamsPanel csu");
			_connectionStatisticsUpdated();
			break;
		}
	}
}

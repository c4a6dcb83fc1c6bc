/*
 * Turns an array of Server records into the rows of a Swing server table and keeps them sorted by
 * one column. update() derives a preference number per server from its measured protocol delays,
 * its server group and its load. It then builds one display row per server and orders the rows
 * through an index array that maps each displayed row back to its server. setSort and the
 * header-click listener change the sort column and direction and rebuild every row. Most methods
 * synchronize on the model, so a rebuild and reads by the table do not interleave.
 */
package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.Server;
import de.priritor.emsc.ServerCriterion;
import de.priritor.emsc.lang.Xlate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Columns are fixed: icon, name, address, country, preference, then HTTPS, HTTP, FTP, UDP, DNS and
 * echo status texts.
 */
public class ServerlistTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Extra pixels added to a measured column width in autofit, after passing through the scaler.
	 */
	static final int WIDTHMARGIN = 10;

	final List<List<Object>> rows;
	int[] index; // maps displayed row index to server indexes
	Server[] servers;
	/**
	 * Localized status texts loaded by initNames and placed in the protocol columns.
	 */
	String yes, no, maybe;
	private final Config config;
	private final Scaler scaler;
	/**
	 * The pay icon marks servers whose group list lacks "free"; sorting recognizes it by identity
	 * against this field.
	 */
	final ImageIcon ii_pay = new ImageIcon(getClass().getResource("paying-customers-only.png"));
	final ImageIcon ii_empty = new ImageIcon(getClass().getResource("empty.png"));
	/**
	 * Default sort is the preference column, descending.
	 */
	int sortCol = 4;
	boolean sortAsc = false;
	
	/**
	 * Field initializers such as columnClasses run before this body, so initNames can size
	 * columnNames from getColumnCount.
	 */
	public ServerlistTableModel(Config config, ImageObserver observer)
	{
		this.config = config;
		this.scaler = new Scaler(config);
		// When the scaler is active, both icons get the images returned by the scaler instead of
		// the loaded ones.
		if (scaler.scale())
		{
			Image i;
			i = ii_pay.getImage();
			i = scaler.getImage(i, observer);
			ii_pay.setImage(i);
			i = ii_empty.getImage();
			i = scaler.getImage(i, observer);
			ii_empty.setImage(i);
		}
		rows = new ArrayList<List<Object>>();
		initNames();
	}
	
	public void start(Server[] servers)
	{
		update(servers);
	}
	
	/**
	 * Replaces the server array that update() reads; this or start must run before update() or
	 * setSort, which use servers directly.
	 */
	public synchronized void update(Server[] servers)
	{
		this.servers = servers;
		update();
	}
	
	/**
	 * Works in three passes: per-protocol maximum delays, a preference value per server, then
	 * display rows that are sorted through index.
	 */
	public synchronized void update()
	{
		rows.clear();
		int[] pref = new int[servers.length];
		// pref_min skips zero preferences, so servers without a usable score do not pull the scale
		// down.
		int pref_min = Integer.MAX_VALUE;
		int pref_max = 0;
		try
		{
			final Set<ServerCriterion> criteria = config.get(Config.SERVER_CRITERION);
			// Maxima start at 1, so the later delay/max divisions never divide by zero.
			long https_max = 1;
			long http_max = 1;
			long ftp_max = 1;
			long udp_max = 1;
			long dns_max = 1;
			long echo_max = 1;
			long cgir_max = 1;
			int i;
			for (i = 0; i < servers.length; i++)
			{
				final Server server = servers[i];
				// A state of 2 marks a protocol as working; only working protocols count toward
				// the maxima and the weight.
				if (server.getInt("state_https") == 2)
				{
					long https_delay = server.getLong("https_delay");
					if (https_max < https_delay)
						https_max = https_delay;
				}
				if (server.getInt("state_http") == 2)
				{
					long http_delay = server.getLong("http_delay");
					if (http_max < http_delay)
						http_max = http_delay;
				}
				if (server.getInt("state_ftp") == 2)
				{
					long ftp_delay = server.getLong("ftp_delay");
					if (ftp_max < ftp_delay)
						ftp_max = ftp_delay;
				}
				if (server.getInt("state_udp") == 2)
				{
					long udp_delay = server.getLong("udp_delay");
					if (udp_max < udp_delay)
						udp_max = udp_delay;
				}
				if (server.getInt("state_cgir") == 2)
				{
					long cgir_delay = server.getLong("cgir_delay");
					if (cgir_max < cgir_delay)
						cgir_max = cgir_delay;
				}
				if (server.getInt("state_dns") == 2)
				{
					long dns_delay = server.getLong("dns_delay");
					if (dns_max < dns_delay)
						dns_max = dns_delay;
				}
				if (server.getInt("state_echo") == 2)
				{
					long echo_delay = server.getLong("echo_delay");
					if (echo_max < echo_delay)
						echo_max = echo_delay;
				}
			}
			// Weight is the best protocol score, each computed as cap × (1 − factor × delay/max).
			// For example, http delay 50 of max 200 gives 0.5 × (1 − 0.7 × 0.25) = 0.41. https
			// delay 50 of max 200 gives 1.0 × 0.85 = 0.85, so the weight is 0.85.
			for (i = 0; i < servers.length; i++)
			{
				final Server server = servers[i];
				double weight = 0.0d;
				if (server.getInt("state_http") == 2)
				{
					double w = 1.0d;
					long http_delay = server.getLong("http_delay");
					// A delay of zero or less leaves w at 1.0, so that protocol scores its full
					// cap.
					if (http_delay > 0)
						w = 1.0d - 0.7d * (double) (http_delay) / (double) http_max;
					weight = Math.max(0.5d * w, weight);
				}
				if (server.getInt("state_https") == 2)
				{
					double w = 1.0d;
					long https_delay = server.getLong("https_delay");
					if (https_delay > 0)
						w = 1.0d - 0.6d * (double) (https_delay) / (double) https_max;
					weight = Math.max(1.0d * w, weight);
				}
				if (server.getInt("state_ftp") == 2)
				{
					double w = 1.0d;
					long ftp_delay = server.getLong("ftp_delay");
					if (ftp_delay > 0)
						w = 1.0d - 0.62d * (double) (ftp_delay) / (double) ftp_max;
					weight = Math.max(0.95d * w, weight);
				}
				if (server.getInt("state_udp") == 2)
				{
					double w = 1.0d;
					long udp_delay = server.getLong("udp_delay");
					if (udp_delay > 0)
						w = 1.0d - 0.9d * (double) (udp_delay) / (double) udp_max;
					weight = Math.max(0.3d * w, weight);
				}
				if (server.getInt("state_echo") == 2)
				{
					double w = 1.0d;
					long echo_delay = server.getLong("echo_delay");
					if (echo_delay > 0)
						w = 1.0d - 0.9d * (double) (echo_delay) / (double) echo_max;
					weight = Math.max(0.25d * w, weight);
				}
				if (server.getInt("state_cgir") == 2)
				{
					double w = 1.0d;
					long cgir_delay = server.getLong("cgir_delay");
					if (cgir_delay > 0)
						w = 1.0d - 1.0d * (double) (cgir_delay) / (double) cgir_max;
					weight = Math.max(0.1d * w, weight);
				}
				if (server.getInt("state_dns") == 2)
				{
					double w = 1.0d;
					long dns_delay = server.getLong("dns_delay");
					if (dns_delay > 0)
						w = 1.0d - 0.9d * (double) (dns_delay) / (double) dns_max;
					weight = Math.max(0.05d * w, weight);
				}
				try
				{
					// The weight enters as an integer out of 1000 along with the server load. A
					// group that is neither String nor String[] leaves pref at 0.
					final Object o = server.getObject("servergroup");
					if (o instanceof String)
						pref[i] = ServerCriterion.applyCriteria(criteria, (String)o, (int)(1000.0d * weight), server.getInt("load"));
					else if (o instanceof String[]) 
						pref[i] = ServerCriterion.applyCriteria(criteria, (String[])o, (int)(1000.0d * weight), server.getInt("load"));
				}
				catch (ClassCastException e)
				{
					Barfers.barf("ServerListTableModel.update", e);
				}
				if (pref[i] != 0)
				{
					if (pref[i] < pref_min)
						pref_min = pref[i];
				}
				if (pref[i] > pref_max)
					pref_max = pref[i];
			}
		}
		catch (final Exception e)
		{
			// Any failure here is only printed; servers not yet reached keep a preference of 0.
			e.printStackTrace();
		}
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);

		// A spread below 100000 is widened downward. For example, max 50000 and min 20000 give min
		// −50000, so 20000 scales to 7.3 and 50000 to 10.0.
		if ((pref_max - pref_min) < 100000)
			pref_min = pref_max - 100000;
		
		List<List<Object>> unsorted = new ArrayList<List<Object>>();
		int i, j;
		for (i = 0; i < servers.length; i++)
		{
			List<Object> row = new ArrayList<Object>();
			ImageIcon servertype = ii_empty;
			// A group given as one string is split on commas before the "free" check.
			Object sg = servers[i].getObject("servergroup");
			if ((sg instanceof String) || (sg instanceof String[]))
			{
				String[] sgs;
				if (sg instanceof String[])
					sgs = (String[])sg;
				else
					sgs = Misc.StringSplit((String)sg, ',');
				boolean free = false;
				for (String g: sgs)
					if ("free".equals(g))
					{
						free = true;
						break;
					}
				if (free == false)
					servertype = ii_pay;
			}
			row.add(servertype); // ImageIcon
			row.add(servers[i].getString("name"));
			// Only the first ';'-separated entry of the address is shown.
			String[] addrs = Misc.StringSplit(servers[i].getString("address"), ';');
			row.add(addrs[0]);
			row.add(servers[i].getString("country"));

			double pref_scaled = 0.0d;
			// Positive preferences map to 1.0–10.0 with one decimal, the highest being 10.0; zero
			// or negative show 0.0.
			if (pref[i] > 0)
				pref_scaled =  (double) (pref[i] - pref_min) / (pref_max - pref_min) * 9.0d + 1.0d;
			row.add(nf.format(pref_scaled));
			
			// State 2 on port 443 shows yes, state 2 on another port shows that port number, state
			// 0 shows the question mark, any other state shows no.
			String https = no;
			if (servers[i].getInt("state_https") == 2)
			{
				https = yes;
				if (servers[i].getInt("https_port") != 443)
					https = "" + servers[i].getInt("https_port");
			}
			else if (servers[i].getInt("state_https") == 0)
				https = maybe;
			row.add(https);
			
			String http = no;
			if (servers[i].getInt("state_http") == 2)
				http = yes;
			else if (servers[i].getInt("state_http") == 0)
				http = maybe;
			// A working cgir probe overrides a no or maybe HTTP result with "cgi".
			if (!((servers[i].getInt("state_http") == 2) )
				&& (servers[i].getInt("state_cgir") == 2))
				http = "cgi";
			row.add(http);
			
			String ftp = no;
			if (servers[i].getInt("state_ftp") == 2)
				ftp = yes;
			else if (servers[i].getInt("state_ftp") == 0)
				ftp = maybe;
			row.add(ftp);
			
			String udp = no;
			// A working UDP probe shows its port number rather than yes.
			if (servers[i].getInt("state_udp") == 2)
				udp = ""+servers[i].getInt("udp_port");
			else if (servers[i].getInt("state_udp") == 0)
				udp = maybe;
			row.add(udp);
			String dns = no;
			if (servers[i].getInt("state_dns") == 2)
				dns = yes;
			else if (servers[i].getInt("state_dns") == 0)
				dns = maybe;
			row.add(dns);
			
			String echo = no;
			if (servers[i].getInt("state_echo") == 2)
				echo = yes;
			else if (servers[i].getInt("state_echo") == 0)
				echo = maybe;
			row.add(echo);
			
			unsorted.add(row);
		}
		
		// index starts as the identity and is reordered in place.
		index = new int[servers.length];
		for (i = 0; i < index.length; i++)
			index[i] = i;
		
		final Class<?> colClass = getColumnClass(sortCol);
		// Compares each position with every later one and swaps when out of order. Descending
		// (sortAsc false) swaps when the earlier value is smaller, so the largest rises to the
		// top.
		for (i = 0; i < index.length - 1; i++)
			for (j = i+1; j < index.length; j++)
			{
				final int idxI = index[i];
				final int idxJ = index[j];
				boolean swap = false;
				
				List<Object> row1 = unsorted.get(idxI);
				List<Object> row2 = unsorted.get(idxJ);
				if (colClass.equals(String.class))
				{
					String str1 = (String)row1.get(sortCol);
					String str2 = (String)row2.get(sortCol);
					// Columns 4 to 9 compare as numbers; text that does not parse, such as yes or
					// no, counts as 0 and so ties.
					if ((sortCol >= 4) && (sortCol <= 9))
					{
						double d1 = 0;
						double d2 = 0;
						try { d1 = Double.parseDouble(str1); } catch (Exception e) {}
						try { d2 = Double.parseDouble(str2); } catch (Exception e) {}
						if (d1 < d2)
							swap = !sortAsc;
						else if (d1 == d2)
						{
							// fallback to preference when all else is equal
							if (pref[idxI] < pref[idxJ])
								swap = true;
						}
						else
							swap = sortAsc;
					}
					else
					{
						int cmp = str1.compareTo(str2);
						if (cmp < 0)
							swap = !sortAsc;
						else if (cmp == 0)
						{
							// fallback to preference when all else is equal
							if (pref[idxI] < pref[idxJ])
								swap = true;
						}
						else
							swap = sortAsc;
					}	
				}
				else if (colClass.equals(ImageIcon.class))
				{
					ImageIcon icon1 = (ImageIcon)row1.get(sortCol);
					ImageIcon icon2 = (ImageIcon)row2.get(sortCol);
					int v1 = 0;
					int v2 = 0;
					// Pay icons rank 1 and empty icons 0, so a descending sort lists pay servers
					// first.
					if (icon1 == ii_pay)
						v1 = 1;
					if (icon2 == ii_pay)
						v2 = 1;
					if (v1 < v2)
						swap = !sortAsc;
					else if (v1 == v2)
					{
						// On a tie the server with the higher preference moves up, whatever the
						// sort direction.
						if (pref[idxI] < pref[idxJ])
							swap = true;
					}
					else
						swap = sortAsc;
				}
				if (swap)
				{
					index[i] = idxJ;
					index[j] = idxI;
				}
			}
		// rows is only refilled after sorting, in displayed order, before listeners are told all
		// data changed.
		rows.clear();
		for (i = 0; i < index.length; i++)
			rows.add(unsorted.get(index[i]));
		fireTableDataChanged();
	}
	
	/**
	 * Its length sets the column count; indexes match the order rows are filled in update().
	 */
	protected Class<?>[] columnClasses = { ImageIcon.class, String.class, String.class, String.class, 
	String.class, String.class, String.class, String.class, String.class, String.class, String.class };
	protected String columnNames[];

	private	void initNames()
	{
		columnNames = new String[getColumnCount()];
		columnNames[0] = "";
		columnNames[1] = Xlate.get("SLTM_COL_NAME");
		columnNames[2] = Xlate.get("SLTM_COL_ADDR");
		columnNames[3] = Xlate.get("SLTM_COL_COUNTRY");
		columnNames[4] = Xlate.get("SLTM_COL_PREF");
		columnNames[5] = Xlate.get("SLTM_COL_HTTPS");
		columnNames[6] = Xlate.get("SLTM_COL_HTTP");
		columnNames[7] = Xlate.get("SLTM_COL_FTP");
		columnNames[8] = Xlate.get("SLTM_COL_UDP");
		columnNames[9] = Xlate.get("SLTM_COL_DNS");
		columnNames[10] = Xlate.get("SLTM_COL_ECHO");
		yes = Xlate.get("yes");
		no = Xlate.get("no");
		maybe = Xlate.get("QUESTION_MARK");
	}
	
	@Override
	public int getColumnCount() {
		return columnClasses.length;
	}

	@Override
	synchronized public int getRowCount() {
		return rows.size();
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
	public synchronized Object getValueAt(int row, int col) 
	{
		synchronized (rows)
		{
			// An empty table answers "" and out-of-range columns answer null.
			int siz = rows.size();
			if (siz == 0)
				return "";
			// out-of-range rows yield null instead of an exception
			if (row >= siz)
				return null;
			List<Object> r = rows.get(row);
			if (r != null)
			{
				if (col >= r.size())
					return null;
				else
					return r.get(col);
			}
			return null;
		}
	}
	
	/**
	 * Sizes columns from the preferred width of each cell as drawn by the table's default renderer
	 * for that column class.
	 */
	public synchronized void autofit(JTable jt)
	{
		int cols = getColumnCount();
		int width[] = new int[cols];
		boolean fixedWidth[] = new boolean[cols];
		int rownum = getRowCount();
		for (int c = 0; c < cols; c++)
		{
			TableCellRenderer tcr = jt.getDefaultRenderer(getColumnClass(c));
			for (int r = 0; r < rownum; r++)
			{
				Object o = getValueAt(r, c);
				Component comp = tcr.getTableCellRendererComponent(jt, o, false, false, r, c);
				Dimension d = comp.getPreferredSize();
				if (d.width > width[c])
					width[c] = d.width;
				else if (o instanceof ImageIcon)
				{
					width[c] = d.width;
					fixedWidth[c] = true;
				}
			}
		}
		// Fixed icon columns get min, preferred and max equal with no margin; others only get a
		// preferred width plus the scaled margin.
		int widthmargin = scaler.scale(WIDTHMARGIN);
		for (int i = 0; i < cols; i++)
		{
			TableColumn column = jt.getColumnModel().getColumn(i);
			if (fixedWidth[i])
			{
				column.setMinWidth(width[i]);
				column.setPreferredWidth(width[i]);
				column.setMaxWidth(width[i]);
			}
			else
				column.setPreferredWidth(width[i] + widthmargin);
		}
	}
	
	/**
	 * Maps a displayed row to its server index: identity before the first update, −1 when there
	 * are no servers.
	 */
	public synchronized int getIndex(int i)
	{
		if (index == null)
			return i;
		if (index.length == 0)
			return -1;
		return index[i];
	}

	/**
	 * Changing the sort rebuilds every row from servers, not just the order.
	 */
	synchronized void setSort(int sortByColumn, boolean sortAscending)
	{
		this.sortCol = sortByColumn;
		this.sortAsc = sortAscending;
		update();
	}
	
	/**
	 * Header click handler that sorts by the clicked column.
	 */
	class ColumnListener extends MouseAdapter
	{
		protected JTable table;
		protected ServerlistTableModel tableModel;
		/**
		 * Kept separately from the model's sortCol; both start unset here (column 0, descending).
		 * Clicking column 0 first therefore toggles to ascending.
		 */
		boolean isSortAsc;
		int sortCol;
		
		public ColumnListener(JTable t, ServerlistTableModel tm)
		{
			table = t;
			tableModel = tm;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			if (columnModelIndex < 0)
				return;
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();
			if (modelIndex < 0)
				return;
			// A repeat click flips the direction; a new column keeps the current direction.
			if (sortCol == modelIndex)
				isSortAsc = !isSortAsc;
			else
				sortCol = modelIndex;
			tableModel.setSort(sortCol, isSortAsc);
			// A further whole-table change event goes straight to the table before the repaint.
			table.tableChanged(new TableModelEvent(tableModel));
			table.repaint();
		}
	}
}

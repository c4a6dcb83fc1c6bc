/*
 * Swing table model that lists the streams of one server connection, one row per stream, with its
 * id, local and remote endpoint, state and sent and received byte counts. updateFromConnection
 * builds a fresh row list from the connection's streams, sorted by stream id, and swaps it into
 * the shared rows list while holding that list's monitor. getRowCount and getValueAt read the same
 * list under the same monitor, so a reader sees either all of the old rows or all of the new ones.
 * Column names and state names are fetched through Xlate once, in the constructor.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamStats;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class StreamsPanelTableModel extends AbstractTableModel
{
  EMSGUI     emsgui;
  /**
   * Each element is an Object[] of 8 cells in the column order of columnClasses; the list object
   * itself is the lock for every access to it.
   */
  final ArrayList<Object[]>  rows;

  /**
   * Indexed by the value a stream's get_state() returns, 0 to 4.
   */
  protected String[]   stateNames;
  protected String[]   columnNames;
  
  public StreamsPanelTableModel(EMSGUI emsgui)
  {
    this.emsgui = emsgui;
    initNames();
    rows = new ArrayList<Object[]>();
  }
  
  public void updateFromConnection(Connection c)
  {
    // build the new rows outside the lock, only swap them in while locked
    if(c==null)
    {
      synchronized(rows)
      {
        if(!rows.isEmpty())
          rows.clear();
      }
      return;
    }
    ArrayList<Object[]>  new_rows = new ArrayList<Object[]>();
    // The cast requires c to be an EMSC_ServerConnection; any other Connection type throws
    // ClassCastException here.
    EMSC_ServerConnection sc = (EMSC_ServerConnection)c;
    Stream[] streams = sc.getStreams();
    // get IDs, empty slots keep 0
    int[] ids = new int[streams.length];
    for(int i=0;i<ids.length;i++)
    {
      Stream s = streams[i];
      if(s!=null) ids[i] = s.getStreamId();
    }
    // sort ids and streams ascending by id
    for(int i=0;i<ids.length-1;i++)
      for(int j=i+1;j<ids.length;j++)
        if(ids[i]>ids[j])
        {
          // Ids and streams are swapped together, so streams[i] stays the stream whose id is
          // ids[i]; e.g. ids {5,0,3} become {0,3,5}, and the null slot with id 0 moves to the
          // front.
          int x = ids[i];
          ids[i] = ids[j];
          ids[j] = x;
          Stream y = streams[i];
          streams[i] = streams[j];
          streams[j] = y;
        }
    // create rows
    for(int j=0;j<ids.length;j++) // iterate streams
    {
      // Slots with id -1 are skipped; null slots keep id 0 and are dropped by the null check
      // below.
      if(ids[j]==-1) continue;
      Object[] row = new Object[this.getColumnCount()];
      // convert stream data to row data
      Stream s = streams[j]; // get stream 
      if(s!=null)
      {
        String rhost = s.get_remotehost();
        int rport = s.get_remoteport();
        
        // A fake stream shows the SOCKS label with port 0; otherwise a null remote host shows the
        // unknown label and an empty one shows the freedom label.
        if(s.isFake())
        {
          rhost = Xlate.get("DUMMY_TARGET_SOCKS");
          rport = 0;
        }
        else
          rhost = (s.get_remotehost()==null)
            ? Xlate.get("DUMMY_TARGET_UNKNOWN")
            : (s.get_remotehost().equals(""))
              ? Xlate.get("DUMMY_TARGET_FREEDOM")
              : s.get_remotehost();
        if(rport == 1112 && "127.0.0.1".equals(rhost))
        {
          rhost = Xlate.get("DUMMY_TARGET_OPENVPN");
          rport = 0;
        }
        
        int stream_id= s.getStreamId();
        String localhost = s.get_localhost();
        int localport    = s.get_localport();
        String state     = stateNames[s.get_state()];
        StreamStats sts  = s.get_stats();
        // Both byte counters stay 0 when the stream has no stats object.
        long sb = 0, rb = 0;
        if(sts!=null) 
        {
          sb = sts.statSentBytes;
          rb = sts.statReceivedBytes;
        }
        // Autoboxing turns ints into Integer and longs into Long, which matches the classes
        // declared in columnClasses for each cell.
        row[0] = stream_id; // int
        row[1] = localhost; // String
        row[2] = localport; // int
        row[3] = rhost; // String
        row[4] = rport; // int
        row[5] = state; // String
        row[6] = sb; // long
        row[7] = rb; // long
        new_rows.add(row);
      }
    }
    // commit
    synchronized(rows)
    {
      rows.clear();
      rows.addAll(new_rows);
    }
  } // updateFromConnection
  
  private void initNames()
  {
    // The array order must match the state numbers, because rows pick their name by get_state() as
    // the index.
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

  // ---------------- TableModel methods
  protected Class[] columnClasses = 
  {
      Integer.class, // Stream ID
      String.class,  // Local Address

      Integer.class, // Local Port
      String.class,  // Remote Address

      Integer.class, // Remote port
      String.class,  // Stream state
      
      Long.class, // Sent bytes
      Long.class // Received bytes
  };

  @Override
  public int     getColumnCount()              { return 8; }
  @Override
  public int     getRowCount            ()     
  { 
    int size = 0;
    synchronized(rows)
    {
      size = rows.size(); 
    }
    return size;
  }
  @Override
  public String  getColumnName    (int col)    { return columnNames[col]; }
  @Override
  public Class   getColumnClass   (int col)    { return columnClasses[col]; }
  
  @Override
  public Object  getValueAt   (int row,int col)   // a value
  {
    // An out-of-range column or a row beyond the current list returns null instead of throwing;
    // the row bound is checked under the lock because updateFromConnection may replace the rows
    // between calls.
    if(col >= this.getColumnCount()) return null;
    synchronized(rows)
    {
      if(row >= rows.size()) return null;
      Object[] r = rows.get(row);
      return r[col];
    }
  }
}

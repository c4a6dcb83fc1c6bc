package de.priritor.ems;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.HashSet;
import java.util.Set;

public class ConnectionStatistics implements Runq_Runnable {
  protected String runq_name = "ConnectionStatistics";

  // open streams and rates
  protected int openStreams;
  protected long sentBytes;
  protected long receivedBytes;
  protected int sendRate;
  protected int receiveRate;

  protected long lastReset;
  /**
   * Bytes since lastReset, zeroed by updateRates, whereas sentBytes and receivedBytes keep running
   * totals.
   */
  protected long lastSentBytes = 0L;
  protected long lastReceivedBytes = 0L;

  protected final Set<ConnectionStatisticsListener> csl;
  private ConnectionStatisticsListener [] todo;

  /**
   * Once set, no method clears it, so registration and notification stay disabled for good.
   */
  private boolean stopped;

  public ConnectionStatistics() {
    lastReset = System.currentTimeMillis();
    csl = new HashSet<>();
  }

  public synchronized void stop() {
    if(stopped)
      return;

    stopped = true;
    csl.clear();
    todo = null;
  }

  public synchronized void addConnectionStatisticsListener(ConnectionStatisticsListener csl) {
    if(stopped)
      return;

    try {
      this.csl.add(csl);
    } catch(NullPointerException e) {
    }
  }

  public synchronized void removeConnectionStatisticsListener(ConnectionStatisticsListener csl) {
    if(stopped)
      return;

    try {
      this.csl.remove(csl);
    } catch(NullPointerException e) {
    }
  }

  public synchronized int getOpenStreams() {
    return openStreams;
  }

  public synchronized void setOpenStreams(int streams) {
    openStreams = streams;
  }

  public synchronized int getSendRate() {
    return sendRate;
  }

  public synchronized int getReceiveRate() {
    return receiveRate;
  }

  public synchronized void setSendRate(int rate) {
    sendRate = 0; // computed in updateRates()
  }

  public synchronized void setReceiveRate(int rate) {
    receiveRate = 0; // computed in updateRates()
  }

  public synchronized long getSentBytes() {
    return sentBytes;
  }

  public synchronized long getReceivedBytes() {
    return receivedBytes;
  }

  public synchronized void sentBytes(int bytes) {
    // Zero or negative counts are ignored, so these calls can only make the counters grow.
    if(bytes <= 0)
      return;

    sentBytes += bytes;
    lastSentBytes += bytes;
  }

  public synchronized void receivedBytes(int bytes) {
    if(bytes <= 0)
      return;

    receivedBytes += bytes;
    lastReceivedBytes += bytes;
  }

  public synchronized void updateRates() {
    long now = System.currentTimeMillis();
    long elapsed = (now - lastReset);
    // Two updates within the same millisecond would divide by zero without this floor.
    if(elapsed <= 0)
      elapsed = 1;

    // Multiplying by 1000 before dividing keeps precision: 5000 bytes over 2000 ms gives 5000000 /
    // 2000 = 2500 bytes per second.
    sendRate = (int) ((lastSentBytes * 1000) / elapsed);
    receiveRate = (int) ((lastReceivedBytes * 1000) / elapsed);
    lastReset = now;
    lastSentBytes = 0L;
    lastReceivedBytes = 0L;
    tellListeners();
  }

  boolean tellListenersIsRunning;
  public synchronized void tellListeners() {
    if(stopped)
      return;
      
    if(tellListenersIsRunning)
      return;
      
    tellListenersIsRunning = true;

    try {
      int siz = csl.size();
      if(siz == 0) {
        // nothing gets fired, so nothing would clear the flag later
        tellListenersIsRunning = false;
        return;
      }

      todo = new ConnectionStatisticsListener[siz];
      csl.toArray(todo);
      csl.clear();
    } catch(NullPointerException e) { }
    TimeOuterFirer.fire(this, 0);
  }

  void _tellListeners() {
    // we don't synchronize the connectionStatisticsUpdated() calls
    ConnectionStatisticsListener [] l_todo;

    synchronized(this) {
      l_todo = todo;
      todo = null;
      tellListenersIsRunning = false;
    }

    int i = 0;
    try {
      for( ; i < l_todo.length; i++) {
        l_todo[i].connectionStatisticsUpdated();
      }
    } catch(NullPointerException e) {
      System.out.println("ConnectionStatistics: todo is null");
    }
  }

  // Runq_Runnable

  public void runq_run(final int hint) {
    _tellListeners();
  }

  public void runq_setName(String name) {
    runq_name = name;
  }

  public String runq_getName() {
    return runq_name;
  }
}

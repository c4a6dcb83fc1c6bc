/*
 * Keeps running byte counters for a connection and turns the bytes counted since the last update
 * into per-second send and receive rates. Traffic code reports bytes through sentBytes and
 * receivedBytes. A periodic caller invokes updateRates, which computes the rates, starts a new
 * interval and then notifies listeners. Counters and rates are guarded by the object's own
 * monitor, and the listener list by its own lock. After stop, listener changes and rate updates
 * are ignored.
 */
package de.priritor.ems;

import de.priritor.TimeOuterFirer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionStatistics {
	protected int openStreams;
	protected long sentBytes;
	protected long receivedBytes;
	protected long lastSentBytes = 0, lastReceivedBytes = 0;
	protected int sendRate, receiveRate;
	protected long lastReset;
	/**
	 * Listeners are held only through weak references, so registering here does not keep a
	 * listener alive; entries whose referent was collected are pruned during add and notification.
	 */
	protected final ArrayList<WeakReference<ConnectionStatisticsListener>> listeners = new ArrayList<WeakReference<ConnectionStatisticsListener>>();
	protected boolean stopped;

	public ConnectionStatistics() {
		lastReset = System.currentTimeMillis();
	};

	/**
	 * Calling stop more than once is harmless: the first call sets the flag and clears all
	 * listeners, and later calls return at once.
	 */
	public void stop() {
		synchronized (this) {
			if (stopped)
				return;
			stopped = true;
		}
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * A listener already present, compared by identity, is not added twice; cleared references met
	 * during the scan are removed on the way.
	 */
	public void addConnectionStatisticsListener(ConnectionStatisticsListener csl) {
		synchronized (this) {
			if (stopped)
				return;
		}
		synchronized (listeners) {
			for (Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator(); i.hasNext();) {
				WeakReference<ConnectionStatisticsListener> r = i.next();
				ConnectionStatisticsListener l = r.get();
				if (l == null) {
					i.remove();
				} else if (l == csl) {
					return;
				}
			}
			listeners.add(new WeakReference<ConnectionStatisticsListener>(csl));
		}
	}

	/**
	 * Removes every entry whose referent is the given listener; entries already cleared are left
	 * for the next add or notification to prune.
	 */
	public void removeConnectionStatisticsListener(ConnectionStatisticsListener csl) {
		synchronized (this) {
			if (stopped)
				return;
		}
		synchronized (listeners) {
			for (Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator(); i.hasNext();) {
				WeakReference<ConnectionStatisticsListener> r = i.next();
				ConnectionStatisticsListener l = r.get();
				if (l == csl) {
					i.remove();
				}
			}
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
		sendRate = 0;
	}

	public synchronized void setReceiveRate(int rate) {
		receiveRate = 0;
	}

	public synchronized long getSentBytes() {
		return sentBytes;
	}

	public synchronized long getReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * Zero or negative counts are ignored; a positive count grows both the lifetime total and the
	 * per-interval counter that updateRates consumes.
	 */
	public synchronized void sentBytes(int bytes) {
		if (bytes <= 0)
			return;
		sentBytes += bytes;
		lastSentBytes += bytes;
	}

	public synchronized void receivedBytes(int bytes) {
		if (bytes <= 0)
			return;
		receivedBytes += bytes;
		lastReceivedBytes += bytes;
	}

	/**
	 * Rates are interval bytes times 1000 divided by elapsed milliseconds, e.g. 5000 bytes over
	 * 2000 ms gives 2500 bytes per second.
	 */
	public void updateRates() {
		synchronized (this) {
			if (stopped)
				return;
			long now = System.currentTimeMillis();
			long elapsed = now - lastReset;
			// Clamped to one millisecond so two updates within the same millisecond, or a clock
			// stepping back, cannot divide by zero.
			if (elapsed <= 0)
				elapsed = 1;
			sendRate = (int) (lastSentBytes * 1000 / elapsed);
			receiveRate = (int) (lastReceivedBytes * 1000 / elapsed);
			// Starting the next interval here means each byte counts toward exactly one rate
			// computation.
			lastReset = now;
			lastSentBytes = 0;
			lastReceivedBytes = 0;
		}
		// Called after leaving the monitor, so listeners run without this object locked.
		tellListeners();
	}
	
	protected void tellListeners() {
		// The notification runs as a Runnable handed to TimeOuterFirer.fire rather than directly
		// on the updating thread.
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				ArrayList<ConnectionStatisticsListener> list;
				synchronized (listeners) {
					// A snapshot is copied under the lock so the callbacks below can add or remove
					// listeners without changing the list being iterated.
					list = new ArrayList<ConnectionStatisticsListener>(listeners.size());
					for (Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator(); i.hasNext();) {
						WeakReference<ConnectionStatisticsListener> r = i.next();
						ConnectionStatisticsListener l = r.get();
						if (l == null) {
							i.remove();
						} else {
							list.add(l);
						}
					}
				}
				for (ConnectionStatisticsListener l : list) {
					l.connectionStatisticsUpdated();
				}
			}
		});
	}
}

package de.priritor.ems;

/**
 * Traffic counters of one stream, and its bandwidth-hog index: the smoothed rate at which the
 * stream sends, in kbit/s. The connection's send queue serves streams with a lower index first,
 * and treats data of streams below 100 as urgent.
 */
public class StreamStats {

	/** Payload bytes read from the endsystem and sent into the tunnel. */
	public volatile long statSentBytes;
	/** Payload bytes received from the tunnel. */
	public volatile long statReceivedBytes;

	private long hogLastBytes;
	private long hogLastRun;
	private volatile int hogIndex;

	public synchronized void countSentFrame(Frame f) {
		statSentBytes += f.getDataLength();
	}

	public synchronized void countReceivedFrame(Frame f) {
		statReceivedBytes += f.getDataLength();
	}

	public int hogIndex() {
		return hogIndex;
	}

	/**
	 * Recomputes the hog index from the bytes sent since the last call: the new rate (kbit/s) is
	 * averaged with the old index, so a stream that falls silent halves its index on every call.
	 */
	public synchronized void hogPeriodic(long now) {
		if (hogLastRun == 0 || now <= hogLastRun) {
			if (hogLastRun == 0) {
				hogLastRun = now;
				hogLastBytes = statSentBytes;
			}
			return;
		}
		long bytes = statSentBytes - hogLastBytes;
		long kbits = bytes * 8 / (now - hogLastRun);	// bits per ms = kbit/s
		long hog = (hogIndex + kbits) / 2;
		hogIndex = (int) Math.min(hog, Integer.MAX_VALUE);
		hogLastRun = now;
		hogLastBytes = statSentBytes;
	}
}

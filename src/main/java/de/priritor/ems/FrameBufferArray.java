package de.priritor.ems;

import de.priritor.Log;

/**
 * Window of sequence-numbered frames of one stream, kept in a ring indexed by sequence number.
 * <p>
 * As send window: {@link #enqueue(Frame, boolean)} numbers each new frame (sequence number 0)
 * with the next number, starting at 1; {@link #dequeue()} hands the frames out in order and keeps
 * them until {@link #ack(int)} acknowledges them; {@link #pushback(Frame)} and
 * {@link #resetDequeue()} step back for sending again, {@link #fetch(int)} finds one for a
 * retransmit request.
 * <p>
 * As receive window: numbered frames are put at their place, in any order and at most
 * {@link #size()} window frames ahead; {@link #dequeue_first()} takes them out in order and
 * returns null while the next one is missing.
 * <p>
 * All frames with a sequence number up to {@link #getAcked()} have left the buffer.
 */
public class FrameBufferArray implements FrameBuffer {

	/** Longest time in ms that enqueue waits for room before it exceeds the window. */
	static final long MAX_WAIT = 5000;

	private Frame[] ring;
	private int limit;				// window size in frames
	private int count;				// frames held
	private int acked;				// every frame up to here has left the buffer
	private int dequeued;			// last sequence number handed out by dequeue
	private int last;				// highest sequence number held or assigned
	private volatile boolean stopped;

	public FrameBufferArray(int size) {
		limit = Math.max(size, 1);
		ring = new Frame[limit];
	}

	private int index(int seqno) {
		return seqno % ring.length;
	}

	/** Rebuilds the ring with length len; every held frame keeps its sequence number. */
	private void rebuild(int len) {
		Frame[] old = ring;
		ring = new Frame[len];
		for (int i = 0; i < old.length; i++) {
			Frame f = old[i];
			if (f != null)
				ring[index(f.getSeqNo())] = f;
		}
	}

	public synchronized void resize(int size) {
		int old = limit;
		limit = Math.max(size, 1);
		// the ring never gets shorter than the span of the frames it holds
		int len = Math.max(limit, last - acked);
		if (len != ring.length)
			rebuild(len);
		if (limit > old)
			notifyAll();
	}

	/** Sequence number at the start of the window: the first frame not yet acknowledged or taken out. */
	public synchronized int firstSeq() {
		return acked + 1;
	}

	/** Drops all frames; from now on nothing can be enqueued or dequeued. Wakes a waiting enqueue. */
	public synchronized void stop() {
		stopped = true;
		for (int i = 0; i < ring.length; i++)
			ring[i] = null;
		count = 0;
		notifyAll();
	}

	public boolean stopped() {
		return stopped;
	}

	/** Number of frames held. */
	public synchronized int size() {
		return count;
	}

	public synchronized int getDequeued() {
		return dequeued;
	}

	public synchronized int getAcked() {
		return acked;
	}

	public boolean enqueue(Frame f) {
		return enqueue(f, false);
	}

	/**
	 * Puts f into the window.
	 * <p>
	 * A frame without sequence number (0) gets the next one. When the window is full, the call
	 * waits for an acknowledgement to make room, at most {@link #MAX_WAIT} ms, and then takes the
	 * frame beyond the window; with overwrite it does not wait.
	 * <p>
	 * A numbered frame goes to its place if that lies inside the window; a frame already held
	 * under that number is replaced only with overwrite.
	 *
	 * @return false if the buffer is stopped, or the numbered frame was not taken
	 */
	public synchronized boolean enqueue(Frame f, boolean overwrite) {
		if (stopped)
			return false;
		int seqno = f.getSeqNo();
		if (seqno == 0) {
			if (!overwrite && last - acked >= limit) {
				long until = System.currentTimeMillis() + MAX_WAIT;
				long now;
				while (!stopped && last - acked >= limit && (now = System.currentTimeMillis()) < until) {
					try {
						wait(until - now);
					} catch (InterruptedException e) {
						break;
					}
				}
				if (stopped)
					return false;
			}
			seqno = last + 1;
			if (seqno - acked > ring.length)
				rebuild(seqno - acked);
			f.setSeqNo(seqno);
			ring[index(seqno)] = f;
			last = seqno;
			count++;
			return true;
		}
		if (seqno <= acked || seqno - acked > limit)
			return false;
		int i = index(seqno);
		if (ring[i] != null) {
			if (!overwrite)
				return false;
		} else {
			count++;
		}
		ring[i] = f;
		if (seqno > last)
			last = seqno;
		return true;
	}

	public boolean ack(int seqno) {
		return ack(seqno, false);
	}

	/**
	 * Acknowledges all frames up to and including seqno: they leave the buffer, and dequeue goes
	 * on after them.
	 *
	 * @return true if frames left the buffer
	 */
	public synchronized boolean ack(int seqno, boolean debug) {
		if (stopped)
			return false;
		if (seqno <= acked) {
			if (debug)
				Log.getLog().debug("FrameBufferArray: ACK " + seqno + " already acknowledged, first=" + (acked + 1));
			return false;
		}
		if (seqno > last) {
			if (debug)
				Log.getLog().debug("FrameBufferArray: ACK " + seqno + " beyond last frame " + last);
			seqno = last;
			if (seqno <= acked)
				return false;
		}
		for (int s = acked + 1; s <= seqno; s++) {
			int i = index(s);
			if (ring[i] != null) {
				ring[i] = null;
				count--;
			}
		}
		acked = seqno;
		if (dequeued < acked)
			dequeued = acked;
		notifyAll();
		return true;
	}

	/** Next frame after the last one dequeued, in sequence order; it stays in the buffer. Null if none. */
	public synchronized Frame dequeue() {
		if (stopped)
			return null;
		if (dequeued < acked)
			dequeued = acked;
		if (dequeued >= last)
			return null;
		Frame f = ring[index(dequeued + 1)];
		if (f != null)
			dequeued++;
		return f;
	}

	/** True if {@link #dequeue()} or {@link #dequeue_first()} would return a frame now. */
	public synchronized boolean wouldDequeue() {
		if (stopped)
			return false;
		int next = Math.max(dequeued, acked) + 1;
		return next <= last && ring[index(next)] != null;
	}

	/** Next dequeue starts again with the first frame not yet acknowledged. */
	public synchronized void resetDequeue() {
		dequeued = acked;
	}

	/**
	 * Takes the first frame of the window out of the buffer, if it is there: the frame right
	 * after the last one acknowledged or taken out. Null while that frame is missing.
	 */
	public synchronized Frame dequeue_first() {
		if (stopped)
			return null;
		int seqno = acked + 1;
		if (seqno > last)
			return null;
		int i = index(seqno);
		Frame f = ring[i];
		if (f == null)
			return null;
		ring[i] = null;
		count--;
		acked = seqno;
		if (dequeued < acked)
			dequeued = acked;
		notifyAll();
		return f;
	}

	/** Gives back a dequeued frame: the next dequeue returns it again. */
	public synchronized void pushback(Frame f) {
		int seqno = f.getSeqNo();
		if (seqno > acked && seqno <= dequeued)
			dequeued = seqno - 1;
	}

	/** The held frame with this sequence number, or null; it stays in the buffer. */
	public synchronized Frame fetch(int seqno) {
		if (stopped || seqno <= acked || seqno > last)
			return null;
		return ring[index(seqno)];
	}
}

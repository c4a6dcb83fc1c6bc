package de.priritor.ems;

import de.priritor.Runq;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameQueue implements Runq_Runnable {

    final Runq runq;

    static final boolean HOG = false;

    final static int HINT_BACKLOG_QUEUE_AVAILABLE = -2090575955;

    static final int MIN_EXPIRY_PERIOD = 5000;
    static final int MAX_ENQUEUE_WAITING = 200;

    final static int maxsize = 100;

    static final long MAX_WAIT = 20000L;


    final ArrayList<Frame> v;
    volatile int maximum_size;
    volatile boolean stop_queue;
    boolean fairqueue;
    volatile long lastExpiry;

    final Object handle = new Object();

    public boolean DEBUG;

    public FrameQueue() {
	this(maxsize);
    }

    public FrameQueue(int maxsize) {
	stop_queue = false;
	fairqueue = false;
	v = new ArrayList<Frame>(maxsize + 10);
	runq = new Runq();
	this.maximum_size = maxsize;
    }

    public void stop() {
	// stop can be called only once
	synchronized (v) {
	    if (stop_queue)
		return;
	    stop_queue = true;
	    for (int i = v.size() - 1; i >= 0; i--)
		try {
		    Frame f = v.get(i);
		    if (f != null) {
			v.set(i, null);
		    }
		} catch (ArrayIndexOutOfBoundsException e) {
		    // concurrency...
		}
	    v.clear();
	}
	runq.clear();
	synchronized (handle) {
	    handle.notifyAll();
	}
    }

    /** Returns the registered maximum size minus the actual size of the queue.
     * In case the queue is larger than the registered maximum, zero is returned. */
    public int headroom() {
	synchronized (v) {
	    if (stop_queue)
		return 0;
	    int size = maximum_size - v.size();
	    if (size < 0)
		size = 0;
	    return size;
	}
    }

    /** Returns the queue level in perMille (thousands) rounded down */
    public int getQueueLevel() {
	int size;
	synchronized (v) {
	    if (stop_queue)
		return 0;
	    size = v.size();
	}
	// A maximum_size of zero throws ArithmeticException here. Example: 25 of 100 gives 250.
	return (1000 * size / maximum_size);
    }

    /** Turns on per-stream fair queueing. */
    public void fairqueue(boolean yesno) {
	fairqueue = yesno;
    }

    /** returns the number of queued frames which may be zero */
    public int size() {
	synchronized (v) {
	    if (stop_queue)
		return 0;
	    return v.size();
	}
    }
	
    /** A smaller size only lowers the maximum by one, and only while the
     * queue is more than two frames below the current maximum. */
    public void setSize(int size) {
	// Shrinking is one step per call, so repeated calls walk the maximum down gradually; growing
	// applies at once and wakes blocked senders.
	boolean nowLarger;
	synchronized (v) {
	    int oldMaxSize = maximum_size;
	    if ((size < maximum_size) && (v.size() < (maximum_size - 2)))
		maximum_size--;
	    else if (size >= maximum_size)
		maximum_size = size;
	    nowLarger = oldMaxSize < maximum_size;
	}
	if (nowLarger)
	    // wake up waiting congestion handling
	    synchronized (handle) {
		handle.notifyAll();
	    }
    }

    public int getSize() {
	return maximum_size;
    }

    public boolean nextFrameIsNotBig() {
	synchronized (v) {
	    if (stop_queue || v.isEmpty())
		return false;
	    Frame f = v.get(0);
	    if (f == null)
		return false;
	    if (f.getDataLength() < 64)
		return true;
	    return false;
	}
    }

    public boolean containsMinDelayData() {
	synchronized (v) {
	    if (stop_queue || v.isEmpty())
		return false;
	    Frame f = v.get(0);
	    if (f == null)
		return false;
	    int type = f.getType();
	    if ((type == Frame.FRAME_KEEPALIVE) ||
		    (type == Frame.FRAME_USERPASS) ||
		    (type == Frame.FRAME_PING) ||
		    (type == Frame.FRAME_PONG))
		return true;
	    return false;
	}
    }

    public boolean urgentData() {
	synchronized (v) {
	    if (stop_queue || v.size() <= 0)
		return false;
	    Frame f = v.get(0);
	    if (f == null)
		return false;
	    int type = f.getType();
	    if ((type != Frame.FRAME_STREAM_DATA)
		    && (type != Frame.FRAME_URGENT_DATA))
		return true;
	    // these types are only urgent while their hog index is low
	    if (f.getHogIndex() < 100)
		return true;
	    return false;
	}
    }

    public boolean enqueue(Frame frame) {
	return (enqueue(frame, null));
    }

    public boolean enqueue(Frame frame, Thread t) {
	return (enqueue(frame, t, 0));
    }

    public boolean enqueue(Frame frame, int hogIndex) {
	return (enqueue(frame, null, hogIndex));
    }

    public boolean enqueue(Frame frame, Thread t, int hogIndex) {
	return (enqueue(frame, t, hogIndex, false));
    }

    /**
     * Routes by frame type. ACK (3), RETRANSMIT (29) and KEEPALIVE (0) get deduplicating inserts;
     * types 8, 16, 17, 7 and 12 go to the head; types 2, 6, 10 and 24 are flow-controlled and may
     * block up to MAX_WAIT; all other types are appended. Returns false once the queue is stopped
     * or the frame was not queued.
     */
    public boolean enqueue(Frame frame, Thread t, int hogIndex, boolean dontblock) {
	if (stop_queue)
	    return (false);

	int type = frame.getType();

	// ACK handling
	if (type == Frame.FRAME_STREAM_ACK) {
	    return (enqueue_ack(frame));
	}
	// replace older retransmit frames of the same stream
	else if (type == Frame.FRAME_STREAM_RETRANSMIT) {
	    return (enqueue_retransmit(frame));
	}
	// KEEPALIVE
	else if (type == Frame.FRAME_KEEPALIVE) {
	    return (enqueue_keepalive(frame));
	} else if ((type == Frame.FRAME_BIND_LISTENING) ||
		(type == Frame.FRAME_PING) ||
		(type == Frame.FRAME_PONG) ||
		(type == Frame.FRAME_USERPASS) ||
		(type == Frame.FRAME_CHALLENGE)) {
	    synchronized (v) {
		if (stop_queue)
		    return (false);
		v.add(0, frame); // asap
		return (true);
	    }
	} else if ((type == Frame.FRAME_STREAM_DATA) ||
		(type == Frame.FRAME_URGENT_DATA) ||
		(type == Frame.FRAME_UDP) ||
		(type == Frame.FRAME_OPENVPN)) {

	    // Expired frames are only purged when the queue is full, and expireQueue itself runs at
	    // most once per MIN_EXPIRY_PERIOD.
	    if (size() >= maximum_size)
		expireQueue();

	    if (dontblock)
		if (size() >= maximum_size)
		    return (false);

	    // wait for congestion handling
	    if (maximum_size > 0) {
		boolean failure = false;

		if ((size() >= maximum_size) && (!stop_queue)) {

		    // wake up congestion handling
		    if (t != null)
			t.interrupt();

		    synchronized (handle) {

			// Size and stop flag are checked again under the handle lock, so a notify sent between
			// the first check and wait() is not missed.
			if ((size() >= maximum_size) && (!stop_queue)) {
			    try {
				handle.wait(MAX_WAIT);
			    } catch (InterruptedException e) {
				// An interrupt while waiting drops the frame; a timeout without interrupt still
				// enqueues it, even if the queue is over maximum_size.
				failure = true;
			    }
			}
		    }
		}
		if (failure)
		    return (false);
	    }
		
	    synchronized (v) {
		if (stop_queue)
		    return (false);
		if (fairqueue) {
		    int sid = frame.getStreamId();
		    int seq = frame.getSeqNo();
		    int i;
		    // A negative hogIndex means the frame goes to the head and its hog index is left
		    // unchanged.
		    if (hogIndex >= 0) {
			// hogIndex must be set before add to queue
			frame.setHogIndex(hogIndex);
			// Scanning backwards finds the last frame of the same stream with a lower seqno; the
			// new frame must not overtake it, which keeps per-stream order.
			for (i = v.size() - 1; i >= 0; i--) {
			    Frame x = v.get(i);
			    if (x == null)
				continue;
			    if ((x.getStreamId() == sid)
				    && (x.getSeqNo() < seq))
				break;
			}
			i++;
			// From there, skip frames whose hog index is not larger, so among other streams the
			// new frame sits before the first one hogging more. Example: hog indices [0,5,9] and
			// hogIndex 5 insert at index 2.
			for (; i < v.size(); i++) {
			    Frame x = v.get(i);
			    if (x == null)
				continue;
			    if (x.getHogIndex() > hogIndex)
				break;
			}
		    } else {
			i = 0;
		    }
		    if (i == v.size())
			v.add(frame); // append at index >= v.size()
		    else
			v.add(i, frame);

		} else {
		    if (hogIndex >= 0)
			v.add(frame); // append at index >= v.size()
		    else
			v.add(0, frame); // asap
		}
				
		return (true);
	    }
	} else {
	    synchronized (v) {
		if (stop_queue)
		    return (false);
		v.add(frame); // append
		return (true);
	    }
	}
    }

    private boolean enqueue_ack(Frame frame) {
	int stream_id, seqno;
	int i, min;

	stream_id = frame.getStreamId();
	seqno = frame.getSeqNo();
		
	synchronized (v) {
	    if (stop_queue)
		return (false);

	    /** ACK controls of the same stream stay in front of the new ACK.
	     * Already queued ACKs of the same stream with an equal or lower
	     * seqno are removed.
	     */
	    for (i = 0, min = 0; i < v.size(); ) { 
		Frame f = v.get(i);
		if (f == null) {
		    v.remove(i);
		    continue;
		}
		int t = f.getType();

		// let all ACK controls with same stream id through:
		if (t == 8)
		    if (f.getStreamId() == stream_id) {
			i++;
			min = i;
			continue;
		    }

		// an already queued ACK for same stream with equal or lower
		// seqno exists? If so remove it:
		if (t == 3)
		    if (f.getStreamId() == stream_id)
			if (f.getSeqNo() <= seqno) {
			    // remove older ACK
			    v.remove(i);
			    continue;
			}

		i++;
	    }
	    boolean rc = true;
	    v.add(min, frame); // append after control frames
	    return (rc);
	}
    }

    private boolean enqueue_retransmit(Frame frame) {
	int stream_id, seqno;
	int i, min;

	stream_id = frame.getStreamId();
	seqno = frame.getSeqNo();
		
	synchronized (v) {
	    if (stop_queue)
		return (false);

	    /** Already queued RETRANSMITs of the same stream with an equal or
	     * lower seqno are removed. If more than 50 RETRANSMITs are
	     * encountered, the new one is discarded.
	     */
	    int cnt = 0;
	    // min stays 0 here, so the new RETRANSMIT always goes to the head. Reaching 51 queued
	    // RETRANSMITs rejects it before any further removal.
	    for (i = 0, min = 0; i < v.size(); ) {
		Frame f = v.get(i);
		if (f == null) {
		    v.remove(i);
		    continue;
		}
		int t = f.getType();
		if (t == 29) {
		    if (++cnt > 50)
			return (false);
		    // a RETRANSMIT with equal or smaller seq exists?
		    if ((f.getStreamId() == stream_id) && (f.getSeqNo() <= seqno))
			// remove older RETRANSMIT
			v.remove(i);
		    else
			i++;
		} else {
		    i++;
		}
	    }
	    boolean rc = true;
	    v.add(min, frame); // RETRANSMIT asap
	    return (rc);
	}
    }

    private boolean enqueue_keepalive(Frame frame) {
	int i;

	synchronized (v) {
	    if (stop_queue)
		return (false);
	    // At most one KEEPALIVE is ever queued: all older ones are removed before the new one is
	    // put at the head.
	    for (i = 0; i < v.size(); ) {
		Frame f = v.get(i);
		if (f == null) {
		    v.remove(i);
		    continue;
		}
		int t = f.getType();
		if (t == 0)
		    v.remove(i);
		else
		    i++;
	    }
	    boolean rc = true;
	    v.add(0, frame); // KEEPALIVE asap
	    return (rc);
	}
    }

    public Frame dequeue() {
	Frame f = null;
	int vs;
	synchronized (v) {
	    if (stop_queue)
		return (null);
	    // Frames with a nonzero expiry at or before now are silently dropped until a live frame is
	    // found or the queue is empty; null is returned in either empty case.
	    while ((f == null) && (v.size() > 0)) {
		f = v.remove(0);
		// discard if expired
		long ex = f.getExpiry();
		if (ex != 0) {
		    if (ex <= System.currentTimeMillis())
			f = null; // expired, discard
		}
	    }
	    vs = v.size();
	}
	// The backlog is fired outside the v lock, since it runs asynchronously via TimeOuterFirer.
	runBacklog();
	// wake up threads waiting for space
	// v.size() cannot be accessed here without a hazard!
	synchronized (handle) {
	    // Below half full, every waiting sender is woken; otherwise only one, to avoid a
	    // thundering herd while space is scarce.
	    if (vs < (maximum_size / 2))
		handle.notifyAll();
	    else
		handle.notify(); 
	}
	return (f);
    }

    public boolean pushback(Frame frame) {
	// A pushed-back frame is put at the head with hog index 0, so in fair queueing it counts as
	// least hogging.
	frame.setHogIndex(0);

	synchronized (v) {
	    if (stop_queue)
		return (false);
	    v.add(0, frame); // asap
	    return (true);
	}
    }

    public void removeFrameType(int type) {
	synchronized (v) {
	    Iterator<Frame> i = v.iterator();
	    while (i.hasNext()) {
		Frame f = i.next();
		if (f.getType() == type) {
		    i.remove();
		    // Frames are recycled by the GC.
		}
	    }
	}
    }

    public String dump() {
	String result = "frame queue dump:\n";
	synchronized (v) {
	    for (int i = 0; i < v.size(); i++) {
		Frame f = v.get(i);
		if (f != null)
		    result += "  " + f.dump() + "\n";
	    }
	}
	return (result);
    }


    /** queue the runnable to be run when space is available */
    public void backlog(Runq_Runnable r) {
	if (stop_queue) return;
	runq.addOnce(r);
    }

    /** removes the runnable from the backlog, if it is there */
    public void removeFromBacklog(Runq_Runnable r) {
	if (stop_queue) return;
	runq.remove(r);
    }

    void runBacklog() {
	if (stop_queue) return;
	if (runq.size() == 0) return;
	TimeOuterFirer.fire(this, 0);
    }


    /**
     * Runs at most as many backlog entries as there are free slots. Example: maximum 100 with 97
     * queued runs 3.
     */
    private void _runBacklog() {
	if (stop_queue) return;
	int room;
	synchronized (v) {
	    room = maximum_size - v.size();
	}
	if (room > 0) {
	    runq.runThisMany(room, HINT_BACKLOG_QUEUE_AVAILABLE);
	}
    }


    void expireQueue() {

	// A cheap unlocked check, repeated under the lock so that concurrent callers purge only once
	// per period.
	if ((System.currentTimeMillis() - lastExpiry) < MIN_EXPIRY_PERIOD)
	    return;

	// wake up threads waiting for the queue if something changed
	boolean madeSpace = false;
	synchronized (v) {
	    if (stop_queue)
		return;
	    long now = System.currentTimeMillis();
	    if ((now - lastExpiry) < MIN_EXPIRY_PERIOD)
		return;
	    for (int i = 0; i < v.size(); ) {
		Frame f = v.get(i);
		// discard if expired
		long ex = f.getExpiry();
		if (ex != 0) {
		    if (ex <= now) {
			v.remove(i);
			madeSpace = true;
		    } else {
			i++;
		    }
		} else {
		    i++;
		}
	    }
	    lastExpiry = now;
	}

	if (madeSpace)
	    // wake up threads waiting for space
	    // v.size() cannot be accessed here without a hazard!
	    synchronized (handle) {
		handle.notifyAll();
	    }
    }


    String runq_name = "FrameQueue";

    volatile int runq_state;
    public int getRunqState() {  return runq_state;  }
    public void setRunqState(int state) { runq_state = state; }
    public void runq_setName(String name) { runq_name = name; }
    public String runq_getName() { return runq_name; }
    public void runq_run(int hint) {
	if (hint == 0) {
	    _runBacklog();
	}
    }


}

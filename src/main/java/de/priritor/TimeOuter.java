package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
	Generate timeouts on sockets and call timeout handlers.

	To use, create a TimeOuter, initialise it with a socket,
	DatagramSocket or TimeOutable, and schedule it:

		TimeOuter t = TimeOuterFactory.create("name");
		t.init (<socket>);
		t.setPrecision(1000);
		t.reschedule (millisec);

	If you want to change the timeout, just call
	t.reschedule(newmillisec).

	TimeOuter preserves the order instances are created; instances
	scheduled for the same time are queued in that order.

	precision specifies how far a new scheduling time may differ
	from the current one before rescheduling actually takes place;
	it can be anything from 0 (always reschedule) upwards.
	**/

public class TimeOuter implements Runnable, Comparable <TimeOuter>
	{
	/**
	 * Milliseconds to nanoseconds factor; 1000 ms * F_MS gives 1,000,000,000 ns.
	 */
	private static final long F_MS = 1000000L;			// So I don't get numbers of zeroes wrong

	// multithread tuneables for TimeOuterFirer
	static
		{
		// Runs once when the class loads, so the pool is sized before any TimeOuter can fire.
		if (OsArchHelper.android)					// android TOF tuneables
			TimeOuterFirer.init (5, 3000, true, 300);
		else										// TOF defaults
			TimeOuterFirer.init();
		}

	// creation order, used for ordering equal scheduling times
	final int instanceNumber = instanceCounter.getAndIncrement();


	// purely cosmetics
	String t_name;				// timeouter name

	// entities to fire or close for this timeout
	TimeOutable t_caller;		// calling object to be called on timeout
	Socket socket;				// socket to be closed on timeout
	DatagramSocket datagramsocket;	// DatagramSocket to be closed on timeout

	// schedule entry, null if not scheduled
	TimeOuterContainer container;

	// nanoseconds: this TimeOuter has precision +- this time
	long precision;

	// nanoseconds: this TimeOuter has periodic firings at this interval
	// (0 if no)
	long periodic;
	long autoreschedule;

	// nanoseconds: scheduling times
	long lastScheduled;
	long nextScheduled;


	/**
	 * Shared by all instances; it gives the creation-order tiebreak used by compareTo.
	 */
	static final AtomicInteger instanceCounter = new AtomicInteger();


	/**
		This should only be constructed by TimeOuterFactory.
		**/
	public TimeOuter(String name)
		{
		// A null name becomes the instance number in parentheses, e.g. "(7)".
		if (name != null)
			t_name = name;
		else
			t_name = '(' + String.valueOf(instanceNumber) + ')';
		}

	/**
		Initialise this TimeOuter to call back caller at the timeout.

		@param caller
			Object to be informed of the timeout by calling its
			method timeout(TimeOuter)
		**/
	public synchronized void init (TimeOutable caller)
		{
		t_caller = caller;
		}

	/** 
		Initialise this TimeOuter to close a socket on timeout.
		
		@param sock
			Socket object to close on timeout.
		**/
	public synchronized void init (Socket sock)
		{
		socket = sock;
		}

	/** 
		Initialise this TimeOuter to close a DatagramSocket on timeout.
		
		@param dsock
			DatagramSocket object to close on timeout.
		**/
	public synchronized void init (DatagramSocket dsock)
		{
		datagramsocket = dsock;
		}

	/**
		Set the precision within which a reschedule is ignored.

		@param millisecs
			Precision in milliseconds.
		**/
	public synchronized void setPrecision(int millisecs)
		{
		// int times long is computed as a long, so 3000 ms gives 3,000,000,000 ns without
		// overflow.
		precision = F_MS * millisecs;
		}

	/**
		Set the precision within which a reschedule is ignored.

		@param nanosecs
			Precision in nanoseconds.
		**/
	public synchronized void setPrecisionNanos(long nanosecs)
		{
		precision = nanosecs;
		}

	/**
		Periodically schedule this Timer (relative to now).

		@param millisecs
			Time interval for periodic firing (millisecond
			resolution).
		**/
	public synchronized void periodic(int millisecs)
		{
		periodic = F_MS * millisecs;
		// Periodic firing clears precision, so every reschedule really moves the entry and
		// autoreschedule cannot also apply.
		autoreschedule = precision = 0;
		_reschedule (System.nanoTime() + periodic);
		}

	/**
		Periodically schedule this Timer (relative to now).

		@param nanosecs
			Time interval for periodic firing (nanosecond
			resolution).
		**/
	public synchronized void periodicNanos(int nanosecs)
		{
		// This overload takes an int, so the longest period it can set is about 2.1 seconds.
		periodic = nanosecs;
		autoreschedule = precision = 0;
		_reschedule (System.nanoTime() + periodic);
		}

	/**
		Periodically auto-reschedule this Timer (relative to last firing).

		@param millisecs
			Time interval for re-scheduling re last firing time value
			(millisecond resolution).
		**/
	public synchronized void autoReschedule(int millisecs)
		{
		autoreschedule = F_MS * millisecs;
		// Clearing periodic and precision leaves autoreschedule as the only repeating mode.
		periodic = precision = 0;		// if didn't reschedule "periodic()" is invalidated
		_reschedule (System.nanoTime() + autoreschedule);
		}

	/**
		Periodically auto-reschedule this Timer (relative to last firing).

		@param nanosecs
			Time interval for re-scheduling re last firing time value
			(nanosecond resolution).
		**/
	public synchronized void autoRescheduleNanos(long nanosecs)
		{
		autoreschedule = nanosecs;
		periodic = precision = 0;		// if didn't reschedule "periodic()" is invalidated
		_reschedule (System.nanoTime() + autoreschedule);
		}

	/**
		Schedule (or reschedule) a previously initialised 
		TimeOuter.
		Automatically absolutises relative time value.

		@param millisecs
			How many milliseconds to wait.
		**/
	public synchronized void reschedule (int millisecs)
		{
		// The result is an absolute System.nanoTime value; 500 ms means now plus 500,000,000 ns.
		_reschedule (System.nanoTime() + F_MS * millisecs);
		}

	/**
		Schedule (or reschedule) a previously initialised 
		TimeOuter.
		Automatically absolutises relative time value.

		@param nanosecs
			How many nanoseconds to wait.
		**/
	public synchronized void rescheduleNanos (long nanosecs)
		{
		_reschedule (System.nanoTime() + nanosecs);
		}

	/**
		Move the timeout to now + millisecs if that is earlier
		than the current scheduling time.
		**/
	public void advance(int millisecs)
		{
		// Not synchronized itself; _advance takes the lock, but the time is read before the lock
		// is held.
		_advance(System.nanoTime() + F_MS * millisecs);
		}

	/**
		Move the timeout to now + nanosecs if that is earlier
		than the current scheduling time.
		**/
	public void advanceNanos(long nanosecs)
		{
		_advance(System.nanoTime() + nanosecs);
		}

	/**
		Move the timeout to now + millisecs if that is later
		than the current scheduling time.
		**/
	public void pushback(int millisecs)
		{
		_pushback(System.nanoTime() + F_MS * millisecs);
		}

	/**
		Move the timeout to now + nanosecs if that is later
		than the current scheduling time.
		**/
	public void pushbackNanos(long nanosecs)
		{
		_pushback(System.nanoTime() + nanosecs);
		}

	/**
		Check if scheduled.

		@return true if scheduled.
		**/
	public synchronized boolean scheduled ()
		{
		return container != null;
		}

	/**
		Ask when scheduled in the future.

		Returns Integer.MAX_VALUE if currently not scheduled,
		otherwise the offset in milliseconds.

		@return scheduling offset
		**/
	public synchronized int scheduledIn()
		{
		if (container == null)
			return Integer.MAX_VALUE;
		else
			{
			// Rounds toward zero to whole milliseconds; a past firing time gives a negative
			// offset.
			long offset = (container.when - System.nanoTime()) / F_MS;

			if (offset >= Integer.MAX_VALUE)
				{
				// Clamped one below MAX_VALUE so that a far future time never reads as "not
				// scheduled".
				return Integer.MAX_VALUE - 1;	// Integer.MAX_VALUE means "no container scheduled"
				}
			else if (offset < Integer.MIN_VALUE)
				return Integer.MIN_VALUE;
			else
				return (int) offset;
			}
		}

	/**
		Ask when scheduled in the future.

		Returns Long.MAX_VALUE if currently not scheduled,
		otherwise the offset in nanoseconds.

		@return scheduling offset
		**/
	public synchronized long scheduledInNanos()
		{
		if (container == null)
			return Long.MAX_VALUE;
		else
			{
			// Negative when the firing time has already passed but the entry has not been removed
			// yet.
			return container.when - System.nanoTime();
			}
		}

	/**
		Cancel any scheduled timeout.
		**/
	public synchronized void cancel()
		{
		// The repeat modes are cleared first so that a firing already under way does not schedule
		// again in run().
		autoreschedule = periodic = precision = 0;
		_reschedule (null);
		}

	/**
		Stop any periodic scheduling.
		**/
	public synchronized void stopPeriodic()
		{
		periodic = 0;
		}

	/**
		Stop any auto rescheduling.
		**/
	public synchronized void stopAutoReschedule()
		{
		autoreschedule = 0;
		}

	/**
		Cancel any scheduled timeout and release all referenced
		objects.
		**/
	public synchronized void clear()
		{
		// cancel() comes first so that no schedule entry remains that still points at the released
		// objects.
		cancel();
		t_caller = null;
		socket = null;
		datagramsocket = null;
		}

	public synchronized String desc ()
		{
		String info;

		// The order here differs from toString, which checks the socket first.
		if (datagramsocket != null)
			info = "DatagramSocket";
		else if (socket != null)
			info = "Socket";
		else if (t_caller != null)
			info = t_caller.getClass().getName();
		else
			info = "Thread interrupter";
		return info;
		}

	/** 
		Reschedule.

		Caller must hold lock on "this"

		@param when
			Absolute time for scheduling, null to unschedule.
		**/
	protected void _reschedule (Long when)
		{
		// already scheduled within "precision" of the new time:
		// keep the current scheduling

		if (precision != 0 && when != null && container != null && Math.abs(when - container.when) <= precision)
			return;

		// if currently not scheduled slated for firing, and schedule time (when) is
		// not set either, we don't actually schedule anything

		if (when == null && container == null)
			{
			// ensure we don't re-schedule for next cycle.
			periodic = autoreschedule = 0;

			// Nothing was scheduled, but the repeat modes are still cleared, so a reschedule(null)
			// also ends periodic and autoreschedule.
			return;
			}

		// An entry is never moved in place: the old container is removed and a new one is added,
		// because its when field is final and sets its position.
		if (container != null)
			{
			TimeOuterFactory.schedule.removeFromSchedule (container);
			container = null;
			}

		if (when != null)
			{
			// A fresh container every time, so an entry the timer thread already took cannot be
			// confused with the new one.
			container = new TimeOuterContainer (this, when);
			TimeOuterFactory.schedule.addToSchedule (container);
			}
		}

	/**
		Advance this TimeOuter to <code>then</code> if that is
		earlier than the current scheduling time.

		@param then
			Absolute time to move to.
		**/
	private synchronized void _advance (long then)
		{
		// An unscheduled TimeOuter is always scheduled, even though there is nothing to be earlier
		// than.
		if (container == null || then < container.when)
			_reschedule (then);
		}

	/**
		pushback this TimeOuter to <code>then</code> means don't
		take any action before <code>then</code>.

		@param then
			Absolute time to move to.
		**/
	private synchronized void _pushback (long then)
		{
		// An unscheduled TimeOuter is always scheduled at then.
		if (container == null || then > container.when)
			_reschedule (then);
		}

	/**
		Called by the schedule when the firing time is reached;
		records the scheduling time and hands the actual firing
		to TimeOuterFirer.
		**/
	void fire()
		{
		synchronized (this)
			{
			// container is null if it was cancelled concurrently, or a fresh entry not yet due if it
			// was rescheduled; nothing fires then.
			if (container == null || container.when - System.nanoTime() > 0)
				return;
			// The scheduled time, not the actual firing time, is recorded, so periodic timers
			// do not drift.
			lastScheduled = container.when;
			container = null;
			// nextScheduled is computed here, under the lock, before the handler runs; run() uses
			// it afterwards.
			if (periodic != 0)
				nextScheduled = lastScheduled + periodic;
			else
				nextScheduled = 0;
			}

		// Called outside the lock so that the schedule thread never blocks on this TimeOuter's
		// monitor.
		TimeOuterFirer.fire(this);
		}

    @Override
	public void run()
		{
		// Sockets are closed before the callback runs, so timeout() sees them already closed.
		if (socket != null)
			{
			try { socket.close(); } catch (IOException e)
				{
				}
			}

		if (datagramsocket != null)
			{
			try { datagramsocket.close(); } catch (Exception e) { }
			}

		if (t_caller != null)
			{
			// The caller's exceptions are only printed, so a failing handler does not stop the
			// rescheduling below.
			try { t_caller.timeout(this); }
			catch (Exception e)
				{
				System.out.println ("TimeOuter " + t_name + " caught Exception:");
				e.printStackTrace();
				}
			} 

		// calculate next firing time:
		//
		// lastScheduled is the time the last firing was scheduled (*not* the last
		// firing!), so an "autoreschedule" timer does not drift.
		synchronized (this)
			{
			if (autoreschedule != 0)
				{
				long now = System.nanoTime();
				// Example: scheduled at T with a 100 ms interval gives T+100 ms; if that time has
				// passed, the timer fires now instead.
				long newof = lastScheduled + autoreschedule;

				// Compared as a difference, which stays correct when nanoTime values wrap.
				if (newof - now > 0)
					_reschedule (newof);
				else
					_reschedule (now);

				lastScheduled = 0;
				} 

			if (periodic != 0 && nextScheduled != 0)
				{
				// The handler may have cancelled periodic during the callback; in that case it is
				// checked here and not rescheduled.
				_reschedule (nextScheduled);
				nextScheduled = 0;
				} 
			}
		}



	@Override
	public String toString()
		{
		return toString (System.nanoTime());
		}

	public String toString(long now)
		{
		// Read once without the lock, so a concurrent reschedule cannot swap the container between
		// the null check and the use of when.
		TimeOuterContainer c = container;		// just make sure it doesn't get clobbered 
		return toString (now, c != null ? c.when : 0);
		}

	/**
		Show this TimeOuter: name, time until firing and type.
	**/
	synchronized String toString(long now, long scheduledAt)
		{
		String name, type;

		if ((name = t_name) == null)
			name = "";		// for StringBuilder.append processing

		StringBuilder sb = new StringBuilder(128);
		sb.append('"');
		sb.append(name);
		sb.append('"');

		// rough spacing
		int l = 30 - name.length();
		if (l < 0)
			l = 0;
		// Pads the name to 30 characters; a longer name gets no padding.
		sb.append("                              ", 0, l);

		if (scheduledAt != 0)
			{
			sb.append(" (in ");
			// Double division gives fractional milliseconds, e.g. 1,500,000 ns shows as 1.5.
			sb.append((scheduledAt - now) / 1E6);
			sb.append(" ms)");
			}

		if (socket != null)
			type = "socket_closer";
		else if (datagramsocket != null)
			type = "datagram_socket_closer";
		else
			type = "timeout_caller";

		sb.append(" type=");
		sb.append(type);
		return sb.toString();
		}


	/*
		TimeOuters are ordered by creation order.
	*/
    @Override
	public int compareTo(TimeOuter other)
		{
		if (this == other)
			return 0;

		// Instance numbers are unique, so two distinct TimeOuters never compare equal.
		if (instanceNumber < other.instanceNumber)
			return -1;
		else if (instanceNumber > other.instanceNumber)
			return 1;
		else
			return 0;
		}
	}

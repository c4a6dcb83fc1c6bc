/*
 * Keeps schedule entries in an ArrayList sorted by firing time, with equal times ordered by
 * TimeOuter creation number. Inserts and removals go to positions found by binary search while
 * holding the list's lock. A daemon timer thread started by init waits on that same lock until the
 * head entry is due, then removes it and fires its TimeOuter. Adding, removing and listing raise
 * the calling thread's priority while the lock is held and restore it afterwards.
 */
package de.priritor;

import java.util.ArrayList;

/**
	TimeOuters scheduling based on an ArrayList kept sorted by
	firing time; positions are found by binary search, and a timer
	thread fires the first entry when it is due.
	**/

class TimeOuterScheduleArrayList implements TimeOuterSchedule, Runnable
	{
	/**
	 * Longest single wait when the schedule is empty, 60 seconds in nanoseconds; a notify from
	 * addToSchedule ends it earlier.
	 */
	static final long MAX_WAIT_TIME = 60 * 1000000000L;
	static final int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;
	static final boolean WORKAROUND_FAILING_BINARY_SEARCH = false;

	/*
		ArrayList is unsynchronized; all access locks on it.
	*/
	final ArrayList <TimeOuterContainer> schedule = new ArrayList <TimeOuterContainer>();
	Thread timer;
	
	public void addToSchedule (TimeOuterContainer c)
		{
		Thread t = Thread.currentThread();
		int prio = t.getPriority();
		t.setPriority(PRIORITY_WHILE_SCHEDULING);

		synchronized (schedule)
			{
			int pos = _findPos (c);

			int schedule_size = schedule.size();

			if (pos == schedule_size-1
				&& c.compareTo (schedule.get(schedule_size-1)) > 0)
				{
				pos++;
				}

			if (pos > 0 && schedule.get(pos-1).when > c.when)
				System.out.println ("AIEEE 1");

			if (pos < schedule_size  && schedule.get(schedule_size-1).when < c.when)
				System.out.println ("AIEEE 2");

			schedule.add (pos, c);

			// new first entry: wake up the timer thread
			if (pos == 0)
				{
				// Only a new head can shorten the timer thread's wait, so inserts further back
				// need no wake-up.
				schedule.notify();
				}
			}
		t.setPriority(prio);
		}

	public void removeFromSchedule (TimeOuterContainer c)
		{
		Thread t = Thread.currentThread();
		int prio = t.getPriority();
		t.setPriority(PRIORITY_WHILE_SCHEDULING);

		synchronized (schedule)
			{
			int schedule_size = schedule.size();
			// A container that is no longer in the list, such as one the timer already took, fails
			// the equals test below and leaves the list unchanged.
			int pos = _findPos (c);

			// test first iff scheduled
			if (pos < schedule_size && c.equals(schedule.get(pos)))
				{
				schedule.remove (pos);
				}
			}
		t.setPriority(prio);
		}

	int _findPos (TimeOuterContainer c)
		{
		int lo = 0;
		int hi = schedule.size() - 1;

		// binary search for insertion point
		while (lo <= hi)
			{
			int mid = lo + (hi - lo) / 2;
			int cmp = c.compareTo (schedule.get(mid));

			if (cmp < 0)
				hi = mid - 1;
			else if (cmp > 0)
				lo = mid + 1;
			else
				{
				return mid;
				}
			}

		// With no match, lo is the first index whose entry compares greater; whens [10,20,30] and
		// c at 25 give 2, and an empty list gives 0.
		return lo;
		}

	public ArrayList<TimeOuterContainer> getList()
		{
		Thread t = Thread.currentThread();
		int prio = t.getPriority();
		t.setPriority(PRIORITY_WHILE_SCHEDULING);
		ArrayList<TimeOuterContainer> al;
		synchronized (schedule)
			{
			// The copy lets callers iterate while the timer keeps removing entries.
			al = new ArrayList<TimeOuterContainer>(schedule);
			}

		t.setPriority(prio);
		return al;
		}

	public int size()
		{
		int size;
		synchronized (schedule)
			{
			size = schedule.size();
			}
		return size;
		}

	public void init()
		{
		timer = new Thread (this);
		timer.setName ("TimeOuterScheduleArrayList");
		timer.setPriority (PRIORITY_WHILE_SCHEDULING);
		timer.setDaemon(true);
		timer.start();
		}

	public void run()
		{
		while (true)
			{
			TimeOuterContainer c = null;
			synchronized (schedule)
				{
				while (c == null)
					{
					long waitTime;
					if (schedule.size() > 0)
						waitTime = schedule.get(0).when - System.nanoTime();
					else
						waitTime = MAX_WAIT_TIME;

					if (waitTime > 0)
						{
						// Splits nanoseconds into milliseconds plus remainder, e.g. 2,500,000
						// becomes wait(2, 500000); any wake-up loops and recomputes from the
						// current head.
						try { schedule.wait (waitTime / 1000000L, (int) (waitTime % 1000000L));	}
						catch (InterruptedException e) { }
						}
					else
						{
						if (schedule.size() > 0)
							{
							TimeOuterContainer cc = schedule.get(0);
							long when = cc.when;
							if (when <= System.nanoTime())
								c = schedule.remove(0);
							}
						}
					}
				}

			// Runs after the schedule lock is released, so this thread never takes the TimeOuter's
			// lock while holding the schedule lock.
			c.t.fire();
			} 
		}

	public String status()
		{
		return "TIMEOUTER status: "
			+ schedule.size()
			+ " tasks";
		}

	}

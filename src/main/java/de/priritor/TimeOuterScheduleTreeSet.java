package de.priritor;

import java.util.ArrayList;
import java.util.TreeSet;

/**
	TimeOuters scheduling based on a TreeSet ordered by firing
	time; a timer thread fires the first entry when it is due.
	**/

class TimeOuterScheduleTreeSet implements TimeOuterSchedule, Runnable
	{
	/**
	 * Nanoseconds; an empty schedule is rechecked at least once every 60 seconds.
	 */
	static final long MAX_WAIT_TIME = 60 * 1000000000L;
	static final int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;

	/*
		TreeSet is unsynchronized; all access locks on it.
	*/
	final TreeSet <TimeOuterContainer> schedule = new TreeSet <TimeOuterContainer>();
	Thread timer;

	public void addToSchedule (TimeOuterContainer c)
		{
		Thread t = Thread.currentThread();
		int prio = t.getPriority();
		t.setPriority(PRIORITY_WHILE_SCHEDULING);

		synchronized (schedule)
			{
			schedule.add (c);

			// new first entry: wake up the timer thread
			if (schedule.first() == c)
				schedule.notify();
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
			schedule.remove (c);
			}
		t.setPriority(prio);
		}

	public ArrayList<TimeOuterContainer> getList()
		{
		Thread t = Thread.currentThread();
		int prio = t.getPriority();
		t.setPriority(PRIORITY_WHILE_SCHEDULING);
		ArrayList<TimeOuterContainer> al;
		synchronized (schedule)
			{
			al = new ArrayList<TimeOuterContainer>(schedule);
			}

		t.setPriority(prio);
		return al;
		}

	public int size()
		{
		synchronized (schedule)
			{
			return schedule.size();
			}
		}

	public void init()
		{
		timer = new Thread (this);
		timer.setName ("TimeOuterScheduleTreeSet");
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
					if (!schedule.isEmpty())
						waitTime = schedule.first().when - System.nanoTime();
					else
						waitTime = MAX_WAIT_TIME;

					if (waitTime > 0)
						{
						try { schedule.wait (waitTime / 1000000L, (int) (waitTime % 1000000L));	}
						catch (InterruptedException e) { }
						}
					else
						{
						// waitTime <= 0 means the head is due, so the set is not empty here.
						c = schedule.pollFirst();
						}
					}
				}

			// fire() is called outside the schedule lock, so it can reschedule without
			// deadlocking.
			c.t.fire();
			}
		}

	public String status()
		{
		return "TIMEOUTER status: " + size() + " tasks";
		}

	}

package de.priritor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
	Queue of Runq_Runnable jobs, in the order they were added;
	each job is queued at most once. runThisMany() takes jobs off
	the head of the queue and runs them on the calling thread.
	**/

public class Runq
	{
	private final LinkedHashSet<Runq_Runnable> queue = new LinkedHashSet<Runq_Runnable>();

	/**
		Queue r unless it is queued already.
		**/
	public synchronized void addOnce (Runq_Runnable r)
		{
		queue.add(r);
		}

	public synchronized void remove (Runq_Runnable r)
		{
		queue.remove(r);
		}

	public synchronized int size ()
		{
		return queue.size();
		}

	public synchronized void clear ()
		{
		queue.clear();
		}

	/**
		Take up to num jobs off the queue and call runq_run(hint)
		on each. The jobs run outside the queue lock, so a job may
		queue itself again.
		**/
	public void runThisMany (int num, int hint)
		{
		ArrayList<Runq_Runnable> torun = new ArrayList<Runq_Runnable>();
		synchronized (this)
			{
			Iterator<Runq_Runnable> i = queue.iterator();
			while (torun.size() < num && i.hasNext())
				{
				torun.add(i.next());
				i.remove();
				}
			}

		for (Runq_Runnable r : torun)
			{
			// A failing job must not keep the jobs after it from running.
			try { r.runq_run(hint); }
			catch (Exception e)
				{
				Barfers.barf ("Runq", e);
				}
			}
		}
	}

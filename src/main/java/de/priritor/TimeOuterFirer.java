package de.priritor;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
	TimeOuterFirer runs the code for a TimeOuter or any other
	Runq_Runnable on a thread pool.

	Jobs rejected by the pool go to a backlog, which a separate
	low priority thread feeds back into the pool.
	**/

public class TimeOuterFirer implements Runnable
	{
	public static final int DEFAULT_CORE_POOL_SIZE = 20;
	public static final int DEFAULT_MAX_POOL_SIZE = 3000;
	public static final int DEFAULT_EXCESS_KEEPALIVE = 3000;
	public static final boolean DEFAULT_ALLOW_CORE_THREAD_TIMEOUT = true;
	public static final long LONGRUNNING = 60 * 1000000000L;

	// ThreadPool of worker threads; excess threads persist for the
	// configured keepalive time in milliseconds.

	protected static final ThreadPoolExecutor tp;
	protected static final ConcurrentHashMap <String, TimeOuterFirer> running;

	private static final AtomicInteger idcnt;
	protected static volatile boolean doStats;

	protected final Runq_Runnable rr;		// what to run
	protected final int hint;				// with what hint
	protected final String id;				// our id
	protected long runningSince;			// nanosecs
	protected Thread t;						// The thread running us, if we are running

	protected static int initialMaximumPoolSize;

	private static final Queue<Runnable> backlog = new LinkedBlockingQueue<Runnable>();
	protected static int backlogUseCounter;

	static
		{
		doStats = false;
		idcnt = new AtomicInteger();
		running = new ConcurrentHashMap <String, TimeOuterFirer>();
		// newCachedThreadPool uses a SynchronousQueue, so a task is rejected once the maximum pool
		// size is reached and every thread is busy.
		tp = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		Thread t = new Thread
			(	new Runnable ()
				{
				@Override
				public void run()
					{
					while (true)
						{
						Runnable r = null;
						synchronized (backlog)
							{
							try
								{
								// The check is an if, not a while: a spurious wakeup leads to a
								// null poll, which is skipped below.
								if (backlog.isEmpty())
									backlog.wait();

								r = backlog.poll();
								}
							catch (InterruptedException ie)
								{
								}
							}
						
						if (r != null)
							{
							try
								{
								// Plain increment without synchronization; concurrent readers may
								// see a stale count.
								backlogUseCounter++;
								tp.execute(r);
								}
							catch (RejectedExecutionException rje)
								{
								// A rejected job goes back to the backlog without notify; this
								// loop picks it up again after its 1 ms sleep.
								synchronized (backlog)
									{
									backlog.add(r);
									}
								}
							}

						// backoff: avoid busy loop on exception
						try { Thread.sleep(1); } catch (InterruptedException ie) { }
						}
					}
				}
			);
		t.setName("TimeOuterFirer backlog");
		// Low priority, so feeding the backlog yields to the pool's workers.
		t.setPriority(Thread.MIN_PRIORITY + 1);
		// A daemon thread, so this endless loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		}


	/**
		Return how often the backlog mechanism was used.
		**/
	public static int getBacklogUseCounter()
		{
		return backlogUseCounter;
		}

	protected TimeOuterFirer (Runq_Runnable arg_rr, int arg_h)
		{
		rr = arg_rr;
		hint = arg_h;
		int numid = idcnt.incrementAndGet();
		id = Integer.toHexString(numid);
		}


	// beware: this is non-atomic. Okay for what we want to do here.

	public static void init() { init (DEFAULT_CORE_POOL_SIZE); }
	public static void init (int ps) { init (ps, DEFAULT_EXCESS_KEEPALIVE); }
	public static void init (int ps, long ka) { init (ps, ka, DEFAULT_ALLOW_CORE_THREAD_TIMEOUT); } 

	public static void init (int ps, long ka, boolean actt) { init (ps, ka, actt, DEFAULT_MAX_POOL_SIZE); } 

	/**
	 * Sets the pool parameters; keepalive ka is in milliseconds.
	 */
	public static void init (int ps, long ka, boolean actt, int mps)
		{
		tp.setCorePoolSize(ps);
		tp.setKeepAliveTime(ka, TimeUnit.MILLISECONDS);
		tp.allowCoreThreadTimeOut(actt);
		initialMaximumPoolSize = mps;
		// Integer.MAX_VALUE leaves the pool's current maximum unchanged.
		if (mps < Integer.MAX_VALUE)
			tp.setMaximumPoolSize(mps);
		}

	public static void setMaxPoolSize(int mps)
		{
		tp.setMaximumPoolSize(mps);
		}

	public static int getMaxPoolSize() { return tp.getMaximumPoolSize(); }
	public static int getCurrentlyRunning() { return tp.getActiveCount(); }
	public static int getBacklogSize() { synchronized (backlog) { return backlog.size(); } }
	public static int getInitialMaxPoolSize() { return initialMaximumPoolSize; }

	/**
		<p>create a new TimeOuterFirer and fire Runnable arg;
		equivalent to fire (arg, 0).
		</p>

		@param rr
			runnable object runq_run() is called on.

		@return
			true when run.execute() was immediately called,
			false when call went to the backlog.
		**/

	public static boolean fire (Runq_Runnable rr)
		{ return fire (rr, 0); }

	/**
		Invoke run.runq_run(hint) on the thread pool, or put it
		on the backlog if the pool rejects it.
		**/
	public static boolean fire (Runq_Runnable rr, int hint)
		{
		if (doStats)
			doStatistics (rr, hint);

		// A new wrapper and id on every firing, so each run shows up separately in running.
		TimeOuterFirer tof = new TimeOuterFirer (rr, hint);

		try
			{
			tp.execute(tof);
			return true;
			}
		catch (RejectedExecutionException rje)
			{
			// "In either case, the execute method throws the RejectedExecutionException.
			//  This may occur when ... the maximum number of threads and work queue
			//                      capacity for the executor have been reached."

			synchronized (backlog)
				{
				backlog.add(tof);
				// notify wakes the backlog thread, which waits on this same monitor.
				backlog.notify();
				}
			}

		return false;
		}

	/**
		Run a plain Runnable on the thread pool, or put it on the
		backlog if the pool rejects it.
		 **/
	public static boolean fire(Runnable r)
		{
		try
			{
			tp.execute(r);
			return true;
			}
		catch (RejectedExecutionException rje)
			{
			synchronized (backlog)
				{
				backlog.add(r);
				backlog.notify();
				}
			}

		// we only return true if we actually did it
		return false;
		}


	@Override
	public void run()
		{
		runningSince = System.nanoTime();
		synchronized (running)
			{
			// The id is unique per firing, so concurrent runs never overwrite each other's
			// entries.
			running.put (id, this);
			}

		synchronized (this)
			{
			t = Thread.currentThread();
			}

		try
			{
			// Only Exception is caught; the finally block still cleans up after an Error.
			rr.runq_run (hint);
			}
		catch (Exception e)
			{
			Barfers.barf ("Runner", e);
			}
		finally
			{
			synchronized (this)
				{
				t = null;
				}
			// The task may have changed the pool thread's priority; it is reset before the thread is
			// reused.
			Thread.currentThread().setPriority (Thread.NORM_PRIORITY);

			synchronized (running)
				{
				running.remove(id);
				}
			}
		}

	public static String showLongRunning ()
		{
		return showRunning (LONGRUNNING); 
		}

	public static String showRunning ()
		{
		return showRunning (0);
		}

	public static String showRunning (long min_runtime)
		{
		StringBuilder sb = new StringBuilder(1024);
		long now = System.nanoTime();

		synchronized (running)
			{
			for (Map.Entry<String, TimeOuterFirer> e : running.entrySet())
				{
				TimeOuterFirer tof = e.getValue();

				// 0 means list every running firer.
				if (min_runtime != 0 && now - tof.runningSince < min_runtime)
					continue;

				tof.toString(now, sb);
				sb.append('\n');
				}
			}

		return sb.toString();
		}

	@Override
	public String toString()
		{
		StringBuilder sb = new StringBuilder (128);
		toString (System.nanoTime(), sb);
		return sb.toString();
		}

	public void toString(long now, StringBuilder sb)
		{
		sb.append (Misc.stringformatter (id, 8));
		sb.append (' ');

		// Running time in whole seconds.
		sb.append (Misc.numberformatter ((now - runningSince) / 1000000000L, 5));
		sb.append ("s ");

		sb.append (hint);
		sb.append (' ');

		String name = rr.runq_getName();
		if (name != null)
			sb.append (name);
		else
			sb.append (rr.toString());
		}


	public static boolean interrupt (String Id)
		{
		TimeOuterFirer tof;
		synchronized (running)
			{
			tof = running.get(Id);
			} 

		if (tof != null)
			{
			return tof.interrupt();
			}

		return false;
		} 

	public static boolean interrupt (int id)
		{
		String Id = Integer.toHexString(id);
		return interrupt (Id);
		} 

	public boolean interrupt()
		{
		// t is set by run() and cleared once the task has finished.
		synchronized (this)
			{
			if (t == null)
				return false;

			t.interrupt();
			}
		return true;
		}


	public static String threadStackTrace (String Id)
		{
		TimeOuterFirer tof;
		synchronized (running)
			{
			tof = running.get(Id);
			} 

		if (tof != null)
			return threadStackTrace (tof);

		return "no such TimeOuterFirer: " + Id;
		} 

	public static String threadStackTrace (TimeOuterFirer tof)
		{
		try
			{
			return ThreadManagement.threadStackTrace (tof.t);
			}
		catch (NullPointerException e)
			{
			return "thread in TimeOuterFirer went away: " + tof.id;
			}
		} 

	public static String threadStackTrace ()
		{
		StringBuilder sb = new StringBuilder(4096);

		// Iterates without the running lock, which ConcurrentHashMap permits.
		for (Map.Entry<String, TimeOuterFirer> e : running.entrySet())
			{
			TimeOuterFirer tof = e.getValue();
			sb.append(threadStackTrace(tof));
			}
		return sb.toString();
		}

	/**
		Collect statistics under "name" for CallStatistics.
		Prepend TO or TOF and tack on hint.
		 **/
	public static void doStatistics(Runq_Runnable r, int hint)
		{
		StringBuilder sb = new StringBuilder (64);
		if (r instanceof TimeOuter)
			{
			sb.append("TO ");
			TimeOuter to = (TimeOuter) r;
			sb.append(to.desc());
			}
		else
			{
			sb.append("TOF ");
			String n = r.runq_getName();
			if (n == null)
				n = r.getClass().getName();
			else
				{
				// Names are cut at "=" so that varying values do not create a separate statistic
				// for each call.
				int p = n.indexOf("=");		// strip anything from "=" on
				if (p > 0)
					n = n.substring(0, p);
				}

			sb.append(n);
			sb.append('(');
			sb.append(hint);
			sb.append(')');
			}

		String name = sb.toString();
		CallStatistics cs = CallStatistics.factory(name);

		cs.count();
		}

	/**
		<p>Enable statistics: create CallStatistics for each new
		"point of call".</p>
		 **/

	public static void setStatsEnable (boolean enable)
		{
		doStats = enable;
		}

	public static boolean getStatsEnable() { return doStats; }

	public static int getPoolSize() { return tp.getPoolSize(); }
	public static int getCreated() { return tp.getLargestPoolSize(); }
	/**
	 * An estimate: the peak pool size minus the current size.
	 */
	public static int getDestroyed() { return tp.getLargestPoolSize() - tp.getPoolSize(); }
	public static int getReaped() { return 0; }

	public static int getAlive()
		{
		// Active threads are part of the pool size.
		return tp.getPoolSize();
		}

	public static int getRunning()
		{
		return tp.getActiveCount();
		}

	public static boolean reap ()
		{
		return false;
		} 

	public static void reap (int num)
		{
		} 

	public static void reapAll ()
		{
		}
	}

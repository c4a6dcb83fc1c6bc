package de.priritor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class "fires" a Runq_Runnable in a thread of a thread pool. If
 * statistics are enabled, each firing is counted via CallStatistics.
 * 
 * @see de.priritor.TimeOuter
 * @see de.priritor.Runq_Runnable
 */
public class TimeOuterFirer implements Runnable {

    /**
     * this is the default core pool size of the ThreadPool.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor
     */
    public static final int DEFAULT_CORE_POOL_SIZE = 100;

    /**
     * default keepalive time in milliseconds for threads of the ThreadPool.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor
     */
    public static final int DEFAULT_EXCESS_KEEPALIVE = 10000;

    /**
     * by default core threads do not time out.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor
     */
    public static final boolean DEFAULT_ALLOW_CORE_THREAD_TIMEOUT = false;

    /**
     * the running time in milliseconds after which a firer is listed by
     * showLongRunning().
     */
    public static final long LONGRUNNING = 60 * 1000L;

    /**
     * the threadpool
     */
    protected final static ThreadPoolExecutor tp = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * the currently running firers.
     */
    protected final static ConcurrentHashMap<String, TimeOuterFirer> running = new ConcurrentHashMap<String, TimeOuterFirer>();

    /**
     * how many TimeOuterFirers have ever been created.
     */
    private static final AtomicInteger idcnt = new AtomicInteger();

    /**
     * whether to collect statistics or not.
     */
    protected static volatile boolean doStats = false;

    /**
     * the runq this firer is running for.
     */
    protected final Runq_Runnable rr;

    /**
     * the hint passed to the runq.
     */
    protected final int hint;

    /**
     * this firer's id (hex representation of it's sequence number)
     */
    protected final String id;

    /**
     * when did it start running.
     */
    protected long runningSince;

    /**
     * the thread the firer is running on.
     */
    protected Thread t;

    /**
     * create a TimeOuterFirer.
     * 
     * @param rr
     *            the Runq object that supplies us with what to run.
     * @param hint
     *            the hint
     */
    protected TimeOuterFirer(Runq_Runnable rr, int hint) {
        // Each firer gets a new, strictly increasing number; its hex string is the key in the
        // running map, so ids do not repeat until the int counter wraps around.
        this.rr = rr;
        this.hint = hint;
        int numid = idcnt.incrementAndGet();
        this.id = Integer.toHexString(numid);
    }

    /**
     * reset the values of executor pool.
     */
    public static void init() {
        init(DEFAULT_CORE_POOL_SIZE);
    }

    /**
     * reset the values of executor pool.
     * 
     * @param ps --
     *            core pool size.
     */
    public static void init(int ps) {
        init(ps, DEFAULT_EXCESS_KEEPALIVE);
    }

    /**
     * The float argument is ignored; only the pool size is applied, with the default keepalive.
     */
    public static void init(int ps, float rubbish) {
        init(ps);
    }

    /**
     * reset the values of executor pool.
     * 
     * @param ps --
     *            core pool size.
     * @param ka --
     *            ThreadPool's keepalive time.
     */
    public static void init(int ps, long ka) {
        init(ps, ka, DEFAULT_ALLOW_CORE_THREAD_TIMEOUT);
    }

    /**
     * reset the values of executor pool.
     * 
     * @param ps --
     *            core pool size.
     * @param ka --
     *            ThreadPool's keepalive time.
     * @param actt --
     *            whether core threads may time out or not.
     */
    public static void init(int ps, long ka, boolean actt) {
        // A cached thread pool has an unbounded maximum size and a SynchronousQueue, so the core
        // size only sets how many idle threads are kept; it never limits the number of concurrent
        // firers.
        tp.setCorePoolSize(ps);
        tp.setKeepAliveTime(ka, TimeUnit.MILLISECONDS);
        tp.allowCoreThreadTimeOut(actt);
    }

    /**
     * "fire and forget" into the ThreadPool, with hint 0.
     * 
     * @param rr
     *            the Runq_Runnable to fire
     */
    public static void fire(Runq_Runnable rr) {
        fire(rr, 0);
    }

    /**
     * fire the Runq_Runnable into the ThreadPool.
     * 
     * @param rr
     *            --
     * @param hint
     *            --
     */
    public static void fire(Runq_Runnable rr, int hint) {
        // Statistics are counted at submit time, before the task runs, so they also count firings
        // that are still waiting or that fail.
        if (doStats)
            doStatistics(rr, hint);

        TimeOuterFirer tof = new TimeOuterFirer(rr, hint);
        tp.execute(tof);
    }

    /**
     * "fire and forget" a runnable into the ThreadPool.
     * 
     * @param r
     *            the runnable
     */
    public static void fire(Runnable r) {
        // Plain runnables are not wrapped, so they never appear in the running list and are not
        // counted by statistics.
        tp.execute(r);
    }

    /**
     * run method, which 1. puts this firer into the list of running ones and
     * 2. catches all exceptions of the runq and 3. cleans up from the list of
     * running once we're done.
     */
    public void run() {
        this.runningSince = System.currentTimeMillis();
        synchronized (running) {
            // Registers before t is set, so interrupt() and threadStackTrace() may briefly see a
            // null thread.
            running.put(id, this);
        }
        this.t = Thread.currentThread();
        try {
            // Only Exception is caught; an Error still propagates after the cleanup in finally.
            rr.runq_run(hint);
        } catch (Exception e) {
            Barfers.barf("Runner", e);
        } finally {
            synchronized (this) {
                this.t = null;
            }
            // The runq may have changed the priority of the pooled thread; resetting it keeps the next
            // task from inheriting that priority.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            synchronized (running) {
                running.remove(id);
            }
        }
    }

    /**
     * show all TimeOuterFirers that have been running for a long time.
     * 
     * @return a human readable string.
     */
    public static String showLongRunning() {
        return showRunning(LONGRUNNING);
    }

    /**
     * show all currently running TimeOuterFirers.
     * 
     * @return a human readable string.
     */
    public static String showRunning() {
        return showRunning(0);
    }

    /**
     * show all TimeOuterFirers in human readable form that have been running
     * for at least min_runtime milliseconds.
     * 
     * @return a human readable string.
     */
    public static String showRunning(long min_runtime) {
        StringBuilder sb = new StringBuilder(1024);
        long now = System.currentTimeMillis();
        synchronized (running) {
            for (Iterator<Map.Entry<String, TimeOuterFirer>> i = running.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, TimeOuterFirer> e = i.next();
                TimeOuterFirer tof = e.getValue();
                // A minimum of 0 lists every entry without comparing times.
                if (min_runtime != 0)
                    if (now - tof.runningSince < min_runtime)
                        continue;
                tof.toString(now, sb);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * return a human readable string of this firer.
     * 
     * @return a human readable string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        this.toString(System.currentTimeMillis(), sb);
        return sb.toString();
    }

    /**
     * append a humand readable string for this firer to the given
     * StringBuilder.
     * 
     * @param now --
     *            the current time, to compute the running time
     * @param sb --
     *            where to append the string.
     */
    public void toString(long now, StringBuilder sb) {
        sb.append(Misc.stringformatter(id, 8));
        sb.append(' ');
        // Runtime in whole seconds, e.g. 125400 ms shows as 125.
        sb.append(Misc.numberformatter((now - runningSince) / 1000, 5));
        sb.append("s ");
        sb.append(hint);
        sb.append(' ');
        String name = rr.runq_getName();
        if (name != null)
            sb.append(name);
        else
            sb.append(rr.toString());
    }

    /**
     * try to interrupt a TimeOuterFirer.
     * 
     * @return true if we found it with that Id and interrupted it.
     * @param Id --
     *            the hex representation of the id we're looking for
     */
    public static boolean interrupt(String Id) {
        TimeOuterFirer tof;
        synchronized (running) {
            tof = running.get(Id);
        }
        if (tof != null)
            return tof.interrupt();
        return false;
    }

    /**
     * try to interrupt a TimeOuterFirer.
     * 
     * @return true if we found it with that Id and interrupted it.
     * @param id --
     *            the numeric id we're looking for
     */
    public static boolean interrupt(int id) {
        // Converts to the same hex form the constructor uses as the key, e.g. 255 becomes "ff".
        String Id = Integer.toHexString(id);
        return interrupt(Id);
    }

    /**
     * interrupt the thread of this TimeOuterFirer.
     */
    public synchronized boolean interrupt() {
        try {
            // t is assigned inside run(), so a firer that is registered but not yet bound to a
            // thread cannot be interrupted.
            if (this.t == null)
                return false;
            this.t.interrupt();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * get the stack trace of the TimeOuterFirer with that Id, if it exists.
     * 
     * @return the stacktrace as human readable string.
     * @param Id --
     *            the string conversion of the id we're looking for.
     */
    public static String threadStackTrace(String Id) {
        TimeOuterFirer tof;
        synchronized (running) {
            tof = running.get(Id);
        }
        if (tof != null)
            return threadStackTrace(tof);
        return "no such TimeOuterFirer: " + Id;
    }

    /**
     * get the stack trace of the TimeOuterFirer tof.
     * 
     * @return the stacktrace as human readable string.
     * @param tof
     *            -- the TimeOuterFirer to find the stacktrace on.
     */
    public static String threadStackTrace(TimeOuterFirer tof) {
        try {
            // A null t makes Thread.getStackTrace() throw NullPointerException, which is reported
            // as a firer whose thread is gone.
            return ThreadManagement.threadStackTrace(tof.t);
        } catch (NullPointerException e) {
            return "thread in TimeOuterFirer went away: " + tof.id;
        }
    }

    /**
     * get the stack trace of all running TimeOuterFirers.
     * 
     * @return the stacktrace as human readable string.
     */
    public static String threadStackTrace() {
        StringBuilder sb = new StringBuilder(4096);
        // Iterates without the running lock; the concurrent map's iterator tolerates changes made
        // during the loop.
        for (Iterator<Map.Entry<String, TimeOuterFirer>> i = running.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, TimeOuterFirer> e = i.next();
            TimeOuterFirer tof = e.getValue();
            sb.append(threadStackTrace(tof));
        }
        return sb.toString();
    }

    /**
     * count a runq execution.
     * 
     * @param r
     *            -- the runq that is being fired.
     * 
     * @param hint --
     *            the hint for what to do
     */
    public static void doStatistics(Runq_Runnable r, int hint) {
        StringBuilder sb = new StringBuilder(64);
        if (r instanceof TimeOuter) {
            sb.append("TO ");
            TimeOuter to = (TimeOuter) r;
            sb.append(to.desc());
        } else {
            sb.append("TOF ");
            String n = r.runq_getName();
            if (n == null) {
                n = r.getClass().getName();
            } else {
                // Drops everything from the first "=" on, so names such as "x=5" are counted
                // together as "x"; an "=" in first position is kept.
                int p = n.indexOf("=");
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
     * enable gathering statistics.
     * 
     * @param enable
     *            -- yes/no.
     */
    public static void setStatsEnable(boolean enable) {
        doStats = enable;
    }

    /**
     * whether statistics gathering is enabled or not.
     * 
     * @return yes/no.
     */
    public static boolean getStatsEnable() {
        return doStats;
    }

    /**
     * returns the number of threads in the pool
     * 
     * @return int
     */
    public static int getPoolSize() {
        return (tp.getPoolSize());
    }

    /**
     * returns the maximum number of threads that existed at any one time.
     * 
     * @return int
     */
    public static int getCreated() {
        return (tp.getLargestPoolSize());
    }

    /**
     * calculates the maximum number of threads that existed at any time minus
     * the current number.
     * 
     * @return int
     */
    public static int getDestroyed() {
        // A difference of two counters, not a count of threads actually ended.
        return (tp.getLargestPoolSize() - tp.getPoolSize());
    }

    /**
     * always 0.
     * 
     * @return int
     */
    public static int getReaped() {
        return 0;
    }

    public static int getAlive() {
        // Active threads are already included in the pool size.
        return (tp.getPoolSize());
    }

    public static int getRunning() {
        return (tp.getActiveCount());
    }

    /**
     * does nothing; the ThreadPoolExecutor removes idle threads itself.
     */
    public static boolean reap() {
        return false;
    }

    /**
     * does nothing; the ThreadPoolExecutor removes idle threads itself.
     */
    public static void reap(int num) {
    }

    /**
     * does nothing.
     */
    public static void reapAll() {
    }

}

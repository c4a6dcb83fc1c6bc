package de.priritor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains static methods to retrieve data about the running threads
 * of the JVM.
 */
public class ThreadManagement {
    /**
     * show the currently running threads of all thread groups in a nice
     * report, counted per thread name and priority.
     * 
     * @return a human readable string.
     */
    public static String showThreadsRunning() {
        // The 64 KiB initial capacity only avoids regrowing the builder for large thread counts;
        // the report may still exceed it.
        StringBuilder out = new StringBuilder(65536);

        // Matches names of the form "pool-N-thread-M", as produced by the default thread factory
        // of Executors, which is what the TimeOuterFirer pool uses.
        Pattern p = Pattern.compile("^pool-(\\d+)-thread-(\\d+)$");

        // Collecting garbage first lets threads that have ended but are still referenced only by
        // dead objects drop out before enumeration; it is only a request to the JVM.
        System.gc();

        // Each value holds eleven counters: slots 0 to 9 count threads per priority 1 to 10, slot
        // 10 is the total for that name.
        Map<String, int[]> cnts = new HashMap<String, int[]>();

        // walk up to the root thread group
        ThreadGroup tg = Thread.currentThread().getThreadGroup(), ptg;
        // Starting from the root group makes enumerate() see every thread of the JVM, not just
        // those of the caller's group.
        while ((ptg = tg.getParent()) != null) {
            tg = ptg;
        }

        // enumerate() silently drops threads that do not fit, so more than 30000 live threads are
        // undercounted.
        Thread[] ts = new Thread[30000];

        int count_total = 0;
        int count_null = 0;
        // A thread can end between enumeration and the loop, and the array may hold nulls; those
        // are counted separately instead of being dereferenced.
        int count = tg.enumerate(ts, true);
        for (int i = 0; i < count && i < ts.length; i++) {
            if (ts[i] != null) {
                count_total++;

                String name = ts[i].getName();

                // thread pool threads are named "pool-N-thread-M"; count them
                // all under one name.

                Matcher m = p.matcher(name);
                if (m.matches()) {
                    // All pool threads are merged under one label so that the report shows a
                    // single line for the firer pool instead of one per worker.
                    name = "TimeOuterFirer";
                }

                int[] counts = cnts.get(name);
                if (counts == null) {
                    counts = new int[11];
                    cnts.put(name, counts);
                }

                // Thread priorities lie in 1..10, so priority minus one always indexes slots 0..9.
                counts[ts[i].getPriority() - 1]++;
                counts[10]++;

            } else {
                count_null++;
            }
        }

        out.append("Total: ");
        out.append(count_total);
        out.append("  Null: ");
        out.append(count_null);
        out.append('\n');

        out.append("--- Thread Statistics ---\n");
        String[] tname = new String[cnts.size()];
        cnts.keySet().toArray(tname);
        // A simple exchange sort puts names in ascending String order; quadratic cost is
        // acceptable for the number of distinct names.
        for (int i = 0; i < tname.length - 1; i++) {
            for (int j = i + 1; j < tname.length; j++) {
                if (tname[i].compareTo(tname[j]) > 0) {
                    String x = tname[i];
                    tname[i] = tname[j];
                    tname[j] = x;
                }
            }
        }
        for (int i = 0; i < tname.length; i++) {
            int[] num = cnts.get(tname[i]);
            for (int j = 0; j <= 10; j++) {
                // The arrow separates the ten per-priority counts from the total in slot 10.
                if (j == 10)
                    out.append(" =>");
                out.append(Misc.numberformatter(num[j], 4));
                out.append(" ");
            }
            out.append("  ");
            out.append(tname[i]);
            out.append("\n");
        }
        out.append("------------\n");

        return out.toString();
    }

    /**
     * count the threads in the current thread group and its subgroups.
     * 
     * @return the number of threads.
     */
    public static int countThreadsRunning() {
        // Unlike showThreadsRunning(), this counts only the caller's own group and its subgroups,
        // not the whole JVM.
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        // Threads beyond 30000 are not counted, because enumerate() stops when the array is full.
        Thread[] ts = new Thread[30000];
        return tg.enumerate(ts, true);
    }

    /**
     * Compute a suitable printout of interesting data for the given thread.
     * 
     * @param ti --
     *            the ThreadInfo to compute the data for.
     * @return a human readable string.
     */
    private static String threadinf(ThreadInfo ti) {
        String inf = ti.toString();
        // keep only the part after "Id=N " up to the end of the first line

        int pos = inf.indexOf("Id=");
        if (pos >= 0) {
            // Skips the digits of the id, then the following blanks, so pos lands on the thread
            // state; e.g. "\"main\" Id=1 RUNNABLE\n..." yields "RUNNABLE".
            while (!Character.isWhitespace(inf.charAt(pos)))
                pos++;
            while (Character.isWhitespace(inf.charAt(pos)))
                pos++;
            // ThreadInfo.toString() ends its first line with a newline; if none were present,
            // indexOf would return -1 and substring would throw.
            int pos2 = inf.indexOf('\n', pos);
            inf = inf.substring(pos, pos2);
        }

        return inf;
    }

    /**
     * show a threaddump in a nice report.
     * 
     * @return a human readable string.
     */
    public static String threaddump() {
        StringBuilder out = new StringBuilder(65536);

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        // A thread that ended after getAllThreadIds() gives a null entry here, which the loop
        // below skips.
        ThreadInfo[] threadInfos = threads.getThreadInfo(threads.getAllThreadIds());
        int len = threadInfos.length;

        long[] cputimes = new long[len];
        String[] info = new String[len];

        for (int i = 0; i < len; i++) {
            ThreadInfo ti = threadInfos[i];
            if (ti == null)
                continue;

            long threadID = ti.getThreadId();
            // Returns -1 when CPU time measurement is unsupported or disabled, or when the thread
            // is no longer alive.
            long cpuTimeCumulative = threads.getThreadCpuTime(threadID);
            cputimes[i] = cpuTimeCumulative;

            String threadName = ti.getThreadName();
            String inf = threadinf(ti);

            StringBuilder sb = new StringBuilder();
            // Nanoseconds divided by 10^9 gives whole seconds; e.g. 2500000000 ns prints as 2.
            sb.append(Misc.numberformatter(cpuTimeCumulative / 1000000000, 5, "0", false));
            sb.append(' ');
            sb.append(Misc.numberformatter(threadID, 8, "0", false));
            sb.append(' ');
            sb.append(Misc.stringformatter(threadName, 30));
            sb.append(' ');
            sb.append(inf);
            info[i] = sb.toString();
        }

        // sort by CPU time
        for (int i = 0; i < len - 1; i++) {
            for (int j = i + 1; j < len; j++) {
                if (cputimes[i] > cputimes[j]) {
                    long l = cputimes[i];
                    cputimes[i] = cputimes[j];
                    cputimes[j] = l;
                    String s = info[i];
                    info[i] = info[j];
                    info[j] = s;
                }
            }
        }

        for (int i = 0; i < len; i++) {
            if (info[i] == null)
                continue;
            out.append(info[i]);
            out.append('\n');
        }

        return out.toString();
    }

    /**
     * return detailed information about one thread.
     * 
     * @param id --
     *            the threadID.
     * @return in human readable string.
     */
    public static String threaddump(long id) {
        StringBuilder out = new StringBuilder();

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        // getThreadInfo() yields null for an id with no live thread, which is reported instead.
        ThreadInfo threadInfo = threads.getThreadInfo(id, Integer.MAX_VALUE);
        if (threadInfo == null) {
            out.append("ID=");
            out.append(id);
            out.append(" no such live thread\n");
            return out.toString();
        }

        out.append("ID=");
        out.append(id);
        out.append(" \"");
        out.append(threadInfo.getThreadName());
        out.append("\" ");
        out.append(threadinf(threadInfo));
        out.append('\n');
        out.append("  CPU usage (nanos): ");
        out.append(threads.getThreadCpuTime(id));
        out.append('\n');
        // The stack trace was requested at full depth, so this loop prints all frames.
        StackTraceElement[] ste = threadInfo.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            StackTraceElement s = ste[i];
            out.append("    ");
            out.append(s.toString());
            out.append('\n');
        }

        return out.toString();
    }

    /**
     * return in human readable string the stacktrace of a thread.
     * 
     * @param t
     *            the Thread to get the stacktrace for.
     * @return the stacktrace as human readable string.
     */
    public static String threadStackTrace(Thread t) {
        StringBuilder out = new StringBuilder(1024);
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            StackTraceElement s = ste[i];
            out.append("    ");
            out.append(s.toString());
            out.append('\n');
        }
        return out.toString();
    }
}

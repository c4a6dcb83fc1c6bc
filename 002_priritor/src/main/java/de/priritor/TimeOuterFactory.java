package de.priritor;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * This is a short factory to create TimeOuter instances.
 */
public class TimeOuterFactory {

    /**
     * Both flags are constants; _create() always delegates to TimeOuterNew regardless of them.
     */
    static final boolean USE_TIMEOUTERNEW = true;

    static final boolean DEBUG_CLOCK_SKEW = false;

    /**
     * create a TimeOuter instance for a give socket.
     * 
     * @param s
     *            -- the socket.
     * @param name
     *            -- an identifier for debugging etc purposes.
     * @return a TimeOuter instance.
     */
    public static TimeOuter create(Socket s, String name) {
        return _create(s, name);
    }

    /**
     * create a TimeOuter instance for a give DatagramSocket.
     * 
     * @param ds
     *            -- the DatagramSocket, must not be null.
     * @param name
     *            -- an identifier for debugging etc purposes.
     * @return a TimeOuter instance.
     */
    public static TimeOuter create(DatagramSocket ds, String name) {
        // Only the DatagramSocket variant rejects null; the Socket variant passes null straight
        // through.
        if (ds == null)
            throw new IllegalArgumentException("datagram socket is null");
        return _create(ds, name);
    }

    /**
     * create a TimeOuter instance for a given TimeOutable, without associated
     * socket.
     * 
     * @param caller
     *            -- the TimeOutable --
     * @param name
     *            -- an identifier for debugging etc purposes.
     * @return a TimeOuter instance.
     */
    public static TimeOuter create(TimeOutable caller, String name) {
        return _create(caller, name);
    }

    /**
     * Private implementation of the factory.
     * 
     * @param what
     *            object a socket or the TimeOutable target object.
     * @param name
     *            socket or routine's name.
     * @return a TimeOuterNew object.
     */
    private static TimeOuter _create(Object what, String name) {
        return TimeOuterNew._create(what, name);
    }

    /**
     * @return A string showing a list of all TimeOuters.
     */
    public static String listTimeOuters() {
        return TimeOuterNew.listTimeOuters();
    }

    /**
     * @return A string showing some statistics of all TimeOuters.
     */
    public static String status() {
        return TimeOuterNew.status();
    }

    /**
     * A replacement for System.currentTimeMillis() that tries to keep up with
     * the actual current time even if the clock skews against world time.
     * 
     * @return as defined by System.currentTimeMillis();
     */
    public static long currentTimeMillis() {
        // The correction is applied only while the correcting thread exists, so after
        // stopCorrectingTime() the raw clock is returned even if correction is non-zero.
        if (correct_time_thread != null)
            return System.currentTimeMillis() + correction;

        return System.currentTimeMillis();
    }

    public static long currentTimeCorrection() {
        if (correct_time_thread != null)
            return correction;

        return 0;
    }

    /**
     * the thread correcting the time used by TimeOuterNew; only running after
     * correctTime() has been called.
     */
    protected static Thread correct_time_thread = null;

    /**
     * Volatile because the correcting thread writes it and any caller of currentTimeMillis() reads
     * it.
     */
    protected static volatile long correction;

    protected final static int CORR_SLEEP = 10000;

    protected final static int CORR_DELTA = 500;

    /**
     * This method checks to see that when it sleeps for CORR_SLEEP msec that
     * time has indeed advanced for CORR_SLEEP msec. If it hasn't, the
     * difference gets added to the correction used by currentTimeMillis().
     * Also it interrupts the TimeOuterNew timer thread in order to reschedule
     * correctly.
     */
    private static void _correctTime() {

        // Measures wall-clock time around each sleep; any deviation beyond CORR_DELTA from the
        // expected CORR_SLEEP is treated as a clock jump.
        long last_time = System.currentTimeMillis();

        while (correct_time_thread != null) {
            try {
                Thread.sleep(CORR_SLEEP);
            } catch (InterruptedException e) {
                // A null thread field means stopCorrectingTime() caused the interrupt, so the loop
                // exits; any other interrupt just restarts the measurement.
                if (correct_time_thread == null)
                    return;
                last_time = System.currentTimeMillis();
                continue;
            }
            long this_time = System.currentTimeMillis();
            // Tolerates jitter of plus or minus 500 ms around the 10000 ms sleep; e.g. an elapsed
            // time of 13000 ms gives diff 3000, and correction decreases by 3000, so the corrected
            // time does not jump forward.
            if (this_time - last_time < CORR_SLEEP - CORR_DELTA || this_time - last_time > CORR_SLEEP + CORR_DELTA) {
                // clock has skewed
                long diff = this_time - last_time - CORR_SLEEP;
                correction -= diff;
                // interrupt it to wake up at correct time.
                TimeOuterNew.timer.interrupt();
            }
            // Resetting the base each round means every jump is corrected exactly once.
            last_time = this_time;
        }

    }

    /**
     * start the TimeOuter clock-skew-correcting thread, so that
     * currentTimeMillis() can keep up with norm time. Does nothing if it is
     * already running.
     */
    public static synchronized void correctTime() {
        // Synchronized together with the null check, so concurrent callers start at most one
        // correcting thread.
        if (correct_time_thread != null)
            return;
        correct_time_thread = new Thread(new Runnable() {
            public void run() {
                try {
                    _correctTime();
                } catch (Exception e) {
                    Barfers.barf("TimeOuter.correctTime", e);
                }
            }
        });
        // Maximum priority keeps the sleep close to its nominal length under load, so that
        // ordinary scheduling delay is not mistaken for clock skew.
        correct_time_thread.setPriority(Thread.MAX_PRIORITY);
        correct_time_thread.setName("TimeOuter correctTime");
        // A daemon thread does not keep the JVM alive at exit.
        correct_time_thread.setDaemon(true);
        correct_time_thread.start();
    }

    /**
     * stop correcting the currentTimeMillis.
     * 
     * @deprecated
     */
    @Deprecated
    public static synchronized void stopCorrectingTime() {
        Thread ctt = correct_time_thread;
        if (ctt != null) {
            // Cleared before interrupting, so the woken thread sees null and returns instead of
            // restarting its measurement.
            correct_time_thread = null;
            ctt.interrupt();
        }
    }

}

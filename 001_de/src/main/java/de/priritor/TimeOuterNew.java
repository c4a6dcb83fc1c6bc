/*
 * Schedules one-shot, periodic or self-rescheduling timeouts that close a socket, close a datagram
 * socket or call a TimeOutable, all driven by one daemon timer thread. Each instance has at most
 * one container in the shared, time-ordered schedule set, and _reschedule replaces it under the
 * instance lock. When a new entry becomes the earliest, _reschedule wakes the timer through
 * sleeper. The timer polls the earliest entry and fires it only if it is still the instance's
 * current container, handing the instance to TimeOuterFirer. run performs the action and then
 * re-arms periodic or auto-reschedule timers.
 */
package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements one or more timeout functions using a single timer thread.
 * Relies on java.util.concurrent classes to implement concurrency control.
 */

public class TimeOuterNew implements TimeOuter,Runnable {

    /**
     * Zero means no wait at all, so after firing one entry the loop immediately checks the next.
     */
    protected static final long MIN_DELAY                    = 0;    // Minimum amount of time to sleep before firing off the next execution of the timer
    /**
     * Caps every wait at one minute, so the timer rechecks the schedule at least that often even
     * without a notify.
     */
    protected static final long MAX_DELAY                    = 60000;    // Maximum amount of time to sleep before firing off the next execution of the timer

    protected static final int PRIO_TIMER = Thread.MAX_PRIORITY - 1;

    /**
     * Assigned once by startTimer from the static initializer.
     */
    protected  static Thread timer = null;
    /**
     * Ordered by due time, then creation id, so two entries with equal times never collide and the
     * first element is always the next due.
     */
    protected static final ConcurrentSkipListSet<TimeOuterNewContainer> schedule = new ConcurrentSkipListSet<TimeOuterNewContainer>();
    /**
     * The timer waits on this monitor, and _reschedule notifies it when an entry becomes the
     * earliest.
     */
    protected static final Object sleeper = new Object(); // used for the sleep/notify machinery.

    // client
    protected TimeOutable t_caller;

    protected Socket socket;
    protected DatagramSocket datagramsocket;

    protected final String t_name;

    /**
     * Non-null exactly while scheduled; read and replaced only under this instance's lock, and
     * compared by identity in timerProcess to drop stale entries.
     */
    protected TimeOuterNewContainer container;
    /**
     * oldWhenNext is the due time of the last firing; newWhenNext is that time plus periodic, so
     * periodic firings do not drift with firing delay.
     */
    protected long oldWhenNext, newWhenNext;

    /**
     * Periods in milliseconds, with 0 meaning off; precision is a bucket size that suppresses
     * reschedules landing in the same bucket.
     */
    protected int periodic;
    protected int autoreschedule;
    protected int precision;

    public String toString() {
        return toString(TimeOuterFactory.currentTimeMillis());
    }

    /**
     * Pads the quoted name to 30 columns, e.g. "abc" gets 27 spaces; when=0 means not scheduled,
     * and the relative time is printed only otherwise.
     */
    protected String toString(long now) {

        String name = t_name;
        if( name == null ) name="";
        long wn = 0;
        synchronized(this)
        {
            if(container!=null) wn=container.when;
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append('"');
        sb.append(name);
        sb.append('"');
        int l = 30-name.length();
        if( l<0 ) l=0;
        sb.append("                              ".substring(0, l));
        sb.append(" when=");
        sb.append(wn);
        if( wn!=0 )
        {
            sb.append(" (in ");
            sb.append(wn-now);
            sb.append(" ms)");
        }

        String type = null;
        if( socket!=null )
        {
            type = "socket_closer";
        }
        else if( datagramsocket!=null)
        {
            type = "datagram_socket_closer";
        }
        else
        {
            type = "timeout_caller";
        }
        sb.append(" type=");
        sb.append(type);


        return sb.toString();
    }

    /**
     * Walks the live schedule without locking, so entries added or removed concurrently may or may
     * not appear. Counts entries per name in a TreeMap, which prints the statistics sorted by
     * name.
     */
    public static String listTimeOuters() {
        Map<String,Integer> stat = new TreeMap<String,Integer>();
        StringBuilder sb = new StringBuilder(65536);

        sb.append("Timer Task: ").append(timer.toString()).append("\r\n");
        int total=0;
        Iterator<TimeOuterNewContainer> i = schedule.iterator();
        long now = TimeOuterFactory.currentTimeMillis();
        while( i.hasNext() )
        {
            TimeOuterNewContainer tc = i.next();
            TimeOuterNew t = tc.to;
            sb.append("   ");
            sb.append(t.toString(now));
            sb.append("\r\n");

            Integer cnt = stat.get(t.t_name);
            if(cnt==null)
            {
                cnt=Integer.valueOf(1);
            }
            else
            {
                cnt=Integer.valueOf(cnt.intValue()+1);
            }
            stat.put(t.t_name, cnt);
            total++;
        }

        sb.append("\r\nStatistics:\r\n");
        for(Iterator<Map.Entry<String,Integer>> ii = stat.entrySet().iterator(); ii.hasNext(); )
        {
            Map.Entry<String,Integer> e = ii.next();
            sb.append(' ');
            sb.append(Misc.numberformatter(e.getValue().intValue(), 4));
            sb.append(' ');
            sb.append(e.getKey());
            sb.append("\r\n");
        }

        sb.append("----------\r\nTotal: ");
        sb.append(total);
        sb.append("\r\n");
        return sb.toString();
    }

    public static String status() {
        StringBuilder sb=new StringBuilder(64);
        sb.append("TIMEOUTER status: ");
        sb.append(schedule.size());
        sb.append(" tasks");
        return sb.toString();
    }

    protected TimeOuterNew(Socket s) {
        this(null, s, null);
    }

    protected TimeOuterNew(Socket s, String name) {
        this(null, s, name);
    }

    protected TimeOuterNew(DatagramSocket ds) {
        this(ds,null);
    }

    /**
     * A null name becomes "", so t_name is never null.
     */
    protected TimeOuterNew(DatagramSocket ds, String name) {
        if( ds==null )
        {
            throw new IllegalArgumentException("datagram socket is null");
        }
        datagramsocket = ds;
        if( name==null )
        {
            name="";
        }
        t_name=name;
    }


    protected TimeOuterNew(TimeOutable caller) {
        this(caller, null, null);
    }

    protected TimeOuterNew(TimeOutable caller, String name) {
        this(caller, null, name);
    }


    /**
     * Either argument is enough; the public constructors pass only one of them. A null name
     * becomes "".
     */
    private TimeOuterNew(TimeOutable caller, Socket sock, String name) {
        if( caller==null && sock==null )
        {
            throw new IllegalArgumentException("need at least one non-null argument");
        }
        if( caller!=null )
        {
            t_caller = caller;
        }
        if( sock!=null )
        {
            socket=sock;
        }
        if( name!=null )
        {
            t_name = name;
        }
        else
        {
            t_name = "";
        }
    }


    /**
     * Dispatches on the runtime type, testing TimeOutable first, so an object matching several
     * types becomes a callback; null or any other type throws.
     */
    static TimeOuterNew _create(Object what, String name) {
        if(what instanceof TimeOutable)
        {
            return new TimeOuterNew((TimeOutable)what, name);
        }
        else if (what instanceof Socket)
        {
            return new TimeOuterNew((Socket)what,name);
        }
        else if (what instanceof DatagramSocket)
        {
            return new TimeOuterNew((DatagramSocket)what,name);
        } else {
            throw new IllegalArgumentException("bad argument to TimeOuterNew._create");
        }
    }

    public synchronized void setPrecision(int prec) {
        precision = prec;
    }

    /**
     * Clears auto-reschedule and precision so only one re-arming mode is active; the first firing
     * is period ms from now.
     */
    public void periodic(int period) {
        synchronized(this)
        {
            periodic = period;
            autoreschedule = 0;
            precision = 0;
        }

        reschedule(period);
    }

    /**
     * Unlike periodic, the next due time is computed in run after the action completes, and a late
     * firing is re-armed for now instead of in the past.
     */
    public void autoReschedule(int period) {
        synchronized(this)
        {
            autoreschedule = period;
            periodic = 0;
            precision = 0;
        }
        reschedule(period);
    }

    /**
     * Relative to the current time, so a delay of 0 fires as soon as possible rather than
     * cancelling.
     */
    public synchronized void reschedule(int delay) {
        _reschedule(TimeOuterFactory.currentTimeMillis()+delay);
    }

    public void advance(int delay) {
        long then = TimeOuterFactory.currentTimeMillis()+delay;
        _advance(then);
    }

    /**
     * Absolute time; with the clock-correction thread running, a nonzero time logs a deprecation
     * message and stack trace but is still applied. Passing 0 cancels a scheduled timer, because 0
     * is earlier than any due time.
     */
    public void advance(long then) {
        if( TimeOuterFactory.correct_time_thread!=null && then!=0 )
        {
            System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
            try
            {
                throw new Exception("stack trace");
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        _advance(then);
    }

    public void advance_IKnowWhatIAmDoing(long then) {
        _advance(then);
    }

    /**
     * Only ever moves the timer earlier: with due time 1000, then=1500 is ignored and then=800
     * reschedules; an unscheduled timer is always scheduled.
     */
    protected synchronized void _advance(long then) {
        if( container==null || then<container.when )
        {
            _reschedule(then);
        }
    }

    public void pushback(int delay) {
        long then = TimeOuterFactory.currentTimeMillis()+delay;
        _pushback(then);
    }

    public void pushback(long then) {
        if( TimeOuterFactory.correct_time_thread!=null && then!=0 )
        {
            System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
            try
            {
                throw new Exception("stack trace");
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        _pushback(then);
    }

    /**
     * Only ever moves the timer later; then=0 is ignored while scheduled and, when unscheduled,
     * just clears the re-arming modes.
     */
    protected synchronized void _pushback(long then) {
        if( container==null || then>container.when )
        {
            _reschedule(then);
        }
    }
    public void reschedule(long next) {
        if( TimeOuterFactory.correct_time_thread!=null && next!=0 )
        {
            System.out.println("DEPRECATED call to TimeOuter.reschedule(long then) with clock skew correction running");
            try
            {
                throw new Exception("stack trace");
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        synchronized(this)
        {
            _reschedule(next);
        }
    }

    /**
     * Every caller holds this instance's lock. With precision 1000 and current time 12345, a new
     * time of 12999 falls in the same 12000 bucket and is skipped, while 13001 lands in 13000 and
     * reschedules. A time of 0 cancels.
     */
    protected void _reschedule(long when) {
        if( precision != 0 && when!=0 && container!=null )
        {
            // check we are not too close to the previous reschedule time.
            long newwhen = (when/precision)*precision;
            if( newwhen==(container.when/precision)*precision )
            {
                return; // PRECISION: do not reschedule _now_
            }
        }

        if( when==0 && container==null )
        {
            autoreschedule=0;
            periodic=0;
            return;
        }

        // remove from the schedule
        if(container!=null)
        {
            // Removal matches by compareTo, i.e. the same time and id, so only this instance's
            // entry goes.
            schedule.remove(container);
            container=null;
        }
        if(when!=0)
        {
            // A fresh container with a new id is created on each reschedule, so an entry the timer
            // already polled no longer matches container and will not fire.
            container = new TimeOuterNewContainer(when, this);
            schedule.add(container);
            TimeOuterNewContainer first = null;
            try{
                // The timer may have emptied the set between add and first, which throws here and
                // is ignored.
                first = schedule.first();
            }
            catch(NoSuchElementException e)
            {
            }

            // if container is now first in schedule, notify sleeper

            if(first!=null&&first==container)
            {
                synchronized(sleeper)
                {
                    sleeper.notify();
                }
            }
        }
    }

    public synchronized boolean scheduled() {
        return container!=null;
    }

    /**
     * Returns Integer.MAX_VALUE when unscheduled and a negative value when overdue.
     */
    public synchronized int scheduledIn() {
        if( container==null )
            return Integer.MAX_VALUE;
        return (int)(container.when-TimeOuterFactory.currentTimeMillis());
    }

    public synchronized long scheduledAt() {
        return container!=null?container.when:0;
    }

    /**
     * Clears the modes before unscheduling, so a run in progress will not re-arm this timer
     * afterwards.
     */
    public synchronized void cancel() {
        autoreschedule=0;
        periodic=0;
        precision=0;
        _reschedule(0);
    }

    /**
     * Leaves the current entry scheduled and only stops re-arming after it fires.
     */
    public synchronized void stopPeriodic() {
        periodic=0;
    }

    public synchronized void stopAutoReschedule() {
        autoreschedule=0;
    }

    /**
     * Called only by the timer while holding this instance's lock. Clearing container makes
     * scheduled() false while the action runs; e.g. due 1000 with period 250 gives 1250 even if
     * firing happens at 1030.
     */
    private void fire() {
        oldWhenNext=container.when;
        container=null;
        if( periodic!=0 )
        {
            newWhenNext = oldWhenNext + periodic;
        }
        TimeOuterFirer.fire(this);
    }
    /**
     * Sockets are closed before the callback; callback exceptions are printed and swallowed so
     * re-arming still happens. Re-arming replaces any schedule the callback set itself.
     */
    public void run() {

        if( socket!=null )
        {
            try {
                socket.close();
            }
            catch( IOException e) {
            }
        }
        if( datagramsocket!=null )
        {
            try
            {
                datagramsocket.close();
            }
            catch(Exception e) {
            }
        }
        if( t_caller!=null )
        {
            try
            {
                t_caller.timeout(this);
            }
            catch (Exception e)
            {
                System.out.println("TimeOuter "+t_name+" caught Exception:");
                e.printStackTrace();
            }
        }
        synchronized(this)
        {
            if( autoreschedule != 0 )
            {
                long now = TimeOuterFactory.currentTimeMillis();
                // E.g. last due 1000, period 100, now 1150: 1100 is already past, so the timer is
                // re-armed for 1150.
                long l_when = oldWhenNext+autoreschedule;
                if( l_when-now>0 )
                {
                    _reschedule(l_when);
                } else {
                    _reschedule(now);
                }
            }
            if( periodic!=0 && newWhenNext!=0)
            {
                _reschedule(newWhenNext);
            }
        }
    }
    /**
     * Takes the earliest entry out, fires it if due, and otherwise puts it back and sleeps until
     * it is due, at most MAX_DELAY. Never returns.
     */
    private static void timerProcess() {
        long delay;
        while( true )
        {
            delay = MAX_DELAY;

            TimeOuterNewContainer tc = (TimeOuterNewContainer)schedule.pollFirst();
            if( tc!=null )
            {
                long now = TimeOuterFactory.currentTimeMillis();
                if( tc.when <= now )
                {
                    TimeOuterNew t = tc.to;
                    synchronized(t)
                    {
                        // A reschedule or cancel after the poll has replaced or cleared container,
                        // so this stale entry is simply dropped.
                        if(t.container==tc)
                        {
                            t.fire(); // clears the container and fires off the timer while holding the lock
                        }
                    }
                    delay=MIN_DELAY;
                }
                else
                {
                    // put it back.
                    schedule.add(tc);
                    delay=tc.when-now;
                    if(delay>MAX_DELAY)
                    {
                        delay=MAX_DELAY;
                    }
                }
            }
            if( delay>MIN_DELAY )
            {

                synchronized(sleeper)
                {
                    try
                    {
                        try
                        {
                            // Rechecked under the sleeper lock so an earlier entry added since the
                            // poll shortens the wait, and a notify from _reschedule cannot be
                            // missed once the lock is held.
                            long d = schedule.first().when-TimeOuterFactory.currentTimeMillis();
                            if( d<delay )
                            {
                                delay=d;
                            }
                        }
                        catch(NoSuchElementException e)
                        {
                        }
                        if( delay>MIN_DELAY )
                        {
                            sleeper.wait(delay);
                        }
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
            }
        } /* eternal loop */
    }

    static {
        // Runs once at class load, starting the timer thread before TimeOuterFirer is initialised;
        // Android passes 5 and other platforms use the default.
        startTimer();
        if( OsArchHelper.android )
        {
            TimeOuterFirer.init(5);
        }
        else
        {
            TimeOuterFirer.init();
        }
    }

    /**
     * A daemon thread, so it does not keep the JVM alive; it runs one step below maximum priority.
     * An exception escaping the loop is reported via Barfers, and the thread then ends.
     */
    static void startTimer() {

        timer = new Thread(new Runnable(){

            public void run() {
                try
                {
                    timerProcess();
                }
                catch(Exception e)
                {
                    Barfers.barf("TimeOuter.timerProcess", e);
                }
            }

        });
        timer.setName("TimeOuter");
        timer.setDaemon(true);
        timer.setPriority(PRIO_TIMER);
        timer.start();
    }
    /**
     * Cancels first and then drops the targets, so the timer keeps no references to them.
     */
    public synchronized void clear() {
        cancel();
        t_caller=null;
        socket=null;
        datagramsocket=null;
    }

    /**
     * Checks the datagram socket, then the socket, then the callback; with none of them set it
     * returns "Thread interrupter".
     */
    public synchronized String desc() {
        if( datagramsocket!=null)
            return "DatagramSocket";
        if( socket!=null) {
            return "Socket";
        }
        if( t_caller!=null )
            return t_caller.getClass().getName();
        return "Thread interrupter";
    }


    /**
     * An immutable entry that pairs a due time with its owner; a new one is made for every
     * reschedule.
     */
    protected static class TimeOuterNewContainer implements Comparable<TimeOuterNewContainer> {

        final long when;

        final TimeOuterNew to;

        // Sequence number that orders containers with the same 'when' value.
        final int id;

        /**
         * Shared by all containers, so ids reflect global creation order.
         */
        private static final AtomicInteger cnt = new AtomicInteger();

        protected TimeOuterNewContainer(long when, TimeOuterNew to) {
            this.when=when;
            this.to=to;
            this.id=cnt.getAndIncrement();
        }

        /**
         * Orders by due time, then by id, so entries with equal times keep creation order and
         * returns 0 only for entries with the same time and id.
         */
        public int compareTo(TimeOuterNewContainer other) {
            if( when<other.when )
            {
                return -1;
            }
            if( when>other.when )
            {
                return 1;
            }
            if( id<other.id )
            {
                return -1;
            }
            if( id>other.id )
            {
                return 1;
            }
            return 0;
        }
    }

}

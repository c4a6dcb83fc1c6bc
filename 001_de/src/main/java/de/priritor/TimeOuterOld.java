package de.priritor;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
  <P>Can be used to set an object's TIME OUT.</P>
  
  <P>Runs a timer task.<BR> If a TimeOuter object times out,
  it will interrupt a thread, close a socket or call a method.</P>
  
  */
public class TimeOuterOld implements TimeOuter, Runq_Runnable
{
  static final int INITIAL_SIZE = 512;
  
  static final int MIN_DELAY =     0;
  static final int MAX_DELAY = 60000;    // waiting time between two checks
  
  static final int PRIO_TIMER = 9;       // high priority
  
  // static members:
  static Thread timer           = null;  // the timing thread
  
  
  static final Object ttlock  = new Object();
  
  static volatile TimeOuterOld[] tt  = null;
  static volatile int ttsize = 0;
  
  Thread t_owner            = null;       // this thread will be interrupted
  TimeOutable t_caller      = null;       // or this method is called
  Socket socket             = null;       // or this socket will be closed
  DatagramSocket datagramsocket = null;       // or this datagram socket will be closed
  String t_name             = "";
  
  int precision;                          // reschedule at mulitple of ms
  
  volatile long whenNext;                 // exact point of time to reschedule at
  volatile long oldWhenNext;              // the former whenNext value
  volatile long newWhenNext;              // the next whenNext value
  volatile boolean firing;                 // is being fired
  volatile boolean on_array;               // whether TimeOuter is on array
  
  int periodic   = 0;
  int autoreschedule = 0;
  
  String runq_name;
  
  /**
    Initialization of the timing thread.
    */
  static
  {
    tt = new TimeOuterOld[INITIAL_SIZE];

    startTimer();

    // also start TimeOuterFirer
    TimeOuterFirer.init();
  }

  private TimeOuterOld(Socket s, String name)
  {
    this(null,null,s,name);
  }
  
  private TimeOuterOld(DatagramSocket ds, String name)
  {
    super();

    if (ds==null)
      {
        throw new IllegalArgumentException("datagram socket is null");
      }

    datagramsocket = ds;
    if (name!=null) 
      {
        t_name = name; 
        runq_name = "TO "+name;
      }
    else
      {
        t_name = "";
        runq_name = null;
      }
  }

  private TimeOuterOld(TimeOutable caller, String name)
  {
    this(null, caller, null, name);
  }

  private TimeOuterOld(Thread owner, TimeOutable caller, Socket sock, String name)
  {
    super();
    if (owner==null && caller==null && sock==null)
      {
        throw new IllegalArgumentException("need at least one non-null argument");
      }
    
    t_owner = owner;
    t_caller = caller;
    socket = sock;
    if (name!=null) 
      {
        t_name = name; 
        runq_name = "TO "+name;
      }
    else
      {
        t_name = "";
        runq_name = null;
      }
  }

  static TimeOuterOld _create(Object what, String name)
  {
    if (what instanceof TimeOutable)
      {
        return new TimeOuterOld((TimeOutable) what, name);
      }
    else if (what instanceof Socket)
      {
        return new TimeOuterOld((Socket) what, name);
      }
    else if (what instanceof DatagramSocket)
      {
        return new TimeOuterOld((DatagramSocket) what, name);
      }
    else
      {
        throw new IllegalArgumentException("bad argument to TimeOuterOld._create");
      }
  }
  
  /**
    Set the precision in which this object can be rescheduled.
  */
  
  public synchronized void setPrecision(int prec)
  {
    precision = prec;
  }
  
  // ----------------- object life cycle --------------------------
  public synchronized void periodic(int period)
  {
    // mode again
    periodic = period;
    autoreschedule = 0;
    precision = 0;

    // reschedule TimeOuter
    reschedule(period);
  }
  
  public synchronized void autoReschedule(int period)
  {
    // mode again
    autoreschedule = period;
    periodic = 0;
    precision = 0;

    // reschedule TimeOuter
    reschedule(period);
  }
  
  public synchronized void reschedule(int delay)
  {
    _reschedule(TimeOuterFactory.currentTimeMillis() + delay);
  }
  
  public synchronized void advance(int delay)
  {
    long then = TimeOuterFactory.currentTimeMillis() + delay;
    _advance(then);
  }

  /** 
    Advance (like reschedule) only if scheduled at a later time.
    */
  public synchronized void advance(long then)
  {
    if (TimeOuterFactory.correct_time_thread != null && then!=0)
      {
        System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
        try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
      }

    _advance(then);
  }

  public void advance_IKnowWhatIAmDoing(long then)
  {
    _advance(then);
  }

  public synchronized void _advance(long then)
  {
    if (whenNext==0 || then<whenNext)
      {
        _reschedule(then);
      }
  }

  /** 
    Push back (like reschedule) only if scheduled at an earlier time.
    */
  public synchronized void pushback(int delay)
  {
    long then = TimeOuterFactory.currentTimeMillis() + delay;
    _pushback(then);
  }
  
  public synchronized void pushback(long then)
  {
    if (TimeOuterFactory.correct_time_thread != null && then!=0)
      {
        System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
        try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
      }

    _pushback(then);
  }

  public synchronized void _pushback(long then)
  {
    if (whenNext==0 || then>whenNext)
      {
        _reschedule(then);
      }
  }

  public synchronized void reschedule(long next)
  {
    if (TimeOuterFactory.correct_time_thread != null && next!=0)
      {
        System.out.println("DEPRECATED call to TimeOuter.reschedule(long then) with clock skew correction running");
        try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
      }

    _reschedule(next);
  }

  synchronized void _reschedule(long next)
  {
    // With a precision set, next is rounded down to a multiple of it, e.g. next 12345 with
    // precision 100 gives 12300; if that equals the rounded current whenNext the call returns without
    // touching the array. The rounded value is only used for this check, the insert below uses
    // next unrounded.
    if (precision!=0 && next!=0)
      {
        long newnext = next/precision*precision;
        if (whenNext!=0 && newnext==whenNext/precision*precision)
          {
            // already scheduled precisely as requested
            return;
          }
      }
    
    // remove TimeOuter from array if necessary
    // we must synchronize on the array, because it's a static field
    // so our synchronizing on a member is useless.
    synchronized (ttlock)
      {
        // if next==0, we get the whenNext==0 part.
        if (next==0 && whenNext==0)
          {
            autoreschedule = 0;
            periodic = 0;
            t_owner = null;
            t_caller = null;
            return;
          }

        // start with remove, because we must make sure that the TimeOuter is 
        // in the array exactly once at any time.

        // whenNext!=0 ==> at least one TimeOuter must be in array
        if (whenNext!=0)
          {
            // binary search fuer TimeOuter, sehr schnelles suchen in der tt-Liste
            // warning, p1 and p2 can become invalid, see algorithm
            int p1 = 0;
            int p2 = ttsize-1;
            int pm = 0;
            long w;
            int count = 5000;
            // The counter caps the search at 5000 rounds; p1 may equal p2, and without the break
            // on a fallen-through bound the loop would not end.
            while (--count>0)   // sicher ist sicher
              {
                // p1 _kann_ gleich p2 sein! Bedingung ergibt sonst EWIGE SCHLEIFE.
                pm = ((p2-p1)>>1)+p1;

                w = tt[pm].whenNext;
                if (w>whenNext)
                  {
                    // Nachher Teilarray unterhalb pm
                    // Nur sinnvoll wenn p2 oberhalb pm
                    p2 = pm-1;
                    if (p2>p1) continue;
                  }
                else if (w<whenNext)
                  {
                    // Nachher Teilarray oberhalb pm
                    // Nur sinnvoll wenn pm unterhalb p2
                    p1 = pm+1;
                    if (p1<p2) continue;
                  }
                
                // w==whenNext
                break;
              }

            if (count==0)
              {
                System.out.println("ASSERTION FAILED! Infinite loop detected while searching for scheduled timer: "+toString());
              }
            
            // Den gefundenen Eintrag koennen wir nicht unbedingt nehmen. Wir muessen ihn nach
            // Links oder Rechts verschieben, damit wir auch wirklich _alle_ Eintraege
            // suchen, die mit whenNext uebereinstimmen.
            
            // Nach links verschieben
            while (pm>0 && tt[pm-1].whenNext>=whenNext) pm--;
            // dann nach rechts, mit den gleichen Eintraegen
            while (pm<ttsize && tt[pm].whenNext<whenNext) pm++;
            
            // DIE EINTRAEGE MIT DEM GLEICHEN WERT
            // Wenn wir einen Eintrag finden, der (pointer-) gleich TimeOuter
            // ist, wissen wir, dass wir ihn loeschen muessen.
            while (pm<ttsize && tt[pm].whenNext==whenNext)
              {
                if (tt[pm]==this)
                  {
                    whenNext = 0;
                    _remove(pm);
                    break;
                  }
                pm++;
              }
          
            // Entgleisung des oben bemuehten Algorithmus entdecken
            if (whenNext!=0)
              {
                System.out.println("AIEEE! Division search could not find scheduled timer: "+toString());
                System.out.println("next="+next+"  precision="+precision+"  on_array="+on_array); 
                System.out.println("LIST OF TIMERS:");
                int found = -1;
                for (int i=0; i<ttsize; i++)
                  {
                    System.out.println("   "+tt[i].toString());
                    if (tt[i]==this) found = i;
                  }
                
                if (found>=0)
                  {
                    System.out.println("Found timer by linear search at position "+found+"/"+ttsize+", removing");
                    whenNext = 0;
                    _remove(found);
                  }
                else
                  {
                    System.out.println("Linear search could not find the timer either!");
                  }
                
                // trotzdem melden!
                if (whenNext!=0) 
                  System.out.println("ASSERTION FAILED! Could not find scheduled timer: "+toString());
              }
          }
        
        // ab hier ist das Teil wieder komplett besenrein
        if (next!=0)
          {
            // position to insert at; stays 0 for an empty array
            int pm = 0;
            
            // Insertion keeps tt sorted ascending by whenNext. Equal times go after the existing
            // ones, so timers due at the same moment fire in the order they were scheduled.
            if (ttsize>0)
              {
                // TimeOuter am Ende des Arrays?
                if (tt[ttsize-1].whenNext<=next)
                  {
                    pm = ttsize;
                  }

                // TimeOuter nicht so frueh, dass am Anfang, d.h. 0 pos, einzufuegen (grober Test)?
                else if (tt[0].whenNext<=next)
                  {
                    // TimeOuter irgendwo in der Mitte, binaer suchen, wo einzufuegen

                    // warning, p1 and p2 can become invalid, see algorithm
                    int p1 = 0;
                    int p2 = ttsize-1;
                    long w;
                    int count = 5000;
                    while (--count>0)
                      {
                        pm = (((p2-p1)>>1))+p1;
                        
                        w = tt[pm].whenNext;
                        if (w>next)
                          {
                            // Nachher gesuchtes Teilarray unterhalb pm
                            // Nur sinnvoll wenn p2 oberhalb pm
                            p2 = pm-1;
                            if (p2>p1) continue;
                          }
                        else if (w<next)
                          {
                            // Nachher gesuchtes Teilarray oberhalb pm
                            // Nur sinnvoll wenn pm unterhalb p2
                            p1 = pm+1;
                            if (p1<p2) continue;
                          }
                        
                        // w == next
                        break;
                      }
                    if (count==0)
                      {
                        System.out.println("ASSERTION FAILED! Infinite loop detected while looking for right place to insert timer: "+toString());
                      }
                  }
                // else we want to get inserted at pos 0, pm==0
                
                // the binary search result is only approximate, so correct it:
                
                // stelle ganz links suchen
                while (pm>0 && tt[pm-1].whenNext>next) pm--;
                
                // stelle ganz rechts suchen, von links, aber nur bei gleichen Elementen
                while (pm<ttsize && tt[pm].whenNext<=next) pm++;
              }
            
            whenNext = next;
            
            // Entgleisung des oben bemuehten Algorithmus entdecken. Wenn wir uns
            // irgendwo einfuegen wuerden, wo die Ungleichungen nicht passen duerfen, dann
            // geht hier die Luzie ab.
            if ( (pm<ttsize && tt[pm].whenNext<=whenNext) ||
                 (pm>0 && tt[pm-1].whenNext>whenNext) )
              {
                System.out.println("ASSERTION FAILED! Wrongly inserted a timer at position "+pm+".");
              }
            
            _insert(pm);
            
            // maybe early insert?
            if (pm==0)
              {
                // now we need to interrupt the timer thread
                timer.interrupt();
              }
          }
      } // synchronized (ttlock)
  }
  
  private void _remove(int pm)
  {
    if (!on_array)
      {
        System.out.println("AIEEE! Removing a timer that is not on the array!");
      }
    if (this != tt[pm])
      {
        System.out.println("AIEEE! Removing wrong timer from array!");
      }
    
    if (pm>=ttsize)
      {
        System.out.println("AIEEE! Removing timer outside array bounds: "+pm+"/"+ttsize);
      }
    
    // Entries after pm shift one step left; removing the last entry needs no copy.
    if (pm<ttsize-1)  // if pos is pos of last but not _the_ _last_
      System.arraycopy(tt, pm+1, tt, pm, ttsize-pm-1);
    
    ttsize--;
    tt[ttsize] = null;  // aid the Garbage Collector
    
    on_array = false;
  }
  
  private void _insert(int pm)
  {
    if (on_array) 
      {
        System.out.println("AIEEE! Inserting a timer that is already on the array!");
      }

    // The array doubles when full, starting from INITIAL_SIZE, and is never shrunk.
    if (tt.length==ttsize)
      {
        // resize array, too small
        TimeOuterOld[] ntt = new TimeOuterOld[tt.length*2];
        System.arraycopy(tt, 0, ntt, 0, ttsize);
        tt = ntt;
      }
    
    if (pm<ttsize)
      {
        // auseinanderzerren (das geht sehr schnell)
        System.arraycopy(tt, pm, tt, pm+1, ttsize-pm);
      }

    tt[pm] = this;
    ttsize++;
    on_array = true;
  }

  public synchronized boolean scheduled()
  {
    return whenNext != 0;
  }

  public synchronized int scheduledIn()
  {
    if (whenNext==0) return Integer.MAX_VALUE;
    // For a due time already past, this returns a negative number; unscheduled returns
    // Integer.MAX_VALUE.
    return (int) (whenNext-TimeOuterFactory.currentTimeMillis());
  }

  public synchronized long scheduledAt()
  {
    return whenNext;
  }
  
  public synchronized void cancel()
  {
    // mode again
    autoreschedule = 0;
    periodic = 0;
    precision = 0;

    // reschedule TimeOuter
    _reschedule(0);
  }
  
  // Only cancel periodic, leave automatic reschedule in effect
  public synchronized void stopPeriodic()
  {
    periodic = 0;
  }

  // Only cancel automatic reschedule, leave periodic in effect
  public synchronized void stopAutoReschedule()
  {
    autoreschedule = 0;
  }

  private synchronized void _fire_1()
  {
    if (t_owner!=null)
      {
        t_owner.interrupt();
      }

    if (periodic!=0)
      {
        newWhenNext = oldWhenNext + periodic;
      }
  }

  private synchronized void _fire_2()
  {
    if (autoreschedule!=0)
      {
        do_autoreschedule();
      }
  }

  /**
   * Interrupting the owner thread happens on the timer thread; socket closing and callbacks are
   * handed to TimeOuterFirer, so a slow callback cannot delay other timers.
   */
  private void fire()
  {
    _fire_1();

    if (t_caller!=null
        || socket!=null
        || datagramsocket!=null)
      {
        // hand over to the TimeOuterFirer queue, so the timer thread
        // returns quickly
        TimeOuterFirer.fire(this);
      }
    else if (t_caller==null
             && socket==null
             && datagramsocket==null)
      {
        // not closing anyone
        _fire_2();
      }
  }

  public void doFire()
  {
    if (socket!=null) try { socket.close(); } catch (Exception e) { }
    if (datagramsocket!=null) try { datagramsocket.close(); } catch (Exception e) { }

    if (t_caller!=null)
      {
        try
          {
            t_caller.timeout(this);
          }
        catch (Exception e)
          {
            // catch unwholesome exceptions
            System.out.println("TimeOuter "+t_name+" caught Exception:");
            e.printStackTrace();
          }
      }

    // Reschedule for both modes happens only after the socket close and callback, so the callback
    // can cancel or change the period first.
    _doFire_1();
  }

  private synchronized void _doFire_1()
  {
    if (autoreschedule!=0)
      {
        do_autoreschedule();
      }

    if (periodic!=0)
      {
        // newWhenNext is set only in _fire_1, and is 0 until periodic mode has fired once.
        if (newWhenNext!=0)
          {
            _reschedule(newWhenNext);
          }
      }
  }

  /**
   * Called with oldWhenNext set by the timer thread. A next time already past is clamped to now,
   * so a late timer fires once immediately instead of catching up each missed period.
   */
  private void do_autoreschedule()
  {
    // oldWhenNext!=0
    long when = oldWhenNext + autoreschedule;
    long now = TimeOuterFactory.currentTimeMillis();
    if ((when-now)>0)
      {
        _reschedule(when);
      }
    else
      {
        _reschedule(now);
      }
  }

  /** the timer thread, on and on, raw engine 
    It will fire the TimeOuter if its time has come. BUT it will not fire the
    calls to t_caller
      WITHOUT SYNCHRONIZING ANYTHING unless necessary. (Where possible, TimeOuters
    are manipulated in specific locks).
    */
  private static void timerProcess()
  {
    while (true)
      {
        // With nothing scheduled, or a far head entry, the thread still wakes at least every
        // MAX_DELAY ms.
        long delay = MAX_DELAY;
        
        synchronized(ttlock)
          {
            if (ttsize>0) 
              {
                delay = tt[0].whenNext - TimeOuterFactory.currentTimeMillis();
                
                if (delay>MAX_DELAY) delay = MAX_DELAY;
              }
          }
        
        // A delay of 0 or less means the head is already due, so there is no sleep.
        if (delay>MIN_DELAY)
          {
            try
              {
                Thread.sleep(delay);
              }
            catch (InterruptedException ex)
              {
                // forced to recalc
              }

          }

        // flag: whether there's a timeout _now_ to fire
        TimeOuterOld t = null;
        
        // The head entry is taken and removed while ttlock is held, but fire() runs after the lock
        // is released, so callbacks never run while ttlock is held. whenNext is zeroed before
        // _remove so a later reschedule from the callback sees it as unscheduled and only inserts.
        synchronized (ttlock)
          {
            // maybe the forced InterruptedException
            if (ttsize==0) continue;
            
            // get this early
            t = tt[0];
            
            // exact time?
            if (t.whenNext <= TimeOuterFactory.currentTimeMillis())
              {
                // yes, fire it (see below, out-of-sync)
                // remove TimeOuter from array -- re-insert if necessary
                t.oldWhenNext = t.whenNext;
                // oldWhenNext keeps the due time so periodic and autoreschedule can compute the
                // next slot from the scheduled time rather than from the late firing time, e.g.
                // due 1000, period 250, fired at 1010 gives 1250.
                t.whenNext = 0;
                t._remove(0);
              }
            else
              {
                // nothing to fire
                t = null;
              }
          }
        
        if (t!=null)
          {
            t.fire();
          }
      }
  }

  /**
    Start timer thread running timerProcess().
    */
  private static void startTimer()
  {
    timer = new Thread(
                           new Runnable()
                           {
                             public void run()
                             {
                               try
                                 {
                                   timerProcess();
                                 }
                               catch (Exception e)
                                 {
                                   Barfers.barf("TimeOuter.timerProcess", e);
                                 }
                             }
                           }
                           );
    timer.setName("TimeOuter");
    // Daemon, so a pending timer does not keep the JVM alive.
    timer.setDaemon(true);
    timer.setPriority(PRIO_TIMER);

    timer.start();
  }

  public String toString()
  {
    String name = t_name;
    if (name==null) name="";

    long wn = whenNext;

    StringBuilder sb = new StringBuilder(128);
    sb.append('"');
    sb.append(name);
    sb.append('"');

    // Names are padded to 30 characters so lists in listTimeOuters line up; longer names get no
    // padding.
    int l = 30-name.length();
    if (l<0) l=0;
    sb.append("                              ".substring(0,l));

    sb.append(" whenNext=");
    sb.append(wn);
    
    if (wn!=0)
      {
        sb.append(" (in ");
        sb.append(wn-TimeOuterFactory.currentTimeMillis());
        sb.append(" ms)");
      }

    String type  = null;
    if (t_owner!=null)
      {
        type = "owner_interrupter";
      }
    else if (socket!=null)
      {
        type = "socket_closer";
      }
    else if (datagramsocket!=null)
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

  static String listTimeOuters()
  {
    TimeOuterOld t;

    TreeMap<String,Integer> stat = new TreeMap<String,Integer>();
    
    StringBuilder sb = new StringBuilder(65536);
    
    sb.append("Timer Task: ").append(timer.toString()).append("\r\n");

    int total;
    synchronized (ttlock)
      {
        total = ttsize;
        
        for (int i=0; i<ttsize; i++)
          {
            t = tt[i];
            sb.append("   ");
            sb.append(t.toString());
            sb.append("\r\n");

            Integer cnt = stat.get(t.t_name);
            if (cnt==null)
              {
                cnt = 1;
              }
            else
              {
                cnt = (cnt.intValue()+1);
              }

            stat.put(t.t_name, cnt);
          }
        
      }
    sb.append("\r\nStatistics:\r\n");

    for (Iterator<Map.Entry<String,Integer>> i = stat.entrySet().iterator();
         i.hasNext();
         )
      {
        Map.Entry<String,Integer> e = i.next();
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

  static String status()
  {
    StringBuilder sb = new StringBuilder(64);
    sb.append("TIMEOUTER status: ");
    sb.append(TimeOuterOld.ttsize);
    sb.append(" tasks");
    return sb.toString();
  }


  /* interface TimeOuter */
  public synchronized void clear()
  {
    // cancel runs before the targets are cleared, because _reschedule(0) also resets the owner and
    // callback only when not scheduled.
    cancel();

    t_owner = null;
    t_caller = null;
    socket = null;
    datagramsocket = null;
  }

  /* interface Runq_Runnable */
  public void runq_run(int hint)
  {
    doFire();
  }

  public void runq_setName(String name)
  {
    this.runq_name = name;
  }

  public String runq_getName()
  {
    return this.runq_name;
  }

  /** 
    return a slightly more verbose but still short description of the
    TimeOuter
    */
  public String desc()
  {
    if (datagramsocket!=null)
      {
        return "DatagramSocket";
      }
    else if (socket!=null)
      {
        return "Socket";
      }
    else if (t_caller!=null)
      {
        return t_caller.getClass().getName();
      }
    else
      {
        return "Thread interrupter";
      }
  }

}

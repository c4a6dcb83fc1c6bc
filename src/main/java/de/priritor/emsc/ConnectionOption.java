/*
 * A candidate way to reach a server (descriptor, IP, transport type, port, load, server groups),
 * kept in a shared owner list that is sorted by descending preference. Each option gets a base
 * preferability from its type. markAs scales the live pref by a status factor, and setLoad nudges
 * it by a load-derived factor held within a band around the base; each change re-sorts the list.
 * List edits synchronize on the owner list. save and load turn options into semicolon-separated
 * lines and back, and feed adds new options or refreshes matching ones.
 */
package de.priritor.emsc;

import de.priritor.Misc;

import java.util.Collection;
import java.util.List;

public class ConnectionOption
{
    /**
     * Type codes are single bits so they can be combined in masks such as conntypes.
     */
    final static public int TYPE_NONE = 0;
    final static public int TYPE_HTTP = 1;
    final static public int TYPE_HTTP_STRICT = 2;
    final static public int TYPE_HTTPS = 4;
    final static public int TYPE_CGI = 8;
    final static public int TYPE_UDP = 16;
    int type;
    /**
     * Mask of the types that feed may create; feed walks the bits from TYPE_HTTP upward and skips
     * TYPE_CGI explicitly.
     */
    private static int conntypes =  TYPE_HTTP |
        TYPE_HTTP_STRICT | TYPE_HTTPS | TYPE_UDP | TYPE_CGI;
    final static public int PROTO_NONE = 0;
    final static public int PROTO_HTTP = 1;
    final static public int PROTO_CGI = 2;
    final static public int PROTO_HTTPS = 3;
    final static public int PROTO_UDP = 4;
    int proto;
    int port;
    String descriptor;
    String ip;
    int load;
    String servergroups;
    /**
     * Negative statuses mean the option is currently not usable, and tunePref leaves such options
     * untouched.
     */
    public final static int STATUS_UNSUITABLE = -4; // not suitable
    public final static int STATUS_UNAVAILABLE = -3; // permanent error
    public final static int STATUS_BLOCKED = -2;
    public final static int STATUS_TEMP_UNAVAIL = -1;
    public final static int STATUS_UNKNOWN = 0;
    public final static int STATUS_POOR = 1;
    public final static int STATUS_FAIR = 2;
    public final static int STATUS_GOOD = 3;
    volatile int status;
    private final List<ConnectionOption> co; 	// who is my owner and takes care of me?

    /**
     * Base preferences per type: with equal tuning the order is HTTPS, UDP, HTTP, strict HTTP,
     * CGI.
     */
    private static final int PREF_HTTP = 2000;
    private static final int PREF_HTTP_STRICT = 1000;
    private static final int PREF_HTTPS = 10000;
    private static final int PREF_UDP = 3000;
    private static final int PREF_CGI = 200;
    private int preferability;

    // tuned pref is kept between preferability/AGG_VARIANCE and
    // preferability*AGG_VARIANCE.
    private static float VARIANCE = 1.1f;
    private static float AGG_VARIANCE = 2.0f;

    /**
     * setLoad clamps raw loads to 10000..1000000 before turning them into a tuning factor.
     */
    private static int REFLOAD_AVG = 100000;
    private static int REFLOAD_FACTOR = 10;
    // REFLOAD_AVG / REFLOAD_FACTOR <= load <= REFLOAD_AVG * REFLOAD_FACTOR

  private static float FACTOR_UNAVAILABLE = 0.0f;
  /**
   * Blocked and unavailable drive pref to zero; markAs restores the base preferability only when a
   * positive status later arrives with pref at zero.
   */
  private static float FACTOR_BLOCKED = 0.0f;
  private static float FACTOR_TEMP_UNAVAIL = 0.8f;
  private static float FACTOR_UNKNOWN = 1.0f;
  private static float FACTOR_POOR = 0.9f;
  private static float FACTOR_FAIR = 1.0f;
  private static float FACTOR_GOOD = 1.2f;
  
  // final preference after applying local criteria
  private volatile int pref;
  
  private volatile boolean destroyed;

  volatile long lastHeardAbout;  // 0 = unknown
  /**
   * One week in milliseconds; load discards saved lines whose lastHeardAbout is older than this.
   */
  private static final long MAXAGE = 7 * 24 * 60 * 60 * 1000;

  /**
   * The type selects the protocol, default port and base preferability, and strict HTTP uses the
   * CGI protocol. An unknown type gets PROTO_NONE and preferability zero. The object is not added
   * to the owner list until init is called.
   */
  public ConnectionOption(List<ConnectionOption> co, int type, String descriptor, String ip, int port, int load, String servergroups)
  {
    int dport = 0;
    this.co = co;
    this.type = type;
    this.descriptor = descriptor;
    this.ip = ip;
    this.port = port;
    this.load = load;
    this.servergroups = servergroups;
    switch(type)
    {
    	case ConnectionOption.TYPE_HTTP:
    		proto = PROTO_HTTP; dport = 80; preferability = PREF_HTTP; break;
	  case ConnectionOption.TYPE_HTTP_STRICT:
	    proto = PROTO_CGI; dport = 80; preferability = PREF_HTTP_STRICT; break;
    	case ConnectionOption.TYPE_CGI:
    		proto = PROTO_CGI; dport = 80; preferability = PREF_CGI; break;
    	case ConnectionOption.TYPE_HTTPS:
	    proto = PROTO_HTTPS; dport = 443; preferability = PREF_HTTPS; break;
	  case ConnectionOption.TYPE_UDP:
	    proto = PROTO_UDP; dport = 53; preferability = PREF_UDP; break;
    	default: proto = PROTO_NONE; break;
    }
    // Port 0 means unspecified and is replaced by the type's default, e.g. 443 for HTTPS; an
    // unknown type keeps 0.
    if (port == 0) // we must assume the worst
      this.port = dport;
    pref = preferability;
    lastHeardAbout = System.currentTimeMillis();
  }

  /**
   * Inserts at the head and then re-sorts, so the new option moves to its pref position.
   */
  public void init()
  {
    synchronized(co)
    {
      co.add(0, this);
      resort(co);
    }
  }

  /**
   * In-place selection sort: swapping while scanning carries the largest remaining pref into
   * position i. Equal prefs are never swapped, so among ties the earlier entry stays ahead.
   */
  private static void resort(List<ConnectionOption> co)
  {
    synchronized(co)
    {
      int size = co.size();
      int sizem1 = size - 1;
      // sort by descending pref
      for (int i=0; i<sizem1;i++)
      {
        ConnectionOption a = co.get(i);
        for (int j=i+1; j<size; j++)
        {
          ConnectionOption b = co.get(j);
          if (a.pref < b.pref)
          {
            co.set(j, a);
            co.set(i, b);
            a = b;
          }
        }
      }
    }
  }

  /**
   * Statuses not listed reset pref to the base preferability, and removed options are ignored.
   * Example: base 2000, then GOOD gives 2400, then POOR gives 2160.
   */
  public void markAs(int status)
  {
    if (destroyed)
      return;
    this.status = status;
	if (pref == 0 && status > 0)
		pref = preferability;
    switch(status)
    {
      case STATUS_UNAVAILABLE: pref *= FACTOR_UNAVAILABLE; break;
      case STATUS_BLOCKED: pref *= FACTOR_BLOCKED; break;
      case STATUS_TEMP_UNAVAIL: pref *= FACTOR_TEMP_UNAVAIL; break;
      case STATUS_UNKNOWN: pref *= FACTOR_UNKNOWN; break;
      // Only positive statuses count as a fresh sighting and update lastHeardAbout.
      case STATUS_POOR: lastHeardAbout = System.currentTimeMillis();
        pref *= FACTOR_POOR; break;
      case STATUS_FAIR: lastHeardAbout = System.currentTimeMillis();
        pref *= FACTOR_FAIR; break;
      case STATUS_GOOD: lastHeardAbout = System.currentTimeMillis();
        pref *= FACTOR_GOOD; break;
      default: pref = preferability;
    }
    resort(co);
  }

  public void remove()
  {
    if (destroyed)
      return;
    // destroyed is set under the list lock, so save, setLoad and feed, which hold the same lock,
    // skip this entry or see it gone.
    synchronized(co)
    {
      destroyed = true;
      co.remove(this);
    }
  }

  /**
   * The field order is the line format that load parses back, with an empty field for a null ip.
   * The method returns null once the option is removed, which save uses to spot deleted entries.
   */
  public String toString()
  {
    if (destroyed)
      return null;
    StringBuilder sb = new StringBuilder(128);
    sb.append(descriptor);
    sb.append(';');
    if (ip != null)
      sb.append(ip);
    sb.append(';');
    sb.append(type);
    sb.append(';');
    sb.append(port);
    sb.append(';');
    sb.append(lastHeardAbout);
    sb.append(';');
    sb.append(load);
    sb.append(';');
    sb.append(servergroups);
    return sb.toString();
  }
  
  /**
   * The snapshot is taken under the lock; nulls from removed entries are counted there and
   * compacted out afterwards.
   */
  public static String[] save(List<ConnectionOption> co)
  {
    String[] s;
    if (co == null)
      return new String[0];
    int d = 0;
    // lock count/list handling
    synchronized(co)
    {
      int size = co.size();
      s = new String[size];
      // create array of String
      for (int i=0; i<size; i++)
      {
        ConnectionOption c = co.get(i);
        s[i] = c.toString();
        if (s[i] == null)
          d++;
      }
    }
    // we need to remove null elements, i.e. "deleted" elements
    if (d != 0)
    {
      String[] n = new String[s.length - d];
      int j = 0;
      for (int i=0; i<s.length; i++)
      {
        if (s[i] != null)
          n[j++] = s[i];
      }
      s = n;
    }
    return s;
  }
  
  /**
   * Expects at least five fields; load and servergroups are read only when seven or more are
   * present. A non-ASCII descriptor or ip, or a nonzero timestamp older than MAXAGE, returns null
   * and adds nothing.
   */
  public static ConnectionOption load(List<ConnectionOption> co, String line)
  {
    String e[] = Misc.StringSplit(line, ';');
    String descriptor = e[0];
    String ip = e[1];

    if (Misc.containsNonASCII(descriptor))
        return null;
    if (Misc.containsNonASCII(ip))
        return null;

    if (ip.length() == 0)
      ip = null;
    int type = Misc.extractInt(e[2]);
    int port = Misc.extractInt(e[3]);
    long lastHeardAbout = Misc.extractLong(e[4]);
    int load = 0;
    String sgs = null;
    if (e.length >= 7)
    {
      load = Misc.extractInt(e[5]);
      sgs = e[6];
    }
    if ((lastHeardAbout > 0) &&
      (System.currentTimeMillis() - MAXAGE > lastHeardAbout))
      return null; // too old
    ConnectionOption c = new
      ConnectionOption(co, type, descriptor, ip, port, load, sgs);
    
    // After init the entry is in the list. tunePref with factor 1.0 only clamps pref into its band
    // and applies criteria without an EMS config. It also stamps lastHeardAbout with the current
    // time rather than the saved one.
    c.init();
    c.tunePref(null, 1.0);
    resort(co);
    return c;
  }

  /**
   * Scales pref, clamps it to preferability/2..preferability*2, then hands it to the local
   * criteria. Example: base 2000, pref 3800 and factor 1.1 give 4180, which is clamped to 4000.
   */
  private void tunePref(EMS ems, double variance)
  {
	if (destroyed || (status < 0))
	  return;
    int newpref = (int)(pref * variance);
    if (newpref > (preferability * AGG_VARIANCE))
      newpref = (int)(preferability * AGG_VARIANCE);
    else
      if (newpref < (preferability / AGG_VARIANCE))
        newpref = (int)(preferability / AGG_VARIANCE);
    pref = applyLocalPreference(ems, newpref);
    lastHeardAbout = System.currentTimeMillis();
  }

  /**
   * Criteria come from ems.newConfig when both are present; otherwise null is passed together with
   * this option's servergroups.
   */
  private int applyLocalPreference(EMS ems, int ipref)
  {
	  Collection<ServerCriterion> sca = null;
	  if (ems != null)
		  if (ems.newConfig != null)
			  sca = ems.newConfig.get(Config.SERVER_CRITERION);
	  return ServerCriterion.applyCriteria(sca, servergroups, ipref, 0);
  }

  public static void dump(List<ConnectionOption> co)
  {
    if (co == null)
      return;
    System.out.println("--- ConnectionOptions ---");
    ConnectionOption c = null;
    synchronized(co)
    {
      for (int i=0; i<co.size(); i++)
      {
        c = co.get(i);
        System.out.println(c.toString() +" status="+ c.status+ "  pref="+c.pref);
      }
    }
    System.out.println("------");
  }

  /**
   * Tunes each live option whose descriptor matches ignoring case.
   */
  public static void setLoad(EMS ems, List<ConnectionOption> co, String descriptor, int load)
  {
    if (co == null)
      return;
    final int rawLoad = load;
    if (load < REFLOAD_AVG / REFLOAD_FACTOR)
      load = REFLOAD_AVG / REFLOAD_FACTOR;
    else if (load > REFLOAD_AVG * REFLOAD_FACTOR)
      load = REFLOAD_AVG * REFLOAD_FACTOR;
    // Example: a load of 100000 gives f=1, no change. A load of 10000 gives ratio 10 and
    // f=exp(ln10/10*1.1/e)≈1.098, while 1000000 gives about 0.911.
    double f =  ((double)REFLOAD_AVG / (double)load);
    f = Math.exp(Math.log(f) / REFLOAD_FACTOR * VARIANCE / Math.E);
    synchronized(co)
    {
      int size = co.size();
      ConnectionOption c = null;
      for (int i=0; i<size; i++)
      {
        c = co.get(i);
        if (c.destroyed)
          continue;
        if (descriptor.equalsIgnoreCase(c.descriptor))
        {
          c.tunePref(ems, f);
          // A raw load of at least 1000000000 also marks the option unavailable, which zeroes
          // pref.
          if (rawLoad >= 1000000000)
            c.markAs(ConnectionOption.STATUS_UNAVAILABLE);
        }
      }
      // tunePref does not re-sort by itself, so the list is re-sorted once after all matches are
      // tuned.
      resort(co);
    }
  }
  
  public static void feed(List<ConnectionOption> co, String descriptor, String ip)
  {
    if (co == null)
      return;
    feed(co, descriptor, ip, null);
  }
  
  /**
   * Creates or refreshes one option per creatable type bit except CGI, each with port 0 and the
   * average reference load. The loop ends after the bit shifts past 2^31 to zero.
   */
  public static void feed(List<ConnectionOption> co, String descriptor, String ip, String servergroups)
  {
    if (co == null)
      return;
    for (
      int type=TYPE_HTTP;
      type != 0;
      type <<= 1)
      if ((type != TYPE_NONE) && (type != TYPE_CGI) && ((type & conntypes) != 0))
        feed(co, descriptor, ip, type, 0, REFLOAD_AVG, servergroups);
  }

  /**
   * A match needs the same type and descriptor (ignoring case), a port of 0 or equal ports, and a
   * null or equal ip. The first live match gets a new timestamp and servergroups; otherwise a new
   * option is inserted via init. A non-ASCII descriptor or ip is ignored.
   */
  public static void feed(List<ConnectionOption> co, 
      String descriptor, String ip, int type, int port, int load, String servergroups)
  {
    if (co == null)
      return;

    if (Misc.containsNonASCII(descriptor)) return;
    if (Misc.containsNonASCII(ip)) return;
    synchronized(co)
    {
      int size = co.size();
      ConnectionOption c = null;
      for (int i=0; i<size; i++)
      {
        c = co.get(i);
        if (!c.destroyed)
          if ((type ==  c.type) &&
              ((port == 0) || (port == c.port)) && 
              descriptor.equalsIgnoreCase(c.descriptor) &&
              ((ip == null) || ip.equals(c.ip)))
                break;
        // Reached on each pass without a break, so after the loop c is non-null only for a match.
        c = null;
      }
      if (c == null)
      {
        c = new ConnectionOption(co, type, descriptor, ip, port, load, servergroups);
        c.init();
      }
      else
      {
        c.lastHeardAbout = System.currentTimeMillis();
        c.servergroups = servergroups;
      }
    }
  }
}

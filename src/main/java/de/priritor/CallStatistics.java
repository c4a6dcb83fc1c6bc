/*
 * Keeps one shared counter per name: factory hands out the same instance for a name, count records
 * each call's time in a fixed ring buffer, and the rate methods derive calls per second from the
 * oldest and newest stored times. printStats renders every registered counter sorted by name, one
 * row each from toString.
 */
package de.priritor;

import java.util.HashMap;

public class CallStatistics {
	static final int RESOLUTION=1000;
	String name;
	/**
	 * Ring buffer of the last RESOLUTION call times in milliseconds; inptr is the next slot to
	 * write and, once the buffer has wrapped, also the oldest entry.
	 */
	long times[];
	int inptr;
	long calls;

	static volatile HashMap<String, CallStatistics> cs=null;

	public static CallStatistics factory(String name) {
		CallStatistics c;
		// The lazy creation of the map is guarded by the class lock.
		if (cs==null) {
			synchronized(CallStatistics.class) {
				if (cs==null) cs=new HashMap<String, CallStatistics>();
			}
		}
		// Lookup and insert run under one lock on the map, so two threads asking for a new name
		// receive the same instance.
		synchronized(cs) {
			c=cs.get(name);
			if (c!=null) return c;
			c=new CallStatistics(name);
			cs.put(name, c);
			return c;
		}
	}
	
	protected CallStatistics(String name) {
		this.name=name;
		times=new long[RESOLUTION];
	}

	public synchronized void count() {
		times[inptr++]=System.currentTimeMillis();
		if (inptr>=RESOLUTION) inptr=0;
		calls++;
	}

	public synchronized long calls() {
		return calls;
	}
	
	public synchronized double callsPerSecond(boolean useCurrentTime) {
		// Fewer than two calls give -1, meaning no rate is available.
		if (calls<2) return -1;
		int outptr=0;
		int num=inptr;
		// Before the buffer fills, the oldest time is slot 0 and inptr times are stored; after
		// that, the oldest sits at inptr and all slots count. Example: calls at 0, 500 and 1000 ms
		// give num 3 and tdiff 1000, so 3.0.
		if (calls>=times.length) {outptr=inptr; num=times.length;} else outptr=0;
		long basetime;
		if (useCurrentTime) basetime=System.currentTimeMillis();
		else {
			if (inptr!=0) basetime=times[inptr-1];
			else basetime=times[times.length-1];
		}
		long tdiff=basetime-times[outptr];
		return 1000.0*num/tdiff;
	}

	@Override
	public String toString() {
		// One row: name, call count, the rate up to the last call, then the rate up to now.
		StringBuilder sb=new StringBuilder(80);
		sb.append(Misc.stringformatter(name, 50));
		sb.append(' ');
		sb.append(Misc.numberformatter(calls(), 6, "-", null));
		sb.append(' ');
		sb.append(Misc.floatformatter(callsPerSecond(false), 8, 2));
		sb.append(' ');
		sb.append(Misc.floatformatter(callsPerSecond(true), 8, 2));
		return sb.toString();
	}
	
	public static String printStats() {
		if (cs==null) return "no statistics collected so far\n";
		StringBuilder sb=new StringBuilder();
		synchronized(cs) {
			String[] keys=new String[cs.size()];
			cs.keySet().toArray(keys);
			// sort
			for (int i=0; i<keys.length-1; i++)
				for (int j=i;j<keys.length; j++)
					if (keys[i].compareTo(keys[j])>0) {
						// Moves any later smaller key into position i, so keys end in ascending
						// order.
						String x=keys[i]; keys[i]=keys[j]; keys[j]=x;
					}

			for (int i=0; i<keys.length; i++) {
				sb.append("   ");
				CallStatistics c=cs.get(keys[i]);
				sb.append(c.toString());
				sb.append('\n');
			}
		}
		return sb.toString();
	}

}

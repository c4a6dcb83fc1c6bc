package de.priritor.emsc;

import de.priritor.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// An IPv4 network (or single host) that is kept outside the OpenVPN tunnel.
// The static helpers work on the exclude list of an OpenVPN instance: print_routes computes the
// routes that send everything else into the tunnel.
public class Exclude {
	static final long ALL = 0xffffffffL;
	// reduce_route_complexity widens no exclude beyond this prefix length
	static final int MIN_WIDENED_MASKLEN = 8;

	final String text;	// as given, for toString of an unusable exclude
	final boolean valid;
	final long ip;		// network address, host bits cleared
	final int masklen;

	// a single host
	public Exclude(String ip) {
		this(ip, 32);
	}

	// ip with a dotted netmask; the leading one bits of the netmask give the prefix length
	public Exclude(String ip, String netmask) {
		this(ip, Misc.looksLikeIP(netmask) ? Long.numberOfLeadingZeros(~((long)Misc.IPToInt(netmask) << 32)) : -1);
	}

	// ip with a prefix length; a length outside 0..32 makes the exclude unusable
	public Exclude(String ip, int masklen) {
		this.text = ip + "/" + masklen;
		this.valid = Misc.looksLikeIP(ip) && masklen >= 0 && masklen <= 32;
		this.masklen = valid ? masklen : 32;
		this.ip = valid ? (Misc.IPToInt(ip) & ALL) & mask(this.masklen) : 0;
	}

	static long mask(int masklen) {
		return (ALL << (32 - masklen)) & ALL;
	}

	long mask() {
		return mask(masklen);
	}

	// true if this exclude holds the whole network net/len
	boolean covers(long net, int len) {
		return masklen <= len && (net & mask()) == ip;
	}

	// true if this exclude lies inside net/len without holding all of it
	boolean inside(long net, int len) {
		return masklen > len && (ip & mask(len)) == net;
	}

	/**
	 * Computes the routes {network, netmask} that together hold every IPv4 address except the
	 * excluded ones, as few and as large as possible, in ascending order. Unusable excludes are
	 * skipped. No route is wider than /1, so the routes never replace the default route.
	 * Returns null when nothing is left to route.
	 */
	public static List<long[]> print_routes(ArrayList<Exclude> excludes) {
		final ArrayList<Exclude> ex = new ArrayList<Exclude>(excludes.size());
		for (final Exclude e : excludes) {
			if (e.valid) ex.add(e);
		}
		final List<long[]> routes = new ArrayList<long[]>();
		add_routes(ex, 0L, 1, routes);
		add_routes(ex, 0x80000000L, 1, routes);
		if (routes.isEmpty()) return null;
		return routes;
	}

	private static void add_routes(List<Exclude> ex, long net, int len, List<long[]> routes) {
		boolean split = false;
		for (final Exclude e : ex) {
			if (e.covers(net, len)) return;
			if (e.inside(net, len)) split = true;
		}
		if (!split) {
			routes.add(new long[] { net, mask(len) });
			return;
		}
		add_routes(ex, net, len + 1, routes);
		add_routes(ex, net | (1L << (31 - len)), len + 1, routes);
	}

	/**
	 * Makes the list coarser so that fewer routes are needed: every exclude with the longest
	 * prefix is widened by one bit, then unusable excludes and those held by another are
	 * dropped. Returns false if nothing could be changed, that is when no exclude is smaller
	 * than /MIN_WIDENED_MASKLEN.
	 */
	public static boolean reduce_route_complexity(ArrayList<Exclude> excludes) {
		int maxlen = -1;
		for (final Exclude e : excludes) {
			if (e.valid && e.masklen > maxlen) maxlen = e.masklen;
		}
		final boolean widen = maxlen > MIN_WIDENED_MASKLEN;
		final ArrayList<Exclude> wider = new ArrayList<Exclude>(excludes.size());
		for (final Exclude e : excludes) {
			if (!e.valid) continue;
			if (widen && e.masklen == maxlen) {
				wider.add(new Exclude(Misc.intToIP((int)e.ip), maxlen - 1));
			} else {
				wider.add(e);
			}
		}
		sort_excludes(wider);
		final ArrayList<Exclude> kept = new ArrayList<Exclude>(wider.size());
		Exclude last = null;
		for (final Exclude e : wider) {
			if (last != null && last.covers(e.ip, e.masklen)) continue;
			kept.add(e);
			last = e;
		}
		if (!widen && kept.size() == excludes.size()) return false;
		excludes.clear();
		excludes.addAll(kept);
		return true;
	}

	// sorts by network address, the larger network first where the addresses are equal
	public static void sort_excludes(ArrayList<Exclude> excludes) {
		Collections.sort(excludes, new Comparator<Exclude>() {
				public int compare(Exclude a, Exclude b) {
					if (a.valid != b.valid) return a.valid ? -1 : 1;
					if (a.ip != b.ip) return a.ip < b.ip ? -1 : 1;
					return a.masklen - b.masklen;
				}
			});
	}

	@Override
	public String toString() {
		if (!valid) return "invalid " + text;
		return Misc.intToIP((int)ip) + "/" + masklen;
	}
}

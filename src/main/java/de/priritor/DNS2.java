package de.priritor;

import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.utils.OsArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolver class for looking up IP addresses and DNS records for domain names.
 * This class does lookups by itself instead of just using the system's
 * functions.
 */
public class DNS2 {
	static final boolean DEBUG_FINDING_SERVERS = true;

	static final DNSResolver resolver = new DNSResolver();

	static {
		// The static block runs on first use of the class, so the first lookup already has
		// nameservers; it can run external commands at class-load time.
		updateResolver(); // set system nameserver
	}

	/** query the system's nameservers and update DNS2 to use them */
	public static void updateResolver() {
		String[] ns = getSystemNameServers();
		updateResolver(ns);
	}

	/**
	 * set a list of nameservers to use
	 * 
	 * @param ns
	 *            list of nameservers as IP address or "<ip>:<port>"
	 */
	public static void updateResolver(String[] ns) {
		// Old sources are dropped first, so a null list leaves the resolver with no nameservers at
		// all.
		resolver.removeAllSources();
		if (ns == null)
			return;
		for (String nameserver : ns) {
			resolver.addSource(nameserver);
		}
	}

	/**
	 * In seconds; a cache entry is kept for at least this long even when the answer's TTL is 0 or
	 * negative.
	 */
	static int min_ttl = 60;

	DNS2() {
	}

	/**
	 * set a lower bound for ttl values - RRs with ttl 0 are discarded by many
	 * programs, so we set a low minimum like 1 minute
	 * 
	 * @param min
	 *            - minimum ttl in seconds
	 */
	public static void setMinTTL(int min) {
		min_ttl = min;
	}

	/**
	 * lookup a DNS record, and return its string representation
	 * 
	 * @param name
	 *            the domain name to query
	 * @param attribute
	 *            textual record type, e.g. "A" or "TXT"
	 * @return string form of the first answer, null if there is none or the
	 *         type is not supported
	 */
	public static String lookupRecord(String name, String attribute) {
		int type = DNSRR.getTypeFromTextualRepresentation(attribute);
		// Unknown type names give a value of zero or less; no query is sent for them.
		if (type <= 0)
			return null;
		DNSReply reply = resolver.query(name, type, DNSRR.IN);
		if (reply == null)
			return null;
		if (reply.getAnCount() == 0)
			return null;
		// Only the first answer is used, even when the reply holds several records.
		DNSRR rr = reply.getAnswers().get(0);
		switch (type) {
		case DNSRR.A:
		case DNSRR.AAAA:
			return rr.getInetAddress().getHostAddress();
		case DNSRR.TXT:
			return rr.getCharacterString();
		case DNSRR.CNAME:
		case DNSRR.NS:
			return rr.getDomainName();
		default:
			return null;
		}
	}

	/**
	 * resolve a host name to an IP address
	 * 
	 * @param name
	 *            name of the host
	 * @return IP address as dotted notation (v4) or textual form
	 *         (v6)
	 */
	public static String lookupIP(String name) {
		String[] ips = lookupIPs(name, FILTER_IPV4_IPV6);
		if (ips != null && ips.length >= 1)
			return ips[0];
		return null;
	}

	/**
	 * get an array of IP addresses for the given name
	 * 
	 * @param name
	 *            name of the host
	 * @return array of IP addresses as dotted notation or textual form, null on
	 *         error
	 * @see #lookupIPs(String, int)
	 */
	public static String[] lookupIPs(String name) {
		return lookupIPs(name, FILTER_ANY);
	}

	public static final int FILTER_ANY = 0;
	public static final int FILTER_IPV4 = 4;
	public static final int FILTER_IPV6 = 6;
	// combined filters: the digits give the order of preference
	public static final int FILTER_IPV4_IPV6 = 46;
	/**
	 * The two-digit filters are plain tags, not bit masks: 46 and 64 only mean "both families" in
	 * the order their digits give.
	 */
	public static final int FILTER_IPV6_IPV4 = 64;

	/**
	 * get an array of IP addresses for a hostname.
	 * Only results matching the filter are returned, in the order the filter
	 * gives.
	 * 
	 * <pre>
	 * <code>FILTER_ANY</code> (actually 0) for any
	 * <code>FILTER_IPV4</code> for only IPv4, but not IPv6
	 * <code>FILTER_IPV6</code> for only IPv6, but not IPv4
	 * <code>FILTER_IPV4_IPV6</code> for IPv4, then IPv6
	 * <code>FILTER_IPV6_IPV4</code> for IPv6, then IPv4
	 * </pre>
	 * 
	 * @param name
	 *            name of the host
	 * @param filter
	 *            one of the FILTER_ constants
	 * @return array of IP addresses as dotted notation or textual form, null on
	 *         error
	 */
	public static String[] lookupIPs(String name, int filter) {
		if (Misc.looksLikeIP(name)) {
			// A literal IPv4 address is returned as given, without a query, unless the filter asks
			// for IPv6 only.
			if (filter == FILTER_ANY || filter == FILTER_IPV4 || filter == FILTER_IPV4_IPV6 || filter == FILTER_IPV6_IPV4) {
				return new String[] { name };
			} else {
				return null;
			}
		} else if (Misc.smellsLikeIPv6(name)) {
			// A literal IPv6 address is returned as given, without a query, unless the filter asks
			// for IPv4 only.
			if (filter == FILTER_ANY || filter == FILTER_IPV6 || filter == FILTER_IPV4_IPV6 || filter == FILTER_IPV6_IPV4) {
				return new String[] { name };
			} else {
				return null;
			}
		} else if ("localhost".equals(name)) {
			if (filter == FILTER_ANY || filter == FILTER_IPV4_IPV6) {
				// Localhost is answered locally with both loopback forms, ordered by the filter,
				// and is never cached.
				return new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" };
			} else if (filter == FILTER_IPV6_IPV4) {
				return new String[] { "0:0:0:0:0:0:0:1", "127.0.0.1" };
			} else if (filter == FILTER_IPV4) {
				return new String[] { "127.0.0.1" };
			} else if (filter == FILTER_IPV6) {
				return new String[] { "0:0:0:0:0:0:0:1" };
			} else {
				return null;
			}
		} else {
			// first, look in the cache
			CacheRecord cr = CacheRecord.get(name, filter);
			// The cache is keyed by name and filter, so "host" with FILTER_IPV4 and with
			// FILTER_ANY are separate entries.
			if (cr != null)
				return cr.result;
		}

		// One ANY query is tried first; the separate A and AAAA queries below run only if it
		// yields no matching address.
		DNSReply reply = resolver.query(name, DNSRR.ANY, DNSRR.IN);

		// no reply; a reply without answers goes on to the A and AAAA queries below
		if (reply == null)
			return null;

		ArrayList<String> ips = new ArrayList<String>();
		int ttl = processReply(reply, filter, ips);

		// no hits (either not found or no matching protocol)
		if (ips.isEmpty()) {
			// FILTER_ANY falls back to an A query only; no AAAA query is made for it here.
			if (filter == FILTER_ANY || filter == FILTER_IPV4 || filter == FILTER_IPV4_IPV6) {
				reply = resolver.query(name, DNSRR.A, DNSRR.IN);
				if (reply != null) {
					ttl = processReply(reply, filter, ips);
				}
			}
			if (filter == FILTER_IPV6 || filter == FILTER_IPV4_IPV6 || filter == FILTER_IPV6_IPV4) {
				reply = resolver.query(name, DNSRR.AAAA, DNSRR.IN);
				if (reply != null) {
					// This overwrites the TTL of the A query above; for FILTER_IPV4_IPV6 the
					// cached TTL then comes from the AAAA answer alone.
					ttl = processReply(reply, filter, ips);
				}
				// For FILTER_IPV6_IPV4 the A query runs after AAAA so that IPv6 addresses come
				// first in the list.
				if (filter == FILTER_IPV6_IPV4) {
					reply = resolver.query(name, DNSRR.A, DNSRR.IN);
					if (reply != null) {
						int ttl2 = processReply(reply, filter, ips);
						ttl = Math.min(ttl, ttl2);
					}
				}
			}
		}

		// looks like we got something
		if (ttl == Integer.MAX_VALUE)
			ttl = 0;
		int l = ips.size();
		if (l == 0)
			return null;
		String[] ip_array = new String[l];
		ips.toArray(ip_array);

		// put in cache
		try {
			// short or negative ttl values are raised to min_ttl
			if (ttl < min_ttl) {
				ttl = min_ttl;
			}
			CacheRecord ncr = new CacheRecord(name, filter, ip_array, ttl);
			// A failure while caching is ignored; the caller still gets the addresses.
			CacheRecord.put(ncr);
		} catch (Exception e) {
		}

		return ip_array;
	}

	/**
	 * Appends the filter's address families in the filter's order and returns the smallest TTL
	 * seen, or Integer.MAX_VALUE if none matched.
	 */
	private static int processReply(DNSReply reply, int filter, ArrayList<String> ips) {
		int ttl = Integer.MAX_VALUE;

		if (filter == FILTER_ANY || filter == FILTER_IPV4_IPV6) {
			ttl = _add(DNSRR.A, reply, ips);
			int ttl2 = _add(DNSRR.AAAA, reply, ips);
			ttl = Math.min(ttl, ttl2);
		} else if (filter == FILTER_IPV6_IPV4) {
			ttl = _add(DNSRR.AAAA, reply, ips);
			ttl = Math.min(ttl, _add(DNSRR.A, reply, ips));
		} else if (filter == FILTER_IPV4) {
			ttl = _add(DNSRR.A, reply, ips);
		} else if (filter == FILTER_IPV6) {
			ttl = _add(DNSRR.AAAA, reply, ips);
		}

		return ttl;
	}

	/**
	 * Appends each answer of the given type and returns the lowest TTL among them;
	 * Integer.MAX_VALUE when there are none.
	 */
	private static int _add(int type, DNSReply reply, ArrayList<String> list) {
		Iterator<DNSRR> i = reply.getAnswers().iterator();
		int ttl = Integer.MAX_VALUE;
		while (i.hasNext()) {
			DNSRR rr = i.next();
			if (rr.getType() == type) {
				list.add(rr.getHostAddress());
				int this_ttl = rr.getTTL();
				if (this_ttl < ttl)
					ttl = this_ttl;
			}
		}
		return ttl;
	}

	/**
	 * resolve DNS name to InetAddress records
	 * 
	 * @param name
	 *            name of the host
	 * @param filter
	 *            one of the FILTER_ constants
	 * @return array of InetAddress, null on failure
	 * @see #lookupIPs(String,int)
	 */
	public static InetAddress[] lookupIPsAsInetAddress(String name, int filter) {
		String[] s = lookupIPs(name, filter);
		if (s == null)
			return null;
		ArrayList<InetAddress> ias = new ArrayList<InetAddress>();
		for (String item : s) {
			byte[] b_addr = null;
			if (Misc.looksLikeIP(item)) {
				b_addr = Misc.IPDottedToBytes(item);
			} else if (Misc.smellsLikeIPv6(item)) {
				b_addr = Misc.extractIP6(item);
			}
			// Entries that are neither IPv4 nor IPv6 text, or fail conversion, are skipped, so the
			// array may be shorter than the string list, or empty.
			if (b_addr != null) {
				try {
					ias.add(InetAddress.getByAddress(b_addr));
				} catch (UnknownHostException e) {
				}
			}
		}
		InetAddress[] result = new InetAddress[ias.size()];
		ias.toArray(result);
		return result;
	}

	/**
	 * return array of currently effective nameservers
	 * 
	 * @return array of nameservers, null if none could be determined
	 */
	public static String[] getSystemNameServers() {

		// special: Android
		if (OsArchHelper.android) {
			// On Android only getprop is consulted; there is no nslookup fallback, and failure
			// gives an empty array, not null.
			return getSystemNameServers_android();
		}

		String[] ns;
		// WINDOWS: ipconfig
		if (OsArchHelper.windows) {
			ns = getSystemNameServers_windows();
			// if ipconfig fails, try netsh
			if (ns == null || ns.length == 0) {
				String[] ns4 = getSystemNameServers_windows_2("ipv4");
				String[] ns6 = getSystemNameServers_windows_2("ipv6");
				ArrayList<String> all = new ArrayList<String>();
				if (ns4 != null && ns4.length > 0)
					all.addAll(Arrays.asList(ns4));
				if (ns6 != null && ns6.length > 0)
					all.addAll(Arrays.asList(ns6));
				if (!all.isEmpty()) {
					ns = all.toArray(new String[0]);
				}
			}
		} else {
			// other systems: resolv.conf
			ns = getSystemNameServers_resolvconf();
		}
		if (ns != null && ns.length > 0)
			return ns;
		// fallback-method, nslookup is probably available in Windows and Unix
		// (using 'nslookup .')
		ns = getSystemNameServers_nslookup();
		if (ns != null && ns.length > 0)
			return ns;

		Log.getLog().error("unable to determine system nameservers");
		return null;
	}

	static String[] getSystemNameServers_windows() {
		String[] cmd = { "ipconfig", "/all" };
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run ipconfig");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ArrayList<String> ns = new ArrayList<String>();
		// Matches the first address on any line containing "DNS" followed by a colon; the
		// character class accepts IPv4 and IPv6 text.
		Pattern patt = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		// Continuation lines are only indented addresses; they count only right after a matched
		// DNS line.
		Pattern patt2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		boolean previousLineWasGood = false;
		String line;
		try {
			while ((line = br.readLine()) != null) {
				Matcher m = patt.matcher(line);
				if (m.matches()) {
					String potential_server = m.group(1);
					if (_looksOK(potential_server)) {
						ns.add(m.group(1));
					}
					// Set even when the address was rejected, so indented lines after it are still
					// read as further servers.
					previousLineWasGood = true;
					continue;
				}
				// further servers follow on indented lines
				if (previousLineWasGood) {
					m = patt2.matcher(line);
					if (m.matches()) {
						String potential_server = m.group(1);
						if (_looksOK(potential_server)) {
							ns.add(m.group(1));
						}
						continue;
					}
					// The first non-matching line ends the run of continuation lines.
					previousLineWasGood = false;
				}
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of ipconfig");
			return null;
		}
		String[] nameservers = new String[ns.size()];
		ns.toArray(nameservers);
		StringBuilder sb = new StringBuilder();
		sb.append("Windows ipconfig found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		Log.getLog().info(sb.toString());
		return nameservers;
	}

	static String[] getSystemNameServers_windows_2(String proto) {
		String[] cmd = { "netsh", "interface", proto, "show", "dnsservers" };
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run netsh");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ArrayList<String> ns = new ArrayList<String>();
		Pattern patt = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		Pattern patt2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		boolean previousLineWasGood = false;
		String line;
		try {
			while ((line = br.readLine()) != null) {
				Matcher m = patt.matcher(line);
				if (m.matches()) {
					String potential_server = m.group(1);
					if (_looksOK(potential_server)) {
						ns.add(m.group(1));
					}
					previousLineWasGood = true;
					continue;
				}
				// further servers follow on indented lines
				if (previousLineWasGood) {
					m = patt2.matcher(line);
					if (m.matches()) {
						String potential_server = m.group(1);
						if (_looksOK(potential_server)) {
							ns.add(m.group(1));
						}
						continue;
					}
					previousLineWasGood = false;
				}
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of netsh");
			return null;
		}
		String[] nameservers = new String[ns.size()];
		ns.toArray(nameservers);
		StringBuilder sb = new StringBuilder();
		sb.append("Windows netsh found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		Log.getLog().info(sb.toString());
		return nameservers;
	}

	private static boolean _looksOK(String potential_server) {
		if (!Misc.looksLikeIP(potential_server) && !Misc.smellsLikeIPv6(potential_server)) {
			return false;
		}
		// Matched on the raw text and case-sensitive, so only lowercase "fec0" prefixes are
		// dropped.
		if (potential_server.startsWith("fec0")) { // ignore site-local IPv6 addresses
			return false;
		}
		return true;
	}

	static String[] getSystemNameServers_nslookup() {
		String[] cmd = { "nslookup", "." };
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run nslookup");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ArrayList<String> ns = new ArrayList<String>();
		// Every "Address:" line is taken, so the output may include addresses that are not
		// nameservers.
		Pattern patt = Pattern.compile("^Address:\\s*([0-9a-fA-F:\\.]+).*$");
		String line;
		try {
			while ((line = br.readLine()) != null) {
				Matcher m = patt.matcher(line);
				if (m.matches()) {
					ns.add(m.group(1));
				}
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of nslookup");
			return null;
		}
		String[] nameservers = new String[ns.size()];
		ns.toArray(nameservers);
		StringBuilder sb = new StringBuilder();
		sb.append("nslookup found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		Log.getLog().info(sb.toString());
		return nameservers;
	}

	static String[] getSystemNameServers_resolvconf() {
		String filename = "/etc/resolv.conf";
		ArrayList<String> ns = new ArrayList<String>();
		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			// Takes the first token after "nameserver"; it is not checked to be an address.
			Pattern p = Pattern.compile("^nameserver\\s+(\\S+).*$");
			while ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					ns.add(m.group(1));
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			Log.getLog().error("file not found: " + filename);
			return null;
		} catch (IOException e) {
			Log.getLog().error("error reading file: " + filename);
			return null;
		}
		String[] nameservers = new String[ns.size()];
		ns.toArray(nameservers);
		StringBuilder sb = new StringBuilder();
		sb.append("resolv.conf contains these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		Log.getLog().info(sb.toString());
		return nameservers;
	}

	static String[] getSystemNameServers_android() {
		// getprop prints lines like
		// [net.dns1]: [<address>]
		ArrayList<String> dns = new ArrayList<String>();
		String[] cmd = { "getprop" };
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to determine system nameservers, could not run getprop");
			return new String[0];
		}
		String line;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The dot in "net.dns" matches any character, and only net.dns1 to net.dns9 are read.
			Pattern p = Pattern.compile("\\[net.dns[1-9]\\]: \\[(.*)\\]");;
			while ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					dns.add(m.group(1));
				}
			}
		} catch (IOException e) {
		}
		String[] retval = new String[dns.size()];
		dns.toArray(retval);
		StringBuilder sb = new StringBuilder();
		sb.append("Android knows about these nameservers:");
		for (String n : retval) {
			sb.append(' ');
			sb.append(n);
		}
		Log.getLog().info(sb.toString());
		return retval;
	}

	/**
	 * clear cache of old records and let the resolver do its periodic work
	 */
	public static void periodic() {
		CacheRecord.expireCache();
		resolver.periodic();
	}

	static class CacheRecord {
		/**
		 * Shared by all threads; every access holds the lock on this map.
		 */
		static final HashMap<String, CacheRecord> cache = new HashMap<String, CacheRecord>();

		long when;
		String name;
		int filter;
		String[] result;
		int ttl;

		CacheRecord(String name, int filter, String[] result, int ttl) {
			this.name = name;
			this.filter = filter;
			this.result = result;
			this.ttl = ttl;
			this.when = System.currentTimeMillis();
		}

		static String genKey(String name, int filter) {
			return name + ":" + filter;
		}

		static CacheRecord get(String name, int filter) {
			String key = genKey(name, filter);
			CacheRecord cr;
			synchronized (cache) {
				cr = cache.get(key);
				if (cr != null) {
					// TTL expired?
					if (System.currentTimeMillis() - cr.when > (cr.ttl * 1000L)) {
						cache.remove(key);
						cr = null;
					}
				}
			}
			return cr;
		}

		static void put(CacheRecord record) {
			String key = CacheRecord.genKey(record.name, record.filter);
			synchronized (cache) {
				cache.put(key, record);
			}
		}

		static void expireCache() {
			long now = System.currentTimeMillis();
			synchronized (cache) {
				Iterator<Map.Entry<String, CacheRecord>> i = cache.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry<String, CacheRecord> e = i.next();
					CacheRecord cr = e.getValue();
					// if time has expired, delete
					if (now - cr.when > (cr.ttl * 1000L)) {
						i.remove();
					}
				}
			}
		}
	}
}

/*
 * Finds candidate servers by collecting addresses from a bundled hint list, DNS records and
 * several web-search helpers, then probing each address with a Server object and returning the
 * usable ones, merged by server name. Every address passes through addAddress, which filters it
 * and records it in added; it then waits in active while being probed and ends up in done, mapped
 * to its probed Server. Normally feeders run on the caller's thread while one worker thread
 * launches probe tasks, at most MAX_SEARCH_THREADS at a time; with ems.dump set, everything runs
 * serially on one background thread. run() tries cached results first, then feeds, waits in
 * _getResults and saves the merged list to the config. The shared volatile stop flag, set by
 * cancel() or the found limit, ends each loop at its next check.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.DNS;
import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* search for servers - several threads run in parallel, with up to MAX_SEARCH_THREADS running at the same time
* can be stopped at any time, options must be set first.
*/
public class SearchServersParallel
	{
	/**
	 * Asset name that feedHintsFromFile() opens through ems.readAsset.
	 */
	private final static String SERVER_LIST = "serverlist";
	/**
	 * Host whose resolved IPs feedDNSSearch adds as candidates.
	 */
	private final static String DNS_NAME = "ems.service.example";
	/**
	 * Host whose TXT record holds CGI relay addresses separated by ';'.
	 */
	private final static String CGI_NAME = "cgi.service.example";
	
	/**
	 * Milliseconds the worker pauses after each launch and between empty queue polls.
	 */
	private final static int SEARCHTHREAD_DELAY = 500;
	/**
	 * Used in place of SEARCHTHREAD_DELAY after each launch when UDP probing is enabled.
	 */
	private final static int SEARCHTHREAD_DELAY_UDP = 1000;
	/**
	 * The worker launches no new probe while active holds this many addresses or more.
	 */
	private final static int MAX_SEARCH_THREADS = 12;
	
	EMS ems;
	Config config;
	SearchStatus status;
	/**
	 * When true, run() returns the servers cached under Config.FOUND_SERVERS, provided all of them
	 * decode.
	 */
	boolean allow_cached_data;
	/**
	 * Protocol names such as "HTTPS/non-standard"; null makes run() pick its defaults.
	 */
	String[] protos;
	/**
	 * Set by run() when ems.dump exists; addAddress then only parks addresses in active for
	 * addAddresses_serial_process.
	 */
	boolean dontRunInParallel;
	Tweaks tweaks;
	
	/**
	 * Set by _doAddress after more than 5 reachable non-U2 servers, or by updateStatus after more
	 * than 8 usable ones; U2 addresses are skipped from then on.
	 */
	volatile boolean disable_U2 = false;
	
	// workflow:
	// addresses
	// --> added
	// --> active
	// --> done
	final HashSet<String> added = new HashSet<String>();
	final HashSet<String> active = new HashSet<String>();
	/**
	 * Keyed by the address as fed in, not by server name; _getResults regroups the values by name.
	 */
	final HashMap<String,Server> done = new HashMap<String,Server>();
	/**
	 * Stays null until the cache is read back or _getResults publishes its array.
	 */
	volatile Server[] search_results;
	
	boolean enable_https;
	boolean enable_https_nonstandard;
	boolean enable_http;
	boolean enable_ftp;
	boolean enable_udp;
	boolean enable_dns;
	boolean enable_cgir;
	boolean enable_echo;
	
	/**
	 * Set by every protocol except CGI RELAYS; gates plain hostnames and IP addresses in
	 * addAddress, _doAddress and the feeders.
	 */
	boolean look_for_names_and_ips;
	boolean look_for_cgi_relays;
	
	/**
	 * Polled by the feeders, addAddress, the worker loop and the result wait; nothing interrupts a
	 * probe already running.
	 */
	volatile boolean stop;
	/**
	 * 0 means no limit.
	 */
	int stopAfterThisManyTried;
	/**
	 * Counted only while a tried limit is set.
	 */
	volatile int thisManyTried;
	/**
	 * 0 or less means no limit.
	 */
	int stopAfterThisManyFound;
	
	/**
	 * config may be null; run() swaps in ems.newConfig before it reads the tweaks.
	 */
	public SearchServersParallel (EMS ems, Config config, SearchStatus status, String[] protos, boolean allow_cached_data)
		{
		this.ems = ems;
		this.config = config;
		this.status = status;
		this.protos = protos;
		this.allow_cached_data = allow_cached_data;
		}

	/**
	 * Must be set before run(); addAddress and _getResults compare it with the count of usable
	 * probed servers.
	 */
	public void setStopAfterFound (int thismany)
		{
		this.stopAfterThisManyFound = thismany;
		}
	public void setStopAfterTried (int thismany)
		{
		this.stopAfterThisManyTried = thismany;
		}
	
	/**
	 * Blocks the caller until the search settles, leaving the results in search_results.
	 */
	void run()
		{
		if (allow_cached_data)
			{
			List<String> found = config.get(Config.FOUND_SERVERS);
			// Each decode failure removes one cached entry and resets search_results, so the loop
			// decodes the shortened list again; for example, with three entries and a bad second
			// one, the retry decodes the remaining two.
			while (found != null && found.size() > 0 && this.search_results == null)
				{
				// read back from cache
				this.search_results = new Server[found.size()];
				for (int i = 0; i < found.size(); i++)
					{
					byte[] info = MyBase64.base64ToByteArray (found.get(i));
					try
						{
						this.search_results[i] = new Server (info);
						}
					catch (Exception e)
						{
						// cached bad data
						found.remove(i);
						this.search_results = null;
						break;
						}
					}
				}
			// All or nothing: any null slot discards the cached array and falls through to a fresh
			// search.
			if (this.search_results != null)
				{
				boolean err = false;
				for (int i = 0; i < this.search_results.length; i++)
					{
					if (this.search_results[i] == null)
						{
						// something is seriously wrong
						err = true;
						this.search_results = null;
						break;
						}
					}
				// no errors:
				if (! err) return;
				}
			}
		
		if (config == null) config = ems.newConfig;
		tweaks = Tweaks.get(config.get(Config.TWEAKS));
		
		// can pass in a list of virtual protocols
		if (protos != null)
			{
			for (String proto : protos)
				if (proto != null)
					{
					// Each requested protocol is enabled unless the tweaks disable it.
					if( ! tweaks.protocolDisabled(proto)) setEnableProtocol (proto, true);
					}
			}
		// or use these defaults
		else
			{
			// The non-standard HTTPS variant is preferred; plain HTTPS is enabled only when that
			// variant is disabled.
			if( ! tweaks.protocolDisabled("HTTPS/non-standard")) setEnableProtocol ("HTTPS/non-standard", true);
			else if ( ! tweaks.protocolDisabled("HTTPS")) setEnableProtocol ("HTTPS", true);
			if( ! tweaks.protocolDisabled("HTTP")) setEnableProtocol ("HTTP", true);
			if( ! tweaks.protocolDisabled("FTP")) setEnableProtocol ("FTP", true);
			if( ! tweaks.protocolDisabled("UDP")) setEnableProtocol ("UDP", true);
			// CGI RELAYS and DNS are opt-in and need protocolEnabled, while the others stay on
			// unless disabled.
			if( tweaks.protocolEnabled("CGI RELAYS")) setEnableProtocol ("CGI RELAYS", true);
			if( tweaks.protocolEnabled("DNS")) setEnableProtocol ("DNS", true);
			}
		
		if (ems.dump != null) ems.dump.dump("config for searching servers", config.toString());
		
		// Resetting the shared state lets the same instance run again.
		this.added.clear();
		this.active.clear();
		this.done.clear();
		this.stop = false;
		this.thisManyTried = 0;
		
		if (ems.dump != null)
			{
			// debugging - difficult with parallel stuff
			dontRunInParallel = true;
			// In dump mode the feeders and the serial probing run one after another on a single
			// background thread.
			TimeOuterFirer.fire(new Runnable()
				{
				public void run()
					{
					String where = null;
					try
						{
						where ="feedHints";
						feedHints();
						if (stop) return;
						where ="feedDNSSearch";
						feedDNSSearch();
						if (stop) return;
						where ="feedCryptSearch";
						feedCryptSearch();
						if (stop) return;
						where ="feedBingSearch";
						feedBingSearch();
						if (stop) return;
						where ="feedAskSearch";
						feedAskSearch();
						if (stop) return;
						where ="feedIxquickSearch";
						feedIxquickSearch();
						if (stop) return;
						where ="addAddress_serial_process";
						addAddresses_serial_process();
						}
					catch (Exception e)
						{
						Barfers.barf ("SearchServersParallel "+where, e);
						}
					}
				});
			// Gives the background feed a head start to put addresses into active before
			// _getResults begins counting idle checks.
			try { Thread.sleep(3000); } catch (InterruptedException e) {}
			}
		else
			{
			// Set before the worker starts, so its loop cannot end on an empty queue while the
			// feeders below are still adding addresses.
			feeding = true;
			TimeOuterFirer.fire(new Runnable()
				{
				public void run()
					{
					workqueueWorker();
					}
				});
			
			feedHints();
			if ( ! stop) feedDNSSearch();
			if ( ! stop) feedCryptSearch();
			if ( ! stop) feedBingSearch();
			if ( ! stop) feedAskSearch();
			if ( ! stop) feedIxquickSearch();
			// With feeding false the worker starts counting idle polls and eventually exits.
			feeding = false;
			}
		
		// Waits until the searches go quiet, then merges the results into search_results.
		_getResults();
		
		// save the list to the config file!
		if ( ! stop)
			{
			ArrayList<String> saveable = new ArrayList<String>(search_results.length);
			for (Server ss : search_results)
				{
				byte[] info;
				try
					{
					info = ss.toSaveable();
					if (saveable != null) saveable.add (MyBase64.byteArrayToBase64(info));
					}
				catch (IllegalArgumentException e)
					{
					// not saveable
					e.printStackTrace();
					// all or nothing
					saveable = null;
					}
				}
			
			// The old cache is cleared even when nothing new can be saved.
			config.get(Config.FOUND_SERVERS).clear();
			if (saveable != null) config.get(Config.FOUND_SERVERS).addAll (saveable);
			Main.saveConfigTask.run();
			}
		}
	
	public void cancel ()
		{
		if (ems.dump != null) ems.dump.dump("signal received", "cancel");
		// Probes already running finish normally; the loops notice the flag at their next check.
		stop = true;
		}
	
	/**
	 * Upper-cases the name and splits it at '/': for example, "https/non-standard" gives name
	 * "HTTPS" and options "NON-STANDARD", which sets both enable_https and
	 * enable_https_nonstandard. The look_for flags become true even when enable is false, and
	 * unknown names change nothing but are still dumped.
	 */
	void setEnableProtocol (String name, boolean enable)
		{
		if (name == null) return;
		name = name.toUpperCase();
		String[] parts = Misc.StringSplit(name, '/');
		String options = null;
		if (parts.length > 1)
			{
			name = parts[0];
			options = parts[1];
			}
		// Matches any name that contains HTTPS; every other name must match exactly.
		if (name.contains("HTTPS"))
			{
			enable_https = enable;
			look_for_names_and_ips = true;
			if (options != null && options.contains("NON-STANDARD")) enable_https_nonstandard = true;
			}
		else if ("HTTP".equals(name))
			{
			enable_http = enable;
			look_for_names_and_ips = true;
			}
		else if ("FTP".equals(name))
			{
			enable_ftp = enable;
			look_for_names_and_ips = true;
			}
		else if ("UDP".equals(name))
			{
			enable_udp = enable;
			look_for_names_and_ips = true;
			}
		else if ("CGI RELAYS".equals(name))
			{
			enable_cgir = enable;
			look_for_cgi_relays = true;
			}
		else if ("DNS".equals(name))
			{
			enable_dns = enable;
			look_for_names_and_ips = true;
			}
		else if ("ECHO".equals(name))
			{
			enable_echo = enable;
			look_for_names_and_ips = true;
			}
		
		if (ems.dump != null) ems.dump.dump("setEnableProtocol", name+"="+enable);
		}
	
	boolean exclude (String address)
		{
		// Prefix tests drop private and link-local ranges: 10.x, 169.254.x, 192.168.x, 172.16 to
		// 172.31, and addresses starting "0::".
		if (address.startsWith ("0::")) return true;
		if (address.startsWith("10.")) return true;
		if (address.startsWith("169.254.")) return true;
		if (address.startsWith("192.168.")) return true;
		if (address.startsWith("172."))
			{
			int i = Misc.extractInt(address, 4);
			if (i >= 16 && i <= 31) return true;
			}
		return false;
		}

	public void addAddress (String address)
		{
		if (stop) return;
		if (address == null) return;
		if (address.length() < 7) return;
		if (stopAfterThisManyTried != 0 && thisManyTried >= stopAfterThisManyTried) return;
		
		// if there is in fact many in this one chunk, break them and run one at a time
		String[] addrs = Misc.StringSplit (address, ';');
		if (addrs.length > 1)
			{
			for (String addr : addrs) addAddress (addr);
			return;
			}
		
		if (exclude(address)) return;
		if (tweaks.skipThis(address)) return;
		
		// ok actually add!
		synchronized (added)
			{
			if (added.contains(address)) return;
			added.add(address);
			}
		
		// check IP address type
		if (Misc.smellsLikeIPv6(address))
			{
			// IPv6 address
			if( ! ems.enable_ipv6()) return;
			if ( ! look_for_names_and_ips) return;
			}
		else if (Misc.looksLikeIP(address))
			{
			// IPv4 address
			int scp = ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)).intValue();
			if (scp != 0 && scp != 4 && scp != 46 && scp != 64) return;
			if ( ! look_for_names_and_ips) return;
			}
		else if (address.indexOf('/') >= 0)
			{
			// an address containing a '/' is a CGI relay
			if ( ! look_for_cgi_relays) return;
			}
		// anything else is a hostname.
		// unless it is a U2 address already, look for a U2 address in its TXT record
		else if ( ! "U2".equals(address.substring(0, 2)))
			{
			// get the TXT record and attempt to resolve that also.
			String u2 = DNS.instance().lookupRecord(address, "TXT");
			if (u2 != null && ! "".equals(u2) && "U2".equals(u2.substring(0, 2)))
				{
				addAddress (u2);
				}
			}
		
		// Counted only after every filter has passed, so dropped addresses do not use up the tried
		// limit.
		if (stopAfterThisManyTried != 0) thisManyTried++;
		
		// Once enough usable servers are done, stop is set, though the current address is still
		// dispatched below.
		if (stopAfterThisManyFound > 0)
			{
			int numFoundServers = 0;
			// DOES THE LIST OF FOUND SERVERS INCLUDE ENOUGH?
			synchronized (done)
				{
				Set<Map.Entry<String,Server>> ss = done.entrySet();
				Iterator<Map.Entry<String,Server>> i = ss.iterator();
				int count2 = 0;
				// Scanning is capped at 10000 entries.
				while (i.hasNext() && ++count2< 10000)
					{
					Map.Entry<String,Server> e = i.next();
					Server s = e.getValue();
					if (s.getBoolean("usable")) numFoundServers++;
					}
				}
			if (numFoundServers >= stopAfterThisManyFound) this.stop = true;
			}
		
		if (dontRunInParallel) addAddress_serial (address);
		else addAddress_parallel(address);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// running servers in parallel
	////////////////////////////////////////////////////////////////////////////////////////////
	private void addAddress_serial (String address)
		{
		// In serial mode the address only waits in active; addAddresses_serial_process probes it
		// later.
		synchronized (active)
			{
			active.add(address);
			}
		}
	
	// number of reachable non-U2 servers found so far
	private volatile int found_working = 0;
	/**
	 * Probes one address and files its Server in done. The caller must already have put the
	 * address in active, and it is always removed again at the end.
	 */
	private void _doAddress (String address)
		{
		updateStatus();
		int sp = -1;
		boolean u2 = false;
		// sp holds the index of '/' or -1; U2 addresses keep -1, so they count as names and IPs
		// rather than relays.
		if( ! "U2".equals(address.substring(0, 2))) sp = address.indexOf ('/');
		else
			{
			u2 = true;
			
			// never try U2 if other stuff is still running
			boolean dont_try_u2_yet = true;
			// No waiting in serial mode, after U2 has been disabled, or when the tweaks enable U2.
			if (this.dontRunInParallel | disable_U2) dont_try_u2_yet = false;
			if (tweaks != null && (tweaks.enableU2())) dont_try_u2_yet = false;
			// sit and wait!
			if (dont_try_u2_yet)
				{
				boolean others_are_running = true;
				while (others_are_running)
					{
					// pause and check again
					try { Thread.sleep(1000); } catch (InterruptedException e) {}
					others_are_running = false;
					synchronized (active)
						{
						Iterator<String> i = active.iterator();
						while (i.hasNext())
							{
							String x = i.next();
							if ("U2".equals(x.substring(0, 2))) continue;
							others_are_running = true;
							break;
							}
						}
					}
				}
			}
		
		// skip U2 once it is disabled; otherwise only try what is being looked for
		if ((u2 && disable_U2)) ;// skip
		else if (look_for_cgi_relays && sp >= 0 || look_for_names_and_ips && sp < 0)
			{
			Server s = new Server(ems, address, null, config, status, this, enable_https, enable_http, enable_ftp, enable_udp, enable_dns, enable_echo, enable_https_nonstandard);
			
			// this may take a while
			s.start();
			
			// Short-circuiting means found_working only grows for reachable non-U2 servers; the
			// sixth such server disables U2 unless the tweaks enable it.
			if (s.isReachable() && ! u2 && ++found_working > 5 && (tweaks == null || (! tweaks.enableU2())))
				// stop trying to look for U2 if plain servers were reachable
				{
				disable_U2 = true;
				}
			
			// so theyre done. now populate the results.
			synchronized (done)
				{
				// The key is the fed address; added guarantees that no address is probed twice.
				done.put(address, s);
				}
			}
		
		// Reached on every path, even a skipped U2, so the worker cap and the result wait see this
		// address finish.
		synchronized (active)
			{
			active.remove(address);
			}
		}
	/**
	 * Repeatedly probes an arbitrary member of active; since _doAddress removes it, the loop ends
	 * once active is empty.
	 */
	private void addAddresses_serial_process()
		{
		// pull elements from list
		for(;;)
			{
			String address;
			synchronized(active)
				{
				if (active.isEmpty()) return;
				Iterator<String> i = active.iterator();
				address = i.next();
				}
			_doAddress (address);
			}
		}
	
	/**
	 * FIFO handoff from the feeder threads to workqueueWorker.
	 */
	final LinkedBlockingQueue<String> workqueue = new LinkedBlockingQueue<String>();
	/**
	 * True while run() executes the feeders on the caller's thread.
	 */
	volatile boolean feeding;
	private void addAddress_parallel(String address)
		{
		synchronized (workqueue)
			{
			try
				{
				// The queue is unbounded, so put does not wait for space.
				workqueue.put (address);
				}
			catch (InterruptedException e)
				{
				// really unlikely.
				}
			}
		}
	
	/**
	 * Runs on one thread and launches one probe task per queued address, throttled by the size of
	 * active and by a pause after each launch.
	 */
	private void workqueueWorker()
		{
		int idleCount = 0;
		// Once the feeders are done, the worker quits after 10 idle polls (about 5 s at 500 ms each)
		// with an empty queue and nothing active, or on stop.
		while (! stop && (feeding || idleCount < 10))
			{
			int size;
			synchronized (active)
				{
				size = active.size();
				}
			// Each task adds its address to active only once it starts, so this count can lag
			// behind the launches; the pause after each launch gives tasks time to register.
			if (size >= MAX_SEARCH_THREADS)
				{
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				continue;
				}
			// cancelled?!
			if (stop) return;
			
			final String address;
			synchronized (workqueue)
				{
				address = workqueue.poll();
				}
			if (address == null)
				{
				// nothing on the workqueue and nothing left to do?
				if (size == 0 && ! feeding) idleCount++;
				try { Thread.sleep(SEARCHTHREAD_DELAY); } catch (InterruptedException e) {}
				continue;
				}
			else idleCount = 0;
			
			// Exceptions from a probe are reported and swallowed inside its task, so the worker
			// loop carries on.
			TimeOuterFirer.fire(new Runnable()
				{
				public void run()
					{
					try
						{
						synchronized (active)
							{
							active.add(address);
							}
						
						_doAddress (address);
						}
					catch (Exception e)
						{
						Barfers.barf ("SearchServersParallel.addAddress_parallel", e);
						}
					}
				});
			
			// wait another while to avoid firing up everything at once
			int delay = SEARCHTHREAD_DELAY;
			if (enable_udp) delay = SEARCHTHREAD_DELAY_UDP;
			try { Thread.sleep(delay); } catch (InterruptedException e) {}
			}
		}
	
	// progress / statistics
	public int searchesTotal()
		{
		// Counts every address that passed deduplication, including ones later dropped by the
		// filters.
		int st;
		synchronized (added)
			{
			st = added.size();
			}
		return st;
		}
	public int searchesRunning()
		{
		// Counts addresses waiting in serial mode, or probing in parallel mode.
		int sr;
		synchronized (active)
			{
			sr = active.size();
			}
		return sr;
		}
	
	void _getResults()
		{
		// Runs on the thread that called run(), after feeding has finished or been handed off.
		if (status != null) status.SearchStatus_text_detail(Xlate.get("SS_WaitingForResults"));
		// wait for the searches to end?
		int count = 0;
		
		if (ems.dump != null) ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", "waiting for results");
		// Waiting ends after 3 checks in a row (about 1.5 s) with no active searches, or on stop.
		// Any active search or queued address resets the count.
		do {
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			if (activeSearches > 0 || ! workqueue.isEmpty()) count = 0; else count++;
			updateStatus();
			// The found limit is also enforced here, using the foundServers value just refreshed
			// by updateStatus.
			if (stopAfterThisManyFound > 0 && foundServers >= stopAfterThisManyFound)
				{
				this.stop = true;
				}
		} while (count < 3 && ! stop);
		
		// done waiting
		if (status != null)
			{
			status.SearchStatus_done_major(100);
			status.SearchStatus_text_detail(Xlate.get("SS_CONSOLIDATING"));
			if (ems.dump != null) ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", "now consolidating results");
			}
		
		// merge the servers so we dont get dupes
		HashMap<String,Server> results = new HashMap<String,Server>();
		Set<Map.Entry<String,Server>> ss;
		Iterator<Map.Entry<String,Server>> i;
		synchronized (done)
			{
			ss = done.entrySet();
			i = ss.iterator();
			int count2 = 0;
			while (i.hasNext() && ++count2< 10000)
				{
				Map.Entry<String,Server> e = i.next();
				if (e == null) continue;
				Server s = e.getValue();
				if (s == null) continue;
				String key = s.getString("name");
				if (key == null) continue;
				if ( ! s.getBoolean("usable")) continue;
				Server ex = results.get(key);
				if (ex == null) results.put(key, s);
				else
					{
					s = Server.merge (ex, s);
					results.put(key, s);
					}
				}
			}
		
		// now result
		Server[] servers = new Server[results.size()];
		ss = results.entrySet();
		i = ss.iterator();
		int j = 0;
		while (i.hasNext() && j < 10000)
			{
			Map.Entry<String,Server> e = i.next();
			servers[j++] = e.getValue();
			}
		
		// An empty array here makes getResults return null.
		search_results = servers;
		if (ems.dump != null)
			{
			for (j = 0; j < servers.length; j++)
				{
				ems.dump.dump("WIZARD FOUND CONNECTABLE SERVER", servers[j].dump());
				}
			}
		}
	
	/**
	 * These last-seen values let updateStatus skip status calls when nothing has changed.
	 */
	volatile int lastActiveSearches = 0;
	volatile int lastTotalSearches = 0;
	volatile int lastFoundServers = 0;
	volatile int activeSearches = 0;
	volatile int totalSearches = 0;
	volatile int foundServers = 0;
	volatile int lastActiveCount = 0;
	volatile long last_shown = 0;
	final Object updateStatusMutex = new Object();
	/**
	 * Refreshes the counters under each set's own lock and publishes progress as 100 * active /
	 * total; for example, 3 active out of 12 added shows 25. It is called at the start of each
	 * probe and every 500 ms while waiting, and more than 8 usable servers disables U2.
	 */
	void updateStatus()
		{
		int found = 0;
		synchronized (active)
			{
			activeSearches = active.size();
			}
		synchronized (added)
			{
			totalSearches = added.size();
			}
		// DOES THE LIST OF FOUND SERVERS INCLUDE ENOUGH?
		synchronized (done)
			{
			Set<Map.Entry<String,Server>> ss = done.entrySet();
			Iterator<Map.Entry<String,Server>> i = ss.iterator();
			int count2 = 0;
			while (i.hasNext() && ++count2< 10000)
				{
				Map.Entry<String,Server> e = i.next();
				Server s = e.getValue();
				if (s.getBoolean("usable"))
					{
					found++;
					// if too many servers found, dont test U2
					if (found > 8) disable_U2 = true;
					}
				}
			}
		foundServers = found;
		
		// Probe threads call this at the same time, so comparing and updating the last-seen values
		// is serialised.
		if (status != null) synchronized (updateStatusMutex)
			{
			if (lastActiveSearches != activeSearches || lastTotalSearches != totalSearches || lastFoundServers != foundServers)
				{
				if (totalSearches > 0) status.SearchStatus_done_major(100 * activeSearches / totalSearches);
				status.SearchStatus_text_major(Xlate.get("SS_Status", Integer.valueOf(totalSearches), Integer.valueOf(activeSearches)));
				status.SearchStatus_text_minor(Xlate.get("SS_FOUND", Integer.valueOf(foundServers)));
				lastActiveSearches = activeSearches;
				lastTotalSearches = totalSearches;
				lastFoundServers = foundServers;
				
				if (ems.dump != null) // show what's still running
					{
					synchronized (active)
						{
						long now = System.currentTimeMillis();
						// The running list is dumped only when the active count has changed, and
						// at most once every 5 seconds.
						if (active.size() != lastActiveCount && now - last_shown >= 5000)
							{
							// dont flood in case of big or slow tasks!
							last_shown = now;
							
							lastActiveCount = active.size();
							Iterator<String> i = active.iterator();
							StringBuilder sb = new StringBuilder();
							sb.append("still running:" + "\r\n");
							while (i.hasNext())
								{
								String key = i.next();
								sb.append("   "+key);
								sb.append("\r\n");
								}
							ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", sb.toString());
							}
						}
					}
				}
			}
		}
	
	/**
	 * with runNewSearch false this doesn't run anything;
	 * call it that way when you expect we already have results.
	 */
	public Server[] getResults (boolean runNewSearch)
		{
		// With runNewSearch true this blocks the caller for the whole search; an empty result and
		// no result both return null.
		if (runNewSearch) run();
		if (search_results == null || search_results.length == 0) return null;
		return search_results;
		}
	/**
	 * the convenience call
	 */
	public Server[] getResults ()
		{
		return getResults (true);
		}
	
	// hints from the bundled server list
	public void feedHints ()
		{
		feedHintsFromFile ();
		}
	public void feedHintsFromFile ()
		{
		// Reads the bundled server list asset.
		feedHintsFromFile (SERVER_LIST);
		}
	public void feedHintsFromFile (String filename)
		{
		if (stop) return;
		if (tweaks.isDisabled ("hints")) return;
		
		ArrayList<String> name = new ArrayList<String>();
		ArrayList<String> ipv4 = new ArrayList<String>();
		ArrayList<String> ipv6 = new ArrayList<String>();
		
		ArrayList<String> u2_4 = new ArrayList<String>();
		ArrayList<String> u2_6 = new ArrayList<String>();

		ArrayList<String> cgi_relay = new ArrayList<String>();
		
		Pattern p = Pattern.compile ("(.*?)(?:^|\\s+)#.*");
		
		try
			{
			InputStream is = ems.readAsset(SearchServersParallel.class, filename);
			// A missing asset is logged and nothing is fed.
			if (is == null)
				{
				Log.getLog().error ("no serverlist file: "+filename);
				return;
				}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			while ((line = br.readLine()) != null)
				{
				line = line.trim();
				Matcher m = p.matcher(line);
				if (m.matches()) line = m.group(1);
				if ("".equals(line)) continue;
			
				String[] x = Misc.StringSplitWhitespace(line);
				String key = x[0];
				boolean error = false;
				if (x.length == 1) error = true;
				if (x.length == 2)
					{
					String value = x[1];
					if ("name".equals(key)) name.add(value);
					else if ("ipv4".equals(key) || "ip".equals(key)) ipv4.add(value);
					else if ("ipv6".equals(key)) ipv6.add(value);
					else if ("u2_4".equals(key) || "u2".equals(key)) u2_4.add(value);
					else if ("u2_6".equals(key)) u2_6.add(value);
					else if ("cgi_relay".equals(key)) cgi_relay.add(value);
					else error = true;
					}
				else error = true;
				
				// Lines with one field, more than two fields or an unknown key are only logged at
				// debug level and skipped.
				if (error)
					{
					Log.getLog().debug (filename + ": no such command or wrong number of arguments: "+line);
					error = false;
					}
				}
			
			is.close();
			}
		catch (IOException e)
			{
			// Entries read before the error are still fed below.
			Log.getLog().error ("cannot read serverlist file: "+filename);
			}
		
		// run all addresses ASAP
		// randomise the order and run 4s, 6s if enabled, CGI relays.
		// leave U2s for later
		ArrayList<String> h = new ArrayList<String>();
		// Names, IPv4, enabled IPv6 and wanted relays are shuffled together; the U2 lists follow
		// in file order, so they queue last and _doAddress holds them back further.
		h.addAll(name);
		h.addAll(ipv4);
		if (ems.enable_ipv6())
			{
			h.addAll(ipv6);
			}
		if (look_for_cgi_relays)
			{
			h.addAll(cgi_relay);
			}
		Collections.shuffle(h);
		
		for (String addthis : h)
			{
			addAddress (addthis);
			if (stop) return;
			}
		
		// U2 v4 first
		for (String addthis : u2_4)
			{
			addAddress (addthis);
			if (stop) return;
			}
		
		// then v6
		if (ems.enable_ipv6())
			{
			for (String addthis : u2_6)
				{
				addAddress (addthis);
				if (stop) return;
				}
			}
		}
	
	/**
	 * Adds the IPs resolved for DNS_NAME unless DNS searching is disabled by tweak or avoided by
	 * config, then relays from CGI_NAME's TXT record.
	 */
	public void feedDNSSearch ()
		{
		if (stop) return;
		if (tweaks.isDisabled ("dnssearch")) return;
		if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue()) return;
		if (look_for_names_and_ips)
			{
			status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));
			// DNS search?!
			String[] ips = DNS2.lookupIPs (DNS_NAME, 0);
			if (ips != null)
				for (String ha : ips)
					{
					// IPv6 results are kept only when IPv6 is enabled; IPv4 results are always
					// kept.
					if (ems.enable_ipv6() | ! Misc.smellsLikeIPv6(ha)) addAddress (ha);
					}
			else Log.getLog().error ("could not resolve "+DNS_NAME);
			}
		
		// CGI relay names come from a TXT record
		if (look_for_cgi_relays)
			{
			status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));
			String txt = DNS2.lookupRecord(CGI_NAME, "TXT");
			if (txt != null)
				{
				String[] cgir = Misc.StringSplit(txt, ';');
				for (String c : cgir) addAddress(c);
				}
			}
		}

	/**
	 * Runs two CryptWebSearch queries, the second for the IPv6 list only when IPv6 is enabled;
	 * both require names and IPs to be wanted.
	 */
	public void feedCryptSearch()
		{
		if (stop) return;
		if (tweaks.isDisabled ("cryptsearch")) return;
		if ( ! look_for_names_and_ips) return;
		// server name and IP
		CryptWebSearch cws = new CryptWebSearch (ems, config, status);
		String[] ss = cws.getResults();
		if (ss != null && ss.length > 0)
			{
			for (String s : ss) addAddress(s);
			}
		
		// IPv6
		if (ems.enable_ipv6())
			{
			// get the list and feed it all in
			cws = new CryptWebSearch (ems, config, status, "/freedom-servers-04071776.cgi", "SS_DirectServersIPv6");
			ss = cws.getResults();
			if (ss != null && ss.length > 0)
				{
				for (String s : ss) addAddress(s);
				}
			}
		}
	
	/**
	 * Up to three queries; the seeds and patterns are passed unchanged to BingSearchParallel.
	 */
	public void feedBingSearch()
		{
		if (tweaks.isDisabled ("bingsearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));

		if (look_for_names_and_ips)
			{
			feedBingSearch ("SS_DirectServers", 117774704, "Eat My Shorts!");
			if (ems.enable_ipv6()) feedBingSearch ("SS_DirectServersIPv6", 67573622, "Burp!");
			}
		if (look_for_cgi_relays)
			{
			feedBingSearch ("SS_CGIServers", 118562819, "Oi!");
			}
		}
	/**
	 * start() then getResults(); a result may hold several addresses joined by ';', which are
	 * split and fed one at a time.
	 */
	public void feedBingSearch (String type, long seed, String pattern)
		{
		if (tweaks.isDisabled ("bingsearch")) return;
		// all search results
		BingSearchParallel bsp = new BingSearchParallel(ems, config, seed, status, type, pattern);
		bsp.start();
		String[] ss = bsp.getResults();
		if (ss != null && ss.length > 0)
			{
			for (String s : ss)
				{
				String[] parts = Misc.StringSplit(s, ';');
				for (String addr : parts) addAddress(addr);
				}
			}
		}
	
	/**
	 * Only the CGI-relay query runs here.
	 */
	public void feedAskSearch()
		{
		if (tweaks.isDisabled ("asksearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));
		if (look_for_cgi_relays)
			{
			feedAskSearch ("SS_CGIServers", 118562819, "Oi!");
			}
		}
	public void feedAskSearch (String type, long seed, String pattern)
		{
		if (tweaks.isDisabled ("asksearch")) return;
		// all search results
		AskSearchParallel asp = new AskSearchParallel(ems, config, seed, status, type, pattern);
		asp.start();
		String[] ss = asp.getResults();
		if (ss != null && ss.length > 0)
			{
			for (String s : ss)
				{
				String[] parts = Misc.StringSplit(s, ';');
				for (String addr : parts) addAddress(addr);
				}
			}
		}
	
	public void feedIxquickSearch()
		{
		if (tweaks.isDisabled ("ixquicksearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));

		// The IPv6 query runs only when IPv6 is enabled.
		if (look_for_names_and_ips)
			{
			feedIxquickSearch ("SS_DirectServers", 117774704, "Eat My Shorts!!");
			if (ems.enable_ipv6()) feedIxquickSearch ("SS_DirectServersIPv6", 67573622, "Burp!!");
			}
		if (look_for_cgi_relays)
			{
			feedBingSearch ("SS_CGIServers", 118562819, "Oi!");
			}
		}
	/**
	 * Same start, collect and split steps as feedBingSearch, but using IxquickSearchParallel.
	 */
	public void feedIxquickSearch (String type, long seed, String pattern)
		{
		if (tweaks.isDisabled ("ixquicksearch")) return;
		// all search results
		IxquickSearchParallel bsp = new IxquickSearchParallel(ems, config, seed, status, type, pattern);
		bsp.start();
		String[] ss = bsp.getResults();
		if (ss != null && ss.length > 0)
			{
			for (String s : ss)
				{
				String[] parts = Misc.StringSplit(s, ';');
				for (String addr : parts) addAddress(addr);
				}
			}
		}

	}

/*
 * Resolves DNS queries against a list of server sources, caching replies per name, type and class.
 * query checks the cache, then _query builds a DNSRequest from the current settings and registers
 * it in requests under its id. It then runs it, while source listener threads deliver parsed
 * replies through receivedReply, which finds the request by that id. A single CNAME answer, or an
 * answerless reply carrying authority records, restarts the lookup, each step lowering a recursion
 * budget. The sources list and requests map are shared across threads and each is guarded by
 * synchronizing on itself.
 */
package de.priritor.dns.resolver;

import de.priritor.ems.Dump;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DNSResolver {
	/**
	 * Defaults every new resolver starts with and copies into each request it issues; delays and
	 * timeout are in milliseconds.
	 */
	public static final int DEFAULT_QUERY_TIMES = 3;
	public static final int DEFAULT_REQUERY_DELAY = 3 * 1000;
	public static final int DEFAULT_ALTERNATIVE_DELAY = 1 * 1000;
	public static final int DEFAULT_QUERY_TIMEOUT = 5 * 1000;
	public static final boolean DEFAULT_ALLOW_TCP = true;
	public static final boolean DEFAULT_RECURSE_CNAME = true;
	public static final boolean DEFAULT_RECURSE_NAMESERVERS = true;

	/**
	 * Servers that queries go to; iterated by periodic and removeAllSources while addSource may
	 * change it, so all access locks the list.
	 */
	final ArrayList<DNSSource> sources = new ArrayList<DNSSource>();
	final DNSCache cache = new DNSCache();
	int query_times = DEFAULT_QUERY_TIMES,
			requery_delay = DEFAULT_REQUERY_DELAY,
			alternative_delay = DEFAULT_ALTERNATIVE_DELAY,
			query_timeout = DEFAULT_QUERY_TIMEOUT;
	boolean allow_tcp = DEFAULT_ALLOW_TCP;
	boolean recurse_cname = DEFAULT_RECURSE_CNAME;
	boolean recurse_nameservers = DEFAULT_RECURSE_NAMESERVERS;

	/**
	 * Requests still awaiting an answer, keyed by request id, so a reply arriving on a source
	 * thread can be matched through getRequest.
	 */
	public final HashMap<Integer, DNSRequest> requests = new HashMap<Integer, DNSRequest>();

	public DNSResolver() {
	}

	public boolean addSource(InetAddress ia) {
		String ip = ia.getHostAddress();
		return addSource(ip);
	}

	public boolean addSource(String ip) {
		return addSource(ip, 0);
	}

	/**
	 * Port 0 lets DNSSource choose its default. Returns false for an address that cannot be
	 * resolved or for one equal to an existing source (same address and port). allow_tcp is read
	 * now, so setAllowTCP affects only sources added later.
	 */
	public boolean addSource(String ip, int port) {
		DNSSource s = new DNSSource(this, ip, port, allow_tcp);
		if (s.isIllegal())
			return false;
		synchronized (sources) {
			if (sources.contains(s))
				return false;
			sources.add(s);
			return true;
		}
	}

	/**
	 * Each source is stopped, closing its sockets, before it is dropped.
	 */
	public void removeAllSources() {
		synchronized (sources) {
			Iterator<DNSSource> i = sources.iterator();
			while(i.hasNext())
			{
				DNSSource s=i.next();
				s.stop();
				i.remove();
			}
		}
	}

	public void setRequeryDelay(int milliseconds) {
		if (milliseconds < 0)
			throw new IllegalArgumentException(
					"requery delay obviously cannot be negative");
		requery_delay = milliseconds;
	}

	public void setQueryTimes(int times) {
		if (times < 1)
			throw new IllegalArgumentException(
					"setting query times smaller than 1 is obviously nonsense");
		query_times = times;
	}

	public void setAlternativeDelay(int milliseconds) {
		if (milliseconds < 0)
			throw new IllegalArgumentException("negative delays are rubbish");
		alternative_delay = milliseconds;
	}

	public void setTimeout(int milliseconds) {
		if (milliseconds < 1)
			throw new IllegalArgumentException(
					"not waiting after sending queries is obviously nonsense");
		query_timeout = milliseconds;
	}

	public void setAllowTCP(boolean yesno) {
		allow_tcp = yesno;
	}

	public void setRecurseCNAMEs(boolean yesno) {
		recurse_cname = yesno;
	}

	public void setRecurseNS(boolean yesno) {
		recurse_nameservers = yesno;
	}

	public DNSReply query(String name, int type, int cls) {
		// A budget of 10 nested CNAME or referral steps.
		return query(name, type, cls, 10);
	}

	/**
	 * Only a non-null result from _query is cached, so failed lookups are retried on the next
	 * call. Any returned reply, cached or fresh, goes to the global dump when one exists.
	 */
	public DNSReply query(String name, int type, int cls,
			int max_recursion_level) {
		DNSReply reply = cache.get(name, type, cls);
		if (reply != null)
			; // everything is ok
		else {
			reply = _query(name, type, cls, max_recursion_level);
			if (reply != null)
				cache.put(name, type, cls, reply);
		}
		if (reply != null) {
			Dump dump = Dump.getGlobalDump();
			if (dump != null) {
				dump.dump("DNS reply", reply.toString());
				dump.dump("DNS raw", reply.getRaw());
			}
		}
		return reply;
	}

	DNSReply _query(String name, int type, int cls, int max_recursion_level) {
		DNSRequest req = DNSRequest.make(name, type, cls, true, null);
		req.setQueryTimes(query_times);
		req.setRequeryDelay(requery_delay);
		req.setAlternativeDelay(alternative_delay);
		req.setTimeout(query_timeout);
		synchronized (sources) {
			req.setSources(sources);
		}
		// Registered before running so that replies from listener threads can find it by id.
		synchronized (requests) {
			requests.put(req.id, req);
		}
		req.runQueries();
		synchronized (requests) {
			// Removes it only if the map still holds this very request; receivedReply may already
			// have removed it.
			if (requests.get(req.id) == req)
				requests.remove(req.id);
		}

		// record type 5 is CNAME, type 1 is A
		if (req.receivedReply == null)
			return null;
		else if (type != DNSRR.TYPE_CNAME && recurse_cname
				&& req.receivedReply.ancount == 1) {
			// Exactly one answer and it is a CNAME: look up its target with one level less.
			// Starting at 10, ten aliases are followed and an eleventh yields null.
			DNSRR rr = req.receivedReply.rr_an.get(0);
			if (rr.type == DNSRR.TYPE_CNAME) {
				if (max_recursion_level == 0)
					return null;
				return _query(rr.getDomainName(), type, cls,
						max_recursion_level - 1);
			}
			return req.receivedReply;
		} else if (recurse_nameservers && req.receivedReply.ancount == 0
				&& req.receivedReply.nscount > 0) {
			if (max_recursion_level == 0)
				return null;
			// Referral: a resolver with the same settings but only the referred servers as sources
			// repeats the query one level down.
			DNSResolver newResolver = cloneResolver();
			Iterator<DNSRR> i = req.receivedReply.rr_ns.iterator();
			while (i.hasNext()) {
				DNSRR rr = i.next();
				String ns = rr.getDomainName();
				if (ns != null) {
					// A glue address from the additional section is used when present; otherwise
					// the server name is resolved through this resolver, cache included.
					InetAddress ia = findInList(req.receivedReply.rr_ar, ns);
					if (ia == null) {
						DNSReply rns = query(ns, DNSRR.TYPE_A, cls,
								max_recursion_level - 1);
						if (rns != null)
							for (DNSRR nsrr : rns.rr_an) {
								ia = nsrr.getInetAddress();
								if (ia != null)
									newResolver.addSource(ia);
							}
					} else
						newResolver.addSource(ia);
				}
			}
			// No address could be found for any referred server.
			if (newResolver.sources.isEmpty())
				return null;
			return newResolver._query(name, type, cls,
					max_recursion_level - 1);
		} else
			return req.receivedReply;
	}

	/**
	 * The first record whose owner name matches case-insensitively decides the result, even if its
	 * address is null.
	 */
	InetAddress findInList(List<DNSRR> list, String ns) {
		for (DNSRR rr : list) {
			if (rr.name.equalsIgnoreCase(ns))
				return rr.getInetAddress();
		}
		return null;
	}

	DNSRequest getRequest(int id) {
		DNSRequest dr;
		synchronized (requests) {
			dr = requests.get(id);
		}
		return dr;
	}

	/**
	 * Runs on source listener threads. Replies with unknown ids are dropped; the request is
	 * deregistered only when its receivedReply returns true.
	 */
	void receivedReply(DNSReply reply) {
		DNSRequest dr = getRequest(reply.id);
		if (dr == null)
			return;
		if (dr.receivedReply(reply)) {
			synchronized (requests) {
				requests.remove(reply.id);
			}
		}
	}

	/**
	 * Lets each source decay its priority, then runs the cache's periodic step.
	 */
	public void periodic() {
		synchronized (sources) {
			Iterator<DNSSource> i = sources.iterator();
			while (i.hasNext()) {
				DNSSource ds = i.next();
				ds.periodic();
			}
		}
		cache.periodic();
	}

	/**
	 * Copies settings only; the new resolver has no sources, an empty cache and no pending
	 * requests.
	 */
	DNSResolver cloneResolver() {
		DNSResolver nr = new DNSResolver();
		nr.query_times = query_times;
		nr.requery_delay = requery_delay;
		nr.alternative_delay = alternative_delay;
		nr.query_timeout = query_timeout;
		nr.allow_tcp = allow_tcp;
		nr.recurse_cname = recurse_cname;
		nr.recurse_nameservers = recurse_nameservers;
		return nr;
	}
}

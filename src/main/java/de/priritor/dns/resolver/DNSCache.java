/*
 * Caches DNS replies under a key built from name, type and class. Each entry expires after the TTL
 * of the reply's first answer record, or after 300 seconds when the reply has no answers. get
 * drops an expired entry when it finds one, and periodic sweeps all of them; the concurrent map
 * lets these run alongside put.
 */
package de.priritor.dns.resolver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DNSCache {
	ConcurrentSkipListMap<String, CacheRecord> cache = new ConcurrentSkipListMap<String, CacheRecord>();

	DNSReply get(String name, int type, int cls) {
		String key = genKey(name, type, cls);
		CacheRecord cr = cache.get(key);
		if (cr == null) {
			return null;
		}
		if (cr.expireAt < System.currentTimeMillis()) {
			cache.remove(key);
			return null;
		}
		return cr.reply;
	}

	void put(String name, int type, int cls, DNSReply reply) {
		String key = genKey(name, type, cls);
		int ttl = 300; // 5 minutes if the reply carries no answer RRs
		if (reply.ancount > 0) {
			DNSRR rr = reply.rr_an.get(0);
			ttl = rr.ttl;
		}
		CacheRecord cr = new CacheRecord();
		// For example, a TTL of 3600 gives now plus 3,600,000 ms. A TTL read with its top bit set
		// is negative, so that entry is already expired.
		cr.expireAt = System.currentTimeMillis() + ttl * 1000L;
		cr.reply = reply;
		cache.put(key, cr);
	}

	static String genKey(String name, int type, int cls) {
		StringBuilder sb = new StringBuilder(80);
		sb.append(name);
		sb.append('\t');
		sb.append(type);
		sb.append('\t');
		sb.append(cls);
		return sb.toString();
	}

	class CacheRecord {
		long expireAt;
		DNSReply reply;
	}

	void periodic() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, CacheRecord>> i = cache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, CacheRecord> e = i.next();
			CacheRecord cr = e.getValue();
			if (cr.expireAt < now) {
				i.remove();
			}
		}
	}
}

/*
 * Builds a query packet in a 512-byte buffer and sends it to a list of DNSSource servers until a
 * matching reply arrives or the timeout passes. runQueries runs on the querying thread. It
 * staggers the first sends by alternative_delay, resends to each source up to query_times times at
 * requery_delay intervals, and waits on this object's monitor between sends. receivedReply, called
 * by whatever thread receives packets, checks a reply and notifies that monitor. The answering
 * source's priority is raised, and a source that used up its sends without a reply is lowered
 * once. The setters must be called before runQueries.
 */
package de.priritor.dns.resolver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DNSRequest extends DNSPacket {

	final static int REQUEST_MAX_PACKET_SIZE = 512;
	/**
	 * An instance field, so each request seeds its own counter from a fresh random value, and its
	 * id comes from that value plus one.
	 */
	final AtomicInteger gen_id = new AtomicInteger(new SecureRandom().nextInt());
	final List<Source> sources = new ArrayList<Source>();

	int query_times;
	int requery_delay;
	int alternative_delay;
	int query_timeout;
	int questionEnd;
	
	DNSReply receivedReply;

	// constructed by factory only
	DNSRequest() {
		raw = new byte[REQUEST_MAX_PACKET_SIZE];
		// Repeats until the id is nonzero; for example, an input of 0xabcd scrambles to 0.
		while (id == 0) {
			id = obfuscate(gen_id.incrementAndGet() & 0xffff);
		}
	}

	/**
	 * XORs with a constant, then swaps the two nibbles of each byte. Example: 0x0000 becomes
	 * 0xabcd, then 0xbadc. The mapping is one-to-one and stays within 16 bits.
	 */
	final int obfuscate(int id) {
		id ^= 0xabcd;
		// swap the nibbles within each byte
		id = ((id & 0x000f0f) << 4) | ((id & 0x00f0f0) >> 4);
		return id;
	}

	static DNSRequest make(String name, int type, int cls, boolean wantRecursion, List<DNSRR> addtlRecords) {
		DNSRequest r = new DNSRequest();
		r._make(name, type, cls, wantRecursion, addtlRecords);
		return r;
	}

	void _make(String name, int type, int cls, boolean wantRecursion, List<DNSRR> addtlRecords) {
		int ptr = 0;
		raw[ptr++] = (byte) (id >> 8);
		raw[ptr++] = (byte) (id & 0x00ff);
		// two bytes of flags: only the recursion desired bit may be set
		raw[ptr++] = (byte) (wantRecursion ? 1 : 0);
		raw[ptr++] = 0x00;
		// question count 1, no answer or authority RRs
		raw[ptr++] = (byte) (0);
		raw[ptr++] = (byte) (1);
		raw[ptr++] = (byte) (0);
		raw[ptr++] = (byte) (0);
		raw[ptr++] = (byte) (0);
		raw[ptr++] = (byte) (0);
		int arnum = (addtlRecords != null ? addtlRecords.size() : 0);
		raw[ptr++] = (byte) (arnum >> 8);
		raw[ptr++] = (byte) (arnum & 0x00ff);
		// ptr is 12 here, so the question name is written in full, and any additional records can
		// compress against it.
		ptr = DNSRR.fillInCompressedName(name, raw, ptr);
		// two bytes of type
		raw[ptr++] = (byte) (type >> 8);
		raw[ptr++] = (byte) (type & 0x00ff);
		// two bytes of class
		raw[ptr++] = (byte) (cls >> 8);
		raw[ptr++] = (byte) (cls & 0x00ff);
		// questionEnd marks the end of the question section; matchesQuestion compares up to this
		// offset.
		questionEnd = ptr;
		// additional records
		if (addtlRecords != null) {
			Iterator<DNSRR> i = addtlRecords.iterator();
			while (i.hasNext()) {
				DNSRR r = i.next();
				// Precondition: the question plus all additional records must fit in the 512-byte
				// buffer.
				ptr = r.fillIn(raw, ptr);
			}
		}
		len = ptr;
	}

	void setQueryTimes(int query_times) {
		this.query_times = query_times;
	}

	void setRequeryDelay(int requery_delay) {
		this.requery_delay = requery_delay;
	}

	void setAlternativeDelay(int alternative_delay) {
		this.alternative_delay = alternative_delay;
	}

	void setTimeout(int query_timeout) {
		this.query_timeout = query_timeout;
	}

	/**
	 * Wraps each server and sorts so that the highest priority comes first.
	 */
	void setSources(List<DNSSource> dnsSources) {
		Iterator<DNSSource> i = dnsSources.iterator();
		while (i.hasNext()) {
			Source s = new Source();
			s.dnsSource = i.next();
			sources.add(s);
		}
		Collections.sort(sources);
	}

	/**
	 * A reply is accepted only if it is valid, not truncated, carries this id and repeats the
	 * question. Storing it and calling notify under the lock wakes runQueries.
	 */
	boolean receivedReply(DNSReply reply) {
		if (!reply.valid) {
			// discard
			return false;
		}
		if (reply.truncated) {
			// discard truncated replies
			return false;
		}
		if (reply.id != id || !matchesQuestion(reply)) {
			// reply does not belong to this request
			return false;
		}
		synchronized(this) {
			receivedReply = reply;
			notify();
		}
		return true;
	}
	
	/**
	 * Compares the header-free question bytes, 12 up to questionEnd, with ASCII letters folded to
	 * lower case. This covers the name, qtype and qclass, so a reply that changes only the letter
	 * case of the name still matches.
	 */
	private boolean matchesQuestion(DNSReply reply) {
		if (reply.raw == null || reply.len < questionEnd || reply.raw.length < questionEnd) {
			return false;
		}
		for (int p = 12; p < questionEnd; p++) {
			int a = raw[p] & 0xff;
			int b = reply.raw[p] & 0xff;
			if (a >= 'A' && a <= 'Z') {
				a += 'a' - 'A';
			}
			if (b >= 'A' && b <= 'Z') {
				b += 'a' - 'A';
			}
			if (a != b) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts higher priority first; ties are ordered by hashCode so that distinct entries do not
	 * compare equal.
	 */
	static class Source implements Comparable<Source> {
		DNSSource dnsSource;
		long nextTime;
		int count;
		boolean demoted;

		@Override
		public int compareTo(Source other) {
			if (dnsSource.priority < other.dnsSource.priority) {
				return 1;
			}
			if (dnsSource.priority > other.dnsSource.priority) {
				return -1;
			}
			if (hashCode() < other.hashCode()) {
				return -1;
			}
			if (hashCode() > other.hashCode()) {
				return 1;
			}
			return 0;
		}
	}

	void runQueries() {
		long now = System.currentTimeMillis();
		long timeout = now + query_timeout;
		// assign start times to alternative sources
		Iterator<Source> i = sources.iterator();
		long when = now;
		while (i.hasNext()) {
			Source s = i.next();
			// Example: with three sources and alternative_delay 500, first sends are at now, now +
			// 500 and now + 1000.
			s.nextTime = when;
			when += alternative_delay;
		}
		while (now < timeout) {
			i = sources.iterator();
			while (i.hasNext()) {
				Source s = i.next();
				// Runs once per source after its last query, so a silent source loses priority
				// only once.
				if (s.nextTime == Long.MAX_VALUE && !s.demoted) {
					// this source has no more queries scheduled
					// and has not answered yet -- lower its priority
					s.dnsSource.priority--;
					s.demoted = true;
				}
				if (s.nextTime <= now) {
					s.dnsSource.sendRequest(this, false);
					s.count++;
					// Example: with query_times 3 and requery_delay 1000, a source first due at t
					// sends at t, t + 1000 and t + 2000, then is retired. Each next time is based
					// on the scheduled time, not the actual send time.
					if (s.count < query_times) {
						s.nextTime = s.nextTime + requery_delay;
					}
					else {
						s.nextTime = Long.MAX_VALUE;
					}
				}
			}
			// determine next action
			long waitUntil = timeout;
			Iterator<Source> ii = sources.iterator();
			while (ii.hasNext()) {
				Source s = ii.next();
				if (s.nextTime < waitUntil) {
					waitUntil = s.nextTime;
				}
			}
			synchronized(this) {
				long rightNow = System.currentTimeMillis();
				// receivedReply is checked under the same lock that notify uses, so a reply that
				// arrived before this point is not missed by waiting.
				if (waitUntil > rightNow && receivedReply == null) {
					try {
						this.wait(waitUntil - rightNow); // sleep until appropriate event
					} catch (InterruptedException ex) {
						// Interruption ends the loop with receivedReply still null.
						return;
					}
				}
				if (receivedReply != null) {
					// feed back success to server list
					receivedReply.source.priority++;
					return;
				}
			}
			now = System.currentTimeMillis();
		}
	}

}

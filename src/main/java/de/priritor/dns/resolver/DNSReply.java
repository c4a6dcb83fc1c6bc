/*
 * Copies a received datagram and parses it at once: header flags and counts, exactly one question,
 * then the answer, authority and additional sections. Each record is parsed by DNSRR.extract
 * starting where the previous one ended. valid ends true only if the response bit is set, every
 * step succeeds and parsing consumes exactly len bytes. A failure logs at debug level, clears
 * valid and stops, leaving the lists with the records parsed so far.
 */
package de.priritor.dns.resolver;

import de.priritor.Log;

import java.util.ArrayList;
import java.util.List;

public class DNSReply extends DNSPacket {

	final static int RCODE_OK = 0;
	final static int RCODE_FORMAT_ERROR = 1;
	final static int RCODE_SERVER_FAILURE = 2;
	final static int RCODE_NAME_ERROR = 3;
	final static int RCODE_NOT_IMPLEMENTED = 4;
	final static int RCODE_REFUSED = 5;

	final static boolean DEBUG_REPLY = true;

	DNSSource source;
	boolean valid;
	boolean authoritative;
	boolean truncated;
	int rcode;

	int qdcount;
	int ancount;
	int nscount;
	int arcount;
	String qname;
	int qtype;
	int qclass;

	List<DNSRR> rr_an = new ArrayList<DNSRR>();
	List<DNSRR> rr_ns = new ArrayList<DNSRR>();
	List<DNSRR> rr_ar = new ArrayList<DNSRR>();

	DNSReply(byte[] data, int ofs, int dlen, DNSSource source) {
		this.source = source;
		// The copy lets the caller reuse its receive buffer; each parsed DNSRR keeps a reference
		// to this copy.
		raw = new byte[dlen];
		System.arraycopy(data, ofs, raw, 0, dlen);
		len = dlen;
		parse();
	}

	final void parse() {
		// Rejecting anything under 20 bytes also keeps the fixed 12-byte header reads below in
		// bounds.
		if (len < 20) {
			Log.getLog().debug("invalid DNS reply: too short to be a proper reply");
			valid = false;
			return;
		}
		id = (raw[0] & 0xff) << 8 | (raw[1] & 0xff);
		// Byte 2 carries the flags: 0x80 is the response bit, 0x04 authoritative answer and 0x02
		// truncation. valid starts true only for responses.
		if ((raw[2] & 0x80) != 0) {
			valid = true;
		}
		if ((raw[2] & 0x04) != 0) {
			authoritative = true;
		}
		if ((raw[2] & 0x02) != 0) {
			truncated = true;
		}
		// The response code is the low four bits of byte 3.
		rcode = raw[3] & 0x0f;
		int ptr = 4;
		qdcount = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		ancount = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		nscount = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		arcount = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		if (qdcount != 1) {
			Log.getLog().debug("invalid DNS reply: qdcount != 1");
			valid = false;
			return;
		}
		// name of the question and offset of the field after it
		DNSRR.NameData d = DNSRR.extractName(raw, ptr, len);
		if (d == null) {
			Log.getLog().debug("invalid DNS reply: no question");
			valid = false;
			return;
		}
		// store question
		qname = d.name;
		ptr = d.newptr;
		// qtype and qclass need 4 more bytes after the name.
		if (ptr + 4 > len) {
			Log.getLog().debug("invalid DNS reply: short question");
			valid = false;
			return;
		}
		qtype = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		qclass = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		// The sections must be read in this order, because each starts where the previous one
		// ended.
		for (int i = 0; i < ancount; i++) {
			DNSRR rr = new DNSRR();
			int newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an answer");
				valid = false;
				return;
			}
			rr_an.add(rr);
			ptr = newptr;
		}
		for (int i = 0; i < nscount; i++) {
			DNSRR rr = new DNSRR();
			int newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an NS record");
				valid = false;
				return;
			}
			rr_ns.add(rr);
			ptr = newptr;
		}
		for (int i = 0; i < arcount; i++) {
			DNSRR rr = new DNSRR();
			int newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an additional record");
				valid = false;
				return;
			}
			rr_ar.add(rr);
			ptr = newptr;
		}
		// Leftover or missing bytes at the end mark the reply invalid, even when every record
		// parsed.
		if (ptr != len) {
			Log.getLog().debug("ptr does not match packet end");
			valid = false;
		}
	}

	public int getAnCount() {
		return ancount;
	}
	
	public int getArCount() {
		return arcount;
	}
	
	public int getNsCount() {
		return nscount;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<DNSRR> getAnswers() {
		return rr_an;
	}
	
	public List<DNSRR> getAdditional() {
		return rr_ar;
	}
	
	public List<DNSRR> getNameservers() {
		return rr_ns;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("DNSReply query=");
		sb.append(qname);
		sb.append(" qtype=");
		sb.append(qtype);
		sb.append(" qclass=");
		sb.append(qclass);
		sb.append("\r\n");
		if (source != null) {
			sb.append(" source=");
			sb.append(source.toString());
			sb.append("\r\n");
		}
		sb.append(" valid=");
		sb.append(valid);
		sb.append(" authoritative=");
		sb.append(authoritative);
		sb.append(" truncated=");
		sb.append(truncated);
		sb.append(" rcode=");
		sb.append(rcode);
		sb.append("\r\n");
		_show(sb, ancount, rr_an, "answers");
		_show(sb, nscount, rr_ns, "nameservers");
		_show(sb, arcount, rr_ar, "additional records");
		return sb.toString();
	}

	/**
	 * Prints the count from the header, then whatever records were actually parsed, which can be
	 * fewer if parsing stopped early.
	 */
	private void _show(StringBuilder sb, int count, List<DNSRR> records, String name) {
		if (count == 0) {
			return;
		}
		sb.append(name);
		sb.append(": ");
		sb.append(count);
		sb.append(" records\r\n");
		for (DNSRR rr : records) {
			sb.append("  ");
			sb.append(rr.toString());
			sb.append("\r\n");
		}
	}
}

/*
 * Holds one DNS resource record and converts it to and from wire format. extract parses a record
 * at an offset, copying rdata and also keeping a reference to the whole packet, so that names
 * inside CNAME, NS and MX rdata can later be decoded through compression pointers. fillIn and
 * fillInCompressedName write a record into a packet buffer. The name is compressed only against
 * the name stored at offset 12, right after the header. Names are lowercased and Punycode-encoded
 * when written and decoded when read, and a static table maps textual type names to codes.
 */
package de.priritor.dns.resolver;

import de.priritor.Misc;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

public class DNSRR {
	public static final int TYPE_A = 1;
	public static final int TYPE_NS = 2;
	public static final int TYPE_MD = 3;
	public static final int TYPE_MF = 4;
	public static final int TYPE_CNAME = 5;
	public static final int TYPE_SOA = 6;
	public static final int TYPE_MB = 7;
	public static final int TYPE_MG = 8;
	public static final int TYPE_MR = 9;
	public static final int TYPE_NULL = 10;
	public static final int TYPE_WKS = 11;
	public static final int TYPE_PTR = 12;
	public static final int TYPE_HINFO = 13;
	public static final int TYPE_MINFO = 14;
	public static final int TYPE_MX = 15;
	public static final int TYPE_TXT = 16;
	public static final int TYPE_NSAP = 22;
	public static final int TYPE_AAAA = 28;
	public static final int TYPE_LOC = 29;

	// QTYPEs
	public static final int QTYPE_AXFR = 252;
	public static final int QTYPE_MAILB = 253;
	public static final int QTYPE_MAILA = 254;
	public static final int QTYPE_ALL = 255;

	public static final int CLASS_IN = 1;

	public static final int CLASS_CS = 2; // CSNET, obsoleted
	public static final int CLASS_CH = 3; // Chaos
	public static final int CLASS_HS = 4; // Hesiod

	public static final int QCLASS_ANY = 255;

	// short names used by DNS2
	public static final int A = TYPE_A, NS = TYPE_NS, CNAME = TYPE_CNAME, TXT = TYPE_TXT, AAAA = TYPE_AAAA, ANY = QTYPE_ALL, IN = CLASS_IN;

	String name;
	int type;
	int cls;
	int ttl;

	int rdlen;
	byte rdata[];

	/**
	 * Shared reference to the packet the record was parsed from, used by getDomainName; the array
	 * is not copied.
	 */
	byte raw[]; // points to raw answer data
	int ptr_rdata; // points to position in raw
	int len_raw;

	final static boolean DEBUG_EXTRACTION = false;

	/**
	 * Returns the offset just past the record, or 0 on any overrun. Because a record always
	 * follows the 12-byte header, 0 can never be a real end offset. The fixed part after the name
	 * is 10 bytes: type 2, class 2, TTL 4, rdlength 2.
	 */
	int extract(byte[] raw, int ptr, int len) {
		NameData d = extractName(raw, ptr, len);
		if (d == null)
			return 0;
		name = d.name;
		ptr = d.newptr;
		if (ptr + 10 > len) {
			return 0;
		}
		type = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		cls = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		// Built as a signed int, so a TTL of 2^31 or more comes out negative.
		ttl = (raw[ptr] & 0xff) << 24 | (raw[ptr + 1] & 0xff) << 16
				| (raw[ptr + 2] & 0xff) << 8 | (raw[ptr + 3] & 0xff);
		ptr += 4;
		rdlen = (raw[ptr] & 0xff) << 8 | (raw[ptr + 1] & 0xff);
		ptr += 2;
		// rdlength must fit inside len, so that the copy and later rdata reads stay in the packet.
		if (ptr + rdlen > len) {
			return 0;
		}
		rdata = new byte[rdlen];
		System.arraycopy(raw, ptr, rdata, 0, rdlen);
		this.raw = raw;
		ptr_rdata = ptr;
		len_raw = len;
		ptr += rdlen;
		return ptr;
	}

	/**
	 * Precondition: raw must have room after ptr for the encoded name, 10 fixed bytes and rdlen
	 * bytes; nothing here checks the length. Returns the offset after the written record.
	 */
	int fillIn(byte[] raw, int ptr) {
		ptr = fillInCompressedName(name, raw, ptr);
		raw[ptr++] = (byte) (type >> 8);
		raw[ptr++] = (byte) (type & 0xff);
		raw[ptr++] = (byte) (cls >> 8);
		raw[ptr++] = (byte) (cls & 0xff);

		raw[ptr++] = (byte) (ttl >> 24);
		raw[ptr++] = (byte) (ttl >> 16);
		raw[ptr++] = (byte) (ttl >> 8);
		raw[ptr++] = (byte) ttl;

		raw[ptr++] = (byte) (rdlen >> 8);
		raw[ptr++] = (byte) (rdlen & 0xff);
		System.arraycopy(rdata, 0, raw, ptr, rdlen);
		ptr += rdlen;
		return ptr;
	}

	static int fillInCompressedName(String name, byte[] raw, int ptr) {
		byte[] rawname = makeRawName(name);
		// When ptr is 12, this is the first name after the header, so there is nothing to point at
		// and the name is written in full.
		if (ptr > 12) {
			int mptr = 0;
			while (mptr < rawname.length) {
				int qptr = 12;
				boolean found = false;
				while (qptr < ptr) {
					if (byteCompare(rawname, mptr, raw, qptr)) {
						byte[] shortened = new byte[mptr + 2];
						System.arraycopy(rawname, 0, shortened, 0, mptr);
						// Pointer form: the top two bits are set and the remaining bits hold the
						// offset, so qptr 12 gives C0 0C.
						shortened[mptr] = (byte) (0xc0 | (qptr >> 8));
						shortened[mptr + 1] = (byte) (qptr & 0xff);
						rawname = shortened;
						found = true;
						break;
					}
					qptr += (raw[qptr] & 0xff) + 1;
					// next character is zero?
					if (raw[qptr] == 0) {
						break;
					}
				}
				if (found) {
					break;
				}
				mptr += (rawname[mptr] & 0xff) + 1;
				// next character is zero?
				if (rawname[mptr] == 0) {
					break;
				}
			}
		}
		System.arraycopy(rawname, 0, raw, ptr, rawname.length);
		ptr += rawname.length;
		return ptr;
	}

	/**
	 * True only if every byte of b1 from b1ofs matches. Since rawname ends with its zero byte, a
	 * match also requires the name in b2 to end at the same place. If b2 runs out first, the
	 * result is false.
	 */
	static boolean byteCompare(byte[] b1, int b1ofs, byte[] b2, int b2ofs) {
		while (b1ofs < b1.length && b2ofs < b2.length) {
			if (b1[b1ofs] != b2[b2ofs]) {
				return false;
			}
			b1ofs++;
			b2ofs++;
		}
		if (b1ofs == b1.length) {
			return true;
		}
		return false;
	}

	static byte[] makeRawName(String name) {
		name = name.toLowerCase(Locale.getDefault());
		String[] parts = name.split("\\.");
		int totalLength = 1;
		for (int i = 0; i < parts.length; i++) {
			if (Punycode.needsEncoding(parts[i])) {
				parts[i] = "xn--" + Punycode.encode(parts[i]);
			}
			totalLength += parts[i].length() + 1;
		}
		byte[] buffer = new byte[totalLength];
		int ptr = 0;
		for (int i = 0; i < parts.length; i++) {
			byte[] b = parts[i].getBytes();
			buffer[ptr++] = (byte) b.length;
			System.arraycopy(b, 0, buffer, ptr, b.length);
			ptr += b.length;
		}
		buffer[ptr++] = 0; // terminating
		return buffer;
	}

	/**
	 * newptr is the offset after the name as it appears at the start position, not after any
	 * pointer target.
	 */
	static class NameData {
		String name;
		int newptr;
	}

	/**
	 * Reads length-prefixed labels from ptr. A length byte with both top bits set is a compression
	 * pointer, and its 14-bit target becomes the new ptr. Returns null when the name runs past
	 * blen or pointer chains get too long; otherwise each xn-- label is Punycode-decoded and the
	 * labels are joined with dots.
	 */
	static NameData extractName(byte[] buffer, int ptr, int blen) {
		NameData data = new NameData();
		// The check decrements before testing, so at most 9 pointers are followed and the tenth
		// returns null, which also stops pointer loops.
		int rcount = 10; // limit for nested pointer jumps
		StringBuilder sb = new StringBuilder();
		while (ptr > 0 && ptr < blen && buffer[ptr] != 0) {
			int len = buffer[ptr++] & 0xff;
			if ((len & 0xc0) == 0xc0) {
				// offset within response packet
				if (data.newptr == 0) {
					// ptr is already past the first pointer byte, so ptr + 1 skips the second
					// byte. Only the first pointer sets this.
					data.newptr = ptr + 1; // next field starts here
				}
				if (--rcount == 0) {
					return null;
				}
				if (ptr >= blen) {
					return null;
				}
				// For example, bytes C0 0C set ptr to 12.
				ptr = (len & 0x3f) << 8 | (buffer[ptr] & 0xff);
				continue;
			}
			if (sb.length() != 0) {
				sb.append('.');
			}
			for (; len > 0 && ptr < blen; len--) {
				sb.append((char) (buffer[ptr++]));
			}
		}
		// Reaching blen means no terminating zero byte was found inside the buffer.
		if (ptr >= blen) {
			return null;
		}
		if (data.newptr == 0) {
			// No pointer was followed, so the next field starts after the terminating zero.
			data.newptr = ptr + 1;
		}
		String fragments[] = sb.toString().split("\\.");
		sb.setLength(0);
		for (int i = 0; i < fragments.length; i++) {
			String fragment = fragments[i];
			if (fragment.startsWith("xn--")) {
				fragment = Punycode.decode(fragment.substring(4));
			}
			if (i > 0) {
				sb.append('.');
			}
			sb.append(fragment);
		}
		data.name = sb.toString();
		return data;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getCls() {
		return cls;
	}

	public int getTTL() {
		return ttl;
	}

	/**
	 * Both calls resolve to the static InetAddress.getByAddress, so the address family follows the
	 * rdata length: 4 bytes gives IPv4, 16 gives IPv6, and any other length throws and leaves
	 * null. Types other than A and AAAA also give null.
	 */
	public InetAddress getInetAddress() {
		InetAddress ia = null;
		try {
			switch (type) {
			case TYPE_A:
				ia = Inet4Address.getByAddress(rdata);
				break;
			case TYPE_AAAA:
				ia = Inet6Address.getByAddress(rdata);
				break;
			}
		} catch (UnknownHostException e) {
		}
		return ia;
	}

	public String getHostAddress() {
		InetAddress ia = getInetAddress();
		if (ia == null) {
			return null;
		}
		return ia.getHostAddress();
	}

	/**
	 * Decodes from the stored packet at the rdata offset rather than from the rdata copy, so
	 * compression pointers into earlier parts of the packet resolve. For MX, the 2-byte preference
	 * is skipped first. Other types give null.
	 */
	public String getDomainName() {
		String dname = null;
		switch (type) {
		case TYPE_CNAME:
		case TYPE_NS: {
			NameData nd = extractName(raw, ptr_rdata, len_raw);
			if (nd != null) {
				dname = nd.name;
			}
		}
			break;
		case TYPE_MX: {
			NameData nd = extractName(raw, ptr_rdata + 2, len_raw);
			if (nd != null) {
				dname = nd.name;
			}
		}
			break;
		}
		return dname;
	}

	/**
	 * The preference is the first two rdata bytes, big-endian; -1 means the record is not MX.
	 */
	public int getMXPreference() {
		if (type == TYPE_MX) {
			return (rdata[0] & 0xff) << 8 | (rdata[1] & 0xff);
		}
		return -1;
	}

	public byte[] getBinary() {
		return rdata;
	}

	/**
	 * Reads only the first character-string: rdata byte 0 is its length, and that many bytes
	 * follow it.
	 */
	public String getCharacterString() {
		String str = null;
		try {
			int len = rdata[0] & 0xff;
			str = new String(rdata, 1, len, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("DNSRR ");
		sb.append(name);
		sb.append(" type=");
		sb.append(type);
		sb.append(" class=");
		sb.append(cls);
		sb.append(" -> ");
		switch (type) {
		case TYPE_A:
		case TYPE_AAAA:
			sb.append(getInetAddress());
			break;
		case TYPE_CNAME:
		case TYPE_NS:
			sb.append(getDomainName());
			break;
		case TYPE_MX:
			sb.append(getMXPreference());
			sb.append(' ');
			sb.append(getDomainName());
			break;
		case TYPE_TXT:
			sb.append(getCharacterString());
			break;
		default:
			sb.append(Misc.hex(rdata));
		}
		return sb.toString();
	}

	/**
	 * Keys are exact uppercase mnemonics, and the lookup is case-sensitive.
	 */
	static final HashMap<String, Integer> text2type = new HashMap<String, Integer>();

	static {
		text2type.put("A", TYPE_A);
		text2type.put("NS", TYPE_NS);
		text2type.put("MD", TYPE_MD);
		text2type.put("MF", TYPE_MF);
		text2type.put("CNAME", TYPE_CNAME);
		text2type.put("SOA", TYPE_SOA);
		text2type.put("MB", TYPE_MB);
		text2type.put("MG", TYPE_MG);
		text2type.put("MR", TYPE_MR);
		text2type.put("NULL", TYPE_NULL);
		text2type.put("WKS", TYPE_WKS);
		text2type.put("PTR", TYPE_PTR);
		text2type.put("HINFO", TYPE_HINFO);
		text2type.put("MINFO", TYPE_MINFO);
		text2type.put("MX", TYPE_MX);
		text2type.put("TXT", TYPE_TXT);
		text2type.put("NSAP", TYPE_NSAP);
		text2type.put("AAAA", TYPE_AAAA);
		text2type.put("LOC", TYPE_LOC);
		text2type.put("AXFR", QTYPE_AXFR);
		text2type.put("MAILB", QTYPE_MAILB);
		text2type.put("MAILA", QTYPE_MAILA);
		text2type.put("ALL", QTYPE_ALL);
	}

	/**
	 * Returns 0 for an unknown name; no type constant above uses 0.
	 */
	public static int getTypeFromTextualRepresentation(String text) {
		Integer i = text2type.get(text);
		if (i == null) {
			return 0;
		}
		return i;
	}

}

package de.priritor.dns.resolver;

/**
 * A DNS message as sent or received: the wire bytes, their length and the 16-bit query id.
 */
public class DNSPacket {
	byte[] raw;
	int len;
	int id;

	public byte[] getRaw() {
		return raw;
	}

	/**
	 * raw may be longer than the message; only the first getRawLength() bytes count.
	 */
	public int getRawLength() {
		return len;
	}
}

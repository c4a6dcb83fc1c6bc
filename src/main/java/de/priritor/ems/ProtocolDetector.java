package de.priritor.ems;

/**
 * Looks at the first bytes of a stream in both directions to find out which application protocol
 * it carries.
 * <p>
 * {@link #state()}: 0 unclear, 1 unknown, 2 likely, 3 detected, 4 blocked (the stream is closed).
 * {@link #flags()}: bit 0 asks the stream to raise its minimum read size.
 */
public interface ProtocolDetector {

	/** Feeds data going from the tunnel to the endsystem; true when the decision changed. */
	public boolean feed_tx(byte[] data, int len);

	/** Feeds data read from the endsystem; true when the decision changed. */
	public boolean feed_rx(byte[] data, int len);

	public int state();

	public int flags();

	/** Class of the protocol, e.g. "HTTP"; null while unknown. */
	public String proto_class();

	public String proto_major();

	public String proto_minor();

	/** A destination named inside the data (HTTP CONNECT target or Host), or null. */
	public String getInlineDestination();
}

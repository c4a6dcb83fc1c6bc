package de.priritor.emsc;

import de.priritor.ems.ProtocolDetector;
import de.priritor.utils.Charsets;

/**
 * Simple protocol detector for the client nodes. It buffers the first bytes seen in each direction and tries to
 * recognise HTTP requests (GET, POST, CONNECT), extracting an inline destination where possible. The state stays
 * "unclear" while data are buffered; once the buffers are full without a decision, the protocol is reported as unknown
 * (or likely, if a protocol class was already seen).
 */
public class ProtocolDetectorImplementation implements ProtocolDetector
{

	/**
	 * Capacity of the buffer filled by feed_tx; it is a default only, a larger value can be passed
	 * to the two-argument constructor.
	 */
	static final int DEFAULT_RX_BYTES = 2048;

	static final int DEFAULT_TX_BYTES = 2048;

	/**
	 * Once one direction has had at least this many bytes fed and its buffer is full, an undecided
	 * stream is declared unknown.
	 */
	static final int MAX_FEED = 4096;

	// States
	public static final int PROTO_UNCLEAR = 0;

	/**
	 * States are ordered; every check "state > PROTO_UNCLEAR" treats UNKNOWN, LIKELY and DETECTED
	 * alike as decided.
	 */
	public static final int PROTO_UNKNOWN = 1;

	public static final int PROTO_LIKELY = 2;

	public static final int PROTO_DETECTED = 3;

	public static final int PROTO_INC_MINBUFSIZE = 0x0001;

	byte rxbuf[];

	byte txbuf[];

	/**
	 * Total bytes offered so far, counted even after the buffer is full or a decision is made, so
	 * it can run past the buffer length.
	 */
	int rxfed;

	int rxlen;

	int txfed;

	int txlen;

	int state;

	int flags;

	String proto_class;

	String proto_major;

	String proto_minor;

	String inline_destination;

	int inline_port;

	boolean http_failed;

	boolean http_get_failed;

	boolean http_post_failed;

	boolean http_connect_failed;

	/**
	 * Set once "CONNECT " has matched; later passes then only rescan for the destination and skip
	 * the GET and POST checks.
	 */
	boolean http_connect_1;

	/**
	 * Once set, analyze_http never moves the state to DETECTED on its own account.
	 */
	boolean is_reset;

	public ProtocolDetectorImplementation()
	{
		this(DEFAULT_RX_BYTES, DEFAULT_TX_BYTES);
	}

	public ProtocolDetectorImplementation(int rxbytes, int txbytes)
	{
		rxbuf = new byte[rxbytes];
		txbuf = new byte[txbytes];
	}

	/**
	 * Drops the first tx and rx bytes and restarts detection on the rest. Amounts at or beyond the
	 * buffered length copy nothing, and the length can go negative.
	 */
	void reset(int tx, int rx)
	{
		if (tx > 0 && tx < txlen)
		{
			System.arraycopy(txbuf, tx, txbuf, 0, txlen - tx);
		}
		txlen -= tx;
		if (rx > 0 && rx < rxlen)
		{
			System.arraycopy(rxbuf, rx, rxbuf, 0, rxlen - rx);
		}
		rxlen -= rx;
		state = PROTO_UNCLEAR;
		flags = 0;
		http_failed = false;
		http_get_failed = false;
		http_post_failed = false;
		http_connect_failed = false;
		http_connect_1 = false;
		is_reset = true;
	}

	/**
	 * Feed data into the rx buffer. Returns true once no further data are needed for a decision.
	 */
	public synchronized boolean feed_tx(byte[] data, int len)
	{
		// The tx side buffers into rxbuf and the rx side into txbuf; analyze_http only reads
		// txbuf, so only data passed to feed_rx is ever checked for HTTP.
		rxfed += len;
		if (state > PROTO_UNCLEAR)
		{
			return true;
		}

		// Free space in the buffer, clipped to len; bytes past capacity are silently dropped.
		// Example: 2000 buffered, 100 offered, 48 copied.
		int l = rxbuf.length - rxlen;
		if (l > len)
		{
			l = len;
		}
		if (l > 0)
		{
			System.arraycopy(data, 0, rxbuf, rxlen, l);
			rxlen += l;
			analyze();
		}

		if (state > PROTO_UNCLEAR)
		{
			return true;
		}
		else
		{
			// A full buffer also ends feeding, even while the state is still unclear.
			if (rxlen >= rxbuf.length)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Feed data into the tx buffer. Returns true once no further data are needed for a decision.
	 */
	public synchronized boolean feed_rx(byte[] data, int len)
	{
		txfed += len;
		if (state > PROTO_UNCLEAR)
		{
			return true;
		}

		int l = txbuf.length - txlen;
		if (l > len)
		{
			l = len;
		}
		if (l > 0)
		{
			System.arraycopy(data, 0, txbuf, txlen, l);
			txlen += l;
			analyze();
		}

		if (state > PROTO_UNCLEAR)
		{
			return true;
		}
		else
		{
			if (txlen >= txbuf.length)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Current state after feeding data.
	 */
	public synchronized int state()
	{
		return state;
	}

	/**
	 * Detection flags.
	 */
	public synchronized int flags()
	{
		return flags;
	}

	/**
	 * This will be set to some protocol name when one has been recognized.
	 */
	public synchronized String proto_class()
	{
		return proto_class;
	}

	/**
	 * This will be set to some protocol name when more details are available.
	 */
	public synchronized String proto_major()
	{
		return proto_major;
	}

	/**
	 * This will be set to some protocol name when more details and an even more precise identification is possible.
	 */
	public synchronized String proto_minor()
	{
		return proto_minor;
	}

	// Inline forwarding support
	public synchronized String getInlineDestination()
	{
		return inline_destination;
	}

	void analyze()
	{
		// If still unclear, try the methods that we know
		if (state == PROTO_UNCLEAR || inline_destination == null)
		{
			analyze_http();
		}

		// Now check for state
		if (state == PROTO_UNCLEAR)
		{
			// Unknown when both buffers are full, or when one is full and its side has been fed at
			// least MAX_FEED bytes.
			if (txlen == txbuf.length && rxlen == rxbuf.length)
			{
				state = PROTO_UNKNOWN;
			}
			if (txlen == txbuf.length && txfed >= MAX_FEED)
			{
				state = PROTO_UNKNOWN;
			}
			if (rxlen == rxbuf.length && rxfed >= MAX_FEED)
			{
				state = PROTO_UNKNOWN;
			}
			// A recognised HTTP request line without a method-specific match is reported as LIKELY
			// rather than UNKNOWN.
			if (state == PROTO_UNKNOWN && proto_class != null)
			{
				state = PROTO_LIKELY;
			}
		}

		// The buffers are dropped on any decision; feeding afterwards returns early and never
		// touches them, but reset would fail on the null arrays.
		if (state > PROTO_UNCLEAR)
		{
			// Free resources
			rxbuf = null;
			txbuf = null;
		}
	}

	// Signature checking (local)
	boolean sigcheck(byte sig[], byte buffer[], int blen, int minoffs, int maxoffs)
	{
		// Clip the maxoffs if necessary.
		if (blen - sig.length - maxoffs < 0)
		{
			maxoffs = blen - sig.length;
		}

		// Check
		for (int o = minoffs; o <= maxoffs; o++)
		{
			int i;
			for (i = 0; i < sig.length && sig[i] == buffer[o + i]; i++)
			{
				;
			}
			if (i == sig.length)
			{
				return true;
			}
		}
		return false;
	}

	boolean sigcheck(String sig, byte buffer[], int blen, int minoffs, int maxoffs)
	{
		byte[] bytes;
		try
		{
			// Converting a String to US-ASCII does not fail in practice, so the catch only guards
			// the checked exception.
			bytes = sig.getBytes("US-ASCII");
		}
		catch (Exception e)
		{
			return false;
		}
		return sigcheck(bytes, buffer, blen, minoffs, maxoffs);
	}

	/**
	 * HTTP detection, including the GET, POST and CONNECT specifics.
	 */
	void analyze_http()
	{
		if (http_failed)
		{
			return;
		}

		// Do the initial detection (ie, is this even HTTP?)
		if (proto_class == null)
		{
			// We need at least three bytes of request method followed by a space, and
			// "HTTP/" followed by the version just before the line end. Bail out if something
			// is wrong.
			if (txlen < 20)
			{
				return;
			}
			int i;
			// The method must be 3 to 9 bytes before the first space, else this is not HTTP.
			for (i = 0; i < 10 && txbuf[i] != 0x20; i++)
			{
				;
			}
			if (i < 3 || i >= 10)
			{
				http_failed = true;
				return;
			}
			for (i++; i < txlen && txbuf[i] != 0x0D && txbuf[i] != 0x0A; i++)
			{
				;
			}
			// No line end yet: wait for more data rather than fail.
			if (i >= txlen)
			{
				return;
			}
			if (i < 8)
			{
				return;
			}
			// The request line must end in "HTTP/" plus three version bytes, e.g. "HTTP/1.1".
			if (txbuf[i - 8] != 0x48 || txbuf[i - 7] != 0x54 || txbuf[i - 6] != 0x54 || txbuf[i - 5] != 0x50
					|| txbuf[i - 4] != 0x2F)
			{
				http_failed = true;
				return;
			}

			proto_class = "HTTP";
			proto_major = "";
			proto_minor = "";
		}

		// Check various HTTP specific quirks
		if (proto_class != null && "HTTP".equals(proto_class))
		{
			if (!http_connect_1)
			{
				analyze_http_get();
				analyze_http_post();
			}
			analyze_http_connect();

			// Only GET or POST with an extracted host reach DETECTED this way; CONNECT keeps its
			// state unclear.
			if (!is_reset && !http_connect_1 && inline_destination != null)
			{
				state = PROTO_DETECTED;
			}
		}
	}

	void analyze_http_get()
	{
		if (http_get_failed)
		{
			return;
		}
		// Case-insensitive match for "GET " at the start of the buffer.
		if (txbuf[0] != 0x67 && txbuf[0] != 0x47)
		{
			http_get_failed = true;
			return;
		}
		if (txbuf[1] != 0x65 && txbuf[1] != 0x45)
		{
			http_get_failed = true;
			return;
		}
		if (txbuf[2] != 0x74 && txbuf[2] != 0x54)
		{
			http_get_failed = true;
			return;
		}
		if (txbuf[3] != 0x20)
		{
			http_get_failed = true;
			return;
		}

		proto_class = "HTTP";
		proto_major = "GET";
		proto_minor = "";

		state = PROTO_DETECTED;

		// Only sets inline_destination if one is found; the detection stands either way.
		analyze_http_get_detailed();
	}

	void analyze_http_post()
	{
		if (http_post_failed)
		{
			return;
		}
		// Case-insensitive match for "POST ".
		if (txbuf[0] != 0x70 && txbuf[0] != 0x50)
		{
			http_post_failed = true;
			return;
		}
		if (txbuf[1] != 0x6F && txbuf[1] != 0x4F)
		{
			http_post_failed = true;
			return;
		}
		if (txbuf[2] != 0x73 && txbuf[2] != 0x53)
		{
			http_post_failed = true;
			return;
		}
		if (txbuf[3] != 0x74 && txbuf[3] != 0x54)
		{
			http_post_failed = true;
			return;
		}
		if (txbuf[4] != 0x20)
		{
			http_post_failed = true;
			return;
		}

		proto_class = "HTTP";
		proto_major = "POST";
		proto_minor = "";

		state = PROTO_DETECTED;

		// Only sets inline_destination if one is found; the detection stands either way.
		analyze_http_post_detailed();
	}

	void analyze_http_connect()
	{
		if (http_connect_failed)
		{
			return;
		}

		if (!http_connect_1)
		{
			// Case-insensitive check for "CONNECT "
			if (txbuf[0] != 0x63 && txbuf[0] != 0x43)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[1] != 0x6F && txbuf[1] != 0x4F)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[2] != 0x6E && txbuf[2] != 0x4E)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[3] != 0x6E && txbuf[3] != 0x4E)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[4] != 0x65 && txbuf[4] != 0x45)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[5] != 0x63 && txbuf[5] != 0x43)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[6] != 0x74 && txbuf[6] != 0x54)
			{
				http_connect_failed = true;
				return;
			}
			if (txbuf[7] != 0x20)
			{
				http_connect_failed = true;
				return;
			}

			http_connect_1 = true;
			proto_class = "HTTP";
			proto_major = "CONNECT";
			proto_minor = "";
			// State stays PROTO_UNCLEAR here
		}

		// The destination runs from after "CONNECT " up to the next space or line end.
		int spos = 8;
		int epos = spos;
		while (epos < txlen && txbuf[epos] != 0x20 && txbuf[epos] != 0x0D && txbuf[epos] != 0x0A)
		{
			epos++;
		}
		// Only taken once a terminator has been buffered, so a partly received host is never
		// stored.
		if (epos < txlen)
		{
			inline_destination = new String(txbuf, spos, epos - spos, Charsets.US_ASCII);
		}
	}

	boolean analyze_http_post_detailed()
	{
		return analyze_http_dest(5);
	}

	boolean analyze_http_get_detailed()
	{
		return analyze_http_dest(4);
	}

	// Extracts the host part of an absolute URL in the request line.
	boolean analyze_http_dest(int start_offs)
	{
		int eol = -1;
		for (int i = start_offs; i < txlen; i++)
		{
			if (txbuf[i] == 0x0A || txbuf[i] == 0x0D)
			{
				eol = i;
				break;
			}
		}
		if (eol == -1)
		{
			return false;
		}

		int i;
		for (i = start_offs; i < eol; i++)
		{
			// i + 1 may be eol, which is still inside the buffer, as a line-end byte.
			if (txbuf[i] == 0x2F && txbuf[i + 1] == 0x2F)
			{
				break;
			}
		}
		if (i >= eol)
		{
			return false;
		}
		int spos = i + 2;
		for (i = spos; i < eol; i++)
		{
			if (txbuf[i] == 0x2F || txbuf[i] == 0x20)
			{
				break;
			}
		}
		// The host must end with "/" or a space before the line end; otherwise nothing is set.
		if (i >= eol)
		{
			return false;
		}
		int epos = i;
		inline_destination = new String(txbuf, spos, epos - spos, Charsets.US_ASCII);

		return true;
	}

}

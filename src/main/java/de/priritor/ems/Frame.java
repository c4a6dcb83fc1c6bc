/*
 * Represents one protocol message as a fixed type code, stream id and payload copy, plus a mutable
 * sequence number, expiry time and hog index. The constructors are private, so the static
 * getInstance factories are the only way to build one. Each factory copies the caller's bytes or
 * UTF-8 encoded string, trimmed or zero-padded to the requested length, so later changes to the
 * source array do not reach the frame. Ordering, equality and hashing use only stream id and
 * seqno, so changing the seqno of a frame held in a sorted collection changes where it belongs.
 * dump renders a one-line debug description and decodes the payload according to the type.
 */
package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;

/**
 * A protocol frame: type code, stream id, sequence number and a private copy of the payload.
 * Ordering and equality compare the stream id, then the seqno.
 */
public class Frame implements Comparable< Frame > {
	public final static int BUFFER_SIZE = 8192;
	public final static boolean RECYCLE = false;

	/**
	 * Negative codes; dump reads only the low byte of type as a signed byte, so a low byte of
	 * 0xFD, 0xFE or 0xFF maps to these three.
	 */
	public final static int FRAME_OTHERINFO      = -3;
	public final static int FRAME_UNKNOWN        = -2;
	public final static int FRAME_ERROR          = -1;

	public final static int FRAME_KEEPALIVE      = 0;
	public final static int FRAME_OPEN_STREAM    = 1;
	public final static int FRAME_STREAM_DATA    = 2;
	public final static int FRAME_STREAM_ACK     = 3;
	public final static int FRAME_CLOSE_STREAM   = 4;
	public final static int FRAME_REJECT_STREAM  = 5;
	public final static int FRAME_URGENT_DATA    = 6;
	public final static int FRAME_USERPASS       = 7;
	public final static int FRAME_BIND_LISTENING = 8;

	public final static int FRAME_MESSAGE        = 9;

	public final static int FRAME_UDP            = 10;
	public final static int FRAME_ALTERNATIVES   = 11;
	public final static int FRAME_CHALLENGE      = 12;
	public final static int FRAME_GETCONFIG      = 13;
	public final static int FRAME_ADDCONFIG      = 14;
	public final static int FRAME_DELCONFIG      = 15;
	public final static int FRAME_PING           = 16;
	public final static int FRAME_PONG           = 17;
	public final static int FRAME_REKEY          = 18;
	public final static int FRAME_SIP            = 19;
	public final static int FRAME_RTPCONNECT     = 20;
	public final static int FRAME_RTP            = 21;
	public final static int FRAME_SERVERS        = 22;
	public final static int FRAME_UDP_MAPPED     = 23;
	public final static int FRAME_OPENVPN        = 24;
	public final static int FRAME_CONNMETHOD     = 25;
	public final static int FRAME_KEEPALIVE_INTERVAL = 26;
	public final static int FRAME_VOUCHER        = 27;
	public final static int FRAME_PARAM         = 28;
	public final static int FRAME_STREAM_RETRANSMIT = 29;
	public final static int FRAME_TMSG           = 30;
	public final static int FRAME_BARF           = 31;

	public final static int FRAME_VPN_CONTROL = 33;
	public final static int FRAME_VPN_DATA = 34;

	public final static int FRAME_SPEEDTEST_CTRL = 35;
	public final static int FRAME_SPEEDTEST_DATA = 36;

    private final int      type;
    private final int      stream_id;
    /**
     * Not final so setSeqNo can assign it after construction, and volatile so a write on one
     * thread is seen by others. Because compareTo and equals read it, change it only while the
     * frame is not inside a sorted collection.
     */
    private volatile int   seqno;
    /**
     * When non-null, its length always equals dlen because every constructor copies exactly dlen
     * bytes. With no array it stays null, and dlen is 0 unless a constructor was given a null
     * array with a len other than -1.
     */
    private final byte[]   data;
    private final int      dlen;

    /**
     * Only stored and returned by this class; volatile so a value set on one thread is visible to
     * others.
     */
    private volatile int hogIndex;
    private volatile long expiry;


    private Frame(int type) {
        this.type = type;
        stream_id = 0;
        this.data = null;
        dlen = 0;
        this.seqno = 0;
    }

    private Frame(int type, int stream_id) {
        this.type = type;
        this.stream_id = stream_id;
        this.data = null;
        dlen = 0;
        this.seqno = 0;
    }

    /**
     * A len of -1 means the whole array. Arrays.copyOf truncates when len is shorter than data,
     * pads with zero bytes when it is longer, and throws NegativeArraySizeException for any other
     * negative len; e.g. a 10-byte array with len 4 yields a 4-byte private copy.
     */
    private Frame(int type, byte[] data, int len) {
        stream_id = 0;

        seqno = 0;
        this.type = type;
        if (data != null) {
            dlen = (len != -1) ? len : data.length;
            this.data = Arrays.copyOf(data, dlen);
        } else {
            dlen = len != -1 ? len : 0;
            this.data = null;
        }
    }

    private Frame(int type, int stream_id, int seqno) {
        this.type = type;
        dlen = 0;
        this.data = null;
        this.stream_id = stream_id;
        this.seqno = seqno;
    }

    /**
     * Same payload rule as the (type, data, len) constructor, with the stream id also set.
     */
    private Frame(int type, byte[] data, int len, int stream_id) {
        this.type = type;
        this.stream_id = stream_id;
        this.seqno = 0;
        if (data != null) {
			dlen = (len != -1) ? len : data.length;
			this.data = Arrays.copyOf(data, dlen);
        } else {
			dlen = len != -1 ? len : 0;
			this.data = null;
        }
    }

    private Frame(int type, byte[] data, int len, int stream_id, int seqno) {
        this.type = type;
        this.stream_id = stream_id;
        this.seqno = seqno;
        if (data != null) {
			dlen = (len != -1) ? len : data.length;
			this.data = Arrays.copyOf(data, dlen);
        } else {
			dlen = len != -1 ? len : 0;
			this.data = null;
        }
    }

    public static Frame getInstance(int type) {
        // Passes length 0, so the frame has no payload and dlen is 0.
        return new Frame(type, (byte[])null, 0);
    }

    public static Frame getInstance(int type, int stream_id) {
            return new Frame(type, stream_id);
    }

    public static Frame getInstance(int type, int stream_id, int seqno) {
        return new Frame(type, stream_id, seqno);
    }

    public static Frame getInstance(int type, int stream_id, String string) {
        // Encodes as UTF-8, matching the decoding in getString.
        byte[] ss = string.getBytes(Charsets.UTF_8);
        return new Frame(type, ss, ss.length, stream_id);
    }

    public static Frame getInstance(int type, int stream_id, int seqno, String string) {
        byte[] ss = string.getBytes(Charsets.UTF_8);
        return new Frame(type, ss, ss.length, stream_id, seqno);
    }

    /**
     * A null array yields a frame with no payload and dlen 0.
     */
    public static Frame getInstance(int type, int stream_id, int seqno, byte[] data) {
        if (data != null)
            return new Frame(type, data, data.length, stream_id, seqno);
        return new Frame(type, (byte[])null, 0, stream_id, seqno);
    }

    /**
     * Any negative count, not only -1, selects the whole array; e.g. bytes -5 on a 10-byte array
     * copies all 10.
     */
    public static Frame getInstance(int type, int stream_id, int seqno, byte[] data, int bytes) {
        int size = bytes;
        if (bytes < 0)
            size = data.length;
        return new Frame(type, data, size, stream_id, seqno);
    }

    public static Frame getInstance(int type, String string) {
        byte[] data = string.getBytes(Charsets.UTF_8);
        return new Frame(type, data, data.length);
    }

    public static Frame getInstance(int type, byte[] data) {
        if (data != null)
            return new Frame(type, data, data.length);
        return new Frame(type, (byte[])null, 0);
    }

    /**
     * Forwards len unchanged, so -1 selects the whole array and a null array with len -1 gives
     * dlen 0.
     */
    public static Frame getInstance(int type, byte[] data, int len) {
        return new Frame(type, data, len);
    }

    /**
     * The payload length is taken from the prototype's array, or 0 when it is null; the
     * constructor copies that array, so the frame does not share it.
     */
    public static Frame getInstance(FramePrototype framePrototype) {
        int dlen = 0;
        if (framePrototype.getData() != null)
            dlen = framePrototype.getData().length;
        return new Frame(framePrototype.getType(), framePrototype.getData(), dlen, framePrototype.getStreamId(), framePrototype.getSeqNo());
    }

    public int getStreamId() {
        return stream_id;
    }

    /**
     * Returns the frame's own array, not a copy, so writes by the caller change this frame's
     * payload; it is null when there is no payload.
     */
    public byte[] getDataBuffer() {
        return data;
    }

    public int getDataLength() {
        return dlen;
    }

    public int getType() {
        return type;
    }

    /**
     * Decodes exactly dlen bytes as UTF-8 and returns null, not an empty string, when dlen is 0.
     */
    public String getString() {
        String string = null;
        if (dlen > 0)
            string = new String(data, 0, dlen, Charsets.UTF_8);
        return string;
    }

    public int getSeqNo() {
        return seqno;
    }

    public void setSeqNo(int seqno) {
        this.seqno = seqno;
    }

    /**
     * Types that carry user traffic; FRAME_STREAM_RETRANSMIT counts here although hasPayload
     * reports false for it.
     */
    public boolean isDataFrame() {
        return (type == FRAME_STREAM_DATA ||
                type == FRAME_URGENT_DATA ||
                type == FRAME_UDP ||
                type == FRAME_UDP_MAPPED ||
                type == FRAME_OPENVPN ||
                type == FRAME_STREAM_RETRANSMIT ||
                type == FRAME_VPN_DATA ||
                type == FRAME_RTP);
    }

	/**
	 * True for codes 1 through 5 (open, data, ack, close, reject), and for 8, 24 and 29.
	 */
	public static boolean isStreamRelated(int type) {
		return ((type >= FRAME_OPEN_STREAM && type <= FRAME_REJECT_STREAM) ||
			type == FRAME_BIND_LISTENING ||
			type == FRAME_STREAM_RETRANSMIT ||
			type == FRAME_OPENVPN);
	}

	public boolean isStreamRelated() {
		return isStreamRelated(type);
	}

	/**
	 * False only for keepalive and retransmit; every other code, including the negative ones,
	 * counts as carrying a payload.
	 */
	public static boolean hasPayload(int type) {
		return (type != FRAME_KEEPALIVE &&
			type != FRAME_STREAM_RETRANSMIT);
	}

	public boolean hasPayload() {
		return hasPayload(type);
	}

    public int getHogIndex() {
        return hogIndex;
    }

    public void setHogIndex(int hi) {
        hogIndex = hi;
    }

    public long getExpiry() {
		return expiry;
	}

    /**
     * Absolute time in milliseconds, stored as given.
     */
    public void setExpiry(long ex) {
    	this.expiry = ex;
    }

    /**
     * Relative form: the expiry becomes the current time plus ex milliseconds, e.g. 5000 gives now
     * + 5000. An int argument binds to this overload rather than the long one, so pass a long to
     * set an absolute time.
     */
    public void setExpiry(int ex) {
    	expiry = System.currentTimeMillis() + ex;
    }

   @Override
	public int compareTo(Frame f) {
		if (stream_id != f.stream_id)
			return stream_id < f.stream_id ? -1 : 1;
		if (seqno < f.seqno)
			return -1;
		if (seqno > f.seqno)
			return 1;
		return 0;
	}

    @Override
    public boolean equals(Object o) {
		if (! (o instanceof Frame))
			return false;
		Frame f = (Frame) o;
		if (this.compareTo(f) == 0)
		    return true;
		return false;
	}

    @Override
	public int hashCode() {
    	// The final stream_id only, since the seqno may still be set later.
    	return stream_id;
	}

    /**
     * Builds the debug line in a fixed order: stream and seqno, a type name from the low byte,
     * fragment info, then a payload summary chosen by type. A positive seqno is printed twice,
     * once after Stream and once after the fragment part.
     */
    public String dump() {
    	StringBuilder sb = new StringBuilder(256);
    	sb.append("Stream: ");
    	sb.append(stream_id);
    	if (seqno > 0) {
    		sb.append(" SeqNo: ");
    		sb.append(seqno);
    	}
    	sb.append("  Type: ");
    	// Only the low byte selects the name; it is read as a signed byte so the negative
    	// FRAME_OTHERINFO, UNKNOWN and ERROR cases match.
    	int t = type & 0xFF;
    	switch ((byte) t) {
    	case FRAME_OTHERINFO:
    		sb.append("OTHERINFO");
    		break;
    	case FRAME_UNKNOWN:
    		sb.append("UNKNOWN");
    		break;
    	case FRAME_ERROR:
    		sb.append("ERROR");
    		break;
    	case FRAME_KEEPALIVE:
    		sb.append("KEEPALIVE");
    		break;
    	case FRAME_OPEN_STREAM:
    		sb.append("OPEN STREAM");
    		break;
    	case FRAME_STREAM_DATA:
    		sb.append("STREAM DATA");
    		break;
    	case FRAME_STREAM_RETRANSMIT:
    		sb.append("RETRANSMIT");
    		break;
    	case FRAME_STREAM_ACK:
    		sb.append("ACK");
    		break;
    	case FRAME_CLOSE_STREAM:
    		sb.append("CLOSE STREAM");
    		break;
    	case FRAME_REJECT_STREAM:
    		sb.append("REJECT STREAM");
    		break;
    	case FRAME_URGENT_DATA:
    		sb.append("URGENT DATA");
    		break;
    	case FRAME_PARAM:
    		sb.append("Parameter");
    		break;
    	case FRAME_VOUCHER:
    		sb.append("Voucher");
    		break;
    	case FRAME_USERPASS:
    		sb.append("USERPASS");
    		break;
    	case FRAME_REKEY:
    		sb.append("REKEY");
    		break;
    	case FRAME_MESSAGE:
    		sb.append("MESSAGE");
    		break;
    	case FRAME_BARF:
    		sb.append("BARF ");
    		break;
    	case FRAME_UDP:
    		sb.append("UDP");
    		break;
    	case FRAME_VPN_DATA:
    		sb.append("VPN DATA ");
    		break;
    	case FRAME_VPN_CONTROL:
    		sb.append("VPN CONTROL ");
    		break;
    	case FRAME_CHALLENGE:
    		sb.append("CHALLENGE");
    		break;
    	case FRAME_UDP_MAPPED:
    		sb.append("UDP mapped");
    		break;
    	case FRAME_RTP:
    		sb.append("RTP");
    		break;
    	case FRAME_RTPCONNECT:
    		sb.append("RTPConnect");
    		break;
    	case FRAME_GETCONFIG:
    		sb.append("GETCONFIG");
    		break;
    	case FRAME_ADDCONFIG:
    		sb.append("ADDCONFIG");
    		break;
    	case FRAME_DELCONFIG:
    		sb.append("DELCONFIG");
    		break;
    	case FRAME_PING:
    		sb.append("PING");
    		break;
    	case FRAME_PONG:
    		sb.append("PONG");
    		break;
    	case FRAME_BIND_LISTENING:
    		sb.append("BIND LISTENING");
    		break;
    	case FRAME_SERVERS:
    		sb.append("SERVERS");
    		break;
    	case FRAME_OPENVPN:
    		sb.append("OpenVPN");
    		break;
    	case FRAME_ALTERNATIVES:
    		sb.append("ALTERNATIVES");
    		break;
    	case FRAME_TMSG:
    		sb.append("TMSG ");
			// Builds a TMessage from this frame only to append its toString.
			sb.append(new TMessage(this).toString());
    		break;
    	case FRAME_SIP:
    		sb.append("SIP");
    		break;
    	case FRAME_CONNMETHOD:
    		sb.append("Connection Method");
    		break;
    	case FRAME_KEEPALIVE_INTERVAL:
    		sb.append("Keepalive Interval");
    		break;
    	// t is unsigned here, so a low byte of 0xF0 prints as illegal (240).
    	default:
    		sb.append("illegal (");
    		sb.append(t);
    		sb.append(')');
    		break;
    	}
    	// The upper bits of type carry fragment data: bits 14 to 19 give frag and bits 8 to 13
    	// give fcnt. For example, type 33538 = (2 << 14) | (3 << 8) | 2 gives frag 2, fcnt 3 and
    	// ltype 2, printed as Frag: 2/3.
    	int frag = (type >>> 14) & 0x3F;
    	int fcnt = (type >>> 8) & 0x3F;
    	int ltype = (type) & 0xFF;
        // Sign-extends the low byte so ltype can match the negative codes, e.g. 0xFD becomes -3
        // (FRAME_OTHERINFO).
        if (ltype > 127)
            ltype |= 0xffffff00;
        // Printed only when both counts are non-zero.
        if (frag != 0 && fcnt != 0) {
        	sb.append("  Frag: ");
        	sb.append(frag);
        	sb.append('/');
        	sb.append(fcnt);
        }
    	if (seqno > 0) {
    		sb.append("  Seq: ");
    		sb.append(seqno);
    	}
    	// Every payload summary below reads bytes, so a frame without payload stops here.
    	if (data == null || dlen == 0)
    		return sb.toString();
		if (ltype == FRAME_BIND_LISTENING ||
			 ltype == FRAME_STREAM_ACK ||
			 ltype == FRAME_USERPASS ||
			 ltype == FRAME_OPEN_STREAM || ltype == FRAME_ALTERNATIVES || ltype == FRAME_CHALLENGE || ltype == FRAME_ADDCONFIG || ltype == FRAME_DELCONFIG || ltype == FRAME_MESSAGE || ltype == FRAME_BARF) {
			sb.append("  String: ");
    		String msg = getString();
    		// NUL characters in the text are shown as spaces.
    		msg = msg.replaceAll("\\x00", " ");
    		// Keeps the first 12 characters as text and formats the bytes from offset 12 onward
    		// with Misc.IPBytesToDotted.
    		if ((ltype == FRAME_MESSAGE) && msg.startsWith("external_ip")) {
    			String ip = Misc.IPBytesToDotted(data, 12);
    			msg = msg.substring(0, 12) + ip;
    		}
    		sb.append(msg);
    	} else if (ltype == FRAME_UDP || ltype == FRAME_UDP_MAPPED || ltype == FRAME_SIP) {
			// Finds the third separator, which is a colon, or a semicolon for UDP_MAPPED. The
			// bytes before it are printed as a header and the rest are counted as payload. For
			// "a:b:c:XYZ" the third colon is at 5, giving header a:b:c and 9 - 5 - 1 = 3 bytes.
			// With fewer than three separators nothing is appended.
			char sep = ':';
    		if (ltype == FRAME_UDP_MAPPED) {
    			sep = ';';
    		}
			int pos = 0;
    		while (pos < dlen && data[pos] != sep) {
    			pos++;
    		}
			pos++;

			while (pos < dlen && data[pos] != sep) {
				pos++;
			}
			pos++;
			while (pos < dlen && data[pos] != sep) {
				pos++;
			}
			if (pos < dlen) {
				sb.append(' ');
				// Unlike getString, this decodes with the platform default charset.
				sb.append(new String(data, 0, pos));
				sb.append(' ');
	    		sb.append(dlen - pos - 1);
	    		sb.append(" bytes");
			}
		} else if (ltype == FRAME_RTPCONNECT || ltype == FRAME_SERVERS) {
			sb.append(' ');
			sb.append(new String(data, 0, dlen));
    	} else if (ltype == FRAME_RTP) {
    		// Counts the bytes after the first colon as payload, e.g. "7:abcd" has its colon at 1
    		// and reports 6 - 2 = 4 bytes. The number comes from Misc.extractInt over the whole
    		// payload range.
    		int pos = 0;
    		while (pos < dlen && data[pos] != ':')
    			pos++;
    		pos++;
    		int num = Misc.extractInt(data, 0, dlen);
    		sb.append(' ');
    		sb.append(num);
    		sb.append(' ');
    		sb.append(dlen - pos);
    		sb.append(" bytes");
    	} else if (ltype == FRAME_PING || ltype == FRAME_PONG) {
			sb.append("  Timestamp: ");
			// Misc.bytesToLong reads the payload as a long.
			sb.append(Misc.bytesToLong(data));
    	} else if (ltype == FRAME_OTHERINFO) {
    		sb.append("  Info: ");
    		sb.append(getString());
    	} else if (ltype == FRAME_KEEPALIVE_INTERVAL) {
    		sb.append("  Interval: ");
    		sb.append(getString());
    		sb.append(" ms");
    	} else if (ltype == FRAME_PARAM) {
			sb.append("  Parameter: ");
			sb.append(getString());
    	} else if (ltype == FRAME_VOUCHER) {
    		String s = getString();
    		String[] ss = Misc.StringSplit(s, '\n');
    		// A first line equal to its lowercase form is shown as the old layout of user, voucher
    		// and optional action; any other payload is printed line by line.
    		if (ss[0].toLowerCase().equals(ss[0])) {
    	    	sb.append(" (old-style)  User: ");
    	    	sb.append(ss[0]);
    	    	if (ss.length > 1) {
		    		sb.append(" Voucher: ");
		    		sb.append(ss[1]);
    	    		if (ss.length > 2) {
			    		sb.append(" Action: ");
			    		sb.append(ss[2]);
    	    		}
    	    	}
    		} else {
    			sb.append(" (new-style) \n");
    			for (String s1 : ss) {
    				sb.append("   ");
    				sb.append(s1);
    				sb.append('\n');
    			}
    		}
    	} else if (ltype == FRAME_VPN_CONTROL) {
			sb.append("\n");
			sb.append(getString());
    	} else if (ltype == FRAME_VPN_DATA) {
			// Twenty bytes is the smallest IPv4 header, so shorter payloads are reported without
			// parsing.
			if (dlen < 20) {
				sb.append("short (").append(dlen).append(")");
				return sb.toString();
			}
			// The top nibble of byte 0 is the IP version; only version 4 is decoded.
			if ((data[0] & 0xf0) == 0x40) {
				/* IPv4 */
				sb.append("IPv4");
				// Byte 9 is the protocol number. The low nibble of byte 0 is the header length in
				// 32-bit words, e.g. 0x45 gives 5 * 4 = 20 bytes.
				int proto = data[9] & 0xff;
				int hdrlen = (data[0] & 0x0f) * 4;
				if (hdrlen > dlen) {
					sb.append("short (hdrlen=").append(hdrlen).append(", dlen=").append(dlen).append(")");
					return sb.toString();
				}
				// Source and destination addresses sit at offsets 12 and 16 of the IPv4 header.
				String srcip = Misc.IPBytesToDotted(data, 12);
				String dstip = Misc.IPBytesToDotted(data, 16);
				switch (proto) {
				case 1:
					sb.append(" ICMP");
					break;
				case 6:
					int tcpsrcport;
					int tcpdstport;
					long seq, ack;
					int tcpxlen;
					int tcpplen;
					sb.append(" TCP");
					// hdrlen + 14 covers the ports, the sequence and acknowledgement numbers, the
					// data-offset byte and the flags byte at hdrlen + 13.
					if (dlen < hdrlen + 14) {
						sb.append(" shorter than TCP header");
						return sb.toString();
					}
					tcpsrcport = Misc.bytesToShort(data, hdrlen) & 0xffff;
					tcpdstport = Misc.bytesToShort(data, hdrlen + 2) & 0xffff;
					// Masked into longs so values of 2^31 and above print unsigned.
					seq = Misc.bytesToInt(data, hdrlen + 4) & 0xffffffffL;
					ack = Misc.bytesToInt(data, hdrlen + 8) & 0xffffffffL;
					// The data offset is the high nibble of TCP byte 12, in 32-bit words. Shifting
					// the masked byte right by 2 gives nibble * 4 directly, e.g. 0x50 gives 20, so
					// with a 20-byte IP header the payload starts at 40.
					tcpxlen = ((data[hdrlen + 12] & 0xf0) >> 2) + hdrlen;
					tcpplen = dlen - tcpxlen;
					sb.append(" src=");
					sb.append(srcip);
					sb.append(':');
					sb.append(tcpsrcport);
					sb.append(" dst=");
					sb.append(dstip);
					sb.append(':');
					sb.append(tcpdstport);
					sb.append(" plen=");
					sb.append(tcpplen);
					// The low six flag bits are FIN, SYN, RST, PSH, ACK and URG, printed as F, S,
					// R, P, A and U.
					int flags = data[hdrlen + 13] & 0x3f;
					sb.append(' ');
					if ((flags & 0x01) != 0)
						sb.append('F');
					if ((flags & 0x02) != 0)
						sb.append('S');
					if ((flags & 0x04) != 0)
						sb.append('R');
					if ((flags & 0x08) != 0)
						sb.append('P');
					if ((flags & 0x10) != 0)
						sb.append('A');
					if ((flags & 0x20) != 0)
						sb.append('U');

					sb.append(" seq=");
					sb.append(seq);
					sb.append(" ack=");
					sb.append(ack);
					break;
				case 17:
					int udpsrcport;
					int udpdstport;
					int udpxlen;
					int udpplen;
					sb.append(" UDP");
					// The UDP header is 8 bytes: ports, length and checksum.
					if (dlen < hdrlen + 8) {
						sb.append(" shorter than UDP header");
						return sb.toString();
					}
					udpsrcport = Misc.bytesToShort(data, hdrlen) & 0xffff;
					udpdstport = Misc.bytesToShort(data, hdrlen + 2) & 0xffff;
					udpxlen = Misc.bytesToShort(data, hdrlen + 4) & 0xffff;
					// The UDP length field includes the 8-byte header, so the payload is 8 less,
					// e.g. length 36 gives plen 28.
					udpplen = udpxlen - 8;
					sb.append(" src=");
					sb.append(srcip);
					sb.append(':');
					sb.append(udpsrcport);
					sb.append(" dst=");
					sb.append(dstip);
					sb.append(':');
					sb.append(udpdstport);
					sb.append(" plen=");
					sb.append(udpplen);
					break;
				default:
					sb.append(" proto=");
					sb.append(proto);
					sb.append(" src=");
					sb.append(srcip);
					sb.append(" dst=");
					sb.append(dstip);
					break;
				}
			} else {
				// Payloads whose version nibble is not 4 are only counted.
				sb.append("  unknown data: ");
				sb.append(dlen);
				sb.append(" bytes");
			}
		} else {
    		// Remaining types get only a byte count.
    		sb.append("  Data: ");
    		sb.append(dlen);
    		sb.append(" bytes");
    	}
    	return sb.toString();
    }
}

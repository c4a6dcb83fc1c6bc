package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;
import java.util.Base64;

/**
 * Frame codec of the HTTP transports: frames travel as text, uplink as the parts of a
 * multipart/form-data POST body, downlink as an HTML body.
 * <p>
 * A frame is first packed to bytes: stream id (4 bytes, big endian), sequence number (4), type
 * (1), payload. With a disguiser these bytes are encrypted, frame after frame, so both ends must
 * handle the frames in the same order. The bytes are then written as Base64 (standard alphabet,
 * padded, one line):
 * <ul>
 * <li>client to server ({@link #Client_encode}, read by {@link #Server_decode}), one part per
 * frame, sep being the delimiter line including its leading "--":<br>
 * {@code sep CRLF Content-Disposition: form-data; name="f" CRLF CRLF base64 CRLF}</li>
 * <li>server to client ({@link #Server_encode}, read by {@link #Client_decode}):<br>
 * {@code <p>base64</p> CRLF}</li>
 * </ul>
 * The decoders keep what they are given and return one frame per call; a call with null returns
 * the next frame still buffered. They skip anything outside the frame text (HTML around the
 * frames, other part headers). A server codec ({@code CoDec_HTML(true)}) without a separator takes
 * the first delimiter line of the body as its separator.
 */
public class CoDec_HTML implements CoDec {

	static final int MAX_BUFFERED = 262144;
	static final int HEADER = 9;

	static final byte[] P_OPEN = "<p>".getBytes(Charsets.US_ASCII);
	static final byte[] P_CLOSE = "</p>".getBytes(Charsets.US_ASCII);
	static final String PART_HEADER = "Content-Disposition: form-data; name=\"f\"";

	static final String SEP_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	final boolean server;
	volatile String sep;
	Disguiser txd;
	Disguiser rxd;
	volatile boolean badState;

	byte[] rx = new byte[4096];
	int rxlen;
	int rxpos;
	int partState;				// Server_decode: 0 seek delimiter, 1 part headers, 2 payload line

	public CoDec_HTML() {
		this(false);
	}

	/**
	 * @param server true for the codec of the server end, which learns the separator from the body
	 */
	public CoDec_HTML(boolean server) {
		this.server = server;
	}

	/** Sets a new random separator: "--" and 24 letters and digits. */
	public void setRandomSep() {
		StringBuilder sb = new StringBuilder(26);
		sb.append("--");
		for (int i = 0; i < 24; i++)
			sb.append(SEP_CHARS.charAt(Misc.randomInt(SEP_CHARS.length())));
		sep = sb.toString();
	}

	/** The delimiter line of the multipart body, with its leading "--". */
	public String getSep() {
		return sep;
	}

	public void setSep(String sep) {
		this.sep = sep;
	}

	public synchronized void setTXDisguiser(Disguiser d) {
		txd = d;
	}

	/** Encoding keeps no state between frames, so there is nothing to clear. */
	public void clearTX() {
	}

	public synchronized void setRXDisguiser(Disguiser d) {
		rxd = d;
	}

	/** Drops all buffered input and starts over. */
	public synchronized void clearRX() {
		rxlen = 0;
		rxpos = 0;
		partState = 0;
		badState = false;
	}

	/** True once after input had to be dropped. */
	public boolean badState() {
		boolean result = badState;
		if (result)
			badState = false;
		return result;
	}

	/** Writes the frame as a multipart part; returns the number of bytes written to dst. */
	public int Client_encode(byte[] dst, Frame f) {
		String s = sep;
		int p = put(dst, 0, s);
		p = put(dst, p, "\r\n" + PART_HEADER + "\r\n\r\n");
		int n = encodeFrame(dst, p, f);
		if (n < 0)
			return 0;
		p += n;
		return put(dst, p, "\r\n");
	}

	/** Writes the frame as an HTML paragraph; returns the number of bytes written to dst. */
	public int Server_encode(byte[] dst, Frame f) {
		int p = put(dst, 0, "<p>");
		int n = encodeFrame(dst, p, f);
		if (n < 0)
			return 0;
		p += n;
		return put(dst, p, "</p>\r\n");
	}

	public Frame Client_decode(byte[] src) {
		return Client_decode(src, src != null ? src.length : 0);
	}

	/** Adds len bytes of an HTML body and returns the next complete frame, or null. */
	public synchronized Frame Client_decode(byte[] src, int len) {
		if (!append(src, len))
			return null;
		while (true) {
			int start = indexOf(P_OPEN, rxpos);
			if (start < 0) {
				// keep a possible start of "<p>" at the end
				rxpos = Math.max(rxpos, rxlen - (P_OPEN.length - 1));
				return null;
			}
			int tstart = start + P_OPEN.length;
			int end = indexOf(P_CLOSE, tstart);
			if (end < 0) {
				rxpos = start;
				return null;
			}
			rxpos = end + P_CLOSE.length;
			Frame f = decodeFrame(rx, tstart, end);
			if (f != null)
				return f;
		}
	}

	public Frame Server_decode(byte[] src) {
		return Server_decode(src, src != null ? src.length : 0);
	}

	/** Adds len bytes of a multipart body and returns the next complete frame, or null. */
	public synchronized Frame Server_decode(byte[] src, int len) {
		if (!append(src, len))
			return null;
		while (true) {
			int nl = indexOf((byte) '\n', rxpos);
			if (nl < 0)
				return null;
			int lstart = rxpos;
			int lend = nl;
			if (lend > lstart && rx[lend - 1] == '\r')
				lend--;
			rxpos = nl + 1;
			switch (partState) {
			case 0:
				String line = new String(rx, lstart, lend - lstart, Charsets.US_ASCII);
				if (sep == null && server && line.startsWith("--"))
					sep = line;
				if (sep != null && line.startsWith(sep))
					partState = 1;
				break;
			case 1:
				if (lend == lstart)
					partState = 2;
				break;
			default:
				partState = 0;
				Frame f = decodeFrame(rx, lstart, lend);
				if (f != null)
					return f;
				break;
			}
		}
	}

	private static int put(byte[] dst, int p, String s) {
		for (int i = 0; i < s.length(); i++)
			dst[p++] = (byte) s.charAt(i);
		return p;
	}

	/** Packs, disguises and Base64-encodes f into dst at p; returns the characters written, -1 on a disguiser failure. */
	private int encodeFrame(byte[] dst, int p, Frame f) {
		int dlen = f.getDataLength();
		byte[] data = f.getDataBuffer();
		if (data == null)
			dlen = 0;
		byte[] b = new byte[HEADER + dlen];
		Misc.intToBytes(f.getStreamId(), b, 0);
		Misc.intToBytes(f.getSeqNo(), b, 4);
		b[8] = (byte) f.getType();
		if (dlen > 0)
			System.arraycopy(data, 0, b, HEADER, dlen);
		synchronized (this) {
			if (txd != null) {
				try {
					txd.encrypt(b, 0, b.length);
				} catch (IllegalStateException e) {
					badState = true;
					return -1;
				}
			}
		}
		byte[] text = Base64.getEncoder().encode(b);
		System.arraycopy(text, 0, dst, p, text.length);
		return text.length;
	}

	/** Decodes the Base64 text rx[from..to) into a frame; null (and badState) if it is no frame. */
	private Frame decodeFrame(byte[] buf, int from, int to) {
		// only Base64 characters and blanks may stand between the markers
		int chars = 0;
		for (int i = from; i < to; i++) {
			byte c = buf[i];
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=')
				chars++;
			else if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				chars = -1;
				break;
			}
		}
		byte[] b = null;
		if (chars > 0 && chars % 4 == 0) {
			try {
				b = Base64.getMimeDecoder().decode(Arrays.copyOfRange(buf, from, to));
			} catch (IllegalArgumentException e) {
				b = null;
			}
		}
		if (b == null || b.length < HEADER) {
			Log.getLog().debug("CoDec_HTML: skipping text that is no frame");
			badState = true;
			return null;
		}
		if (rxd != null)
			rxd.decrypt(b, 0, b.length);
		int stream_id = Misc.bytesToInt(b, 0);
		int seqno = Misc.bytesToInt(b, 4);
		int type = b[8] & 0xff;
		return Frame.getInstance(type, stream_id, seqno, Arrays.copyOfRange(b, HEADER, b.length));
	}

	/** Appends input to the buffer; false if the buffer overflowed and was dropped. */
	private boolean append(byte[] src, int len) {
		if (rxpos > 0) {
			System.arraycopy(rx, rxpos, rx, 0, rxlen - rxpos);
			rxlen -= rxpos;
			rxpos = 0;
		}
		if (src == null || len <= 0)
			return true;
		if (rxlen + len > MAX_BUFFERED) {
			Log.getLog().debug("CoDec_HTML: no frame in " + (rxlen + len) + " bytes, dropping them");
			rxlen = 0;
			partState = 0;
			badState = true;
			return false;
		}
		if (rxlen + len > rx.length)
			rx = Arrays.copyOf(rx, Math.max(rx.length * 2, rxlen + len));
		System.arraycopy(src, 0, rx, rxlen, len);
		rxlen += len;
		return true;
	}

	private int indexOf(byte[] pattern, int from) {
		outer:
		for (int i = from; i <= rxlen - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (rx[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private int indexOf(byte b, int from) {
		for (int i = from; i < rxlen; i++)
			if (rx[i] == b)
				return i;
		return -1;
	}
}

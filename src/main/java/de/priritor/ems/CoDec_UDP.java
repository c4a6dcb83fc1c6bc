package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;
import java.util.zip.CRC32;

public class
CoDec_UDP
implements CoDec
{
	private String session_id_string;
	private byte[] session_id; /* session id */
	private final Disguiser txd;
	private final Disguiser rxd;
	private byte[] encryption_secret;
	private boolean use_iv;
	private final CRC32 crc32_enc = new CRC32();
	private static final CRC32 crc32_dec = new CRC32();

	public
	CoDec_UDP(final Disguiser d_rx, final Disguiser d_tx)
	{
		this.txd = d_tx;
		this.rxd = d_rx;
	}

	public void
	setSessionID(final String sid)
	{
		this.session_id_string = sid;
		this.session_id = new byte[12];
		int l = sid.length();
		for (int i = 0; i < this.session_id.length; i++) {
			if (i < l) {
				this.session_id[i] = (byte) sid.charAt(i);
			} else {
				this.session_id[i] = (byte) 0;
			}
		}
	}

	private String
	getSessionIDString()
	{
		if (session_id_string == null) {
			/* derive it from the session id bytes */
			int l;
			for (l = 0; l < session_id.length && session_id[l] != 0; l++) {
				/* nothing */
			}
			this.session_id_string = new String(session_id, 0, l, Charsets.US_ASCII);
		}
		return session_id_string;
	}

	private void
	reseed(final Disguiser d, final int iv)
	{
		d.seed(getSessionIDString(), encryption_secret, iv);
	}

	private void
	reseed(final Disguiser d, final int iv, final boolean flag)
	{
		d.seed(getSessionIDString(), flag ? encryption_secret : null, flag ? iv : 0);
	}

	public synchronized void
	setTXDisguiser(final Disguiser txd)
	{
		throw new IllegalArgumentException("don't call this anymore on UDP codec");
	}

	public synchronized void
	setRXDisguiser(final Disguiser rxd)
	{
		throw new IllegalArgumentException("don't call this anymore on UDP codec");
	}

	public void
	clearTX()
	{
		/* nothing, no flags and counters in UDP */
	}

	public void
	clearRX()
	{
		/* nothing, no flags and counters in UDP */
	}

	public boolean
	badState()
	{
		return false;
	}

	public void
	setEncryptionSecret(final byte[] es)
	{
		encryption_secret = es;
	}

	public void
	startUsingCredentials()
	{
		use_iv = true;
	}

	public void
	stopUsingCredentials()
	{
		use_iv = false;
	}

	public int
	Client_encode(final byte[] dst, final Frame f)
	{
		return encode(dst, f);
	}

	public Frame
	Server_decode(final byte[] src)
	{
		return decode(src, src.length);
	}

	public Frame
	Server_decode(final byte[] src, int len)
	{
		return decode(src, len);
	}

	public int
	Server_encode(final byte[] dst, final Frame f)
	{
		return encode(dst, f);
	}

	public Frame
	Client_decode(final byte[] src)
	{
		return decode(src, src.length);
	}

	public Frame
	Client_decode(final byte[] src, int length)
	{
		return decode(src, length);
	}

	int
	encode(final byte[] b, final Frame f)
	{
		int dl = f.getDataLength();
		int p = 0;
		System.arraycopy(this.session_id, 0, b, p, this.session_id.length);
		p += this.session_id.length; /* 0..11 */
		/* iv [12..15], random and never 0 */
		int seed = 0;
		if (this.txd != null && use_iv) {
			do {
				seed = Misc.randomInt();
			} while (seed == 0);
		}
		Misc.intToBytes(seed, b, p);
		p += 4;
		/* CRC32 [16..19] */
		int crc32_pos = p;
		p += 4;
		/* data to encrypt [20..] */
		int data_start = p;
		Misc.intToBytes(f.getStreamId(), b, p);
		p += 4;
		Misc.intToBytes(f.getSeqNo(), b, p);
		p += 4;
		b[p] = (byte) f.getType();
		++p;
		/* packet data */
		byte[] d = f.getDataBuffer();
		if (d != null) {
			System.arraycopy(d, 0, b, p, dl);
			p += dl;
		}
		int data_len = p - data_start;

		if (this.txd != null && seed != 0) {
			synchronized (this.txd) {
				reseed(this.txd, seed, use_iv);
				this.txd.encrypt(b, data_start, data_len);
			}
		}

		int crc32;
		synchronized (crc32_enc) {
			crc32_enc.reset();
			crc32_enc.update(b, data_start, data_len);
			crc32 = (int) crc32_enc.getValue();
		}
		Misc.intToBytes(crc32, b, crc32_pos);

		return p;
	}

	public static String
	peekSessionId(final byte[] b, int len)
	{
		if (len < 29) {
			return null;
		}

		/* the CRC32 at offset 16 covers everything from offset 20 on */
		int crc32_pos = 16;
		int data_start = crc32_pos + 4;
		int data_len = len - data_start;

		int crc32_should = Misc.bytesToInt(b, crc32_pos);

		int crc32_is;
		synchronized (CoDec_UDP.crc32_dec) {
			CoDec_UDP.crc32_dec.reset();
			CoDec_UDP.crc32_dec.update(b, data_start, data_len);
			crc32_is = (int) CoDec_UDP.crc32_dec.getValue();
		}
		if (crc32_should != crc32_is) {
			return null;
		}

		String session_id = null;
		int l;
		for (l = 0; l < 12 && b[l] != 0; l++) {
			/* nothing */
		}
		session_id = new String(b, 0, l, Charsets.US_ASCII);

		return session_id;
	}

	Frame
	decode(final byte[] b, int len)
	{
		/* 20 bytes of header plus stream id, seqno and type */
		if (len < 29 || len > b.length) {
			return null;
		}

		int data_len;
		int data_start = 20;
		data_len = len - data_start;

		if (this.session_id == null) {
			this.session_id = new byte[12];
			/* this is the server side, without a defined session id */
			System.arraycopy(b, 0, this.session_id, 0, 12);
		} else {
			/* validate session id */
			for (int i = 0; i < 12; i++) {
				if (this.session_id[i] != b[i]) {
					return null;
				}
			}
		}

		/* iv */
		int seed = Misc.bytesToInt(b, 12);

		if (this.rxd != null && seed != 0) {
			use_iv = true;
			synchronized (rxd) {
				reseed(rxd, seed);
				rxd.decrypt(b, data_start, data_len);
			}
		}

		int p = data_start;
		int stream_id = Misc.bytesToInt(b, p);
		p += 4;
		int seqno = Misc.bytesToInt(b, p);
		p += 4;
		int type = ((int) b[p++]) & 0xff;
		return Frame.getInstance(type, stream_id, seqno, Arrays.copyOfRange(b, p, len));
	}
}

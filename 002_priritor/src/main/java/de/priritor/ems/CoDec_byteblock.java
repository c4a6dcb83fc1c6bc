package de.priritor.ems;

import de.priritor.ByteBuffer;
import de.priritor.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Used to split frames into byte blocks and to reassemble them.
 *
 * byte order:
 *  [0-7]   session id (bit 63 set by the server side,
 *          bit 56 says that iv and credentials are used)
 *  [8-11]  frame id
 *  [12]    segno      (starting with 0)
 *  [13]    segment count
 *  [14-17] crc32 of everything from offset 18 on
 * these bytes are encrypted when bit 7 of byte 0 is set:
 *   [18] frame type (only if segno == 0)
 *   [19-22] stream id (only if segno == 0)
 *   [23-26] seqno (only if segno == 0)
 *   then 2 bytes of data length, followed by the data.
 */
public class
CoDec_byteblock
{
	static final boolean DEBUG_CODEC = true;
	static final boolean DEBUG_CODEC_VERBOSE = false;

	/* delete stalled collectors after that many msecs
	 * (collectors serve to re-assemble the byteblocks,
	 * if only one byteblock is lost the complete frame is lost)
	 */
	private static final int COLLECTOR_MAXAGE = 60000;
	private static final int COLLECTOR_MAXCOLLS = 1000;

	private final Disguiser txd;
	private final Disguiser rxd;
	private final EncryptionData encData = new EncryptionData();
	private final AtomicInteger frameId;
	private final CRC32 crc32_enc;
	private final CRC32 crc32_dec;
	private final ConcurrentHashMap<Integer, Collector> collectors;
	private final ArrayList<Dissector> frameq;

	public
	CoDec_byteblock(Disguiser txd, Disguiser rxd)
	{
		this.txd = txd;
		this.rxd = rxd;
		this.collectors = new ConcurrentHashMap<Integer, Collector>(16, 0.75f, 4);
		this.frameq = new ArrayList<Dissector>();
		this.crc32_enc = new CRC32();
		this.crc32_dec = new CRC32();
		this.frameId = new AtomicInteger();
	}

	public void
	clear()
	{
		synchronized (collectors) {
			collectors.clear();
		}
		synchronized (frameq) {
			frameq.clear();
		}
		synchronized (encData) {
			encData.encryption_secret = null;
			encData.sidNumeric = 0l;
			encData.sidString = null;
		}
	}

	public void
	setEncryptionSecret(final byte[] es)
	{
		synchronized (encData) {
			this.encData.encryption_secret = es;
		}
	}

	public void
	setSessionId(final long sid)
	{
		synchronized (encData) {
			byte[] session_id_bytes = Misc.longToBytes(sid & 0xffffffffffffffl);
			encData.sidString = Misc.hex(session_id_bytes);
			encData.sidNumeric = sid;
		}
	}

	public long
	getSessionId()
	{
		synchronized (encData) {
			return encData.sidNumeric;
		}
	}

	public void
	startUsingCredentials()
	{
		synchronized (encData) {
			/* server-side sets bit 63 of session id, we will then
			 * use bit 56 of the session id as the bit to say 'enable
			 * iv/credentials'.
			 */
			if ((encData.sidNumeric & 0x8000000000000000l) != 0l) {
				encData.sidNumeric |= 0x100000000000000l;
			}
		}
	}

	public void
	stopUsingCredentials()
	{
		synchronized (encData) {
			if ((encData.sidNumeric & 0x8000000000000000l) != 0l) {
				encData.sidNumeric &= 0xfeffffffffffffffl;
			}
		}
	}

	public boolean
	frameqIsEmpty()
	{
		synchronized (frameq) {
			return frameq.isEmpty();
		}
	}

	public void
	feedFrame(Frame f)
	{
		feedFrame(f, false);
	}

	public void
	feedFrame(Frame f, boolean upfront)
	{
		Dissector d = new Dissector(f);
		synchronized (frameq) {
			if (upfront && !frameq.isEmpty()) {
				Dissector dd = frameq.get(0);
				if (dd.segno != 0) {
					frameq.add(1, d);
				} else {
					frameq.add(0, d);
				}
			} else {
				frameq.add(d);
			}
		}
	}

	public byte[]
	getBlock(final int maxsize)
	{
		/* too small for the header of a first fragment */
		if (maxsize < 29) {
			return null;
		}

		final Dissector d;
		final int ptr_enc;
		final int ptr_crc32;
		final ByteBuffer bb = new ByteBuffer();

		synchronized (frameq) {
			if (frameq.isEmpty()) {
				return null;
			}

			d = frameq.get(0);
			byte[] x = new byte[12];
			synchronized (encData) {
				Misc.longToBytes(encData.sidNumeric, x, 0);
			}
			Misc.intToBytes(d.frame_id, x, 8);
			bb.append(x); /* 8 + 4 bytes */

			bb.append(d.segno);
			int ptr_segs = bb.length();
			bb.append((byte) 0);

			ptr_crc32 = bb.length();
			bb.append(0); /* 4 bytes */

			/* these need to be encrypted */
			ptr_enc = bb.length();
			if (d.segno == 0) {
				/* for first fragment, only */
				bb.append((byte) d.f.getType());

				bb.append(d.f.getStreamId());

				bb.append(d.f.getSeqNo());
			}

			/* second part... */
			int fdl = d.f.getDataLength();
			int plen = Math.min(maxsize - bb.length() - 2, fdl);
			plen = Math.min(plen, fdl - d.pptr);
			bb.append((short) plen);

			if (plen > 0) {
				bb.append(d.f.getDataBuffer(), d.pptr, plen);
				d.pptr += plen;
			}

			d.segno++;
			/* the segment count is exact for the final block,
			 * otherwise it announces at least one more block.
			 */
			if (d.pptr >= fdl) {
				bb.set(ptr_segs, d.segno);
				frameq.remove(0);
			} else {
				bb.set(ptr_segs, (byte) (d.segno + 1));
			}
		}

		/* The fragment above uses bb (as in ByteBuffer),
		 * because it is easier to handle. Now we translate
		 * to byte[].
		 * After that, we encrypt, and calculate the CRC32.
		 */
		byte[] fragment = bb.getBytes();

		if (txd != null) {
			/*
			 * The frame id seeds the disguiser; secret and iv are
			 * only used when bit 56 of the session id is set.
			 */
			int seed = d.frame_id;
			byte[] es = null;
			final String sidString;
			int iv = 0;
			synchronized (encData) {
				if ((bb.get(0) & 1) == 1) {
					iv = seed;
					es = encData.encryption_secret;
				}
				sidString = encData.sidString;
			}

			synchronized (txd) {
				txd.seed(sidString, es, iv);
				txd.encrypt(fragment, ptr_enc, fragment.length - ptr_enc);
			}
		}

		int crc32;
		synchronized (crc32_enc) {
			crc32_enc.reset();
			crc32_enc.update(fragment, ptr_enc, fragment.length - ptr_enc);
			crc32 = (int) crc32_enc.getValue();
		}

		Misc.intToBytes(crc32, fragment, ptr_crc32);

		return fragment;
	}

	public boolean
	nextBlockIsKeepalive()
	{
		synchronized (frameq) {
			if (frameq.isEmpty()) {
				return false;
			}
			Dissector d = frameq.get(0);
			if (d.f.getType() == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean
	hasBlocks()
	{
		synchronized (frameq) {
			return !frameq.isEmpty();
		}
	}

	public void
	feedBlock(byte[] b)
	{
		if (b.length < 20) {
			System.out.println("ignoring tiny block");
			return;
		}

		int crc32_is;
		synchronized (crc32_dec) {
			crc32_dec.reset();
			crc32_dec.update(b, 14 + 4, b.length - 14 - 4);
			crc32_is = (int) crc32_dec.getValue();
		}

		int crc32_should = Misc.bytesToInt(b, 14);
		if (crc32_should != crc32_is) {
			System.out.println("ignoring block with bad CRC");
			return;
		}

		int fid = Misc.bytesToInt(b, 8);

		final Integer Fid = fid;
		Collector c;
		synchronized (collectors) {
			c = collectors.get(Fid);
			if (c == null) {
				c = new Collector(fid);

				collectors.put(Fid, c);

				if (collectors.size() > COLLECTOR_MAXCOLLS) {
					_throwAwayOldestCollector();
				}
			}
		}
		c.feedBlock(b);
	}

	private void
	_throwAwayOldestCollector()
	{
		Iterator<Map.Entry<Integer, Collector>> i = collectors.entrySet().iterator();
		long my_age = Long.MAX_VALUE;
		Integer my_key = null;
		for (; i.hasNext();) {
			Map.Entry<Integer, Collector> e = i.next();
			Collector c = e.getValue();
			if (my_age > c.whenUpdated) {
				my_age = c.whenUpdated;
				my_key = e.getKey();
			}
		}
		if (my_key == null) {
			return;
		}
		collectors.remove(my_key);
	}

	/**
	 * null for "no frames available at this point in time".
	 */
	public Frame
	getFrame()
	{
		Collector coll = null;
		int frame_id = 0;
		/*
		 * When decoding packets, we get a byte block. If we have
		 * received all byte blocks associated with a Frame,
		 * we compile it here.
		 */
		synchronized (collectors) {
			Iterator<Map.Entry<Integer, Collector>> i = collectors.entrySet().iterator();
			for (; i.hasNext();) {
				Map.Entry<Integer, Collector> e = i.next();
				frame_id = e.getKey();
				Collector c = e.getValue();
				if (c.complete) {
					i.remove();
					coll = c;
					break;
				}
			}
		}

		if (coll == null) {
			return null;
		}

		ByteBuffer bb = new ByteBuffer();
		int type = 0;
		int stream_id = 0;
		int seqno = 0;
		String sidString = null;

		for (int bcnt = 0, btotal = coll.blocks.size(); bcnt < btotal; bcnt++) {

			byte[] b = coll.blocks.get(bcnt);
			if (b == null) {
				return null;
			}

			/* data after 18th byte does have to be
			 * 1) of a certain length including meta data, and
			 * 2) decrypted, if bit 7 of byte 0 says 'encrypted'
			 */
			if (b.length < 20) {
				/* that should never happen... */
				System.out.println("Oops! Fragment shorter than 20 bytes!");
				return null;
			}
			int ptr = 18;

			int frame_no = Misc.bytesToInt(b, 8);

			byte[] es = null;

			if (rxd != null && ((byte) (b[0] & 0x80)) == (byte) 0x80) {
				/* decrypt first */
				int iv = 0;
				synchronized (encData) {
					if ((byte) (b[0] & 1) == 1) {
						iv = frame_no;
						es = encData.encryption_secret;
						if (es == null) {
							System.out.println(encData.sidString + " es is null and IV has been used, cannot decrypt");
							synchronized (collectors) {
								collectors.put(frame_id, coll);
							}
							return null;
						}
					}
					sidString = encData.sidString;
				}
				synchronized (rxd) {
					rxd.seed(sidString, es, iv);
					rxd.decrypt(b, ptr, b.length - ptr);
				}
			}

			if (b[12] == 0) {
				if (b.length < 29) {
					/* well no.. */
					System.out.println("Oops! First fragment of a frame shorter than 29 bytes!");
					return null;
				}
				type = b[ptr++] & 0xff;
				stream_id = Misc.bytesToInt(b, ptr);
				ptr += 4;
				seqno = Misc.bytesToInt(b, ptr);
				ptr += 4;
			}

			int size = Misc.bytesToShort(b, ptr);
			ptr += 2;

			if (size < 0) {
				System.out.println(sidString + " Oops? negative size?! session=" + sidString + " size=0x" + Misc.hex((short) size) + " ptr=0x" + Misc.hex(ptr - 2) + " frame_no=0x" + Misc.hex(frame_no) + " flags=0x" + Misc.hex(b[0]) + " es_null?=" + (es == null) + " (likely a crypto problem)");
				return null;
			}

			if (size > b.length - ptr) {
				/* Whoops? This would not normally happen
				 */
				return null;
			}

			try {
				bb.append(b, ptr, size);
			} catch (Exception e) {
				/* ignore */
			}
		}

		Frame f = Frame.getInstance(type, stream_id, seqno, bb.getBytes());

		return f;
	}

	public void
	periodic()
	{
		expireCollectors();
	}

	void
	expireCollectors()
	{
		synchronized (collectors) {
			long now = System.currentTimeMillis();
			Iterator<Map.Entry<Integer, Collector>> i = collectors.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<Integer, Collector> e = i.next();
				Collector c = e.getValue();
				if (c.whenUpdated < now - COLLECTOR_MAXAGE) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Helper class used for regrouping
	 * byte blocks into frames.
	 */
	class
	Collector
	implements Comparable<Collector>
	{
		final ArrayList<byte[]> blocks;
		/* the first byte block that comes in with a new frame id
		 * will instantiate a collector. If a collector already
		 * exists, it will be looked up by frame id.
		 */
		final int frame_id;
		volatile long whenUpdated;
		volatile boolean complete;

		Collector(int fid)
		{
			frame_id = fid;
			blocks = new ArrayList<byte[]>();
			whenUpdated = System.currentTimeMillis();
		}

		synchronized void
		feedBlock(byte[] b)
		{
			if (complete) {
				return;
			}
			int segno = ((int) b[12]) & 0xff;
			int segs = ((int) b[13]) & 0xff;
			while (blocks.size() < Math.max(segs, segno + 1)) {
				blocks.add(null);
			}
			blocks.set(segno, b);
			complete = (segs == 1 && segno == 0) || !blocks.contains(null);
			whenUpdated = System.currentTimeMillis();
		}

		public int
		compareTo(Collector other)
		{
			/* Frame ids wrap around from the maximum int to
			 * the minimum int, so very small ids that follow
			 * non-negative ones count as larger.
			 */
			if (frame_id >= 0 && other.frame_id < -0x40000000) {
				return -1;
			} else if (frame_id < -0x40000000 && other.frame_id >= 0) {
				return 1;
			}
			if (frame_id < other.frame_id) {
				return -1;
			}
			if (frame_id > other.frame_id) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Helper class used to fragment frames
	 * into byte blocks.
	 */
	class
	Dissector
	{
		final Frame f;
		final int frame_id;
		volatile byte segno;
		volatile int pptr;

		Dissector(Frame frame)
		{
			f = frame;
			/* frame ids come from a shared counter */
			int fid = frameId.incrementAndGet();
			/* 0 is skipped when the counter wraps around */
			if (fid == 0) {
				fid = frameId.incrementAndGet();
			}
			frame_id = fid;
		}
	}

	static class
	EncryptionData
	{
		long sidNumeric;
		String sidString;
		byte[] encryption_secret;
	}
}

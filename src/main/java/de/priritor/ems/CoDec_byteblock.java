package de.priritor.ems;

import de.priritor.ByteBuffer;
import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoDec_byteblock {
    static boolean DEBUG = false;

    static AtomicInteger idGenerator = new AtomicInteger();

    final static int COLLECTOR_MAXAGE = 60000;
    final static int MAX_COLLECTORS = 1000;

    final static String CRYPTO_ALGORITHM = "AES";
    final static String CRYPTO_MODE = CRYPTO_ALGORITHM + "/CBC/PKCS5Padding";
    final static String HMAC_ALGORITHM = "HmacSHA256";
    final static int HMAC_LENGTH = 4;  // number of HMAC bytes transmitted in front of the encrypted payload

    public static int getMaxAllowedKeyBytes() {
        int max = 32;
        try {
            int max_bits = Cipher.getMaxAllowedKeyLength(CRYPTO_MODE);
            max = Math.min(max, max_bits / 8);
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }
        return max;
    }

    final boolean server;
    final Map<Integer, ByteblockCollector> collectors = new HashMap<Integer, ByteblockCollector>();
    private final List<ByteblockDissector> frameq = new ArrayList<ByteblockDissector>();

    final long sidNumeric;

    private final byte[] temporary_encryption_secret;
    private final byte[] temporary_decryption_secret;

    byte[] encryption_secret;   // Use only final peer-to-peer keys
    byte[] decryption_secret;   //  if these are not null,
                                //   otherwise use above highly-unsecure do-it-yourself secrets

    public volatile boolean speedUp;   // speedUp flag of the most recently assembled frame

    public CoDec_byteblock(String session_id, boolean server) {
        this.server = server;

        String sidString = session_id.toLowerCase();

        sidNumeric = convertTextualSidToNumericSid(sidString);

        temporary_encryption_secret = makeTemporaryKey(sidString + (server ? "downlink" : "uplink"));
        temporary_decryption_secret = makeTemporaryKey(sidString + (server ? "uplink" : "downlink"));
    }

    public synchronized void setEncryptionKey(byte[] key) {
        this.encryption_secret = key;
    }

    public synchronized void setDecryptionKey(byte[] key) {
        this.decryption_secret = key;
    }

    private byte[] genIV(int intIV, boolean sending) {
        byte[] iv = new byte[16];

        // Vary IV depending on direction
        if (sending == server) {
            Misc.intToBytes(intIV ^ 0x1234567, iv, 0);
            Misc.intToBytes(intIV ^ 0x89abcdef, iv, 4);
            Misc.intToBytes(intIV ^ 0x76543210, iv, 8);
            Misc.intToBytes(intIV ^ (int) sidNumeric, iv, 12);  // mix in sid
        } else {
            Misc.intToBytes(intIV ^ 0xf1e2d3c, iv, 0);
            Misc.intToBytes(intIV ^ 0x4b5a6978, iv, 4);
            Misc.intToBytes(intIV ^ 0x3c2d1e0f, iv, 8);
            Misc.intToBytes(intIV ^ (int) sidNumeric, iv, 12);  // mix in sid
        }

        return iv;
    }

    /**
     * Call feedFrame() to give a frame to the codec.  This can then be transcoded into byteblocks
     * depending on the other route's maximum block size, using getBlock().
     * The frame will be encrypted if appropriate depending on codec settings.
     * This method does not return anything since it depends on at least one byteblock first
     * being requested by the other side.
     *
     * @param f frame to send to the other route
     */
    public void feedFrame(Frame f) {
        feedFrame(f, false);
    }

    public void feedFrame(Frame f, boolean upfront) {
        long flags = 0xe000000000000000L;  // default flag bits

        byte[] _encryption_secret;

        synchronized (this) {
            _encryption_secret = encryption_secret;
        }

        if (_encryption_secret == null) {
            _encryption_secret = temporary_encryption_secret;
            flags &= ~(1L << 56);
        } else {
            flags |= 1L << 56;
        }

        if (DEBUG) {
            Log.getLog().debug("encryption key length: " + _encryption_secret.length + " flags: " + Misc.hex(flags));
        }

        // Set up encryption primitves
        SecretKeySpec encryptionKeySpec = new SecretKeySpec(_encryption_secret, CRYPTO_ALGORITHM);

        byte[] data = f.getDataBuffer();
        int dlen = f.getDataLength();
        if (data == null || dlen <= 0) {
            data = null;
        } else if (dlen != data.length) {
            data = Arrays.copyOf(data, dlen);
        }

        int frame_id = idGenerator.incrementAndGet();

        if (data != null) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(genIV(frame_id, true));

            Cipher cipher;
            try {
                cipher = Cipher.getInstance(CRYPTO_MODE);
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKeySpec, ivParameterSpec);
            } catch (NoSuchAlgorithmException e) {
                Log.getLog().error("No such algorithm: " + CRYPTO_MODE);
                return;
            } catch (NoSuchPaddingException e) {
                Log.getLog().error("No such padding: " + CRYPTO_MODE);
                return;
            } catch (InvalidKeyException e) {
                Log.getLog().error("Invalid key exception: " + e.getMessage()
                        + ", format: " + encryptionKeySpec.getFormat() + " alg: " + encryptionKeySpec.getAlgorithm() + " eslen: " + _encryption_secret.length);
                return;
            } catch (InvalidAlgorithmParameterException e) {
                Log.getLog().error("Invalid algorithm parameter exception: " + e.getMessage());
                return;
            }

            int expectedSize = cipher.getOutputSize(data.length);
            byte[] buffer = new byte[expectedSize + HMAC_LENGTH];

            int ciphersize;
            try {
                ciphersize = cipher.doFinal(data, 0, data.length, buffer, HMAC_LENGTH);
            } catch (ShortBufferException ex) {
                Log.getLog().error("Short buffer exception");
                return;
            } catch (IllegalBlockSizeException ex) {
                Log.getLog().error("Illegal block size exception");
                return;
            } catch (BadPaddingException ex) {
                Log.getLog().error("Bad padding excpetione");
                return;
            }

            // Compute HMAC over encrypted data, and put it in front
            // HMAC is applied over the payload in total, although not all of the
            //  payload may reach the other side in one byteblock
            Mac m;
            try {
                m = Mac.getInstance(HMAC_ALGORITHM);
                m.init(encryptionKeySpec);
            } catch (NoSuchAlgorithmException ex) {
                Log.getLog().error("No such algorithm exception: " + HMAC_ALGORITHM);
                return;
            } catch (InvalidKeyException ex) {
                Log.getLog().error("Invalid key exception, unsuitable for HMAC");
                return;
            }
            m.update(buffer, HMAC_LENGTH, ciphersize);
            byte[] hmac = m.doFinal();

            // Put HMAC in front of encrypted data
            System.arraycopy(hmac, 0, buffer, 0, HMAC_LENGTH);

            // Finally, find length of the data to send
            ciphersize += HMAC_LENGTH;

            if (ciphersize < buffer.length) {
                // Trim if the cipher produced less than expected
                buffer = Arrays.copyOfRange(buffer, 0, ciphersize);
            }

            data = buffer;
        } else {
            flags &= 0x3effffffffffffffL;  // clear encryption flags for dataless frames
        }

        ByteblockDissector d = new ByteblockDissector(f, flags, frame_id, data);

        synchronized (frameq) {
            if (upfront) {
                int len = frameq.size();
                if (len == 0 || frameq.get(0).segno == 0) {
                    // For empty queue or a head that has not been partly sent yet, insert at head
                    frameq.add(0, d);
                } else if (len > 1) {
                    // Insert right after the partly sent head
                    frameq.add(1, d);
                } else {
                    frameq.add(d);
                }
            } else {
                frameq.add(d);
            }
        }
    }

    /**
     * Request a byteblock from the codec, asking for at most the given maximum size.
     * Return value will never be longer than given maximum size, or null.
     * The return value is null if nothing is queued or if the given maximum size
     * is too small to hold a block header plus some payload.
     * In order to see if any data is waiting at all, use hasBlocks() or
     * numberOfFramesWaiting().
     *
     * @param maxsize maximum size of returned byteblock
     * @return returned byteblock, alternatively null
     */
    public byte[] getBlock(int maxsize) {
        return getBlock(maxsize, false);
    }

    /**
     * This is the same as <code>getBlock(int maxsize)</code> above but will produce
     * an encoding that is shorter: the session id is left out and only the flag byte is written.
     *
     * @param maxsize maximum size of returned byteblock
     * @param compactForm
     *
     * @return returned byteblock, alternatively null
     */
    public byte[] getBlock(int maxsize, boolean compactForm) {
        return getBlock(maxsize, compactForm, false);
    }

    public byte[] getBlock(int maxsize, boolean compactForm, boolean setDataWaiting) {
        // Reject sizes too small for the block header plus payload length
        if (maxsize < (compactForm ? 22 : 29)) {
            if (DEBUG) {
                Log.getLog().debug("getBlock() called with maxsize=" + maxsize + ", too small");
            }
            return null;
        }

        ByteBuffer bb = new ByteBuffer(maxsize);

        ByteblockDissector d;
        int crcpos;
        synchronized (frameq) {
            if (frameq.isEmpty()) {
                return null;
            }

            d = frameq.get(0);
            byte addFlags = 0;

            if (setDataWaiting) {
                addFlags |= (1<<3);
            }

            // Lock the head dissector while producing a segment of it
            synchronized (d) {
                // Write flags and numeric session id, or only the flag byte in compact form
                if (compactForm) {
                    bb.append((byte) (0x10 | (d.flags >> 56) | addFlags));
                } else {
                    bb.append(sidNumeric | d.flags | ((addFlags&0xffL) << 56));
                }

                // Write frame_id and fragment information (segment no. and number of segments)
                bb.append(d.frame_id);
                bb.append((byte) (d.segno & 0xff));

                // Number of segments will be set at end
                int segcountpos = bb.length();
                bb.append((byte) 0);

                // Place for computed CRC32 over this block
                crcpos = bb.length();
                bb.append(0);

                // If this is the first fragment, write frame type
                if (d.segno == 0) {
                    bb.append((byte) (d.f.getType() & 0xff));

                    if (d.isStreamRelated) {
                        // If the frame is stream-related, write stream_id/seqno next, unfragmentable
                        bb.append(d.f.getStreamId());
                        bb.append(d.f.getSeqNo());
                    }
                }

                // If the frame has a playload, write payload length and as much data as fits
                // and as remains
                int fdl = 0;  // Total for complete frame payload but this is ignored for frames without payload
                if (d.hasPayload) {
                    fdl = d.payload != null ? d.payload.length : 0; // frame data length
                    int plen = Math.min(maxsize - bb.length() - 2, fdl);  // plen = length of payload part of this fragment
                    plen = Math.min(plen, fdl - d.pptr);                  // clamp again by max remaining
                    bb.append((short) plen);
                    if (plen > 0) {
                        bb.append(d.payload, d.pptr, plen);
                        d.pptr += plen;
                    }
                }

                // We have, so far, produced one segment, prepare to increment
                d.segno++;

                if (d.pptr >= fdl) {
                    // No data left; set total number of segments and remove frame from queue
                    bb.set(segcountpos, (byte) d.segno);
                    frameq.remove(0);
                } else {
                    // More data left, announce at least one more segment
                    bb.set(segcountpos, (byte) (d.segno + 1));
                }
            }
        }

        byte[] buffer = bb.getBytes();

        // Set CRC32 over the entire thing, except for the CRC32 itself.
        CRC32 crc = new CRC32();
        crc.update(buffer, 0, crcpos);
        crc.update(buffer, crcpos + 4, buffer.length - (crcpos + 4));
        int crc32 = (int) crc.getValue();
        Misc.intToBytes(crc32, buffer, crcpos);

        return buffer;
    }

    /**
     * Returns true iff a frame is next in the queue and it is of type 0 (keepalive).
     *
     * @return true iff the next queued frame is a keepalive
     */
    public boolean nextBlockIsKeepalive() {
        synchronized (frameq) {
            if (frameq.isEmpty()) {
                return false;
            }
            return frameq.get(0).f.getType() == Frame.FRAME_KEEPALIVE;
        }
    }

    /**
     * Return true iff there is some byteblock from getBlock() available.
     * If this method returns false, getBlock will for sure return null; if this
     * method returns true, getBlock() might or might not return null but the latter
     * is less likely.
     *
     * @return true iff something is waiting to be fetched
     */
    public boolean hasBlocks() {
        synchronized (frameq) {
            return !frameq.isEmpty();
        }
    }

    /**
     * Return the number of complete frames (not blocks!) waiting to be sent.
     *
     * @return number of frames waiting
     */
    public int numberOfFramesWaiting() {
        synchronized (frameq) {
            return frameq.size();
        }
    }

    /**
     * Examine a block to see if it is a valid byteblock.  This is done by computing the
     * CRC32 of (parts of) data, compare to the stored checksum, and convert the first
     * bytes to the numeric session id if the checksum is correct.
     *
     * @param b block to examine
     * @param length length of block
     * @return session id if block seems valid; 0 otherwise
     */
    public static long getSid(byte[] b, int length) {
        if (length < 19) {
            // S bit, Sid/PEC, fragment data, and at least one byte of payload
            return 0L;
        }
        if ((b[0] & 0x20) != 32) {
            // Check S bit
            return 0L;
        }

        CRC32 crc = new CRC32();
        crc.update(b, 0, 14);
        crc.update(b, 18, length - 18);
        int crc32_is = (int) crc.getValue();
        int crc32_should = Misc.bytesToInt(b, 14);

        if (crc32_is != crc32_should) {
            return 0L;
        }

        return Misc.bytesToLong(b) & 0x00ffffffffffffffL;
    }

    /**
     * Convert numeric session id into a textual session id of lowercase letters (base 26).
     *
     * @param sid sid
     * @return corresponding textual session id
     */
    public static String convertNumericSidToTextualSid(long sid) {
        sid = sid & 0x00ffffffffffffffL;
        final StringBuilder sb = new StringBuilder(11);
        while (sid > 0) {
            byte m = (byte) (sid % 26L);
            if (m < 0 || m > 25) {
                System.out.println("AIEEE! m out of bounds!");
            }
            int c = (m + 'a');
            sb.insert(0, (char) c);
            sid /= 26L;
        }
        return sb.toString();
    }

    /**
     * Convert textual session id into a numeric session id (letters as base 26 digits).
     *
     * @param session_id sid
     * @return corresponding numeric session id, or 0 for invalid characters
     */
    public static long convertTextualSidToNumericSid(final String session_id) {
        long sid = 0L;
        for (int j = 0; j < session_id.length(); ++j) {
            final char ch = session_id.charAt(j);
            int m;
            if (ch >= 'a' && ch <= 'z') {
                m = ch - 'a';
            } else if (ch >= 'A' && ch <= 'Z') {
                m = ch - 'A';
            } else {
                return 0L;
            }
            sid = (sid * 26L) + m;
        }
        return sid;
    }

    public static byte[] makeTemporaryKey(String keyString) {
        MD5 digest = new MD5();
        digest.init();
        digest.updateUTF8(keyString);
        digest.finish();
        return digest.digestBits;
    }

    /**
     * Accept an incoming block, putting it into the right collector.
     *
     * @param b block to handle
     */
    public void feedBlock(byte[] b) {
        // Handle compact form if given
        final boolean compactForm = (b[0] & 0x10) != 0;

        if (!compactForm) {
            // Ensure that block's sid matches us
            long sid = Misc.bytesToLong(b) & 0x00ffffffffffffffL;
            synchronized (this) {
                if (sid != sidNumeric) {
                    Log.getLog().debug("CoDec_byteblock received block for wrong sid");
                    return;
                }
            }
        }

        // Handle block without looking at more than the frame_id
        final int ptr_after_sid = compactForm ? 1 : 8;
        int frame_id = Misc.bytesToInt(b, ptr_after_sid);

        if (DEBUG) {
            Log.getLog().debug("CoDec_byteblock received block for frame id " + frame_id);
            Log.getLog().debug(Misc.hex(b));
        }

        ByteblockCollector c;
        synchronized (collectors) {
            c = collectors.get(frame_id);
            if (c == null) {
                // New data collector, insert it into collection of them and drop the oldest if too many
                boolean speedUpFlag = (b[0] & 8) != 0;
                c = new ByteblockCollector(frame_id, speedUpFlag);

                collectors.put(frame_id, c);

                if (collectors.size() > MAX_COLLECTORS) {
                    throwAwayOldestCollector();
                }
            }
        }

        c.feedBlock(b);
    }

    /**
     * Return frames receive so far from the other route, assembling them if
     * the byte stream is transcoded in more than one byteblock.  If no frame
     * can be returned at the moment, the return value will be null.
     * This implies that this method might on occasion return null even if
     * some byteblocks have been received already, if more byteblocks need
     * to be received before the next frame is complete.
     *
     * @return received frame, if ready, or null
     */
    public Frame getFrame() {
        // Grab first complete collector to be found, so that one incomplete
        // fragmented frame does not block all others
        ByteblockCollector c = null;
        synchronized (collectors) {
            for (final Integer frame_id : collectors.keySet()) {
                ByteblockCollector coll = collectors.get(frame_id);
                synchronized (coll) {
                    if (coll.complete) {
                        collectors.remove(frame_id);
                        c = coll;
                        break;
                    }
                }
            }
        }

        if (c == null) {
            if (DEBUG) {
                Log.getLog().debug("getFrame() called but no complete collector found");
            }
            return null;
        }

        speedUp = c.speedUp;

        // Assemble frame
        ByteBuffer bb = null;
        boolean first = true;
        int type = -1;
        int stream_id = 0;
        int seqno = 0;
        boolean hasPayload = false;

        for (final byte[] b : c.blocks) {
            int ptr = (b[0] & 0x10) != 0 ? 11 : 18;

            if (first) {
                type = b[ptr] & 0xff;
                ptr++;

                if (Frame.isStreamRelated(type)) {
                    if (DEBUG) {
                        Log.getLog().debug("  is stream related, type = " + type);
                    }

                    if (ptr + 4 > b.length) {
                        Log.getLog().debug("block for stream related frame but no stream_id");
                        return null;
                    }
                    stream_id = Misc.bytesToInt(b, ptr);
                    ptr += 4;

                    if (ptr + 4 > b.length) {
                        Log.getLog().debug("block for stream related frame but no seqno");
                        Misc.hexdump("block", b, b.length);
                        return null;
                    }
                    seqno = Misc.bytesToInt(b, ptr);
                    ptr += 4;
                }

                hasPayload = Frame.hasPayload(type);

                if (DEBUG) {
                    Log.getLog().debug("  hasPayload = " + hasPayload);
                }

                first = false;
            }

            if (hasPayload && type == Frame.FRAME_STREAM_ACK && ptr + 2 > b.length) {
                // Frames of type 3 may come without a payload length; treat as having no payload
                hasPayload = false;
            }
            else if (hasPayload) {
                if (ptr + 2 > b.length) {
                    Log.getLog().debug("block for frame with payload but no payload length");
                    Misc.hexdump("block", b, b.length);
                    return null;
                }

                int pll = Misc.bytesToShort(b, ptr);
                ptr += 2;
                if (ptr + pll > b.length) {
                    Log.getLog().notice("bad payload length in frame, dropping");
                    return null;
                }

                if (bb == null) {
                    bb = new ByteBuffer(pll);
                }

                bb.append(b, ptr, pll);
            }
        }

        byte[] data = null;

        if (hasPayload) {
            data = bb.getBytes();
            // Even if some frame types are specified to have a payload, the payload
            //  can be of zero length.

            if (data.length > 0 && c.isEncrypted) {
                if (data.length < 20) {
                    // Data too short to contain even authentication code and aes block size
                    Log.getLog().debug("encrypted frame with payload but too short to contain HMAC");
                    return null;
                }

                byte[] _decryption_secret;
                if (c.useSecret) {
                    synchronized (this) {
                        if (decryption_secret != null) {
                            _decryption_secret = decryption_secret;
                        } else {
                            return null;
                        }
                    }
                } else {
                    _decryption_secret = temporary_decryption_secret;
                }

                if (DEBUG) {
                    Log.getLog().debug("decryption key length: " + _decryption_secret.length + " useSecret: " + c.useSecret);
                }

                // Get primitives
                SecretKeySpec decryptionKeySpec = new SecretKeySpec(_decryption_secret, CRYPTO_ALGORITHM);

                // Compute HMAC
                Mac m;
                try {
                    m = Mac.getInstance(HMAC_ALGORITHM);
                    m.init(decryptionKeySpec);
                } catch (NoSuchAlgorithmException ex) {
                    Log.getLog().error("No such algorithm exception: " + HMAC_ALGORITHM);
                    return null;
                } catch (InvalidKeyException ex) {
                    Log.getLog().error("Invalid key exception, unsuitable for HMAC");
                    return null;
                }
                m.update(data, HMAC_LENGTH, data.length - HMAC_LENGTH);
                byte[] hmac_should = m.doFinal();

                if (!Misc.arraycompare(data, 0, hmac_should, 0, HMAC_LENGTH, true)) {
                    Log.getLog().notice("Bad HMAC received, dropping block");
                    return null;
                }

                IvParameterSpec ivParameterSpec = new IvParameterSpec(genIV(c.frame_id, false));
                try {
                    Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM + "/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, decryptionKeySpec, ivParameterSpec);

                    int expectedCleartextSize = cipher.getOutputSize(data.length - HMAC_LENGTH);

                    byte[] ct = new byte[expectedCleartextSize];

                    int cleartextSize = cipher.doFinal(data, HMAC_LENGTH, data.length - HMAC_LENGTH, ct, 0);

                    if (cleartextSize != ct.length) {
                        data = Arrays.copyOfRange(ct, 0, cleartextSize);
                    } else {
                        data = ct;
                    }
                } catch (NoSuchAlgorithmException e) {
                    Log.getLog().error("No such algorithm: " + CRYPTO_MODE);
                    return null;
                } catch (NoSuchPaddingException e) {
                    Log.getLog().error("No such padding: " + CRYPTO_MODE);
                    return null;
                } catch (InvalidKeyException e) {
                    Log.getLog().notice("Invalid key exception");
                    return null;
                } catch (InvalidAlgorithmParameterException e) {
                    Log.getLog().notice("Invalid algorithm parameter exception");
                    return null;
                } catch (ShortBufferException ex) {
                    Log.getLog().error("Short buffer exception when decrypting a frame");
                    return null;
                } catch (IllegalBlockSizeException ex) {
                    Log.getLog().notice("Illegal block size exception decrypting a frame");
                    return null;
                } catch (BadPaddingException ex) {
                    Log.getLog().notice("Bad padding exception decrypting a frame");
                    return null;
                }
            }
        }

        return Frame.getInstance(type, stream_id, seqno, data != null && data.length > 0 ? data : null, data != null ? data.length : 0);
    }

    /**
     * Function that must be called regularly so that old block collectors
     * can be expired.
     */
    public void periodic() {
        expireCollectors();
    }

    private void expireCollectors() {
        final long deadline = System.currentTimeMillis() - COLLECTOR_MAXAGE;
        synchronized (collectors) {
            final Iterator<Map.Entry<Integer, ByteblockCollector>> i = collectors.entrySet().iterator();
            while (i.hasNext()) {
                final Map.Entry<Integer, ByteblockCollector> e = i.next();
                final ByteblockCollector c = e.getValue();
                if (c.whenUpdated < deadline) {
                    i.remove();
                }
            }
        }
    }

    private void throwAwayOldestCollector() {
        Integer oldest = null;
        long oldestTime = Long.MAX_VALUE;

        for (final Map.Entry<Integer, ByteblockCollector> e : collectors.entrySet()) {
            final ByteblockCollector c = e.getValue();
            if (c.whenUpdated < oldestTime) {
                oldestTime = c.whenUpdated;
                oldest = e.getKey();
            }
        }

        if (oldest != null) {
            collectors.remove(oldest);
        }
    }

    private class ByteblockCollector implements Comparable {
        final int frame_id;
        final boolean speedUp;
        boolean complete;
        boolean isEncrypted; // payload is encrypted
        boolean useSecret;   // if encrypted, whether the final secret was used instead of the temporary one
        long whenUpdated;

        final List<byte[]> blocks;

        ByteblockCollector(int frame_id, boolean speedUp) {
            complete = false;
            isEncrypted = false;
            whenUpdated = System.currentTimeMillis();
            blocks = new ArrayList<byte[]>();
            this.frame_id = frame_id;
            this.speedUp = speedUp;
        }

        synchronized void feedBlock(byte[] b) {
            if (complete) {
                return;
            }

            int ptr_after_sid = (b[0] & 0x10) != 0 ? 1 : 8;

            // Get fragment info
            int fragno = b[ptr_after_sid + 4] & 0xff;

            if (fragno == 0) {
                isEncrypted = (b[0] & ((1<<7)|(1<<6))) == ((1<<7)|(1<<6));
                useSecret = isEncrypted && (b[0] & (1<<0)) != 0;
            }

            final int frags = b[ptr_after_sid + 5] & 0xff;

            if (fragno > frags) {
                // Bogus numbers
                if (DEBUG) {
                    Log.getLog().debug("fragment number too high: " + fragno + " > " + frags);
                }
                return;
            }

            // Put block at right position in collector block vector
            int x = Math.max(frags, fragno + 1);
            while (blocks.size() < x) {
                blocks.add(null);
            }

            blocks.set(fragno, b);

            // If all fragments found, or if first and only fragment out of one was received,
            //  this collector is complete
            complete = frags == 1 && fragno == 0 || !blocks.contains(null);

            if (DEBUG && complete) {
                Log.getLog().debug("block is complete");
            }

            whenUpdated = System.currentTimeMillis();
        }

        public int compareTo(Object other) {
            final ByteblockCollector o = (ByteblockCollector) other;
            if (frame_id >= (1 << 30)) {
                if (o.frame_id < -(1 << 30)) {
                    // other id has wrapped around, so this one comes first
                    return -1;
                }
            } else if (frame_id < -(1 << 30)) {
                if (o.frame_id >= (1 << 30)) {
                    // this id has wrapped around, so it comes later
                    return 1;
                }
            }

            if (frame_id < o.frame_id) {
                return -1;
            } else if (frame_id > o.frame_id) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class ByteblockDissector {
        final Frame f;
        final long flags;

        final int frame_id;
        final byte[] payload;
        final boolean hasPayload;
        final boolean isStreamRelated;

        int segno = 0;
        int pptr = 0;

        ByteblockDissector(Frame f, long flags, int frame_id, byte[] payload) {
            this.f = f;
            this.flags = flags;
            this.frame_id = frame_id;
            this.payload = payload;

            hasPayload = f.hasPayload();
            isStreamRelated = f.isStreamRelated();
        }
    }
}

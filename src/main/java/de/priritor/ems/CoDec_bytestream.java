package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;

import java.util.Arrays;

public class CoDec_bytestream implements CoDec {
  public static final int BUFFERSIZE = 9000;
  byte [] decoderbuffer = new byte[BUFFERSIZE];
  byte [] cleartext = new byte[BUFFERSIZE];
  int db_length;
  int db_pos;
  int ct_pos;
  int size;
  Disguiser rxd = null;
  Disguiser txd = null;
  volatile boolean badState;
  volatile String lastDump;

  public CoDec_bytestream() {
    this(null, null);
  }

  public CoDec_bytestream(Disguiser rxd, Disguiser txd) {
    this.rxd = rxd;
    this.txd = txd;
    size = 0;
    ct_pos = 0;
    db_pos = 0;
    db_length = 0;
  }

  public synchronized void setTXDisguiser(Disguiser txd) {
    this.txd = txd;
  }
  public synchronized void setRXDisguiser(Disguiser rxd) {
    this.rxd = rxd;
  }
  public void clearTX() { }
  public synchronized void clearRX() {
    ct_pos = 0;
    size = 0;
    badState = false;
  }
  public boolean badState() {
    boolean result = badState;
    if(result)
            badState = false;
    return result;
  }

  final StringBuilder garbageBuffer = new StringBuilder();
  public String getGarbage() {
    if(garbageBuffer == null)
            return null;
    String garbage = null;
    synchronized(garbageBuffer) {
      garbage = garbageBuffer.toString();
      garbageBuffer.setLength(0);
    }
    return garbage;
  }

  private int _Server_encode_veryshort(final byte [] b, final Frame f) {
    // stream_id == seqno == 0 && datalength() == 0
    // <-1><-3>type = 3 bytes
    b[0] = -1;
    b[1] = -3;
    b[2] = (byte) f.getType();
    return 3;
  }

  private int _Server_encode_short(final byte [] b,
                                   final Frame f) {
    // stream_id == seqno == 0, datalength < 2^16
    // <-1><-2>length type <data> = 5 + dlen bytes
    int len = 5;
    final int dlen = f.getDataLength();
    if(dlen > 0)
      len += dlen;
    b[0] = -1;
    b[1] = -2;
    Misc.shortToBytes((short) len, b, 2);
    b[4] = (byte) f.getType();
    if(dlen > 0)
      System.arraycopy(f.getDataBuffer(), 0, b, 5, dlen);
    return len;
  }

  private int _Server_encode_long(final byte [] b,
                                  final Frame f) {
    // arbitrary stream_id, seqno, datalen
    // <-1><-1>length sid seq type <data> = 13 + <datalen> bytes
    int len = 13;
    final int dlen = f.getDataLength();
    if(dlen > 0)
      len += dlen;
    b[0] = -1;
    b[1] = -1;
    Misc.shortToBytes((short) len, b, 2);
    int sid = f.getStreamId();
    Misc.intToBytes(sid, b, 4);
    int seq = f.getSeqNo();
    Misc.intToBytes(seq, b, 8);
    b[12] = (byte) f.getType();
    if(dlen > 0)
      System.arraycopy(f.getDataBuffer(), 0, b, 13, dlen);
    return len;
  }

  private int _Server_encode_ack(final byte [] b,
                                 final Frame f) {
    // ack frame has no real data right now
    b[0] = -1;
    b[1] = -4;
    int sid = f.getStreamId();
    Misc.intToBytes(sid, b, 2);
    int seq = f.getSeqNo();
    Misc.intToBytes(seq, b, 6);
    return 10;
  }

  private int _Server_encode_retransmit(final byte [] b,
                                        final Frame f) {
    // retransmit frame has no real data right now
    b[0] = -1;
    b[1] = -5;
    int sid = f.getStreamId();
    Misc.intToBytes(sid, b, 2);
    int seq = f.getSeqNo();
    Misc.intToBytes(seq, b, 6);
    return 10;
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized int Server_encode(final byte [] result, final Frame frame) {
    int len;
    final int stream_id = frame.getStreamId();
    final int seqno = frame.getSeqNo();
    final int type = frame.getType();
    final int dlen = frame.getDataLength();

    if(stream_id == 0 && seqno == 0) {
      if(dlen <= 0)
        len = _Server_encode_veryshort(result, frame);
      else
        len = _Server_encode_short(result, frame);

    } else if(dlen <= 0 && type == Frame.FRAME_STREAM_ACK) {
      len = _Server_encode_ack(result, frame);
    } else if(dlen <= 0 && type == Frame.FRAME_STREAM_RETRANSMIT) {
      len = _Server_encode_retransmit(result, frame);
    } else
      len = _Server_encode_long(result, frame);

    if(len > 0 && txd != null) {
      try {
        txd.encrypt(result, 0, len);
      } catch(IllegalStateException e) {
        badState = true;
        return 0;
      }
    }

    return len;
  }

  public Frame Client_decode(final byte [] junk) {
    return Client_decode(junk, (junk != null) ? junk.length : 0);
  }

  public synchronized Frame Client_decode(final byte [] junk, final int bytes) {
  byte b;
    if(junk != null && bytes != 0) {
      if((decoderbuffer.length-db_length) < bytes) {
        // grow buffer to fit the new data, or flush it if it is already too large
        if(decoderbuffer.length >= 65536) {
          Log.getLog().debug("flushing decoder buffer, size is " + decoderbuffer.length);
          db_length = 0;
          return null;
        }
        final byte [] newBuffer = new byte[db_length + bytes];
        System.arraycopy(decoderbuffer, 0, newBuffer, 0, db_length);
        decoderbuffer = newBuffer;
      }

      System.arraycopy(junk, 0, decoderbuffer, db_length, bytes);
      db_length += bytes;
    }

    // So, we have an ability to accumulate data from previous Client_decode()
    // calls, and to skip garbage at the begining of a stream.

    if(db_length >= 3) { // at least the size of the shortest frame
      int garbage_count = 0;
      int protection = 1_000;
      while(db_pos < db_length && (size == 0 || ct_pos < size)) {
        if(ct_pos == 0) {
          // looking for start byte
          b = decoderbuffer[db_pos++];
          if(rxd != null)
            b = rxd.decrypt(b);

          if(b == -1)
          cleartext[ct_pos++] = b;
          else {
            if(garbage_count == 0)
              Log.getLog().debug("skipping bad frame start character");
              
            if(++garbage_count > 100) {
              badState = true;
              return null;
            }
          }

        } else if(ct_pos == 1) {
          // looking for 2nd byte (encapsulation type)
          if(garbage_count > 0) {
            Log.getLog().debug("NOTE! " + garbage_count
                               + " bytes of garbage skipped: " +
                               Misc.hex(decoderbuffer, (db_length > 64) ? 64
                                                                        : db_length));
                               
            if(garbage_count > 100) {
              // We'll be in this routine until the stream is no longer
              // malformed or we drop the connection.
              // So, don't collect _too_ much data.
              synchronized(garbageBuffer) {
                if(garbageBuffer.length() > 131072)
                  garbageBuffer.setLength(0);

                garbageBuffer.append(Misc.hex(decoderbuffer, db_length));
              }
              badState = true;
              return null;
            }

            garbage_count = 0;
          }

          b = decoderbuffer[db_pos++];
          if(rxd != null)
            b = rxd.decrypt(b);

          if((b & 0xff) < 251) {
            // bad encapsulation type
            ct_pos = 0;
            size = 0;
            ++garbage_count;
            Log.getLog().debug("bad frame encapsulation type code");
            continue;
          } else {
            cleartext[ct_pos++] = b;
            if(b == -3) size = 3;
            else if(b == -4) size = 10;
            else if(b == -5) size = 10;
          }

        } else if(size > 0) {
          // Bulk transfer rest of frame ready part 1
          // We can now save inner loop of decrypt
          int cnt = Math.min(db_length - db_pos, size - ct_pos);

          if(cnt <= 0 || cnt > (cleartext.length - ct_pos)) {
            ct_pos = 0;
            size = 0;
            ++garbage_count;
            Log.getLog().debug("overly long frame cnt=" + cnt);
            break;
          }

          // Bulk transfer rest of frame ready part 2
          if(rxd != null)
           rxd.decrypt(decoderbuffer, db_pos, cnt, cleartext, ct_pos);
          else
           System.arraycopy(decoderbuffer, db_pos, cleartext, ct_pos, cnt);

          // Bulk transfer rest of frame ready part 3
          db_pos += cnt;
          ct_pos += cnt;

        } else {
          // collecting 2-byte length value
          if(ct_pos < 4) {
            b = decoderbuffer[db_pos++];
            if(rxd != null)
              b = rxd.decrypt(b);
            cleartext[ct_pos++] = b;
            // size still zero, haven't got length yet
          } else {
            size = (Misc.bytesToShort(cleartext, 2) & 0xffff); // don't extend sign
          }

          badState = false;
        }

        if(size > cleartext.length || ct_pos >= cleartext.length) {
          ct_pos = 0;
          size = 0;
          ++garbage_count;
          Log.getLog().debug("variable length frame is oversized");
          continue;
        }

        if(--protection < 0) {
          Log.getLog().debug("CoDec_bytestream protection violation, decoderbuffer dump follows");
          Misc.hexdump("decoderbuffer", decoderbuffer, db_pos);
          badState = true;
          return null;
        }
      }

      // We got the whole frame, but possibly only a part of the buffer,
      // so move remaining data to start of buffer.
    } // if(db_length
    
///////////////////////////////////////////////////////////////////////////
    if(ct_pos >= size && size != 0) {
      if(db_pos < db_length) {
        System.arraycopy(decoderbuffer, db_pos,
                         decoderbuffer, 0,
                         db_length - db_pos);

        db_length -= db_pos;
        db_pos = 0;
      } else {
        db_length = 0;
        db_pos = 0;
      }

      int stream_id = -1;
      int seqno = -1;
      Frame f;
///////////////////////////////////////////////////////////////////////////
      switch((int) cleartext[1]) {
        case -3: // special case, no excess space allocated
          f = Frame.getInstance(cleartext[2] & 0xff);
          break;

        case -5: // retransmit
          stream_id = Misc.bytesToInt(cleartext, 2);
          seqno = Misc.bytesToInt(cleartext, 6);
          f = Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, stream_id, seqno);
          break;

        case -4: // ack
          stream_id = Misc.bytesToInt(cleartext, 2);
          seqno = Misc.bytesToInt(cleartext, 6);
          f = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, seqno);
          break;

        case -1:
          // arbitrary stream_id, seqno, data.len
          // <-1~><-1~>length[2]sid[4]seq[4]type<data> = 13 + dlen
          int datalen = size - 13;
          if(datalen < 0) {
            f = null;
            break;
          }

          stream_id = Misc.bytesToInt(cleartext, 4);
          seqno = Misc.bytesToInt(cleartext, 8);
          // trim oversized data field to proper size
          f = Frame.getInstance(cleartext[12], stream_id, seqno,
                                java.util.Arrays.copyOfRange(cleartext, 13, size));
          {
            byte [] buffer = f.getDataBuffer();
            assert datalen == buffer.length;
          }
          break;

        case -2:
          // stream_id == 0, seqno == 0, datalen < 2^16
          // <-1~><-2~>length[2]type<data> = 5 + <datalen> bytes
          datalen = size - 5;
          if(datalen < 0 || datalen > 65535) {
            f = null;
          } else {
            // trim oversized data field to proper size
            f = Frame.getInstance(cleartext[4] & 0xff,
                                java.util.Arrays.copyOfRange(cleartext, 5, size));
            byte [] buffer = f.getDataBuffer();
            if(datalen > 0 && datalen > buffer.length)
              f = null;
          }
          break;

        default:
          f = null;
          break;
      }

      size = 0;
      ct_pos = 0;
      return f;
    }

    return null;
  }

  public int Client_encode(final byte [] result, final Frame f) {
    // It's all the same stuff none-the-less...
    return Server_encode(result, f);
  }

  public Frame Server_decode(final byte [] junk) {
    return Client_decode(junk);
  }

  public Frame Server_decode(final byte [] junk, final int bytes) {
    return Client_decode(junk, bytes);
  }
}

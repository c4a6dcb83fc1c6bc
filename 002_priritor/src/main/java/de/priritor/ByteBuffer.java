package de.priritor;

/* 
   Helper to create long byte arrays 
*/
public class ByteBuffer {
  
  /**
   * Bytes from 0 to ptr-1 are content; positions ptr to size-1 are spare capacity and size always
   * equals buffer.length.
   */
  private byte[] buffer;
  private int size;
  private int ptr;

  public ByteBuffer () {
    this(0);
  }

  public ByteBuffer (int initial_size) {
    buffer = new byte[initial_size];
    this.size = initial_size;
    ptr = 0;
  }
  
  /**
   * @param preload will not be copied!
   */
  public ByteBuffer (byte[] preload) {
    buffer = preload;
    size = preload.length;
    // The preload array becomes the backing store and counts as fully written, so any append first
    // reallocates; until then set calls write into the caller's array.
    ptr = size;
  }
  
  /**
   * Copy preloaded data but add additional space
   */
  public ByteBuffer (byte[] preload, int headroom) {
    this(preload.length + headroom); //guarantees "headroom" more bytes
    System.arraycopy(preload, 0, buffer, 0, preload.length);
    ptr = preload.length;
  }
  
  /**
   * Grows so at least minspace bytes fit after ptr, doubling where that suffices; e.g. size 10,
   * ptr 10, minspace 30 gives 40 rather than 20.
   */
  private void enlarge (int minspace) {
    if (size - ptr >= minspace) return;
    int newsize = size*2;
    // Doubling a size of 0 stays 0, so this step is what lets the no-argument constructor grow at
    // all.
    if (newsize - ptr < minspace) newsize = ptr + minspace;
    byte[] newbuffer = new byte[newsize];
    if (ptr > 0) System.arraycopy(buffer, 0, newbuffer, 0, ptr);
    buffer = newbuffer;
    size = newsize;
  }
  
  /**
   * Checks against ptr, not capacity, so only offsets 0..ptr-1 can be read.
   */
  public byte get (int offset) {
    if (offset >= ptr) {
      throw new IllegalArgumentException("cannot get byte from offset " + offset + " when there are only " + ptr + " bytes");
    }
    return buffer[offset];
  }
  
  public void append (byte b) {
    enlarge(1);
    buffer[ptr++] = b;
  }
  
  public void append (byte[] b) {
    enlarge(b.length);
    System.arraycopy(b, 0, buffer, ptr, b.length);
    ptr += b.length;
  }
  
  public void append (byte[] b, int offset, int length) {
    enlarge(length);
    System.arraycopy(b, offset, buffer, ptr, length);
    ptr += length;
  }
  
  /**
   * Values are written big-endian, high byte first; e.g. the short 0x1234 becomes 0x12, 0x34.
   */
  public void append (short s) {
    enlarge(2);
    buffer[ptr++] = (byte)((s >> 8) & 0xFF);
    buffer[ptr++] = (byte)(s & 0xFF);
  }
  
  public void append (int i) {
    enlarge(4);
    buffer[ptr++] = (byte)((i >> 24) & 0xFF);
    buffer[ptr++] = (byte)((i >> 16) & 0xFF);
    buffer[ptr++] = (byte)((i >> 8) & 0xFF);
    buffer[ptr++] = (byte)(i & 0xFF);  
  }
  
  public void append (long l) {
    enlarge(8);
    buffer[ptr++] = (byte)((l >> 56) & 0xFF);
    buffer[ptr++] = (byte)((l >> 48) & 0xFF);
    buffer[ptr++] = (byte)((l >> 40) & 0xFF);
    buffer[ptr++] = (byte)((l >> 32) & 0xFF);
    buffer[ptr++] = (byte)((l >> 24) & 0xFF);
    buffer[ptr++] = (byte)((l >> 16) & 0xFF);
    buffer[ptr++] = (byte)((l >> 8) & 0xFF);
    buffer[ptr++] = (byte)(l & 0xFF);  
  }
  
  public void prepend (byte b) {
    enlarge(1);
    // Content shifts right by one before the new byte lands at 0; arraycopy handles the
    // overlapping ranges as if through a temporary copy.
    if (ptr > 0) System.arraycopy(buffer, 0, buffer, 1, ptr);
    buffer[0] = b;
    ptr++;
  }
  
  public void prepend (byte[] b) {
    prepend(b, 0, b.length);
  }
  
  /**
   * enlarge runs before the shift so the moved content still fits after length more bytes.
   */
  public void prepend (byte[] b, int offset, int length) {
    enlarge(length);
    if (ptr > 0) System.arraycopy(buffer, 0, buffer, length, ptr);
    System.arraycopy(b, offset, buffer, 0, length);
    ptr += length;
  }
  
  public void prepend (short s) {
    enlarge(2);
    if (ptr > 0) System.arraycopy(buffer, 0, buffer, 2, ptr);
    buffer[0] = (byte)((s >> 8) & 0xFF);
    buffer[1] = (byte)(s & 0xFF);
    ptr += 2;
  }
  
  public void prepend (int i) {
    enlarge(4);
    if (ptr > 0) System.arraycopy(buffer, 0, buffer, 4, ptr);
    buffer[0] = (byte)((i >> 24) & 0xFF);
    buffer[1] = (byte)((i >> 16) & 0xFF);
    buffer[2] = (byte)((i >> 8) & 0xFF);
    buffer[3] = (byte)(i & 0xFF);    
    ptr += 4;
  }
  
  public void prepend (long l) {
    enlarge(8);
    if (ptr > 0) System.arraycopy(buffer, 0, buffer, 8, ptr);
    buffer[0] = (byte)((l >> 56) & 0xFF);
    buffer[1] = (byte)((l >> 48) & 0xFF);
    buffer[2] = (byte)((l >> 40) & 0xFF);
    buffer[3] = (byte)((l >> 32) & 0xFF);
    buffer[4] = (byte)((l >> 24) & 0xFF);
    buffer[5] = (byte)((l >> 16) & 0xFF);
    buffer[6] = (byte)((l >> 8) & 0xFF);
    buffer[7] = (byte)(l & 0xFF);    
    ptr += 8;
  }
  
  /**
   * Appends length copies of b; a length of 0 leaves the buffer unchanged.
   */
  public void fillIn (byte b, int length) {
    enlarge(length);
    for (int i=ptr; i<ptr+length; i++) buffer[i] = b;
    ptr += length;
  }
  
  /**
   * set only overwrites existing content below ptr and never grows the buffer.
   */
  public void set (int offset, byte b) {
    if (offset >= ptr) {
      throw new IllegalArgumentException("offset too large (" + offset + ">=" + ptr + ")");
    }
    buffer[offset] = b;
  }
  
  public void set (int offset, byte[] b, int boffs, int length) {
    if (offset + length > ptr) {
      throw new IllegalArgumentException("offset or length too large");
    }
    System.arraycopy(b, boffs, buffer, offset, length);
  }
  
  public void set (int offset, int i) {
    if (offset+4 > ptr) {
      throw new IllegalArgumentException("offset too large");
    }
    buffer[offset+0] = (byte)((i >> 24) & 0xFF);
    buffer[offset+1] = (byte)((i >> 16) & 0xFF);
    buffer[offset+2] = (byte)((i >> 8) & 0xFF);
    buffer[offset+3] = (byte)(i & 0xFF);    
  }
  
  public void set (int offset, short s) {
    if (offset+2 > ptr) {
      throw new IllegalArgumentException("offset too large");
    }
    // The cast keeps only the low 8 bits, so this matches the masked form used by append.
    buffer[offset+0] = (byte)(s >> 8);
    buffer[offset+1] = (byte)(s & 0xFF);
  }
  
  public void set (int offset, long l) {
    if (offset+8 > ptr) {
      throw new IllegalArgumentException("offset too large");
    }
    buffer[offset+0] = (byte)((l >> 56) & 0xFF);
    buffer[offset+1] = (byte)((l >> 48) & 0xFF);
    buffer[offset+2] = (byte)((l >> 40) & 0xFF);
    buffer[offset+3] = (byte)((l >> 32) & 0xFF);
    buffer[offset+4] = (byte)((l >> 24) & 0xFF);
    buffer[offset+5] = (byte)((l >> 16) & 0xFF);
    buffer[offset+6] = (byte)((l >> 8) & 0xFF);
    buffer[offset+7] = (byte)(l & 0xFF);    
  }
  
  /**
   * offset must lie between 0 and ptr; the tail from offset on moves right and the value is
   * written into the gap.
   */
  public void insert (int offset, byte b) {
    enlarge(1);
    System.arraycopy(buffer, offset, buffer, offset+1, ptr-offset);
    ptr++;
    buffer[offset] = b;
  }
  
  public void insert (int offset, short s) {
    enlarge(2);
    System.arraycopy(buffer, offset, buffer, offset+2, ptr - offset);
    ptr += 2;
    buffer[offset+0] = (byte)(s >> 8);
    buffer[offset+1] = (byte)(s & 0xFF);
  }
  
  public void insert (int offset, int i) {
    enlarge(4);
    System.arraycopy(buffer, offset, buffer, offset+4, ptr-offset);
    ptr += 4;
    buffer[offset+0] = (byte)((i >> 24) & 0xFF);
    buffer[offset+1] = (byte)((i >> 16) & 0xFF);
    buffer[offset+2] = (byte)((i >> 8) & 0xFF);
    buffer[offset+3] = (byte)(i & 0xFF);    
  }
  
  public void insert (int offset, long l) {
    enlarge(8);
    System.arraycopy(buffer, offset, buffer, offset+8, ptr-offset);
    ptr += 8;
    buffer[offset+0] = (byte)((l >> 56) & 0xFF);
    buffer[offset+1] = (byte)((l >> 48) & 0xFF);
    buffer[offset+2] = (byte)((l >> 40) & 0xFF);
    buffer[offset+3] = (byte)((l >> 32) & 0xFF);
    buffer[offset+4] = (byte)((l >> 24) & 0xFF);
    buffer[offset+5] = (byte)((l >> 16) & 0xFF);
    buffer[offset+6] = (byte)((l >> 8) & 0xFF);
    buffer[offset+7] = (byte)(l & 0xFF);
  }
  
  public void insert (int offset, byte[] b) {
    insert(offset, b, 0, b.length);
  }
  
  public void insert (int offset, byte[] b, int ofs, int len) {
    enlarge(len);
    System.arraycopy(buffer, offset, buffer, offset+len, ptr - offset);
    ptr += len;
    System.arraycopy(b, ofs, buffer, offset, len);
  }

  /**
   * Trims the backing array to exactly ptr bytes and keeps it, so the returned array is the live
   * buffer: the next append reallocates, but a set before that writes into the array the caller
   * holds.
   */
  public byte[] getBytes () {
    if (ptr != size) {
      byte[] newbuffer = new byte[ptr];
      System.arraycopy(buffer, 0, newbuffer, 0, ptr);
      buffer = newbuffer;
      size = ptr;
    }
    return buffer;
  }
  
  public int length() {
    return ptr;
  }
  
}

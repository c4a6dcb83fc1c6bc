package de.priritor;

import java.util.Arrays;

/**
 * Similar to {@link java.io.ByteArrayOutputStream}.
 * 
 * On getBytes(), we like to give out the raw buffer without any additional
 * copying.
 * 
 */
public class ByteBuffer {

	/**
	 * we fill this one.
	 */
	private byte[] buffer;

	/**
	 * length of the buffer.
	 */
	private int size;
	/**
	 * amount of bytes in our buffer.
	 */
	private int ptr;

	/**
	 * creates an empty buffer.
	 * 
	 * this constructor should not be used, since it leads to many copies; if
	 * you use it, please provide an initial size.
	 * 
	 * @deprecated use {@link #ByteBuffer(int)} instead.
	 */
	@Deprecated
	public ByteBuffer() {
		// Capacity 0 still grows, because enlarge falls back to ptr + minspace.
		this(0);
	}

	/**
	 * creates an empty buffer with the given capacity.
	 * 
	 * @param initial_size
	 *            guess size.
	 */
	public ByteBuffer(int initial_size) {
		this.buffer = new byte[initial_size];
		this.size = initial_size;
		this.ptr = 0;
	}

	/**
	 * creates a buffer holding the given array (without copying it).
	 * 
	 * @param preload
	 *            the buffer.
	 */
	public ByteBuffer(byte[] preload) {
		// The array is shared, not copied, and counts as completely filled.
		this.buffer = preload;
		this.size = preload.length;
		this.ptr = this.size;
	}
	
	

	/**
	 * make a new buffer that is preloaded with data.
	 * 
	 * @param preload
	 *            data
	 * @param headroom
	 *            (>=0) additionally reserved room
	 */
	public ByteBuffer(byte[] preload, int headroom) {
		this(preload.length + headroom);
		System.arraycopy(preload, 0, this.buffer, 0, preload.length);
		this.ptr = preload.length;
	}

	/**
	 * make sure that you can append at least minspace bytes without
	 * reallocating. increases allocated size by factor 2 each time we need to
	 * reallocate.
	 * 
	 * @param minspace
	 *            min. size of addable size (>= 0).
	 */
	private void enlarge(int minspace) {
		// Grows to twice the size, or to exactly the needed size when doubling is not enough.
		if ((this.size - this.ptr) >= minspace) {
			return;
		}

		int newsize = this.size * 2;
		if ((newsize - this.ptr) < minspace) {
			newsize = this.ptr + minspace;
		}

		this.buffer = Arrays.copyOf(this.buffer, newsize);
		this.size = newsize;
	}


	/**
	 * queries a byte from a buffer.
	 * 
	 * @param offset
	 *            (0..ptr-1) position of byte.
	 * @return the byte.
	 */
	public byte get(int offset) {
		// Checks against the filled length, so only bytes before length() can be read.
		if (offset >= this.ptr) {
			throw new IllegalArgumentException(
					"cannot get byte from offset " + offset + " when there are only " + this.ptr + " bytes");
		}

		return this.buffer[offset];
	}


	/**
	 * Appends a new item to the array's end.
	 * 
	 * @param b
	 *            the item to append.
	 */
	public void append(byte b) {
		this.enlarge(1);
		this.buffer[this.ptr++] = b;
	}

	public void append(byte[] b) {
		this.enlarge(b.length);
		System.arraycopy(b, 0, this.buffer, this.ptr, b.length);
		this.ptr += b.length;
	}

	public void append(byte[] b, int offset, int length) {
		this.enlarge(length);
		System.arraycopy(b, offset, this.buffer, this.ptr, length);
		this.ptr += length;
	}

	public void append(short s) {
		this.enlarge(2);
		this.buffer[this.ptr++] = (byte) ((s >> 8) & 0xFF);
		this.buffer[this.ptr++] = (byte) (s & 0xFF);
	}

	/**
	 * append an integer (big endian notation internal to the objects storage
	 * array)
	 * 
	 * @param i
	 *            the value.
	 */
	public void append(int i) {
		this.enlarge(4);
		this.buffer[this.ptr++] = (byte) ((i >> 24) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((i >> 16) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((i >> 8) & 0xFF);
		this.buffer[this.ptr++] = (byte) (i & 0xFF);
	}

	public void append(long l) {
		this.enlarge(8);
		this.buffer[this.ptr++] = (byte) ((l >> 56) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 48) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 40) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 32) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 24) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 16) & 0xFF);
		this.buffer[this.ptr++] = (byte) ((l >> 8) & 0xFF);
		this.buffer[this.ptr++] = (byte) (l & 0xFF);
	}



	/**
	 * Inserts the given byte at the arrays front.
	 * 
	 * @param b
	 *            the item to prepend.
	 */
	public void prepend(byte b) {
		this.enlarge(1);
		if (this.ptr > 0) {
			// Moves the existing content up; enlarge has already made room for it.
			System.arraycopy(this.buffer, 0, this.buffer, 1, this.ptr);
		}
		this.buffer[0] = b;
		this.ptr++;
	}

	public void prepend(byte[] b) {
		this.prepend(b, 0, b.length);
	}

	public void prepend(byte[] b, int offset, int length) {
		this.enlarge(length);
		if (this.ptr > 0) {
			// System.arraycopy handles overlapping ranges as if through a temporary copy, so the
			// shift is correct.
			System.arraycopy(this.buffer, 0, this.buffer, length, this.ptr);
		}
		System.arraycopy(b, offset, this.buffer, 0, length);
		this.ptr += length;
	}


	public void prepend(short s) {
		this.enlarge(2);
		if (this.ptr > 0) {
			System.arraycopy(this.buffer, 0, this.buffer, 2, this.ptr);
		}
		this.buffer[0] = (byte) ((s >> 8) & 0xFF);
		this.buffer[1] = (byte) (s & 0xFF);
		this.ptr += 2;
	}



	/**
	 * prepend an integer (big endian notation internal to the objects storage
	 * array)
	 * 
	 * @param i
	 *            the value.
	 */
	public void prepend(int i) {
		this.enlarge(4);
		if (this.ptr > 0) {
			System.arraycopy(this.buffer, 0, this.buffer, 4, this.ptr);
		}
		this.buffer[0] = (byte) ((i >> 24) & 0xFF);
		this.buffer[1] = (byte) ((i >> 16) & 0xFF);
		this.buffer[2] = (byte) ((i >> 8) & 0xFF);
		this.buffer[3] = (byte) (i & 0xFF);
		this.ptr += 4;
	}

	public void prepend(long l) {
		this.enlarge(8);
		if (this.ptr > 0) {
			System.arraycopy(this.buffer, 0, this.buffer, 8, this.ptr);
		}
		this.buffer[0] = (byte) ((l >> 56) & 0xFF);
		this.buffer[1] = (byte) ((l >> 48) & 0xFF);
		this.buffer[2] = (byte) ((l >> 40) & 0xFF);
		this.buffer[3] = (byte) ((l >> 32) & 0xFF);
		this.buffer[4] = (byte) ((l >> 24) & 0xFF);
		this.buffer[5] = (byte) ((l >> 16) & 0xFF);
		this.buffer[6] = (byte) ((l >> 8) & 0xFF);
		this.buffer[7] = (byte) (l & 0xFF);
		this.ptr += 8;
	}


	/**
	 * Fill space continuously .
	 * 
	 * @param b
	 *            the filler byte.
	 * @param length
	 *            >=0 number of fills.
	 */
	public void fillIn(byte b, int length) {
		this.enlarge(length);
		for (int i = this.ptr; i < this.ptr + length; i++) {
			this.buffer[i] = b;
		}
		this.ptr += length;
	}


	/**
	 * change a single byte in the array. Must exist.
	 * 
	 * @param offset
	 *            position.
	 * @param b
	 *            the change.
	 */
	public void set(int offset, byte b) {
		// Only filled bytes may be overwritten; set never changes length().
		if (offset >= this.ptr) {
			throw new IllegalArgumentException("offset too large (" + offset + ">=" + this.ptr + ")");
		}
		this.buffer[offset] = b;
	}


	public void set(int offset, byte[] b, int boffs, int length) {
		if ((offset + length) > this.ptr) {
			throw new IllegalArgumentException("offset or length too large");
		}
		System.arraycopy(b, boffs, this.buffer, offset, length);
	}


	public void set(int offset, int i) {
		if ((offset + 4) > this.ptr) {
			throw new IllegalArgumentException("offset too large");
		}
		this.buffer[offset] = (byte) ((i >> 24) & 0xFF);
		this.buffer[offset + 1] = (byte) ((i >> 16) & 0xFF);
		this.buffer[offset + 2] = (byte) ((i >> 8) & 0xFF);
		this.buffer[offset + 3] = (byte) (i & 0xFF);
	}

	/**
	 * replaces two bytes at a given position
	 * 
	 * @param offset
	 *            position.
	 * @param s
	 *            the value.
	 */
	public void set(int offset, short s) {
		if ((offset + 2) > this.ptr) {
			throw new IllegalArgumentException("offset too large");
		}

		this.buffer[offset] = (byte) (s >> 8);
		this.buffer[offset + 1] = (byte) (s & 0xFF);
	}

	/**
	 * replaces eight bytes at a given position
	 */
	public void set(int offset, long l) {
		if ((offset + 8) > this.ptr) {
			throw new IllegalArgumentException("offset too large");
		}
		this.buffer[offset] = (byte) ((l >> 56) & 0xFF);
		this.buffer[offset + 1] = (byte) ((l >> 48) & 0xFF);
		this.buffer[offset + 2] = (byte) ((l >> 40) & 0xFF);
		this.buffer[offset + 3] = (byte) ((l >> 32) & 0xFF);
		this.buffer[offset + 4] = (byte) ((l >> 24) & 0xFF);
		this.buffer[offset + 5] = (byte) ((l >> 16) & 0xFF);
		this.buffer[offset + 6] = (byte) ((l >> 8) & 0xFF);
		this.buffer[offset + 7] = (byte) (l & 0xFF);
	}


	/**
	 * Inserts a byte at the given index.
	 * 
	 * @param offset
	 *            the index.
	 * @param b
	 *            the value.
	 */
	public void insert(int offset, byte b) {
		this.enlarge(1);
		// offset must lie within 0..ptr, otherwise arraycopy throws.
		System.arraycopy(this.buffer, offset, this.buffer, offset + 1, this.ptr - offset);
		this.ptr++;
		this.buffer[offset] = b;
	}

	/**
	 * Inserts a short at the given index.
	 * 
	 * @param offset
	 *            the index.
	 * @param s
	 *            the value.
	 */
	public void insert(int offset, short s) {
		this.enlarge(2);
		System.arraycopy(this.buffer, offset, this.buffer, offset + 2, this.ptr - offset);
		this.ptr += 2;
		this.buffer[offset] = (byte) (s >> 8);
		this.buffer[offset + 1] = (byte) (s & 0xFF);
	}

	/**
	 * Inserts an integer at the given index.
	 * 
	 * @param offset
	 *            the index.
	 * @param i
	 *            the value.
	 */
	public void insert(int offset, int i) {
		this.enlarge(4);
		System.arraycopy(this.buffer, offset, this.buffer, offset + 4, this.ptr - offset);
		this.ptr += 4;
		this.buffer[offset] = (byte) ((i >> 24) & 0xFF);
		this.buffer[offset + 1] = (byte) ((i >> 16) & 0xFF);
		this.buffer[offset + 2] = (byte) ((i >> 8) & 0xFF);
		this.buffer[offset + 3] = (byte) (i & 0xFF);
	}

	/**
	 * Inserts a long at the given index.
	 * 
	 * @param offset
	 *            the index.
	 * @param l
	 *            the value.
	 */
	public void insert(int offset, long l) {
		this.enlarge(8);
		System.arraycopy(this.buffer, offset, this.buffer, offset + 8, this.ptr - offset);
		this.ptr += 8;
		this.buffer[offset] = (byte) ((l >> 56) & 0xFF);
		this.buffer[offset + 1] = (byte) ((l >> 48) & 0xFF);
		this.buffer[offset + 2] = (byte) ((l >> 40) & 0xFF);
		this.buffer[offset + 3] = (byte) ((l >> 32) & 0xFF);
		this.buffer[offset + 4] = (byte) ((l >> 24) & 0xFF);
		this.buffer[offset + 5] = (byte) ((l >> 16) & 0xFF);
		this.buffer[offset + 6] = (byte) ((l >> 8) & 0xFF);
		this.buffer[offset + 7] = (byte) (l & 0xFF);
	}

	public void insert(int offset, byte[] b) {
		this.insert(offset, b, 0, b.length);
	}

	public void insert(int offset, byte[] b, int ofs, int len) {
		this.enlarge(len);
		System.arraycopy(this.buffer, offset, this.buffer, offset + len, this.ptr - offset);
		this.ptr += len;
		System.arraycopy(b, ofs, this.buffer, offset, len);
	}


	/**
	 * To keep things comfortable, we'll give readers our internal buffer (if it
	 * fits) to minimize copying.
	 * 
	 * @return the internal data buffer, shortened to the used length.
	 */
	public byte[] getBytes() {
		// Trims to the filled length so the returned array holds exactly length() bytes; it is
		// still the internal buffer, so later writes through this object can change it.
		if (this.ptr != this.size) {
			this.buffer = Arrays.copyOf(this.buffer, this.ptr);
			this.size = this.ptr;
		}
		return this.buffer;
	}


	/**
	 * @return the length written in our buffer.
	 */
	public int length() {
		return this.ptr;
	}



}

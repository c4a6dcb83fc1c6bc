/*
 * Keeps named values in one synchronized map and turns them into a flat byte record stream and
 * back. Subclasses store strings, booleans, ints, longs and arrays of these through the protected
 * setters; public getters read them back with lenient type rules. toSaveable writes one record per
 * entry as a 4-byte length, a type byte, a one-byte key length, the UTF-8 key and a typed payload.
 * fromSaveable parses that stream, checks every length against the remaining bytes, and merges the
 * decoded values into the map.
 */
package de.priritor;

import de.priritor.utils.Charsets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * an object that can be stored or streamed easily
 * 
 */
public abstract class Saveable
{
	/**
	 * Every read and write locks this map itself, so setters, getters and serialization do not
	 * interleave.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();

	/**
	 * These codes are the type byte of each record; scalar types stay below 32 and array types use
	 * 33 to 36.
	 */
	private static final byte T_STRING = 1; /* UTF-8 string */
	private static final byte T_BOOLEAN = 16;
	private static final byte T_INT = 17;
	private static final byte T_LONG = 18;
	private static final byte T_A_STRING = 33; /* string array */
	private static final byte T_A_INT = 34; /* int array */
	private static final byte T_A_LONG = 35; /* long array */
	private static final byte T_A_BOOLEAN = 36 /* bit array */;

	/**
	 * get conditional as boolean (false if not existent)
	 * 
	 * @param key
	 * @return
	 */
	public boolean getBoolean(String key)
	{
		Object o = getObject(key);
		// A value of another type also yields false, exactly like a missing key.
		if (o != null && o instanceof Boolean)
		{
			return ((Boolean) o).booleanValue();
		}
		return false;
	}

	protected boolean setBoolean(String key, boolean value)
	{
		setObject(key, new Boolean(value));
		return value;
	}

	/**
	 * get conditional as int (0 if not existent)
	 * 
	 * @param key
	 * @return
	 */
	public int getInt(String key)
	{
		Object o = getObject(key);
		if (o != null && o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}

		// A Long is narrowed only when it fits: 5L gives 5, while 2^31 falls through to 0.
		if (o != null && o instanceof Long)
		{
			// must be convertible to int:
			long l = ((Long) o).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
				return (int) l;
		}
		return 0;
	}

	protected int setInt(String key, int value)
	{
		setObject(key, new Integer(value));
		return value;
	}

	/**
	 * get conditional as long (0 if not existent)
	 * 
	 * @param key
	 * @return
	 */
	public long getLong(String key)
	{
		Object o = getObject(key);
		// An Integer is not widened here, so a key set with setInt reads as 0.
		if (o != null && o instanceof Long)
		{
			return ((Long) o).longValue();
		}
		return 0;
	}

	protected long setLong(String key, long value)
	{
		setObject(key, new Long(value));
		return value;
	}

	/**
	 * get conditional as String (null if not existent, toString() is called
	 * for non-string objects)
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key)
	{
		Object o = getObject(key);
		if (o != null)
		{
			// Non-strings go through toString, so an Integer 42 gives "42".
			if (o instanceof String)
				return (String) o;
			else
				return o.toString();
		}
		return null;
	}

	protected String setString(String key, String value)
	{
		setObject(key, value);
		return value;
	}

	/**
	 * get object for key
	 * 
	 * @param key
	 * @return
	 */
	public Object getObject(String key)
	{
		synchronized (data)
		{
			return data.get(key);
		}
	}

	/**
	 * sets object for key
	 * 
	 * @param key
	 * @return
	 */
	protected Object setObject(String key, Object value)
	{
		synchronized (data)
		{
			data.put(key, value);
		}
		return value;
	}

	/**
	 * copy a single key/value from another saveable (returns immediatly if
	 * there is no mapping)
	 * 
	 * @param s
	 * @param key
	 */
	protected void cloneFrom(Saveable s, String key)
	{
		Object o = s.getObject(key);
		// Skipping absent keys keeps the existing local value instead of overwriting it with null.
		if (o != null)
			setObject(key, o);
	}

	public byte[] toSaveable() throws IllegalArgumentException
	{
		ByteBuffer buffer = new ByteBuffer();
		synchronized (data)
		{
			// Iterating inside the lock keeps setObject from changing the map mid-loop.
			for (Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<String, Object> e = iter.next();
				byte type = 0;
				byte payload[] = null;
				Object v = e.getValue();
				if (v instanceof String)
				{
					type = T_STRING;
					String s = (String) v;
					payload = s.getBytes(Charsets.UTF_8);
				}
				else if (v instanceof Boolean)
				{
					type = T_BOOLEAN;
					Boolean b = (Boolean) v;
					payload = new byte[1];
					if (b.booleanValue())
						payload[0] = 1;
					else
						payload[0] = 0;
				}
				else if (v instanceof Integer)
				{
					type = T_INT;
					Integer i_ = (Integer) v;
					payload = Misc.intToBytes(i_.intValue());
				}
				else if (v instanceof Long)
				{
					type = T_LONG;
					Long l = (Long) v;
					payload = Misc.longToBytes(l.longValue());
				}
				else if (v instanceof String[])
				{
					type = T_A_STRING;
					String ss[] = (String[]) v;
					ByteBuffer bb = new ByteBuffer();
					// String arrays are a count followed by a length-prefixed UTF-8 body per
					// element.
					bb.append(Misc.intToBytes(ss.length));
					for (int i_ = 0; i_ < ss.length; i_++)
					{
						String s = ss[i_];
						byte x[] = s.getBytes(Charsets.UTF_8);
						bb.append(Misc.intToBytes(x.length));
						bb.append(x);
					}
					payload = bb.getBytes();
				}
				else if (v instanceof int[])
				{
					type = T_A_INT;
					int ii[] = (int[]) v;
					ByteBuffer bb = new ByteBuffer();
					bb.append(Misc.intToBytes(ii.length));
					for (int i_ = 0; i_ < ii.length; i_++)
						bb.append(Misc.intToBytes(ii[i_]));
					payload = bb.getBytes();
				}
				else if (v instanceof long[])
				{
					type = T_A_LONG;
					long ll[] = (long[]) v;
					ByteBuffer bb = new ByteBuffer();
					bb.append(Misc.intToBytes(ll.length));
					for (int i_ = 0; i_ < ll.length; i_++)
						bb.append(Misc.longToBytes(ll[i_]));
					payload = bb.getBytes();
				}
				else if (v instanceof boolean[])
				{
					type = T_A_BOOLEAN;
					boolean bo[] = (boolean[]) v;
					ByteBuffer bb = new ByteBuffer();
					bb.append(Misc.intToBytes(bo.length));
					// pack 8 flags per byte; the inner loop advances i
					for (int i = 0; i < bo.length;)
					{
						byte x = 0;
						byte m = 1;
						// Bit i of each byte is flag i of a group of eight: flags {true, false,
						// true} pack to 0b101, and 9 flags take two bytes.
						for (int j = 0; j < 8 && i < bo.length; j++, i++)
						{
							if (bo[i])
								x |= m;
							m <<= 1;
						}
						bb.append(x);
					}
					payload = bb.getBytes();
				}
				else
				{
					// The exception discards the partly filled buffer, so a single unsupported
					// value prevents any output.
					throw new IllegalArgumentException("unknown data type for key " + e.getKey());
				}

				/* write this to buffer */
				String key = e.getKey();
				byte keyb[] = null;
				keyb = key.getBytes(Charsets.UTF_8);
				// The key length travels in one byte, which caps keys at 255 UTF-8 bytes.
				if (keyb.length > 255)
					throw new IllegalArgumentException("key too long (max. 255 UTF8 bytes): " + key);

				// The length covers the type byte, the key-length byte, the key and the payload
				// but not itself: key "ab" with an int gives 2 + 2 + 4 = 8, so 12 bytes in all.
				int length = 2 + keyb.length + payload.length;
				buffer.append(Misc.intToBytes(length));
				buffer.append(type);
				buffer.append((byte) keyb.length);
				buffer.append(keyb);
				buffer.append(payload);
			}
		}

		return buffer.getBytes();
	}

	public void fromSaveable(byte bytes[]) throws IllegalArgumentException
	{
		int ptr = 0;
		// Decoded keys are added to or replace existing entries; keys absent from the input are
		// kept.
		while (ptr < bytes.length)
		{
			/* 6 bytes at least needed for a leaf */
			if (bytes.length - ptr < 6)
				throw new IllegalArgumentException("length does not fit another leaf");
			int length = Misc.bytesToInt(bytes, ptr);
			ptr += 4;
			// A negative or tiny length passes this test but fails the name check below, because
			// any nlen exceeds length - 2 there.
			if (bytes.length - ptr < length)
				throw new IllegalArgumentException("length does not fit leaf");
			byte type = bytes[ptr++];
			int nlen = bytes[ptr++] & 0x000000FF;
			if (nlen > length - 2)
				throw new IllegalArgumentException("name length too big: " + nlen + " (length is " + length + ")");

			String key = null;
			key = new String(bytes, ptr, nlen, Charsets.UTF_8);
			ptr += nlen;

			// The payload is what remains of the record after the type byte, the name-length byte
			// and the name.
			int plen = length - nlen - 2;

			Object value = null;
			switch (type)
			{
			case T_STRING:
				value = new String(bytes, ptr, plen, Charsets.UTF_8);
				break;
			case T_BOOLEAN:
				if (plen != 1)
					throw new IllegalArgumentException("leaf is boolean but length is not 1");
				value = new Boolean(bytes[ptr] != 0);
				break;
			case T_INT:
				if (plen != 4)
					throw new IllegalArgumentException("leaf is int but lenth is not 4");
				value = new Integer(Misc.bytesToInt(bytes, ptr));
				break;
			case T_LONG:
				if (plen != 8)
					throw new IllegalArgumentException("leaf is long but length is not 8");
				value = new Long(Misc.bytesToLong(bytes, ptr));
				break;
			case T_A_STRING:
			case T_A_INT:
			case T_A_LONG:
			case T_A_BOOLEAN:
				if (plen < 4)
					throw new IllegalArgumentException("payload too small for array type");
				int cnt = Misc.bytesToInt(bytes, ptr);
				int pos = ptr + 4;
				int end = ptr + plen;
				if (cnt < 0)
					throw new IllegalArgumentException("negative array length: " + cnt);
				switch (type)
				{
				case T_A_STRING:
					// Each string needs at least its 4-byte length, so cnt is bounded before the
					// array is allocated.
					if (cnt > (end - pos) / 4)
						throw new IllegalArgumentException("array length does not fit payload: " + cnt);
					String ss[] = new String[cnt];
					for (int i = 0; i < cnt; i++)
					{
						if (end - pos < 4)
							throw new IllegalArgumentException("string length does not fit payload");
						int slen = Misc.bytesToInt(bytes, pos);
						pos += 4;
						if (slen < 0 || slen > end - pos)
							throw new IllegalArgumentException("string length does not fit payload: " + slen);
						ss[i] = new String(bytes, pos, slen, Charsets.UTF_8);
						pos += slen;
					}
					value = ss;
					break;
				case T_A_INT:
					if (cnt > (end - pos) / 4)
						throw new IllegalArgumentException("array length does not fit payload: " + cnt);
					int ii[] = new int[cnt];
					for (int i = 0; i < cnt; i++)
					{
						ii[i] = Misc.bytesToInt(bytes, pos);
						pos += 4;
					}
					value = ii;
					break;
				case T_A_LONG:
					if (cnt > (end - pos) / 8)
						throw new IllegalArgumentException("array length does not fit payload: " + cnt);
					long ll[] = new long[cnt];
					for (int i = 0; i < cnt; i++)
					{
						ll[i] = Misc.bytesToLong(bytes, pos);
						pos += 8;
					}
					value = ll;
					break;
				case T_A_BOOLEAN:
					// The long cast keeps cnt + 7 from overflowing near Integer.MAX_VALUE; cnt 9
					// needs 2 bytes.
					if (((long) cnt + 7) / 8 > end - pos)
						throw new IllegalArgumentException("array length does not fit payload: " + cnt);
					boolean bb[] = new boolean[cnt];
					byte m = 1;
					for (int i = 0; i < cnt; i++)
					{
						if ((bytes[pos] & m) != 0)
							bb[i] = true;
						m <<= 1;
						// After eight shifts the byte mask overflows to 0 (0x80 << 1 is 0x100,
						// cast to 0), which moves to the next packed byte.
						if (m == 0)
						{
							m = 1;
							pos++;
						}
					}
					value = bb;
					break;
				}
			}

			// An unknown type code leaves value null, so that record is skipped rather than
			// rejected.
			if (value != null)
				setObject(key, value);
			// ptr always advances by the declared payload length, whatever the array parsing
			// consumed.
			ptr += plen;
		}
	}
}

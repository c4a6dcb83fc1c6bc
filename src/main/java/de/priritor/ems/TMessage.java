package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.ArrayList;
import java.util.Date;

/**
 * A TMessage represents a message sent to the outside world
 * via the any device's log port. A message consists of a
 * 'printf' like format string and an optional list of
 * data objects.
 */
public final class TMessage {
    private final static int MAX_SIZE = 1500; // the maximum size of a message
    public final static int STATE_ILLEGAL = 0;
    public final static int STATE_OK      = 1;
    int state;
    int level = 1;
    String message;
    Object[] args;
    /**
     * A 'null' argument.
     */
    public final static int OBJ_NULL        = 0;
    /**
     * An unspecified Java Object, will be transmitted
     * without content.
     */
    public final static int OBJ_OBJECT      = 1;
    /**
     * A String, will be transmitted using UTF-8 encoding
     * and might be displayed using UTF-8 encoding.
     */
    public final static int OBJ_STRING      = 2;
    /**
     * A TString, i.e. a preconverted string. It is
     * transmitted using UTF-8 encoding as well.
     */
    public final static int OBJ_TSTRING     = 3;
    /**
     * A 4-byte integer.
     */
    public final static int OBJ_INTEGER     = 4;
    /**
     * A 8-byte integer.
     */
    public final static int OBJ_LONG        = 5;
    /**
     * An IEEE-754 Double (8 bytes)
     */
    public final static int OBJ_DOUBLE      = 6;
    /**
     * A Java Date. If the Date's milliseconds are exactly
     * 0 and the Date is before January 19, 2038 03:14:07
     * (UTC), then the Date will be converted to a 4-byte
     * Unix Epoch (seconds since Jan 1, 1970 00:00:00 UTC). In
     * all other cases, the Date will be represented as an
     * 8-byte millisecond counter (Java style - amount of
     * milliseconds since Jan 1, 1970 00:00:00 UTC).
     */
    public final static int OBJ_DATE        = 7;
    /**
     * This level indicates sequences of minor importance.
     */
    public final static int LEVEL_DEBUG     = 0;
    /**
     * This level indicates normal information (successful
     * sequences).
     */
    public final static int LEVEL_INFO      = 1;
    /**
     * This level indicates information that's noticeable but
     * not important (e.g. some message re-sends).
     */
    public final static int LEVEL_NOTICE    = 2;
    /**
     * This level indicates recoverable but severe problems (i.e.
     * failed sequence).
     */
    public final static int LEVEL_WARN      = 3;
    /**
     * This level indicates irrecoverable problems.
     */
    public final static int LEVEL_ERROR     = 4;
    
    /**
     * Creates a new, empty TMessage.
     */
    public TMessage() {
    }
    
    /**
     * Creates a TMessage by decoding the given Frame
     */
    public TMessage(Frame f) {
        setFrame(f);
    }
    
    /**
     * Creates a new TMessage using a given format string
     * and the level INFO.
     * @param message a 'printf' like format string
     */
    public TMessage(String message) {
        this(message, LEVEL_INFO);
    }
    
    /**
     * Creates a new TMessage using a given format string
     * and a given level.
     * @param message a 'printf' like format string
     * @param level a TMessage level between LEVEL_DEBUG
     * and LEVEL_ERROR
     */
    public TMessage(String message, int level) {
        setMessage(message);
        setLevel(level);
    }

    /**
     * Creates a new TMessage using a given format string and 
     * an argument list, using the level INFO
     * @param message a 'printf' like format string
     * @param args a list of arguments to fill the 'printf' parameter
     */
    public TMessage(String message, Object[] args) {
        setMessage(message);
        setArgs(args);
    }
    
    /**
     * Creates a new TMessage using a given format string and 
     * an argument list, and a given level.
     * @param message a 'printf' like format string
     * @param args a list of arguments to fill the 'printf' parameter
     * @param level a TMessage level between LEVEL_DEBUG
     * and LEVEL_ERROR
     */
    public TMessage(String message, Object[] args, int level) {
        setMessage(message);
        setArgs(args);
        setLevel(level);
    }

    /**
     * Sets the format string. If no arguments are used, no special
     * parameter sequences must be used. The format string might
     * be shown to the user 1:1.
     * @param message the new format string
     */
    public void setMessage(String message) {
        this.message=message;
        state = STATE_OK;
    }

    /**
     * Returns the format string or <code>null</code> if no message
     * was set.
     * @return a 'printf' format string.
     */
    public String getMessage() {
        if(state==STATE_ILLEGAL) return null;
        return message;
    }
    
    /**
     * Sets a new TMessage level.
     * @param level a level between LEVEL_DEBUG and LEVEL_ERROR
     */
    public void setLevel(int level) {
        this.level = level;
    }
    
    /**
     * Returns the message level.
     */
    public int getLevel() {
        return level;
    }
    
    /**
     * Sets the TMessage argument list. Any other argument
     * list will be replaced. To add a single argument, see
     * setArg().
     * @param args an argument list, where each argument
     * must be a supported object type:
     * <code>Integer</code> for integer values,
     * <code>Long</code> for 64 bit integer values,
     * <code>Date</code> for date values,
     * <code>String</code> for String.format() parameters, a
     * conversion using UTF-8 encoding will be done,
     * a <code>TString</code> for preconverted strings,
     * or anything else which has then to be converted
     * to a string by the client's implementation.
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }
    
    /**
     * Adds a single argument on a given position
     * @param index zero-based argument index
     * @param o an argument object, see setArgs()
     */
    public void setArg(int index, Object o) {
        // Indexes outside 0..10 are silently ignored, so at most 11 arguments can be set this way.
        if(index>10 || index<0) return;
        if(args==null) {
            // The array grows only to index+1. Skipped slots stay null and are encoded as
            // OBJ_NULL.
            args = new Object[index+1];
        } else if(args.length <= index) {
            Object[] a = new Object[index+1];
            System.arraycopy(args, 0, a, 0, args.length);
            args = a;
        }
        args[index] = o;
    }
    
    /**
     * Returns the TMessage argument list.
     * @return {@see setArgs()}
     */
    public Object[] getArgs() {
        if(state==STATE_ILLEGAL) return null;
        return args;
    }
    
    /**
     * Returns a single argument.
     * @param index zero-based argument index
     * @return an object, or <code>null</code> if no
     * argument exists on the given index
     */
    public Object getArg(int index) {
        if(state==STATE_ILLEGAL) return null;
        if(args==null) return null;
        if(args.length<=index) return null;
        return args[index];
    }
    
    /**
     * Returns the type of a given argument.
     * @param index zero-based argument index
     * @return a type which must be one of the constants
     * OBJ_
     */
    public int getArgType(int index) {
        // An illegal message reports 0, which equals OBJ_NULL.
        if(state==STATE_ILLEGAL) return 0;
        if(args==null) return OBJ_NULL;
        if(args.length<=index) return OBJ_NULL;
        return _getArgType(args[index]);
    }
    
    /**
     * TString is checked before String. Longs map to OBJ_LONG and are sent as 8-byte values.
     */
    private static int _getArgType(Object o) {
        if(o==null) return OBJ_NULL;
        if(o instanceof TString) return OBJ_TSTRING;
        if(o instanceof String) return OBJ_STRING;
        if(o instanceof Integer) return OBJ_INTEGER;
        if(o instanceof Long) return OBJ_LONG;
        if(o instanceof Double) return OBJ_DOUBLE;
        if(o instanceof Date) return OBJ_DATE;
        return OBJ_OBJECT;
    }
    
    /**
     * Discards the current format string and arguments and
     * loads the fields from a Frame.
     */
    public void setFrame(Frame f) {
        // The state is marked illegal first, so every early return leaves the getters returning
        // null. Until the final line, level may already be overwritten while message and args
        // still hold the old values.
        state = STATE_ILLEGAL;
        if(f.getType() != Frame.FRAME_TMSG) return;
        byte[] buffer = f.getDataBuffer();
        int length = f.getDataLength();
        if(buffer==null) return;
        if(length<1) return;
        level = buffer[0]&0xFF;
        Object[] x = getObjectsFromBinary(buffer, 1, length);
        if(x==null) return;
        if(x.length<1) return;
        // The first decoded object must be the format string. Frames that start with any other
        // type leave the message in STATE_ILLEGAL.
        if(_getArgType(x[0]) != OBJ_TSTRING) return;
        message = ((TString)x[0]).toString();
        if(x.length>1) {
            args = new Object[x.length-1];
            System.arraycopy(x, 1, args, 0, x.length-1);
        } else {
            args = null;
        }
        state = STATE_OK;
    }
    
    private Object[] getObjectsFromBinary(byte[] b, int offs, int l) {
        ArrayList<Object> a = new ArrayList<>(1);
        // Each entry is a 1-byte type plus a 2-byte big-endian length, then the payload. An entry
        // needs at least the 3 header bytes, so the loop stops once fewer than 3 bytes remain.
        // Trailing bytes are ignored rather than rejected.
        for(int p=offs;p<=l-3;) {
            int type = b[p]&0xFF;
            // The high byte is not masked before the shift, so the final & 0xFFFF keeps the length
            // in 0..65535. For bytes 0x01 0x2C the length is 300.
            int length = (b[p+1]<<8|b[p+2]&0xFF)&0xFFFF;
            p += 3;
            // A payload running past l makes the whole decode fail with null rather than returning
            // a partial list.
            if(p+length > l) return null;
            Object o = null;
            switch(type) {
                case OBJ_STRING:
                case OBJ_TSTRING:
                    String s = new String(b, p, length, Charsets.UTF_8);
                    if(type==OBJ_TSTRING) {
                        o = new TString(s);
                    } else {
                        o = (Object)s;
                    }
                    break;
                case OBJ_INTEGER:
                    if(length!=4) return null;
                    int i = Misc.bytesToInt(b, p);
                    o = new Integer(i);
                    break;
                case OBJ_LONG:
                    if(length!=8) return null;
                    long ll = Misc.bytesToLong(b, p);
                    o = new Long(ll);
                    break;
                case OBJ_DOUBLE:
                    if(length!=8) return null;
                    long ieee754 = Misc.bytesToLong(b, p);
                    o = Double.longBitsToDouble(ieee754);
                    break;
                case OBJ_DATE:
                    long t = 0;
                    if(length==4) {
                        int unix_epoch = Misc.bytesToInt(b, p);
                        // The 1000L multiplier widens to long before multiplying. The epoch value
                        // is signed, so seconds = 1 gives t = 1000, and negative values give dates
                        // before 1970.
                        t = unix_epoch*1000L;
                    } else if(length==8) {
                        t = Misc.bytesToLong(b, p);
                    } else {
                        return null;
                    }
                    o = new Date(t);
                    break;
                // Unknown types, including OBJ_NULL, OBJ_OBJECT and any future code, still add a
                // null entry and skip their payload. This keeps later arguments at their indexes.
                default:
                    break;
            }
            a.add(o);
            p += length;
        }
        Object[] objs = new Object[a.size()];
        a.toArray(objs);
        return objs;
    }

    /**
     * Creates a Frame using the fields of this TMessage.
     * @return a Frame containing this TMessage, or <code>
     * null</code> if no message was set
     */
    public Frame getFrame() {
        // A message that was never set, or failed to decode, cannot be encoded.
        if(state==STATE_ILLEGAL) return null;
        int l = 1;
        if(args!=null) l+=args.length;
        Object[] a = new Object[l];
        // The format string always travels as a TString in the first slot, ahead of the arguments.
        // setFrame relies on that order.
        a[0] = new TString(message);
        if(args!=null && args.length>0) {
            System.arraycopy(args, 0, a, 1, args.length);
        }
        byte[] b = getBinaryFromObjects(a);
        return Frame.getInstance(Frame.FRAME_TMSG, b);
    }
    
    private byte[] getBinaryFromObjects(Object[] a) {
        byte[] buffer = new byte[MAX_SIZE];
        // The level is truncated to one byte on the wire, and setFrame reads it back unsigned as
        // 0..255.
        buffer[0] = (byte)level;
        int p=1;
        for(int i=0;i<a.length;i++) {
            Object o = a[i];
            int type = _getArgType(o);
            int length = 0;
            byte[] b = null;
            switch(type) {
                case OBJ_NULL:
                    break;
                case OBJ_OBJECT:
                    break;
                case OBJ_STRING:
                    b = ((String) o).getBytes(Charsets.UTF_8);
                    break;
                case OBJ_TSTRING:
                    b = ((TString)o).toString().getBytes(Charsets.UTF_8); 
                    break;
                case OBJ_INTEGER:
                    b = Misc.intToBytes(((Integer)o).intValue());
                    break;
                case OBJ_LONG:
                    b = Misc.longToBytes(((Long)o).longValue());
                    break;
                case OBJ_DOUBLE:
                    long ieee754 = Double.doubleToLongBits((Double)o);
                    b = Misc.longToBytes(ieee754);
                    break;
                case OBJ_DATE:
                    long d = ((Date)o).getTime();
                    // A whole-second date below 2^31-1 seconds is sent as a 4-byte Unix epoch, and
                    // anything else as 8-byte milliseconds. For example, 1500000000000 ms becomes
                    // 1500000000 s. Negative whole-second dates down to -2^31 seconds also take
                    // the 4-byte path.
                    if(d%1000==0 && d/1000<2147483647 && d/1000>=-2147483648L) {
                        b = Misc.intToBytes((int)(d/1000));
                    } else {
                        b = Misc.longToBytes(d);
                    }
                    break;
                default:
                    break;
            }
            // The buffer is capped at MAX_SIZE bytes. Any message whose encoding would overflow it
            // yields null instead of being truncated.
            if(p+3>buffer.length) return null;
            // Null and plain Object arguments are written as a header with length 0 and no
            // payload. The receiver therefore sees an empty entry of that type.
            if(b!=null && length==0) length = b.length;
            buffer[p++] = (byte)type;
            // The length is stored in 16 bits. Payloads are limited by MAX_SIZE anyway, so this
            // never wraps.
            buffer[p++] = (byte)((length>>8)&0xFF);
            buffer[p++] = (byte)(length&0xFF);
            if(b!=null) {
                if(p+length > buffer.length) return null;
                System.arraycopy(b, 0, buffer, p, length);
                p+=length;
            }
        }
        byte[] ret = new byte[p];        
        System.arraycopy(buffer, 0, ret, 0, p);
        return ret;
    }
    
    /**
     * Returns a textual representation of the TMessage.
     * @return all the contained data.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("message=");
        sb.append(message);
        sb.append(" level=");
        sb.append(level);
        if(args!=null && args.length!=0) {
            sb.append(" args: ");
            for(int i=0;i<args.length;i++) {
                sb.append(i);
                sb.append(':');
                sb.append(args[i]);
            }
        }
        return sb.toString();
    }
}

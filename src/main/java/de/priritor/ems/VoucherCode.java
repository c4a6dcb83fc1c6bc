/*
 * Holds one voucher as public fields for code, a one-character type, a duration, a status and a
 * date, and reads and writes them as a semicolon-separated descriptor. setAll splits a string such
 * as code;typeduration;status;date into those fields, and toString writes them back in that
 * layout. compareTo orders vouchers by type, status, duration, date and finally code. A map
 * guarded by its own lock keeps named control objects beside the fields.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.HashMap;

public class VoucherCode implements Comparable<VoucherCode> {
    public static final int UNKNOWN = 0;
    public static final int VALID = 1;
    public static final int USED = 2;
    public static final int INVALID = 3;
    public static final int INVALIDATED = 4;
    public static final int EXPIRED = 5;
    public static final char MOBILE = 'M';
    public static final char MOBILEPLUS = 'P';
    public static final char BASIC = 'B';
    public static final char ENHANCED = 'E';
    public static final char TOTAL = 'T';
    public String code;
    public char type;
    public int duration;
    public int status;
    /**
     * Kept in seconds; getDate turns it into milliseconds.
     */
    public int date;
    final HashMap<String, Object> controls = new HashMap<>();

    public VoucherCode() {
    }

    /**
     * Creates a VoucherCode object from a string.
     * The descriptor has several ;-separated fields. The first
     * field is the code, the following ones are optional.
     * @param descriptor a string of the format code;typeduration;status;date
     */
    public VoucherCode(String descriptor) {
        setAll(descriptor);
    }

    /**
     * Fields beyond those present keep their earlier values, so re-parsing a shorter descriptor
     * does not clear them. A present second field must be non-empty, since its first character is
     * taken as the type and the rest goes to the duration. For example, "ABC;B30;1;1500000000"
     * yields code ABC, type B, duration 30, status 1, date 1500000000.
     */
    public final void setAll(String descriptor) {
        String[] s = Misc.StringSplit(descriptor, ';');
        code = s[0];
        if (s.length >= 2) {
            type = s[1].charAt(0);
            duration = Misc.extractInt(s[1].substring(1));
            if (s.length >= 3) {
                status = Misc.extractInt(s[2]);
                if (s.length >= 4) {
                    date = Misc.extractInt(s[3]);
                }
            }
        }
    }

    public void setCode(String c) {
        code = c;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public int getDuration() {
        return duration;
    }

    public char getType() {
        return type;
    }

    public long getDate() {
        // The long literal widens before multiplying, so 1500000000 becomes 1500000000000 without
        // int overflow.
        return 1000L * date;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(code);
        sb.append(';');
        sb.append(type);
        sb.append(duration);
        sb.append(';');
        sb.append(status);
        sb.append(';');
        sb.append(date);
        return sb.toString();
    }

    @Deprecated
    public void addControl(String name, Object control) {
        // Every access to controls locks the map itself, keeping the three methods consistent
        // across threads.
        synchronized (controls) {
            controls.put(name, control);
        }
    }

    @Deprecated
    public void removeControl(String name) {
        synchronized (controls) {
            controls.remove(name);
        }
    }
    
    @Deprecated
    public Object getControl(String name) {
        synchronized(controls) {
            return controls.get(name);
        }
    }
    
    public static VoucherCode valueOf(String s) {
        return new VoucherCode(s);
    }

    @Override
    public int compareTo(VoucherCode other) {
        // Types compare by char value, so 'B' sorts before 'E'; the code decides only when all
        // other fields are equal.
        if(this.type!=other.type) return (type<other.type ? -1 : 1);
        if(this.status!=other.status) return (status<other.status ? -1 : 1);
        if(this.duration!=other.duration) return (duration<other.duration ? -1 : 1);
        if(this.date!=other.date) return (date<other.date ? -1 : 1);
        return code.compareTo(other.code);
    }
}

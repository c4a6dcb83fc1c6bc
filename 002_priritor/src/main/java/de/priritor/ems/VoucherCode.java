/*
 * Holds one voucher parsed from a semicolon-separated descriptor of code, type letter with
 * duration, status and date. toString writes the fields back in the same layout, so
 * valueOf(v.toString()) rebuilds the parsed fields. A lazily created map of named controls hangs
 * off each instance.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.HashMap;

public class VoucherCode {

    public final static int UNKNOWN = 0;
    public final static int VALID = 1;
    public final static int USED = 2;
    public final static int INVALID = 3;
    public final static int INVALIDATED = 4;
    public final static int EXPIRED = 5;

    public final static char MOBILE = 'M';
    public final static char MOBILEPLUS = 'P';
    public final static char BASIC = 'B';
    public final static char ENHANCED = 'E';
    public final static char TOTAL = 'T';


    String code;
    char type; // see constants M, P, B, E, T
    int duration;
    int status;
    int date; // seconds since epoch
    HashMap<String,Object> controls;


    public VoucherCode() {
    }

    public VoucherCode(String descriptor) {
	setAll(descriptor);
    }

    public final void setAll(final String descriptor) {
	String s[] = Misc.StringSplit(descriptor, ';');
	this.code = s[0];
	if (s.length >= 2) {
	    this.type = s[1].charAt(0);
	    this.duration = Misc.extractInt(s[1].substring(1));
	    if (s.length >= 3) {
		this.status = Misc.extractInt(s[2]);
		if (s.length >= 4) {
		    this.date = Misc.extractInt(s[3]);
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
	// Multiplying in long keeps the conversion from seconds to milliseconds from overflowing int;
	// a date of 60 gives 60000.
	return 1000L * (long)date;
    }

    public int getStatus() {
	return status;
    }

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
	return (sb.toString());
    }

    @Deprecated
    public void addControl(String name, Object control) {
	// Lazy creation is synchronized on this object; access to the map after creation on the map.
	synchronized (this) {
	    if (controls == null)
		controls = new HashMap<String,Object>();
	}
	synchronized(controls) {
	    controls.put(name, control);
	}
    }

    @Deprecated
    public void removeControl(String name) {
	// The null check outside the lock lets removal skip the map entirely when no control was ever
	// added.
	if (controls != null)
	    synchronized(controls) {
		controls.remove(name);
	    }
    }

    @Deprecated
    public Object getControl(String name) {
	if (controls == null)
	    return null;
	Object o;
	synchronized (controls) {
	    o = controls.get(name);
	}
	return o;
    }

    public static VoucherCode valueOf(final String s) {
	return (new VoucherCode(s));
    }

}

/*
 * Writes timestamped diagnostic output, hex dumps of byte arrays, text blocks, frames, log
 * messages and stack traces, to a file, optionally gzipped, or to standard output when the name is
 * "-". Every writing method reads the shared writer once and does nothing once it is null, which
 * happens after close or a failed open. Headers carry a timestamp that is absolute on first use
 * and relative to it afterwards. A static slot holds one shared instance.
 */
package de.priritor.ems;

import de.priritor.LogFacility;
import de.priritor.utils.OsArchHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class Dump implements LogFacility {
    static final boolean INCLUDE_TIMESTAMP = true; // add timestamp to each line
    static final boolean TIMESTAMPS_RELATIVE = true;	// and offset timestamps by the first timestamp written

    /**
     * Null means not open or already closed; methods copy it into a local so the null check and
     * the writes use the same writer.
     */
    volatile PrintWriter pw;
    /**
     * Zero until the first timestamp, then the millisecond time of that first call.
     */
    volatile long first;
    public String filename;
    public volatile boolean short_dump;

    public Dump(String filename) {
    	this.filename = filename;
    	if ("-".equals(filename)) {
    		pw = new PrintWriter(System.out);
    		return;
    	}
        File f = new File(filename);
        try {
			// If opening fails, pw stays null and isWorking returns false.
			pw = new PrintWriter(new java.io.FileWriter(f));
		} catch (IOException e) {
		}
	}
    
    public Dump(String filename, boolean gzipped) {
        this.filename = filename;
        if ("-".equals(filename)) {
        	OutputStream os = System.out;
        	if (gzipped) {
        		try {
					os = new GZIPOutputStream(os);
				} catch (IOException e) {}
        	}
            pw = new PrintWriter(os);
            return;
        }
        File f = new File(filename);
        try {
        	OutputStream os = (new FileOutputStream(f));
        	if (gzipped) {
        		// A GZIPOutputStream writes its trailer only when closed, so close must be called
        		// for the compressed output to be complete.
        		os = new GZIPOutputStream(os);
        	}
            pw = new PrintWriter(os);
        } catch (IOException e) {
        }
    }
    
    private String linesep = null;
    
    /**
     * return line separator (the system's one; "\r\n" on Android or if the system property is missing).
     */
    public String getLineSeparator() {
    	// Computed on first call and cached afterwards.
    	if (linesep == null) {
            if (OsArchHelper.android) linesep = "\r\n";
            else {
            	linesep = System.getProperty("line.separator");
            	if (linesep == null) linesep = "\r\n";
            }
    	}
    	return linesep;
    }

    public boolean isWorking() {
        return pw != null;
    }

    public String getFilename() {
        return filename;
    }
    
    public PrintWriter getPrintWriter() {
    	// Flushed before it is returned so anything the caller writes lands after what is already
    	// buffered.
    	PrintWriter pw = this.pw;
    	if (pw != null) pw.flush();
    	return pw;
    }
    
    public void flush() {
    	PrintWriter pw = this.pw;
    	if (pw != null) pw.flush();
    }

    public void close() {
        if (pw == null)
            return;
        PrintWriter pw = this.pw;
        pw.flush();
        pw.close();
        // Later dump and log calls see null and become no-ops.
        this.pw = null;
    }

    public void dump(String ident, byte data[]) {
        dump(ident, data, (data != null ? data.length : 0));
    }

    public void dump(String ident, byte data[], int length) {
        dump(ident, data, 0, length);
    }

    public void dump(String ident, List<String> strings) {
    	StringBuilder sb = new StringBuilder();
    	// Each entry is followed by "\n" and the whole goes out as one text block; an empty list
    	// yields only the header line.
    	for (int i=0; i<strings.size(); i++) {
    		sb.append(strings.get(i));
    		sb.append("\n");
    	}
        dump(ident, sb.toString());
    }
    
    public synchronized void dump(String ident, byte data[], int offset,
            int length) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        StringBuilder sb = new StringBuilder(80);
        if (ident != null) {
            sb.append("-- ");
            sb.append(timestamp());
            sb.append(' ');
            sb.append(ident);
            pw.println(sb.toString());
            sb.setLength(0); // clear for dumpline
        }
        if (data == null) {
            pw.println("no data");
            return;
        }
        // Example: offset 10, length 30 gives two rows, one reading array indexes 10 to 33
        // labelled 0000, then one reading 34 to 39 labelled 0018.
        for (int i = 0; i < length; i += 24) {
            // The end passed is absolute in the array, like start, so a row never reads past
            // offset + length.
            dumpline(sb, data, i, offset + i, 
            		offset + ((i + 24 < length) ? (i + 24) : length));
        }
        pw.flush();
    }

    /**
     * Row layout is a four-digit hex position from the low 16 bits of where, three groups of eight
     * hex bytes, with missing bytes padded by spaces, then the printable characters.
     */
    void dumpline(StringBuilder sb, byte data[], int where, int start, int end) {
        hex((where >> 8) & 255, sb);
        hex(where & 255, sb);
        int i;
        for (i = 0; i < 24; i++) {
            if (0 == (i % 8))
                sb.append(' ');
            if (i + start < end) {
                byte b = data[i + start];
                hex(b, sb);
            } else {
                sb.append(' ');
                sb.append(' ');
            }
        }
        sb.append(' ');
        for (i = 0; i < 24; i++) {
        	if (i + start < end) {
                char b = (char) data[i + start];
                // A negative byte casts to a char above '~', so it is shown as a space like
                // control characters.
                if (b < ' ' || b > '~')
                		sb.append(' ');
                else	sb.append(b);
        	}
        }
        pw.println(sb.toString());
        sb.setLength(0);
    }

    final static char hexchar[] = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    void hex(int b, StringBuilder sb) {
        // Masking with 15 drops sign extension, so byte -1 prints as "ff".
        sb.append(hexchar[(b >> 4) & 15]);
        sb.append(hexchar[b & 15]);
    }

    public synchronized void dump(String ident, String text) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        StringBuilder sb = new StringBuilder(64);
        sb.append("-- ");
        sb.append(timestamp());
        sb.append(' ');
        sb.append(ident);
        pw.println(sb.toString());
        // Null or empty text gives only the header line, without the closing "--".
        if (text != null && text.length() > 0) {
        	pw.println(text);
        	pw.println("--");
        }
        pw.flush();
    }

	public void dumpSingleLine(String ident) {
		dumpSingleLine(ident, "");
	}
	
    public void dumpSingleLine(String ident, String text) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        // ident must be non-null, as its length is read to size the buffer.
        if (text == null) text = "(null)";
        StringBuilder sb = new StringBuilder(text.length() + ident.length() + 4);
        sb.append("-- ");
        sb.append(timestamp());
        sb.append(' ');
        sb.append(ident);
        sb.append(' ');
        sb.append(text);
        pw.println(sb.toString());
        pw.flush();
    }

	public void dumpLine(String ident, String text) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        // Both ident and text must be non-null here, since their lengths are read.
        StringBuilder sb = new StringBuilder(text.length() + ident.length() + 2);
        sb.append(timestamp());
        sb.append(' ');
        sb.append(ident);
        sb.append(':');
        sb.append(' ');
        sb.append(text);
        pw.println(sb.toString());
        pw.flush();
	}
    
    public synchronized void dump(String ident, Frame f) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        StringBuilder sb = new StringBuilder(256);
        sb.append("-- ");
        sb.append(timestamp());
        sb.append(' ');
        sb.append("Frame ");
        sb.append(ident);
        sb.append(' ');
        sb.append(f.dump());
        pw.println(sb.toString());
        // With short_dump set only the summary line is written; otherwise the frame bytes follow
        // with no extra header, and the nested synchronized call re-enters the same lock.
        if (!short_dump)
        	dump(null, f.getDataBuffer(), f.getDataLength());
    }
    
	@Override
	public int getMinLevel() {
		return 0;
	}

	@Override
	public synchronized void log(int level, String message) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        StringBuilder sb = new StringBuilder(256);
        sb.append(timestamp());
        sb.append(' ');
	    sb.append("LOG ");
	    sb.append(level);
	    sb.append(':');
	    sb.append(' ');
	    sb.append(message);
        pw.println(sb.toString());
        pw.flush();
	}

    String timestamp() {
        StringBuilder sb = new StringBuilder(32);
        long t = System.currentTimeMillis();
        // Example: the first call at time T gives "T/1000.mmm"; a call 1234 ms later gives
        // "+1.234", and 5 ms later "+0.005", as the two checks pad milliseconds to three digits.
        if (first == 0)
            first = t;
        else {
            sb.append('+');
            t -= first;
        }
        sb.append(t / 1000);
        sb.append('.');
        t = t % 1000;
        if (t < 100)
            sb.append('0');
        if (t < 10)
            sb.append('0');
        sb.append(t);
        return sb.toString();
    }

    public void dumpException(Throwable e) {
    	PrintWriter pw = this.pw;
        if (pw == null)
            return;
        // The stack trace is not flushed here; it goes out with the next flush or dump.
        e.printStackTrace(pw);
    }

    /**
     * Null until setGlobalDump is called; getter and setter share this one static reference.
     */
    private static Dump globalDump = null;
	public static Dump getGlobalDump() {
		return globalDump;
	}
	
	public static void setGlobalDump(Dump dump) {
		globalDump = dump;
	}


}

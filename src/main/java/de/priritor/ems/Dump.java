/*
 * Writes a human-readable trace to a file or, for the name "-", to standard output, optionally
 * gzip-compressed. It offers hex dumps of byte ranges and frames, text blocks, single lines, log
 * messages and stack traces. Entries can carry a timestamp, which after the first one is relative
 * to that first one. The writer field becomes null when opening fails or after close, and every
 * writer reads it once into a local, so later writes silently do nothing. A static holder shares
 * one instance process-wide.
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

public class Dump implements LogFacility{
	
	static final boolean INCLUDE_TIMESTAMP = true;
	static final boolean TIMESTAMPS_RELATIVE = true;
	
	/**
	 * Volatile so a close on one thread is seen by writers on others.
	 */
	volatile PrintWriter pw;
	/**
	 * Zero means no timestamp has been produced yet.
	 */
	volatile long first;
	public String filename;
	
	/**
	 * When set, frame dumps print only the frame header and skip the hex of its data.
	 */
	public volatile boolean short_dump;

	public Dump(String filename) {
		this.filename = filename;
		if ("-".equals(filename)) {
			pw = new PrintWriter(System.out);
			return;
		}
		File f = new File(filename);
		try {
			pw = new PrintWriter(new FileWriter(f));
		} catch (IOException e) {
			// On failure pw stays null, which isWorking reports as false.
			return;
		}
	}
	
	/**
	 * Writes the dump gzip-compressed if gzipped is set.
	 * @param filename
	 * @param gzipped
	 */
	public Dump(String filename, boolean gzipped) {
		this.filename = filename;
		if ("-".equals(filename)) {
			OutputStream os = System.out;
			if (gzipped) {
				try {
					// If writing the gzip header fails, output falls back to plain standard
					// output.
					os = new GZIPOutputStream(os);
				} catch (IOException e) {
				}
			}
			pw = new PrintWriter(os);
			return;
		}
		File f = new File(filename);
		try {
			OutputStream os = new FileOutputStream(f);
			if (gzipped) {
				os = new GZIPOutputStream(os);
			}
			pw = new PrintWriter(os);
		} catch (IOException e) {
			return;
		}
	}
	
	private String linesep = null;
	/**
	 * The result is cached after the first call. Android always gets CRLF; elsewhere the system
	 * property is used, with CRLF if it is unset.
	 */
	public String getLineSeparator() {
		if (linesep == null) {
        	if(OsArchHelper.android) {
        		linesep = "\r\n";
        	}else
        		linesep = System.getProperty("line.separator");
            	if(linesep == null)
        			linesep = "\r\n";
		}
		return linesep;
	}
	
	public boolean isWorking() {
		return pw != null;
	}
	
	public String getFilename() {
		return filename;
	}

	public void flush() {
		PrintWriter _pw = pw;
		if (_pw != null) {
			_pw.flush();
		}
	}

	public void close() {
		PrintWriter _pw = pw;
		if (_pw != null) {
			// The field is cleared before flushing and closing so concurrent writers stop using
			// the writer.
			pw = null;
			_pw.flush();
			_pw.close();
		}
	}

	public void dump(String ident, byte[] data) {
		// Null data passes length 0, and the four-argument dump then prints "no data".
		dump(ident, data, data != null ? data.length : 0);
	}

	public void dump(String ident, byte[] data, int length) {
		dump(ident, data, 0, length);
	}

	public void dump(String ident, List<String> strings) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			sb.append(strings.get(i));
			sb.append("\n");
		}
		// An empty list yields empty text, so only the header line is written.
		dump(ident, sb.toString());
	}

	public synchronized void dump(String ident, byte[] data, int offset, int length) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		StringBuilder sb = new StringBuilder(80);
		// A null ident omits the header line, letting the frame dump append data directly under
		// its own header.
		if (ident != null) {
			sb.append("-- ");
			if (INCLUDE_TIMESTAMP) {
				sb.append(timestamp());
				sb.append(' ');
			}
			sb.append(ident);
			_pw.println(sb.toString());
			sb.setLength(0);
		}
		if (data == null) {
			_pw.println("no data");
			return;
		}
		// Rows cover 24 bytes each; length 50 gives rows starting at 0, 24 and 48, the last
		// holding 2 bytes.
		for (int i = 0; i < length; i += 24) {
			dumpline(sb, data, i, offset + i, offset + (i + 24 < length ? i + 24 : length));
		}
		_pw.flush();
	}

	/**
	 * Row layout: a four-digit hex offset relative to the dump start, then 24 hex byte pairs in
	 * three groups of eight, then printable ASCII.
	 */
	void dumpline(StringBuilder sb, byte[] data, int where, int start, int end) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		// Only the low 16 bits of the offset are printed, so offsets past 65535 wrap.
		hex((where >> 8) & 0xff, sb);
		hex(where & 0xff, sb);

		int i;
		for (i = 0; i < 24; i++) {
			if (i % 8 == 0) {
				sb.append(' ');
			}
			if (i + start < end) {
				byte b = data[i + start];					
				hex(b, sb);
			} else {
				// Missing bytes are padded with two spaces so the ASCII column stays aligned on a
				// short last row.
				sb.append(' ');
				sb.append(' ');
			}
		}
		sb.append(' ');
		for (i = 0; i < 24; i++) {		
			if (i + start < end) {
				char b = (char) data[i + start];					
				// Only characters from space to tilde are shown; other bytes appear as spaces.
				if (b >= ' ' && b <= '~') {
					sb.append(b);
				} else {
					sb.append(' ');
				}
			}
		}
		_pw.println(sb.toString());
		sb.setLength(0);
	}

	static final char[] hexchar = {
			'0', '1', '2', '3', 
			'4', '5', '6', '7', 
			'8', '9', 'a', 'b', 
			'c', 'd', 'e', 'f', 
	};
	/**
	 * Masking each nibble makes negative bytes print correctly, e.g. byte -1 prints "ff".
	 */
	void hex(int b, StringBuilder sb) {
		sb.append(hexchar[(b >> 4) & 0xf]);
		sb.append(hexchar[b & 0xf]);
	}


	public synchronized void dump(String ident, String text) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		StringBuilder sb = new StringBuilder(64);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		_pw.println(sb.toString());
		// The body and its closing "--" line appear only for non-empty text.
		if (text != null && text.length() > 0) {
			_pw.println(text);
			_pw.println("--");
		}
		_pw.flush();
	}


	public void dumpSingleLine(String ident) {
		dumpSingleLine(ident, "");
	}

	public void dumpSingleLine(String ident, String text) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		// Null text is printed as "(null)"; ident must not be null, because its length is read.
		if (text == null) text = "(null)";
		StringBuilder sb = new StringBuilder(text.length() + ident.length() + 4);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		sb.append(' ');
		sb.append(text);
		_pw.println(sb.toString());
		_pw.flush();
	}

	public void dumpLine(String ident, String text) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		// Unlike dumpSingleLine, neither ident nor text may be null, and the line has no leading
		// "--".
		StringBuilder sb = new StringBuilder(text.length() + ident.length() + 2);
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		sb.append(':');
		sb.append(' ');
		sb.append(text);
		_pw.println(sb.toString());
		_pw.flush();		
	}

	public synchronized void dump(String ident, Frame f) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		StringBuilder sb = new StringBuilder(256);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append("Frame ");
		sb.append(ident);
		sb.append(' ');
		sb.append(f.dump());
		_pw.println(sb.toString());
		if (!short_dump)
			dump(null, f.getDataBuffer(), f.getDataLength());
	}

	@Override
	public int getMinLevel() { 
		return 0;
	}

	@Override
	public synchronized void log(int level, String message) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		StringBuilder sb = new StringBuilder(256);
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append("LOG ");
		sb.append(level);
		sb.append(':');
		sb.append(' ');
		sb.append(message);
		_pw.println(sb.toString());
		_pw.flush();
	}

	String timestamp() {
		StringBuilder sb = new StringBuilder(32);
		long t = System.currentTimeMillis();
		if (TIMESTAMPS_RELATIVE) {
			// The first call stores the start time and prints absolute seconds without '+'; later
			// calls print elapsed time, e.g. 1234 ms as "+1.234".
			if (first == 0) {
				first = t;
			} else {
				sb.append('+');
				t = t - first;
			}
		}
		sb.append(t / 1000);
		sb.append('.');
		t = t % 1000;
		// Pads milliseconds to three digits, so 5 ms prints as ".005".
		if (t < 100) sb.append('0');
		if (t < 10) sb.append('0');
		sb.append(t);		
		return sb.toString();
	}

	public void dumpException(Throwable e) {
		PrintWriter _pw = pw;
		if (_pw == null) return;
		e.printStackTrace(_pw);
	}
	/**
	 * Null until setGlobalDump is called; callers must check for null.
	 */
	private static Dump globalDump = null;
	public static Dump getGlobalDump() {
		return globalDump;
	}
	public static void setGlobalDump(Dump dump) {
		globalDump = dump;
	}
	
}

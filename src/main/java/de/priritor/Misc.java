/*
 * Provides stateless static helpers for text trimming and splitting, lenient number parsing from
 * strings and byte arrays, IPv4 and IPv6 address conversion, big-endian packing of integers, hex
 * encoding and dumps, byte searching, and opening a server socket on a random port. Many helpers
 * are built from the others: the address parsers use StringSplit and extractInt, and all hex
 * output goes through appendHexByte while hex input goes through unhex. The shared state is one
 * Random, three lazily created FieldFormatter instances reused across calls, and a hex-decoding
 * cache guarded by its own lock.
 */
package de.priritor;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Misc {

	/**
	 * Single generator shared by every random helper, including the port choice in
	 * getServerSocket.
	 */
	private static final Random randomGenerator = new Random();

	public static int randomInt() {
	    return randomGenerator.nextInt();
	}

	public static float randomFloat() {
		return randomGenerator.nextFloat();
	}

	public static int randomInt(final int n) {
		// Random.nextInt(n) returns a value in [0, n) and throws IllegalArgumentException when n
		// is not positive.
		return randomGenerator.nextInt(n);
	}

	public static void nextRandomBytes(final byte[] b) {
		randomGenerator.nextBytes(b);
	}


    /**
     * The length is minchars plus a value in [0, maxchars - minchars), so maxchars itself is not
     * reached unless it equals minchars. For example, min 3 and max 6 gives 3, 4 or 5 letters.
     * When maxchars <= minchars the length is exactly minchars. Only the first letter is
     * uppercased, because capitalize is cleared after one use.
     */
    public static String randomWord(int minchars, final int maxchars, boolean capitalize) {
        final StringBuilder sb = new StringBuilder(maxchars);
        int chars = minchars;
        if (maxchars > minchars) {
        	// Masking with 0x7fffffff clears the sign bit, so the remainder is never negative.
        	chars += (randomGenerator.nextInt() & 0x7fffffff) % (maxchars - minchars);
		}
        while (chars > 0) {
        	// The remainder is taken modulo 26, so c is always one of the lowercase letters a to
        	// z.
        	char c = (char) ('a' + (randomGenerator.nextInt() & 0x7fffffff) % ('z' - 'a' + 1));
        	if (capitalize) {
        		c = Character.toUpperCase(c);
        		capitalize = false;
        	}
        	sb.append(c);
        	chars--;
        }
        return sb.toString();
    }

    /**
     * Uses Character.isWhitespace, so tabs and line breaks count as well as spaces. The same
     * instance is returned when nothing is stripped, and an all-whitespace string becomes empty.
     */
    public static String removeLeadingWhitespace(String s) {
        int i;
        final int l = s.length();

        // find start
        for (i = 0; (i < l) && Character.isWhitespace(s.charAt(i)) ; i++) ;

        if (i > 0) {
            s = s.substring(i);
        }
        return s;
    }

    public static String removeTrailingWhitespace(String s) {
        int i;
        final int l = s.length();

        // find end
        for (i = l - 1; (i >= 0) && Character.isWhitespace(s.charAt(i)) ; i--) ;

        // For an all-whitespace string, i ends at -1 and substring(0, 0) yields an empty string.
        if (i < (l - 1)) s = s.substring(0, i + 1);

        return s;
    }

    public static String removeFramingWhitespace(String s) {
		s = removeLeadingWhitespace(s);
		s = removeTrailingWhitespace(s);
		return s;
    }

	/**
	 * Works in two passes: first it counts words, then it cuts them out. A limit of 0 means no
	 * limit. Otherwise the last element takes the rest of the string with its inner whitespace
	 * kept and trailing whitespace removed. For example, "a  b c" with limit 2 gives ["a", "b c"].
	 * An empty string gives one empty element.
	 */
	public static String[] StringSplitWhitespace(String s, final int limit) {
		int count = 1;
		final int len = s.length();
		int pos;

		// determine count
		for (pos = 0; pos < len; pos++) {
			if (Character.isWhitespace(s.charAt(pos))) {
				pos++;
				while (pos < len && Character.isWhitespace(s.charAt(pos))) {
					pos++;
				}
				// A whitespace run counts as a separator only if a non-whitespace character
				// follows it, so trailing whitespace adds no element.
				if (pos < len) {
					count++;
				}
			}
		}

		if (limit != 0 && count > limit) {
			count = limit;
		}

		final String[] result = new String[count];

		pos = 0;
		for (int i = 0; i < count; i++) {
			final int lastpos = pos;
			if (i == count - 1) {
				// last: strip trailing whitespace
				int epos;
				// The scan stops at lastpos, so a remainder made only of whitespace becomes an
				// empty string instead of a negative range.
				for (epos = len - 1; epos > lastpos && Character.isWhitespace(s.charAt(epos)); epos--)
					;
				result[i] = s.substring(lastpos, epos + 1);
			} else {
				// find next word end
				while (pos < len && !Character.isWhitespace(s.charAt(pos)))
					pos++;
				result[i] = s.substring(lastpos, pos);
				// skip whitespace
				while (pos < len && Character.isWhitespace(s.charAt(pos)))
					pos++;
			}
		}

		return result;
	}

	public static String[] StringSplitWhitespace(final String s) {
		return StringSplitWhitespace(s, 0);
	}

	/**
	 * The element count is the number of separator characters plus one, capped by limit when limit
	 * is non-zero. Empty fields are kept at every position, including the last, so "a,b," gives
	 * ["a", "b", ""]. A limit of 2 on "a,b,,c" gives ["a", "b,,c"]. A null input returns null and
	 * an empty string returns [""].
	 */
	public static String[] StringSplit(final String s, final char c, final int limit) {
		int count = 1;
		if (s == null) {
			return null;
		}
		final int len = s.length();
		int pos;

		// determine count
		for (pos = 0; pos < len; pos++) {
			if (s.charAt(pos) == c) {
				count++;
			}
		}
		if (limit != 0 && count > limit) {
			count = limit;
		}

		// Starting at -1 makes the first field begin at index 0, since each field starts just
		// after the previous separator.
		pos = -1;
		final String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			final int lastpos = pos + 1;
			if (i == count - 1) {
				result[i] = s.substring(lastpos);
			} else {
				// Since count never exceeds separators plus one, a separator always exists for
				// every element except the last.
				pos = s.indexOf(c,lastpos);
				result[i] = s.substring(lastpos,pos);
			}
		}

		return result;
	}

	public static String[] StringSplit(final String s, final char c) {
		return StringSplit(s, c, 0);
	}

	/**
	 * Splits a string at a given pattern.
	 * This is a Wrapper for Pattern.compile().split().
	 */
	public static String[] StringSplit(final String s, final String regex, final int limit) {
		// The pattern is compiled on every call. Pattern.split with limit 0 drops trailing empty
		// strings, unlike the char overload.
		final Pattern pattern = Pattern.compile(regex);
	    return pattern.split(s, limit);
	}

	public static String[] StringSplit(final String s, final String regex) {
		return StringSplit(s, regex, 0);
	}

	/**
	 * Replaces each run of '\n' with one space, or with nothing when the character before the run
	 * is whitespace or the run starts the string. For example, "a\n\nb" gives "a b" and "a \nb"
	 * gives "a b". '\r' is not removed, so "a\r\nb" gives "a\rb".
	 */
	public static String StringRemoveLinefeeds(final String str) {
		if (str == null) {
			return null;
		}
		final int len = str.length();
		final StringBuilder sb = new StringBuilder(len);
		int lf;
		int pos = 0;
		while ((lf = str.indexOf('\n',pos)) >= 0) {
			sb.append(str.substring(pos,lf));
			if (lf > 0 && !Character.isWhitespace(str.charAt(lf - 1))) {
				sb.append(' ');
			}
			while (lf < len && str.charAt(lf) == '\n') {
				lf++;
			}
			pos = lf;
		}
		sb.append(str.substring(pos));
		return sb.toString();
	}

	/**
	 * Drops every span from a '<' through the next '>', so "a<b>c" gives "ac". A '<' with no
	 * closing '>' drops the rest of the string. A stray '>' outside a tag is kept.
	 */
	public static String StringRemoveHTMLTags(final String str) {
		if (str == null) {
			return null;
		}
		final int len = str.length();
		int pos = 0;
		final StringBuilder sb = new StringBuilder(len);
		while (pos < len) {
			final int tag = str.indexOf('<',pos);
			if (tag < 0) {
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str.substring(pos,tag));
			pos = str.indexOf('>',tag);
			if (pos < 0) {
				break;
			}
			pos++;
		}
		return sb.toString();
	}

	public static int extractInt(final String s) {
		return extractInt(s,0);
	}

	public static int extractInt(final String s, final int offs) {
		return extractInt(s,offs,s.length());
	}

	/**
	 * Reads an optional '-' and then decimal digits, stopping at the first non-digit or at eoffs,
	 * which is an end index. For example, "-42px" gives -42. Input with no leading digits, such as
	 * "x5" or "+5", gives 0, as do null and an offset past the end. Accumulation is plain int
	 * arithmetic, so values beyond the int range wrap.
	 */
	public static int extractInt(final String s, int offs, final int eoffs) {
		int result = 0;
		boolean neg = false;
		if (s == null || s.length() <= offs) {
			return 0;
		}
		char c = s.charAt(offs);
		if (c == '-') {
			neg = true;
			offs++;
			c = s.charAt(offs);
		}
		// The check offs < eoffs comes first, so an end index inside the string stops parsing
		// there even if more digits follow.
		while (offs < eoffs && (c >= '0' && c <= '9')) {
			result = result * 10 + (c - '0');
			offs++;
			if (offs < eoffs) {
				c = s.charAt(offs);
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Reads ASCII decimal digits from b starting at offs and stops before epos or at the first
	 * non-digit byte. Results accumulate in an int and wrap on overflow.
	 */
	public static int extractInt(final byte[] b, int offs, final int epos) {
		int result = 0;
		boolean neg = false;
		char c = (char)b[offs];
		if (c == '-') {
			neg = true;
			offs++;
		}
		while (offs < epos && (c >= '0' && c <= '9')) {
			result = result * 10 + (c - '0');
			offs++;
			if (offs < epos) {
				c = (char)b[offs];
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Shifts in one hex digit per character until the first non-hex character, for which unhex
	 * returns -1. For example, "1aZ" gives 0x1a = 26 and an empty string gives 0. Beyond eight
	 * digits, the earliest digits are shifted out of the int.
	 */
	public static int extractIntFromHex(final String hex) {
		int i = 0;
		final int l = hex.length();
		for (int p = 0; p < l; p++) {
			final byte b = unhex(hex.charAt(p));
			if (b < 0) {
				break;
			}
			i <<= 4;
			i |= b;
		}
		return i;
	}

	public static long extractLong(final String s) {
		return extractLong(s,0);
	}

	public static long extractLong(final String s, final int offs) {
		return extractLong(s,offs,s.length());
	}

	/**
	 * Despite its name, len is used as an end index compared against offs, not as a count of
	 * characters.
	 */
	public static long extractLong(final String s, int offs, final int len) {
		long result = 0;
		boolean neg = false;
		char c = s.charAt(offs);
		if (c == '-') {
			neg = true;
			offs++;
		}
		while (offs < len && (c >= '0' && c <= '9')) {
			result = result * 10 + (c - '0');
			offs++;
			if (offs < len) {
				c = s.charAt(offs);
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	public static long extractLong(final byte[] b, int offs, final int len) {
		long result = 0;
		boolean neg = false;
		char c = (char)b[offs];
		if (c == '-') {
			neg = true;
			offs++;
		}
		while (offs < len && (c >= '0' && c <= '9')) {
			result = result * 10 + (c - '0');
			offs++;
			if (offs < len) {
				c = (char)b[offs];
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	public static float extractFloat(final String s) {
		return extractFloat(s,0);
	}

	public static float extractFloat(final String s, final int offset) {
		return extractFloat(s,offset,s.length());
	}

	/**
	 * Parses as a double and narrows the result, so precision beyond float range is lost.
	 */
	public static float extractFloat(final String s, final int offset, final int len) {
		return (float)extractDouble(s,offset,len);
	}

	public static double extractDouble(final String s) {
		return extractDouble(s,0);
	}

	public static double extractDouble(String s, int offset) {
		return extractDouble(s, offset, s.length());
	}

	/**
	 * Extracts a double from a given string starting at a given position.
	 * Parsing stops at the first character that does not
	 * conform to the input pattern.
	 */
	public static double extractDouble(String s, int offset, int len) {
		while (offset < len) {
			final char c = s.charAt(offset);
			if (c == ' ' || c == '\t') {
				offset++;
			} else {
				break;
			}
		}
		if (offset >= len) {
			return 0;
		}
		int pos = offset;
		char c = s.charAt(pos);
		if (c == '-' || c == '+') {
			pos++;
		}
		boolean dot = false;
		boolean exp = false;
		boolean exps = false;
		while (pos < len) {
			c = s.charAt(pos);
			if (c >= '0' && c <= '9') {
				pos++;
			} else if (c == '.' && dot == false) {
				pos++;
				dot = true;
			} else if ((c == 'e' || c == 'E') && !exp) {
				pos++;
				exp = true;
			} else if (c == '-' || (c == '+' && exp && !exps)) {
				pos++;
				exps = true;
			} else {
				break;
			}
		}
		// The substring is skipped when the scanned span already starts at 0 and reaches len.
		if (offset != 0 || pos < len) {
			s = s.substring(offset,pos);
		}
		return Double.parseDouble(s);
	}

	public static boolean extractBoolean(final String s) {
		return extractBoolean(s,0);
	}

	public static boolean extractBoolean(final String s, final int offset) {
		return extractBoolean(s,offset,s.length());
	}

	/**
	 * Returns true when the range [offset, length) contains "true" anywhere, case-sensitively. So
	 * "untrue" gives true and "TRUE" gives false. An empty or inverted range gives false.
	 */
	public static boolean extractBoolean(String s, int offset, final int length) {
		if (length <= offset) {
			return false;
		}
		if (length < s.length() || offset != 0) {
			s = s.substring(offset, length);
		}
		if (s.indexOf("true") >= 0) {
			return true;
		}
		return false;
	}

	public static String join(final String sep, final String[] string) {
		return join(sep, string, 0);
	}

	/**
	 * A null array gives "(null)" and a start at or past the end gives "". The capacity is
	 * precomputed from element and separator lengths. For example, join(",", {"a","b","c"}, 1)
	 * gives "b,c".
	 */
	public static String join(final String sep, final String[] string, final int start) {
		if (string == null) {
			return "(null)";
		}
		if (string.length <= start) {
			return "";
		}
		int i;
		int l = 0;
		for (i = start; i < string.length; i++) {
			l += (string[i]).length();
		}
		// Separators go between the elements from start onward, so there is one fewer than that
		// element count.
		l += sep.length() * (string.length - 1 - start);
		// A negative total means the int sum overflowed, so a small default capacity is used and
		// the builder grows as needed.
		if (l < 0) {
			l = 16;
		}
		final StringBuilder sb = new StringBuilder(l);
		for (i = start; i < string.length; i++) {
			if (i > start) {
				sb.append(sep);
			}
			sb.append(string[i]);
		}
		return sb.toString();
	}

	/**
	 * Behaves like the array form with start 0: null gives "(null)", an empty list gives "", and
	 * the capacity is precomputed the same way.
	 */
	public static String join(final String sep, final List<String> v) {
		if (v == null) {
			return "(null)";
		}
		if (v.isEmpty()) {
			return "";
		}
		int i;
		int l = 0;
		for (i = 0; i < v.size(); i++) {
			final String s = v.get(i);
			l += s.length();
		}
		l += sep.length() * (v.size() - 1);
		if (l < 0) {
			l = 16;
		}
		final StringBuilder sb = new StringBuilder(l);
		for (i = 0; i < v.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			final String s = v.get(i);
			sb.append(s);
		}
		return sb.toString();
	}

	public static int count(final String hay, final char needle) {
		if (hay == null) return 0;
		int cnt = 0;
		final int l = hay.length();
		for (int i = 0; i < l; i++) {
			if (hay.charAt(i) == needle) cnt++;
		}
		return cnt;
	}

	/**
	 * Tests if this string contains non-ASCII characters (or control characters).
	 */
	public static boolean containsNonASCII(final String s) {
		final int l = s.length();
		for (int i = 0; i < l; i++) {
			final char c = s.charAt(i);
			// Only ' ' through '~' pass, so tab, newline, DEL and any char above 126 all return
			// true.
			if (c < ' ' || c > '~') return true;
		}
		return false;
	}

	public static boolean isASCIILetter(final byte c) {
		if (c >= 'a' && c <= 'z') return true;
		if (c >= 'A' && c <= 'Z') return true;
		return false;
	}

	/**
	 * Cuts the string into lineLen-sized pieces and puts the platform line separator plus indent
	 * spaces before every piece after the first. For example, "abcdef" with lineLen 4 and indent 2
	 * gives "abcd", a separator, then "  ef". With indent 0 no separator is added, so the pieces
	 * are joined back unchanged. lineLen must be positive for pos to advance.
	 */
	public static String foldLines(final String string, final int lineLen, final int indent) {
		final int l = string.length();
		StringBuilder sb = new StringBuilder(l + 32);
		int pos = 0;
		while (pos < l) {
			if (pos != 0 && indent > 0) {
				sb.append(System.getProperty("line.separator"));
				for (int i = 0; i < indent; i++) {
					sb.append(' ');
				}
			}
			sb.append(string.substring(pos, Math.min(pos + lineLen,l)));
			pos += lineLen;
		}
		return sb.toString();
	}

	public static boolean looksLikeIP(final String s) {
		if (s == null) {
			return false;
		}
		// Limit 5 keeps a fifth part separate, so "1.2.3.4.5" yields five elements and is rejected
		// by the length test.
		final String[] ip = StringSplit(s,'.',5);
		if (ip.length != 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			final String x = ip[i];
			final int l = x.length();
			if (l < 1 || l > 3) {
				return false;
			}
			// A three-digit part must start with 0, 1 or 2. Each part must also be one to three
			// ASCII digits.
			if (l == 3 && x.charAt(0) > '2') {
				return false;
			}
			for (int j = 0; j < l; j++) {
				final char c = x.charAt(j);
				if (c < '0' || c > '9') {
					return false;
				}
			}
		}
		return true;
	}

	public static int extractIP(final String s) {
		if (s == null) {
			return 0;
		}
		int i = 0;
		int pos = 0;
		int count = 4;
		final int len = s.length();
		while (count > 0 && pos < len) {
			// extractInt stops at the '.', so only the current part is read. The loop below then
			// moves pos just past that dot.
			final int part = extractInt(s,pos,len);
			if (part < 0 || part > 255) {
				return 0;
			}
			i = (i << 8) | (part & 0xff);
			if (--count > 0) {
				while (pos < len && s.charAt(pos) != '.') {
					pos++;
				}
				pos++;
			}
		}
		return i;
	}

	public static String intToIP(final int i) {
		final StringBuilder sb = new StringBuilder(16);
		for (int idx = 24; idx >= 0; idx -= 8) {
			final int m = 0xff << idx;
			// Because >> is arithmetic, the top byte would sign-extend, so the trailing & 0xff
			// keeps each part in 0..255.
			final int p = (i & m) >> idx & 0xff;
			sb.append(p);
			if (idx > 0) {
				sb.append('.');
			}
		}
		return sb.toString();
	}

	public static int IPToInt(final String ip) {
		final String[] x = StringSplit(ip,'.');
		if (x.length != 4) {
			return 0;
		}
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value <<= 8;
			final int d = extractInt(x[i]);
			if (d < 0 || d > 255) {
				return 0;
			}
			value |= (d & 0xff);
		}
		return value;
	}

	public static String VLSMToMask(final int vlsm) {
		if (vlsm < 0 || vlsm > 32) {
			return null;
		}
		final long ip = (0xffffffffl << (32 - vlsm)) & 0xffffffffl;
		return intToIP((int)ip);
	}

	/**
	 * Writes up to four dotted decimal parts into b starting at toffs, and returns true only when
	 * all four were read. Parts are cast to byte with no range check, so 300 is stored as 44. On a
	 * false return some bytes may already have been written.
	 */
	public static boolean extractQuadrupel(final String s, final byte[] b, int toffs) {
		if (s == null) {
			return false;
		}
		int pos = 0;
		int count = 4;
		final int len = s.length();
		while (count > 0 && pos < len) {
			b[toffs++] = (byte)extractInt(s,pos,len);
			if (--count > 0) {
				while (pos < len && s.charAt(pos) != '.') {
					pos++;
				}
				pos++;
			}
		}
		return count == 0;
	}

	public static byte[] IPDottedToBytes(final String dotted) {
		if (dotted == null) {
			return null;
		}
		final byte[] b = new byte[4];
		if (!extractQuadrupel(dotted,b,0)) {
			return null;
		}
		return b;
	}

	public static boolean IPDottedToBytes(final String dotted, final byte[] b, final int offset) {
		if (dotted == null) {
			return false;
		}
		if (!extractQuadrupel(dotted,b,offset)) {
			return false;
		}
		return true;
	}

	public static String IPBytesToDotted(final byte[] b) {
		return IPBytesToDotted(b, 0);
	}

	/**
	 * Returns null when fewer than four bytes follow offset. Otherwise it prints each byte
	 * unsigned.
	 */
	public static String IPBytesToDotted(final byte[] b, final int offset) {
		if (b.length - offset < 4) return null;
		final StringBuilder dotted = new StringBuilder();
		// Adding 256 and masking maps a signed byte such as -64 to its unsigned value, 192.
		dotted.append((b[offset + 0] + 256) & 0xff);
		dotted.append('.');
		dotted.append((b[offset + 1] + 256) & 0xff);
		dotted.append('.');
		dotted.append((b[offset + 2] + 256) & 0xff);
		dotted.append('.');
		dotted.append((b[offset + 3] + 256) & 0xff);
		return dotted.toString();
	}

	/**
	 * Stores the address big-endian, with the first octet from the top byte at index 0.
	 */
	public static byte[] IPIntToBytes(final int i) {
		final byte[] b = new byte[4];
		int idx;
		int j = 0;

		for (idx = 24; idx >= 0; idx -= 8) {
			final int m = 0xff << idx;
			final int p = (i & m) >> idx & 0xff;
			b[j++] = (byte)p;
		}
		return b;
	}

	public static boolean looksLikeHostName(final String host) {
		if (host == null) {
			return false;
		}
		if (host.length() > 255) {
			return false;
		}
		final String[] a = StringSplit(host,'.');
		// The first pattern needs at least two characters, so a single-character label falls
		// through to p2.
		final Pattern p = Pattern.compile("[a-zA-Z0-9][-a-zA-Z0-9]*[a-zA-Z0-9]");
		final Pattern p2 = Pattern.compile("[a-zA-Z0-9]");
		for (int i = 0; i < a.length; i++) {
			final int l = a[i].length();
			if (l < 1 || l > 63) {
				return false;
			}
			Matcher m = p.matcher(a[i]);
			if (!m.matches()) {
				m = p2.matcher(a[i]);
				if (!m.matches()) {
					return false;
				}
			}
		}
		// Do NOT allow numeric last label
		final Pattern lett = Pattern.compile("[a-zA-Z]*");
		Matcher m = lett.matcher(a[a.length - 1]);
		if (!m.matches()) {
			return false;
		}
		return true;
	}

	public static byte[] longToBytes(final long lo) {
		final byte[] l = new byte[8];
		longToBytes(lo, l, 0);
		return l;
	}

	/**
	 * Writes the long big-endian into eight bytes from offset, most significant byte first.
	 * longToBytes and bytesToLong are inverses.
	 */
	public static void longToBytes(final long lo, final byte[] b, final int offset) {
		b[offset + 0] = (byte)((lo >> 56) & 0xff);
		b[offset + 1] = (byte)((lo >> 48) & 0xff);
		b[offset + 2] = (byte)((lo >> 40) & 0xff);
		b[offset + 3] = (byte)((lo >> 32) & 0xff);
		b[offset + 4] = (byte)((lo >> 24) & 0xff);
		b[offset + 5] = (byte)((lo >> 16) & 0xff);
		b[offset + 6] = (byte)((lo >> 8) & 0xff);
		b[offset + 7] = (byte)(lo & 0xff);
	}

	public static long bytesToLong(final byte[] b) {
		return bytesToLong(b, 0);
	}

	/**
	 * Masking each byte with 0xffL before shifting stops negative bytes from sign-extending over
	 * the higher bytes.
	 */
	public static long bytesToLong(final byte[] b, final int offset) {
		return
			((b[offset + 0] & 0xffL) << 56) | ((b[offset + 1] & 0xffL) << 48) |
			((b[offset + 2] & 0xffL) << 40) | ((b[offset + 3] & 0xffL) << 32) |
			((b[offset + 4] & 0xffL) << 24) | ((b[offset + 5] & 0xffL) << 16) |
			((b[offset + 6] & 0xffL) << 8) | (b[offset + 7] & 0xffL);
	}

	public static byte[] intToBytes(final int integer) {
		final byte[] b = new byte[4];
		b[0] = (byte)((integer >> 24) & 0xff);
		b[1] = (byte)((integer >> 16) & 0xff);
		b[2] = (byte)((integer >> 8) & 0xff);
		b[3] = (byte)(integer & 0xff);
		return b;
	}

	public static void intToBytes(final int integer, final byte[] b, final int offset) {
		b[offset + 0] = (byte)((integer >> 24) & 0xff);
		b[offset + 1] = (byte)((integer >> 16) & 0xff);
		b[offset + 2] = (byte)((integer >> 8) & 0xff);
		b[offset + 3] = (byte)(integer & 0xff);
	}

	public static int bytesToInt(final byte[] b) {
		return bytesToInt(b, 0);
	}

	/**
	 * Masking with 0xff before shifting stops negative bytes from sign-extending.
	 * bytesToInt(intToBytes(x)) returns x.
	 */
	public static int bytesToInt(final byte[] b, final int offset) {
		return
			((b[offset + 0] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) |
			((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static byte[] shortToBytes(final short s) {
		final byte[] b = new byte[2];
		b[0] = (byte)((s >> 8) & 0xff);
		b[1] = (byte)(s & 0xff);
		return b;
	}

	public static void shortToBytes(final short s, final byte[] b, final int offset) {
		b[offset + 0] = (byte)((s >> 8) & 0xff);
		b[offset + 1] = (byte)(s & 0xff);
	}

	public static short bytesToShort(final byte[] b) {
		return bytesToShort(b, 0);
	}

	public static short bytesToShort(final byte[] b, final int offset) {
		// The final cast back to short restores the sign, so bytes 0xff and 0xfe give -2.
		return (short)((((short)b[offset + 0] & 0xff) << 8) | ((short)b[offset + 1] & 0xff));
	}

	public static String numberformatter(final long number, final int size, final String ifzero, final boolean leftjust) {
		return numberformatter(number, size, ifzero, leftjust, null);
	}

	public static String numberformatter_1024(final long number, final int size, final String ifzero, final boolean leftjust) {
		return numberformatter_1024(number, size, ifzero, leftjust, null);
	}

	/**
	 * Created on the first call with that call's leftjust and then reused. Later calls therefore
	 * keep the justification of the first one.
	 */
	static FieldFormatter ff3 = null;

	/**
	 * A zero number with ifzero set returns ifzero padded or cut to size. minsuffix "k", "M" or
	 * "G" maps to level 1, 2 or 3, and any other value, including null, maps to 0. The method
	 * passes 1024 as FieldFormatter's first argument, where numberformatter passes 1000, and uses
	 * its own cached instance.
	 */
	public static String numberformatter_1024(final long number, final int size, final String ifzero, final boolean leftjust, final String minsuffix) {

		if (number == 0 && ifzero != null) {
			return stringformatter(ifzero, size);
		}

		int minlevel = 0;
		if ("k".equals(minsuffix)) {
			minlevel = 1;
		} else if ("M".equals(minsuffix)) {
			minlevel = 2;
		} else if ("G".equals(minsuffix)) {
			minlevel = 3;
		}

		if (ff3 == null) {
			ff3 = new FieldFormatter(1024,(char)0,'.',leftjust);
		}

		return ff3.format(number, size, size, minlevel);
	}

	static FieldFormatter ff1 = null;

	/**
	 * Same flow as numberformatter_1024, but with 1000 as FieldFormatter's first argument and the
	 * separate cached instance ff1.
	 */
	public static String numberformatter(final long number, final int size, final String ifzero, final boolean leftjust, final String minsuffix) {

		if (number == 0 && ifzero != null) {
			return stringformatter(ifzero, size);
		}

		int minlevel = 0;
		if ("k".equals(minsuffix)) {
			minlevel = 1;
		} else if ("M".equals(minsuffix)) {
			minlevel = 2;
		} else if ("G".equals(minsuffix)) {
			minlevel = 3;
		}

		if (ff1 == null) {
			ff1 = new FieldFormatter(1000,(char)0,'.',leftjust);
		}

		return ff1.format(number, size, size, minlevel);
	}

	public static String numberformatter(final long number, final int size, final String ifzero) {
		return numberformatter(number,size,ifzero, false, null);
	}

	public static String numberformatter(final long number, final int size, final String ifzero, final String minsuffix) {
		return numberformatter(number,size,ifzero, false, minsuffix);
	}


	static FieldFormatter ff2 = null;

	/**
	 * Uses its own cached formatter, built with 1024 and left justification off, and always passes
	 * level 0.
	 */
	public static String numberformatter(final long number, final int size) {
		if (ff2 == null) {
			ff2 = new FieldFormatter(1024,(char)0,'.',false);
		}
		return ff2.format(number, size, size, 0);
	}


	/**
	 * Builds a new FieldFormatter on every call with the caller's scaler, so nothing is cached or
	 * shared between calls.
	 */
	public static String numberformatter(final long number, final int size, final String minsuffix, final int scaler) {

		final FieldFormatter ff = new FieldFormatter(scaler,(char)0,'.',false);

		int minlevel = 0;
		if ("k".equals(minsuffix)) {
			minlevel = 1;
		} else if ("M".equals(minsuffix)) {
			minlevel = 2;
		} else if ("G".equals(minsuffix)) {
			minlevel = 3;
		}

		return ff.format(number, size, size, minlevel);
	}

	/**
	 * Like the four-argument scaler form, but it also sets an inset on the new formatter before
	 * formatting.
	 */
	public static String numberformatter(final long number, final int size, final String minsuffix, final int scaler, final String inset) {

		final FieldFormatter ff = new FieldFormatter(scaler,(char)0,'.',false);
		ff.setInset(inset);

		int minlevel = 0;
		if ("k".equals(minsuffix)) {
			minlevel = 1;
		} else if ("M".equals(minsuffix)) {
			minlevel = 2;
		} else if ("G".equals(minsuffix)) {
			minlevel = 3;
		}

		return ff.format(number, size, size, minlevel);
	}

	/**
	 * Cuts the Double.toString text instead of rounding it. substring(0, dpos + decimals) keeps
	 * decimals - 1 digits after the point, so 3.14159 with decimals 3 gives "3.14".
	 */
	public static String numberformatter(final double number, final int size, final int decimals) {
		String s = Double.toString(number);
		final int dpos = s.indexOf('.');
		if (dpos >= 0 && decimals > 0 && dpos + decimals < s.length()) {
			s = s.substring(0,dpos + decimals);
		}
		if (size > 0 && s.length() > size) {
			int ta = size;
			// The size cap never cuts into the integer part. For example, "123.4" with size 2
			// keeps "123".
			if (ta < dpos) {
				ta = dpos;
			}
			s = s.substring(0,ta);
		}
		return s;
	}

	/**
	 * Returns exactly size characters: longer text is cut and shorter text is padded with spaces
	 * on the right. For example, ("ab", 4) gives "ab  ". Null is treated as "(null)".
	 */
	public static String stringformatter(final String string, final int size) {
		String out;

		if (string != null) {
			out = string;
		} else {
			out = "(null)";
		}

		if (out.length() > size) {
			out = out.substring(0,size);
		} else if (out.length() < size) {
			final StringBuilder sb = new StringBuilder(size);
			sb.append(out);
			while (sb.length() < size) {
				sb.append(' ');
			}
			out = sb.toString();
		}

		return out;
	}

	/**
	 * Rounds to prec decimals by scaling with pp = 10^prec, adding 0.5 and truncating through
	 * long. The text is then right-aligned with leading spaces and cut to len. For example,
	 * 3.14159 with len 6 and prec 2 gives 314.659, which truncates to 314, giving "  3.14".
	 */
	public static String floatformatter(double f, final int len, int prec) {
		int pp = 0;
		if (prec > 0) {
			pp = 10;
			prec--;
			while (prec > 0) {
				pp = pp * 10;
				prec--;
			}
		}
		f = (double)(long)(f * pp + 0.5) / pp;
		final StringBuilder sb = new StringBuilder(Double.valueOf(f).toString());
		while (sb.length() < len) {
			sb.insert(0, ' ');
		}
		if (sb.length() > len) {
			sb.setLength(len);
		}
		return sb.toString();
	}

	public static void hexdump(final String ident, final byte[] data) {
		hexdump(ident,data,data != null ? data.length : 0);
	}

	public static void hexdump(final String ident, final byte[] data, final int length) {
		hexdump(ident,data,0,length);
	}

	/**
	 * The method is synchronized on the class, so lines from concurrent hexdump calls do not
	 * interleave with each other on System.out. Output is split into lines of 24 bytes.
	 */
	public static synchronized void hexdump(final String ident, final byte[] data, final int offset, final int length) {
		if (ident != null) {
			System.out.println("-- " + ident);
		}
		if (data == null) {
			System.out.println("no data");
			return;
		}
		final StringBuilder sb = new StringBuilder(128);
		for (int i = 0; i < length; i += 24) {
			// The first argument is the line's position relative to the dump start, which is what
			// gets printed. start and end are absolute indices into data.
			appendHexDumpLine(sb, data, i, offset +i, (i + 24) < length ? offset + i + 24 : offset + length, null);
			System.out.print(sb.toString());
			sb.setLength(0);
		}
		System.out.flush();
	}

	/**
	 * Lowercase hex digit for each nibble value 0 to 15.
	 */
	static char[] hexchar = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static void appendHexInt(final StringBuilder sb, final int b) {
		appendHexShort(sb, (short)(b >> 16));
		appendHexShort(sb, (short)(b & 0xffff));
	}

	public static void appendHexShort(final StringBuilder sb, final short b) {
		appendHexByte(sb, (byte)(b >> 8));
		appendHexByte(sb, (byte)(b & 0xff));
	}

	public static void appendHexByte(final StringBuilder sb, final byte b) {
		// Shifting a negative byte sign-extends, so the 0x0f mask keeps only the nibble. For
		// example, (byte)0xAB = -85 gives -6 & 0x0f = 10, which is 'a', and -85 & 0x0f = 11, which
		// is 'b'.
		sb.append(hexchar[(b >> 4) & 0x0f]);
		sb.append(hexchar[b & 0x0f]);
	}

	public static void appendHexDump(final StringBuilder sb, final byte[] data, final String prefix) {
		appendHexDump(sb,data,0, data != null ? data.length : 0, prefix);
	}


	public static void appendHexDump(final StringBuilder sb, final byte[] data, final int offset, final int length, final String prefix) {
		if (data == null) {
			sb.append("(null)\n");
		} else {
			for (int i = 0; i < length; i += 24) {
				appendHexDumpLine(sb, data, i, offset + i, (i + 24) < length ? offset + i + 24 : offset + length, prefix);
			}
		}
	}

	public static void appendHexString(final StringBuilder sb, final byte[] data, final int offset, final int length) {
		if (data == null) {
			sb.append("(null)");
		} else {
			for (int i = offset; i < offset + length; i++) {
				appendHexByte(sb, data[i]);
			}
		}
	}

	/**
	 * A line is the optional prefix, the low 16 bits of where as four hex digits, then 24 byte
	 * slots in three groups of eight, each group led by a space. After a further space comes the
	 * printable ASCII view.
	 */
	static void appendHexDumpLine(final StringBuilder sb, final byte[] data, final int where, final int start, final int end, final String prefix) {
		char b;
		if (prefix != null) {
			sb.append(prefix);
		}
		appendHexShort(sb, (short)(where & 0xffff));
		int i;
		for (i = 0; i < 24; i++) {
			if (i % 8 == 0) {
				sb.append(' ');
			}
			if (i + start < end) {
				final byte x = data[i + start];
				appendHexByte(sb, x);
			} else {
				// Missing bytes on the last line are padded with two spaces each, so the ASCII
				// column lines up with the full lines above.
				sb.append(' ');
				sb.append(' ');
			}
		}
		sb.append(' ');
		for (i = 0; i < 24; i++) {
			if (i + start < end) {
				b = (char)data[i + start];
				// Casting a negative byte to char gives a value above '~', so bytes 0x80 to 0xff
				// show as '.' like control characters do.
				if ((b < ' ') || (b > '~'))
					b = '.';
				sb.append(b);
			}
		}
		sb.append('\n');
	}

	/**
	 * Returns 0 to 15 for a hex digit in either case, and -1 for anything else.
	 */
	public static byte unhex(final char ch) {
		int b = 0;
		if (ch >= '0' && ch <= '9') {
			// Masking works because the ASCII digits '0' to '9' are 0x30 to 0x39.
			b = ch & 0x0f;
		} else if (ch >= 'A' && ch <= 'F') {
			b = ((ch - 'A') + 10) & 0x0f;
		} else if (ch >= 'a' && ch <= 'f') {
			b = ((ch - 'a') + 10) & 0x0f;
		} else {
			b = -1; // error
		}
		return (byte)b;
	}

	/**
	 * The -1 that unhex returns for a non-hex character is ORed in as is, so a bad second
	 * character such as in "4z" makes the result -1.
	 */
	public static byte unhex(final char char1, final char char2) {
		return (byte)((unhex(char1) << 4) | unhex(char2));
	}

	/**
	 * Decodes character pairs. With an odd length the last character is ignored, so "abc" gives
	 * one byte 0xab.
	 */
	public static byte[] unhexString(final String hex) {
		final int len = hex.length() / 2;
		final byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = unhex(hex.charAt(i * 2), hex.charAt(i * 2 + 1));
		}
		return b;
	}

	public static String hex(final short b) {
		final StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb, (byte)(b >> 8));
		appendHexByte(sb, (byte)(b));
		return sb.toString();
	}

	public static String hex(final int b) {
		final StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb, (byte)(b >> 24));
		appendHexByte(sb, (byte)(b >> 16));
		appendHexByte(sb, (byte)(b >> 8));
		appendHexByte(sb, (byte)(b));
		return sb.toString();
	}

	public static String hex(final long b) {
		final StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb, (byte)(b >> 56));
		appendHexByte(sb, (byte)(b >> 48));
		appendHexByte(sb, (byte)(b >> 40));
		appendHexByte(sb, (byte)(b >> 32));
		appendHexByte(sb, (byte)(b >> 24));
		appendHexByte(sb, (byte)(b >> 16));
		appendHexByte(sb, (byte)(b >> 8));
		appendHexByte(sb, (byte)(b));
		return sb.toString();
	}

	public static String hex(final byte b) {
		final StringBuilder sb = new StringBuilder(2);
		appendHexByte(sb, b);
		return sb.toString();
	}

	public static String hex(final byte[] b) {
		return hex(b, b.length);
	}

	public static String hex(final byte[] b, final int length) {
		return hex(b, 0, length);
	}

	/**
	 * Each byte becomes two lowercase digits, so the result has 2 * length characters, read from
	 * offset onward.
	 */
	public static String hex(final byte[] b, final int offset, final int length) {
		final StringBuilder result = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			result.append(hex(b[i + offset]));
		}
		return result.toString();
	}

	/**
	 * Lowercases only the ASCII uppercase letters 'A' to 'Z' (65 to 90) by adding 32, and leaves
	 * every other byte as is.
	 */
	private static byte lc(byte b) {
		if (b >= 65 && b <= 90) {
			b += 32;
		}
		return b;
	}

	public static int find_bytes(final byte[] hay, final int haystart, final int hayend, final byte[] needle, final int needlestart, final int needleend) {
		return find_bytes(hay, haystart, hayend, needle, needlestart, needleend, false);
	}

	/**
	 * Naive search that returns the index in hay where needle[needlestart..needleend) first occurs
	 * between haystart and hayend, or -1. With ignorecase only the hay byte is lowercased, so the
	 * needle must already be lowercase. For example, hay "xxABC" with needle "abc" and ignorecase
	 * gives 2.
	 */
	public static int find_bytes(final byte[] hay, final int haystart, int hayend, final byte[] needle, final int needlestart, final int needleend, final boolean ignorecase) {
		int pos = -1;
		int ohp, np, hp;
		hp = haystart;
		// Shrinks the end so a match must fit inside the range. With hayend 10 and a three-byte
		// needle, the last start tried is 7.
		hayend -= ((needleend - needlestart) - 1);
		while (hp < hayend) {
			ohp = hp;
			np = needlestart;
			while ((np < needleend)
					&& ((!ignorecase && hay[hp] == needle[np])
						|| (ignorecase && ((lc(hay[hp]) == needle[np])))))
			{
				hp++;
				np++;
			}
			if (np == needleend) {
				pos = ohp;
				break;
			}
			hp = ohp + 1;
		}
		return pos;
	}

	public static int find_bytes(final byte[] hay, final int haystart, final int hayend, final byte[] needle, final int needlelength) {
		return find_bytes(hay, haystart, hayend, needle, 0, needlelength);
	}

	public static int find_bytes(final byte[] hay, final int haystart, final int hayend, final byte[] needle, final int needlelength, final boolean ignorecase) {
		return find_bytes(hay, haystart, hayend, needle, 0, needlelength, ignorecase);
	}

	public static int find_bytes(final byte[] hay, final int haystart, final int hayend, final byte[] needle) {
		return find_bytes(hay, haystart, hayend, needle, needle.length);
	}

	public static int find_bytes(final byte[] hay, final int haystart, final int hayend, final byte[] needle, final boolean ignorecase) {
		return find_bytes(hay, haystart, hayend, needle, needle.length, ignorecase);
	}

	/**
	 * Compares the first length bytes of both arrays. If either array is shorter than length, the
	 * index exception is caught and false is returned.
	 */
	public static boolean match_bytes(final byte[] match, final byte[] array, final int length) {
		int i;
		try {
			for (i = 0; i < length; i++) {
				if (match[i] != array[i]) {
					return false;
				}
			}
			return true;
		} catch (final ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	public static boolean match_bytes(final byte[] match, final byte[] array) {
		return match_bytes(match, array, match.length);
	}

	/**
	 * Compares length bytes of a from aofs with b from bofs; constanttime looks at all of them
	 * even after a difference, so the time taken tells nothing (HMAC checks).
	 */
	public static boolean arraycompare(final byte[] a, final int aofs, final byte[] b, final int bofs, final int length, final boolean constanttime) {
		int diff = 0;
		for (int i = 0; i < length; i++) {
			// XOR is non-zero for any differing pair, and OR keeps that bit set, so diff stays 0
			// only if every compared pair is equal.
			diff |= a[aofs + i] ^ b[bofs + i];
			if (diff != 0 && !constanttime) {
				return false;
			}
		}
		return diff == 0;
	}

	/**
	 * Null gives null and an odd length throws. Each character pair is decoded by unhex(char,
	 * char), so non-hex characters are not rejected here.
	 */
	public static byte[] hex2byte(final String hex) throws IllegalArgumentException {
		if (hex == null) {
			return null;
		}
		final int l = hex.length();
		if ((l & 1) != 0) {
			throw(new IllegalArgumentException("string length needs to be an even numer"));
		}
		final byte[] b = new byte[l / 2];
		int i = 0;
		int j = 0;
		char c1, c2;
		while (i < l) {
			c1 = hex.charAt(i);
			c2 = hex.charAt(i + 1);
			b[j] = unhex(c1, c2);
			i += 2;
			j++;
		}
		return b;
	}

	/**
	 * Holds decoded bytes for each hex string passed to hexMatchByte. Entries are added on first
	 * use and kept for later calls. All access happens under the map's own lock.
	 */
	private static final HashMap<String,byte[]> hex2byte_cache = new HashMap<String, byte[]>();

	/**
	 * Returns true when b begins with the bytes that hex decodes to, and false when b is shorter
	 * than those bytes. The decoded array is fetched or stored under the lock and compared outside
	 * it.
	 */
	public static boolean hexMatchByte(final byte[] b, final String hex) {
		byte[] bhex;
		synchronized(hex2byte_cache) {
			bhex = hex2byte_cache.get(hex);
			if (bhex == null) {
				bhex = hex2byte(hex);
				hex2byte_cache.put(hex, bhex);
			}
		}
		final int bhex_len = bhex.length;
		if (bhex_len > b.length) {
			return false;
		}
		for (int i = 0; i < bhex_len; i++) {
			if (bhex[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a server socket with a 'random' chosen port in the range starting from SERVERSOCKETS_START and ending at SERVERSOCKETS_END.
	 *
	 * @param ia the interfaceAddress to use. This may be null in which case
	 * the server will accept connections on any/all local addresses.
	 * @param queue see java.net.ServerSocket for details
	 * @return a new ServerSocket with a random port, or null if none could be opened
	 *
	 */

	static final int SERVERSOCKETS_START = 60000;
	/**
	 * Both bounds are inclusive, giving 5000 possible ports.
	 */
	static final int SERVERSOCKETS_END = 64999;
	static final int SERVERSOCKETS_TRIES = 100;

	/**
	 * Tries up to SERVERSOCKETS_TRIES random ports and returns the first socket that binds. Ports
	 * are drawn independently, so a port may be tried more than once.
	 */
	public static ServerSocket getServerSocket(final InetAddress ia, final int queue) {
		int tries = SERVERSOCKETS_TRIES;
		ServerSocket ss = null;
		while (tries-- > 0) {
			// randomInt(5000) gives 0 to 4999, so the port falls in 60000 to 64999.
			final int port = randomInt(SERVERSOCKETS_END - SERVERSOCKETS_START + 1) + SERVERSOCKETS_START;
			try {
				ss = new ServerSocket(port, queue, ia);
			} catch (final IOException e) {
				continue;
			}
			break;
		}
		return ss;
	}

	/**
	 * Turns each %XX into one char with the byte value 0 to 255. Multi-byte sequences are not
	 * combined, so "%C3%A9" becomes the two chars U+00C3 and U+00A9. '+' is left unchanged. For
	 * example, "a%20b" gives "a b".
	 */
	public static String removeURLPercentEscapes(final String src) {
		final int len = src.length();
		final StringBuilder sb = new StringBuilder(len);
		int i = 0;
		while (i < len) {
			char c = src.charAt(i++);
			if (c == '%') {
				// A '%' with fewer than two characters after it makes the whole result null.
				if (len - i < 2) {
					// error
					return null;
				}
				final char c1 = src.charAt(i++);
				final char c2 = src.charAt(i++);
				final byte x = unhex(c1,c2);
				// A byte above 0x7f is negative, so casting it to char gives 0xffXX. The & 0xff
				// maps it back, for example 0xA9 to U+00A9.
				sb.append((char)((char)x & 0xff));
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Checks only shape: at least one ':', and every colon-separated group having at most four hex
	 * digits. Empty groups are allowed, so "::1" and "::" pass. An embedded dotted IPv4 tail fails
	 * because '.' is below '0'.
	 */
	public static boolean smellsLikeIPv6(final String addr) {
		if (addr == null || addr.length() == 0) {
			return false;
		}
		// For the bracketed form, the text after ']' (such as ":8080") is ignored and only the
		// inside is checked.
		if (addr.charAt(0) == '[') {
			final int p = addr.indexOf(']');
			if (p < 0) {
				return false;
			}
			final String q = addr.substring(1, p);
			return smellsLikeIPv6(q);
		}
		final String[] a = StringSplit(addr,':');
		if (a.length < 2) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			final int ll = a[i].length();
			if (ll > 4) {
				return false;
			}
			final String q = a[i].toLowerCase();
			for (int j = 0; j < ll; j++) {
				final char c = q.charAt(j);
				// must be [0-9a-f]
				if (c < '0') {
					return false;
				}
				if (c > 'f') {
					return false;
				}
				if (c > '9' && c < 'a') {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Strips enclosing brackets, expands a "::" that is not at the start into zero groups, and
	 * then needs exactly eight groups. Each group becomes two bytes of the 16-byte result. For
	 * example, "fe80::1" has no colons before or after the "::", so six "0:" groups are inserted.
	 */
	public static byte[] extractIP6(final String coloned1) {
		if (coloned1 == null) {
			return null;
		}
		final int l1 = coloned1.length();
		if (l1 < 2) {
			return null;
		}
		String coloned = coloned1;
		// Brackets are removed only when the string both starts with '[' and ends with ']'.
		if (coloned1.charAt(0) == '[' && coloned1.charAt(l1 -1) == ']') {
			coloned = coloned1.substring(1, l1 - 1);
		}
		// colon-colon special case handling
		final int cc = coloned.indexOf("::");
		if (cc > 0) {
			int pos;
			int count_before = 0;
			for (pos = 0; pos < cc; pos++) {
				if (coloned.charAt(pos) == ':') count_before++;
			}
			pos = cc + 2;
			final int l = coloned.length();
			int count_after = 0;
			for (; pos < l; pos++) {
				if (coloned.charAt(pos) == ':') count_after++;
			}
			final StringBuilder sb = new StringBuilder();
			sb.append(coloned.substring(0,cc + 1));
			// Eight groups need seven colons. The kept prefix supplies count_before + 1, the
			// suffix supplies count_after, and each inserted "0:" adds one, so num = 6 -
			// count_before - count_after.
			final int num = (6 - count_before) - count_after;
			for (int i = 0; i < num; i++) {
				sb.append("0:");
			}
			final String remainder = coloned.substring(cc + 2);
			// A trailing "::", as in "1:2::", leaves an empty remainder, so a final "0" closes the
			// last group.
			if (remainder.length() > 0) {
				sb.append(coloned.substring(cc + 2));
			} else {
				sb.append("0");
			}
			coloned = sb.toString();
		}
		final String[] a = StringSplit(coloned,':');
		if (a.length != 8) {
			return null;
		}
		final byte[] x = new byte[16];
		for (int i = 0; i < a.length; i++) {
			// Group i is written big-endian into bytes 2i and 2i + 1.
			extractHexBytes(a[i],x,2,i << 1);
		}
		return x;
	}

	/**
	 * Prints all eight groups as four lowercase hex digits each, with no zero compression. The
	 * loopback address becomes "0000:0000:0000:0000:0000:0000:0000:0001".
	 */
	public static String IPv6BytesToColoned(final byte[] b, final int offset) {
		final StringBuilder sb = new StringBuilder(8 * 5);
		for (int i = 0; i < 16; i += 2) {
			if (i != 0) {
				sb.append(':');
			}
			sb.append(hex(b, offset + i, 2));
		}
		return sb.toString();
	}

	/**
	 * Lowercases the string and left-pads it with '0' to 2 * numbytes digits. It then writes one
	 * byte per digit pair from offset onward. For example, "1" with numbytes 2 becomes "0001",
	 * giving 0x00 and 0x01. The method returns false when the string is too long or a non-hex
	 * digit appears, and bytes decoded before that digit stay written.
	 */
	public static boolean extractHexBytes(String string, final byte[] b, final int numbytes, int offset) {
		string = string.toLowerCase();
		int sl = string.length();
		if (sl / 2 > numbytes) {
			return false;
		}
		// An odd length is padded too, so "abc" with numbytes 2 becomes "0abc".
		while (sl / 2 < numbytes) {
			string = '0' + string;
			sl++;
		}
		char c;
		int x;
		int i = 0;
		while (i < sl) {
			c = string.charAt(i++);
			if (c < '0') {
				return false;
			}
			if (c > 'f') {
				return false;
			}
			if (c <= '9') {
				x = c - '0';
			} else if (c < 'a') {
				return false;
			} else {
				x = c - 'a' + 10;
			}
			x <<= 4;
			c = string.charAt(i++);
			if (c < '0') {
				return false;
			}
			if (c > 'f') {
				return false;
			}
			if (c <= '9') {
				x |= c - '0';
			} else if (c < 'a') {
				return false;
			} else {
				x |= c - 'a' + 10;
			}
			b[offset++] = (byte)x;
		}
		return true;
	}

	/**
	 * Tries zero runs from five groups down to one, and replaces the first match with "::". A
	 * single "::" is produced because the first success returns. For example,
	 * "2001:db8:0:0:0:0:0:1" gives "2001:db8::1". The patterns need a colon on both sides, so zero
	 * groups at either end of the address are not compressed.
	 */
	public static String compressIPv6(final String old) {
		String c;
		c = compressIPv6(old, ":0:0:0:0:0:");
		if (c != null) {
			return c;
		}
		c = compressIPv6(old, ":0:0:0:0:");
		if (c != null) {
			return c;
		}
		c = compressIPv6(old, ":0:0:0:");
		if (c != null) {
			return c;
		}
		c = compressIPv6(old, ":0:0:");
		if (c != null) {
			return c;
		}
		c = compressIPv6(old, ":0:");
		if (c != null) {
			return c;
		}
		return old;
	}

	/**
	 * Returns null when repl does not occur, which tells the caller to try the next shorter run.
	 */
	private static String compressIPv6(final String old, final String repl) {
		final int pos = old.indexOf(repl);
		if (pos >= 0) {
			final StringBuilder sb = new StringBuilder();
			sb.append(old.substring(0,pos));
			sb.append("::");
			sb.append(old.substring(pos + repl.length()));
			return sb.toString();
		}
		return null;
	}

	/**
	 * Collects the IPv6 addresses of every interface, except loopback, link-local and site-local
	 * ones, as compressed text. It returns null when the interface list cannot be read or is null.
	 */
	public static List<String> getLocalIPs6() {
		final ArrayList<String> v = new ArrayList<String>();
		Enumeration<NetworkInterface> nis = null;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch (final SocketException e) {
			return null;
		}
		if (nis == null) {
			return null;
		}
		while (nis.hasMoreElements()) {
			final NetworkInterface ni = nis.nextElement();
			final Enumeration<InetAddress> addrs = ni.getInetAddresses();
			while (addrs.hasMoreElements()) {
				final InetAddress ia = addrs.nextElement();
				if (!(ia instanceof Inet6Address)) {
					continue;
				}
				final Inet6Address ia6 = (Inet6Address)ia;
				if (ia6.isLoopbackAddress() ||
					ia6.isLinkLocalAddress() ||
					ia6.isSiteLocalAddress())
				{
					continue;
				}
				String addr = ia.getHostAddress();
				// remove possible % suffix to interface name
				final int pos = addr.indexOf('%');
				if (pos >= 0) {
					addr = addr.substring(0,pos);
				}
				// Inet6Address.getHostAddress writes zero groups as "0" without using "::", which
				// is the form the ":0:" patterns in compressIPv6 match.
				addr = compressIPv6(addr);
				v.add(addr);
			}
		}
		return v;
	}
}

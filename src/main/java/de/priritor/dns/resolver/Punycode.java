package de.priritor.dns.resolver;

/**
 * Punycode (RFC 3492) of single IDN labels, without the "xn--" prefix.
 */
public class Punycode {
	private static final int BASE = 36;
	private static final int TMIN = 1;
	private static final int TMAX = 26;
	private static final int SKEW = 38;
	private static final int DAMP = 700;
	private static final int INITIAL_BIAS = 72;
	private static final int INITIAL_N = 128;
	private static final char DELIMITER = '-';

	/**
	 * @return true if label holds a character outside ASCII
	 */
	public static boolean needsEncoding(String label) {
		for (int i = 0; i < label.length(); i++) {
			if (label.charAt(i) >= 0x80) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Encode label, e.g. "bücher" to "bcher-kva".
	 */
	public static String encode(String label) {
		int[] cps = label.codePoints().toArray();
		StringBuilder out = new StringBuilder();
		for (int c : cps) {
			if (c < 0x80) {
				out.append((char) c);
			}
		}
		int b = out.length();
		int h = b;
		if (b > 0) {
			out.append(DELIMITER);
		}
		int n = INITIAL_N;
		int delta = 0;
		int bias = INITIAL_BIAS;
		while (h < cps.length) {
			// the smallest code point not handled yet
			int m = Integer.MAX_VALUE;
			for (int c : cps) {
				if (c >= n && c < m) {
					m = c;
				}
			}
			delta += (m - n) * (h + 1);
			n = m;
			for (int c : cps) {
				if (c < n) {
					delta++;
				}
				if (c == n) {
					int q = delta;
					for (int k = BASE;; k += BASE) {
						int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
						if (q < t) {
							break;
						}
						out.append(digit(t + (q - t) % (BASE - t)));
						q = (q - t) / (BASE - t);
					}
					out.append(digit(q));
					bias = adapt(delta, h + 1, h == b);
					delta = 0;
					h++;
				}
			}
			delta++;
			n++;
		}
		return out.toString();
	}

	/**
	 * Decode label, e.g. "bcher-kva" to "bücher". A label that is no valid Punycode is returned
	 * with its "xn--" prefix, i.e. as it came.
	 */
	public static String decode(String label) {
		int d = label.lastIndexOf(DELIMITER);
		int b = d < 0 ? 0 : d;
		StringBuilder out = new StringBuilder();
		for (int j = 0; j < b; j++) {
			char c = label.charAt(j);
			if (c >= 0x80) {
				return "xn--" + label;
			}
			out.appendCodePoint(c);
		}
		int[] cps = out.codePoints().toArray();
		int count = cps.length;
		cps = java.util.Arrays.copyOf(cps, label.length());
		int n = INITIAL_N;
		int i = 0;
		int bias = INITIAL_BIAS;
		int in = d < 0 ? 0 : d + 1;
		while (in < label.length()) {
			int oldi = i;
			int w = 1;
			for (int k = BASE;; k += BASE) {
				if (in >= label.length()) {
					return "xn--" + label;
				}
				int dg = value(label.charAt(in++));
				if (dg < 0 || dg > (Integer.MAX_VALUE - i) / w) {
					return "xn--" + label;
				}
				i += dg * w;
				int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
				if (dg < t) {
					break;
				}
				if (w > Integer.MAX_VALUE / (BASE - t)) {
					return "xn--" + label;
				}
				w *= BASE - t;
			}
			bias = adapt(i - oldi, count + 1, oldi == 0);
			if (i / (count + 1) > Integer.MAX_VALUE - n) {
				return "xn--" + label;
			}
			n += i / (count + 1);
			i %= count + 1;
			if (n > Character.MAX_CODE_POINT) {
				return "xn--" + label;
			}
			System.arraycopy(cps, i, cps, i + 1, count - i);
			cps[i++] = n;
			count++;
		}
		return new String(cps, 0, count);
	}

	private static int adapt(int delta, int numpoints, boolean firsttime) {
		delta = firsttime ? delta / DAMP : delta / 2;
		delta += delta / numpoints;
		int k = 0;
		while (delta > ((BASE - TMIN) * TMAX) / 2) {
			delta /= BASE - TMIN;
			k += BASE;
		}
		return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
	}

	/** 0..25 to 'a'..'z', 26..35 to '0'..'9' */
	private static char digit(int d) {
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}

	private static int value(char c) {
		if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= '0' && c <= '9') {
			return c - '0' + 26;
		}
		return -1;
	}
}

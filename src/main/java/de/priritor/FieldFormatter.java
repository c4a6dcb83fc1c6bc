package de.priritor;

/**
 * Formats whole numbers into a text field of limited width. A number too wide for the field is
 * scaled down by steps of scaler and shown with its unit (k, M, G, ...), e.g. 1536000 with scaler
 * 1024 and inset " " in a field of 5 as "1.4 M".
 */
public class FieldFormatter {
	private static final String[] UNITS = { "", "k", "M", "G", "T", "P", "E" };

	private final long scaler;
	private final char separator;
	private final char decimalPoint;
	private final boolean leftjust;
	private String inset = "";

	/**
	 * @param scaler
	 *            one unit step, e.g. 1000 or 1024
	 * @param separator
	 *            thousands separator of unscaled numbers, (char) 0 for none
	 * @param decimalPoint
	 *            decimal point of scaled numbers
	 * @param leftjust
	 *            pad on the right instead of the left
	 */
	public FieldFormatter(int scaler, char separator, char decimalPoint, boolean leftjust) {
		this.scaler = scaler;
		this.separator = separator;
		this.decimalPoint = decimalPoint;
		this.leftjust = leftjust;
	}

	/**
	 * Text put between the number and its unit.
	 */
	public void setInset(String inset) {
		this.inset = inset != null ? inset : "";
	}

	/**
	 * @param number
	 *            the number
	 * @param minWidth
	 *            the result is padded with blanks to at least this width
	 * @param maxWidth
	 *            the number is scaled until it fits this width (0: no limit); if it never fits the
	 *            largest unit is taken anyway
	 * @param minLevel
	 *            scale at least this many steps (1 = k, 2 = M, 3 = G)
	 * @return the formatted field
	 */
	public String format(long number, int minWidth, int maxWidth, int minLevel) {
		String s = null;
		for (int level = Math.max(0, minLevel); level < UNITS.length; level++) {
			s = format(number, level, maxWidth);
			if (maxWidth <= 0 || s.length() <= maxWidth) {
				break;
			}
		}
		StringBuilder sb = new StringBuilder(Math.max(minWidth, s.length()));
		if (leftjust) {
			sb.append(s);
		}
		while (sb.length() + (leftjust ? 0 : s.length()) < minWidth) {
			sb.append(' ');
		}
		if (!leftjust) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * number scaled by level steps, with one decimal place if the width allows it; truncated, not
	 * rounded.
	 */
	private String format(long number, int level, int maxWidth) {
		String sign = number < 0 ? "-" : "";
		// negated as a double, so Long.MIN_VALUE needs no special case
		double value = Math.abs((double) number);
		for (int i = 0; i < level; i++) {
			value /= scaler;
		}
		long whole = (long) value;
		String digits = Long.toString(whole);
		if (level == 0) {
			digits = Long.toString(number);
			return sign + separate(digits.substring(sign.length())) + inset;
		}
		String unit = inset + UNITS[level];
		String plain = sign + digits + unit;
		String decimal = sign + digits + decimalPoint + (int) ((value - whole) * 10) + unit;
		if (maxWidth <= 0 || decimal.length() <= maxWidth) {
			return decimal;
		}
		return plain;
	}

	private String separate(String digits) {
		if (separator == 0) {
			return digits;
		}
		StringBuilder sb = new StringBuilder(digits.length() * 4 / 3 + 1);
		int first = digits.length() % 3;
		if (first == 0) {
			first = 3;
		}
		sb.append(digits, 0, first);
		for (int i = first; i < digits.length(); i += 3) {
			sb.append(separator).append(digits, i, i + 3);
		}
		return sb.toString();
	}
}

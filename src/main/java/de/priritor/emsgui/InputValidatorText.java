/*
 * Checks one line of text against the rules its constructor enables and returns each failure as an
 * HTML list item, or null when all pass. Only space and tab count as whitespace. The checks run in
 * a fixed order and do not stop at the first failure, so one input can produce several items.
 */
package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import javax.swing.JTextField;

public class InputValidatorText extends InputValidator {

	// bools indicate what to test for.
	boolean noLeadingWhitespace;
	boolean noTrailingWhitespace;
	boolean noIntermediateWhitespace;
	boolean number;
	boolean notEmpty;
	boolean allowFraction;
	/**
	 * When set, an empty value is an error whenever this other field holds text.
	 */
	JTextField otherTextFieldNotEmpty = null;
	// Boundary values for checks.
	int lowBoundary;
	int highBoundary;
	/**
	 * Set only by the range constructor, which also turns on the digit check.
	 */
	boolean checkBoundary = false;

	public InputValidatorText(boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean number, JTextField otherTextFieldNotEmpty) {
		// notEmpty is false here, so emptiness is judged by the other field alone.
		this(noLeadingWhitespace, noTrailingWhitespace, noIntermediateWhitespace, number, false);
		this.otherTextFieldNotEmpty = otherTextFieldNotEmpty;
	}

	public InputValidatorText(boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean number, boolean notEmpty) {
		this.noLeadingWhitespace = noLeadingWhitespace;
		this.noTrailingWhitespace = noTrailingWhitespace;
		this.noIntermediateWhitespace = noIntermediateWhitespace;
		this.number = number;
		this.notEmpty = notEmpty;
	}

	public InputValidatorText(boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean number, boolean notEmpty, boolean allowFraction ) {
		this.noLeadingWhitespace = noLeadingWhitespace;
		this.noTrailingWhitespace = noTrailingWhitespace;
		this.noIntermediateWhitespace = noIntermediateWhitespace;
		this.number = number;
		this.notEmpty = notEmpty;
		this.allowFraction = allowFraction;
	}

	public InputValidatorText(boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean notEmpty, int lowBoundary, int highBoundary) {
		this(noLeadingWhitespace, noTrailingWhitespace, noIntermediateWhitespace, true, notEmpty);
		this.lowBoundary = lowBoundary;
		this.highBoundary = highBoundary;
		this.checkBoundary = true;
	}

	public String validate(String input) {
		String wrong = "";

		int l = input.length();
		char c;

		if (this.noLeadingWhitespace && l > 0) {
			c = input.charAt(0);
			if (c == ' ' || c == '\t') {
				wrong += "<li>";
				wrong += Xlate.get("IV_LEADING_SPACES");
				wrong += "</li>";
			}
		}
		if (this.noTrailingWhitespace && l > 0) {
			c = input.charAt(l-1);
			if (c == ' ' || c == '\t') {
				wrong += "<li>";
				wrong += Xlate.get("IV_TRAILING_SPACES");
				wrong +=  "</li>";
			}
		}

		// pos1 and pos2 bound the text without outer spaces and tabs, and are narrowed only when
		// the inner-whitespace or digit check needs them.
		int pos1 = 0;
		int pos2 = l-1;

		if (this.noIntermediateWhitespace || this.number) {
			while(pos1<l && (input.charAt(pos1) == ' ' || input.charAt(pos1) == '\t')) {
				pos1++;
			}
			// For "  ", pos1 ends at 2 and pos2 at 0, so the loops below run zero times and blank
			// input passes both checks.
			while(pos2 > 0 && (input.charAt(pos2) == ' ' || input.charAt(pos2) == '\t')) {
				pos2--;
			}
		}
		if (this.noIntermediateWhitespace) {
			boolean imws = false;
			for(int i = pos1; i <= pos2; i++) {
				c = input.charAt(i);
				if (c == ' ' || c == '\t') {
					imws = true;
					break;
				}
			}
			if (imws) {
				wrong += "<li>";
				wrong += Xlate.get("IV_INTERMEDIATE_SPACES");
				wrong += "</li>";
			}
		}
		if (this.number) {
			boolean notnum = false;
			int dotcount = 0;
			for(int i = pos1; i <= pos2; i++) {
				c = input.charAt(i);
				// A dot passes only with allowFraction and only as the first dot, since dotcount
				// is incremented just when a dot is reached: "1.5" passes, "1.2.3" fails at the
				// second dot.
				if (((c < '0') || (c > '9')) && !(c == '.' && this.allowFraction && (++dotcount < 2) )) {
					notnum = true;
					break;
				}
			}
			if (notnum) {
				wrong += "<li>";
				wrong += Xlate.get("IV_NONDIGIT");
				wrong += "</li>";
			} else {
				if (this.checkBoundary) {
					// Blank input skips the range test; emptiness is left to the check below.
					if (!"".equals(input.trim())) {
						// parseInt has no overflow guard. A run of digits too long for an int
						// is reported as out of bounds.
						boolean outOfBounds;
						try {
							int num = Integer.parseInt(input.trim());
							outOfBounds = num < this.lowBoundary || num > this.highBoundary;
						} catch (NumberFormatException e) {
							outOfBounds = true;
						}
						if (outOfBounds) {
							wrong += "<li>";
							wrong += Xlate.get("IV_OUTOFBOUNDS", new Integer(this.lowBoundary), new Integer(this.highBoundary));
							wrong += "</li>";
						}
					}
				}
			}
		}

		// Only a zero-length value counts as empty, so "  " is not reported here.
		if (l == 0) {
			if (this.notEmpty ||
			    ((otherTextFieldNotEmpty != null) && (!otherTextFieldNotEmpty.getText().equals("")))) {
				wrong += "<li>";
				wrong += Xlate.get("IV_EMPTY");
				wrong += "</li>";
			}
		}

		if (wrong.equals("")) {
			wrong = null;
		}

		return wrong;

	}


}

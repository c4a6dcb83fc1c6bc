/*
 * Checks text line by line: each non-empty line must match the whole pattern, and every failing
 * line becomes an HTML list item for popupError; null means all lines passed.
 */
package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidatorMultilinePattern extends InputValidator {

	protected final Pattern pattern;

	public InputValidatorMultilinePattern() {
		// The default form is a key, then a colon or equals sign with optional spaces, then a
		// value: "port = 1194" matches, "port 1194" does not.
		this.pattern = Pattern.compile("(.*?)\\s*[:=]\\s*(.*)");
	}

	public InputValidatorMultilinePattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public InputValidatorMultilinePattern(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	public Pattern getPattern() {
		return this.pattern;
	}

	@Override
	public String validate(String input) {
		StringBuilder wrong = new StringBuilder();
		// Splits on CRLF, LF or a lone CR.
		String[] lines = input.split("\r?\n|\r");
		for(String line: lines ) {
			if (line.length() == 0) continue;
			Matcher m = this.pattern.matcher(line);
			if (!m.matches()) {
				wrong.append("<li>");
				wrong.append(Xlate.get("IV_WRONG_INPUT"));
				wrong.append(": ");
				wrong.append(line);
				wrong.append("</li>");
			}
		}
		if (wrong.length() == 0) {
			return null;
		} else {
			return wrong.toString();
		}
	}
}

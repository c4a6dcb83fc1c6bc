package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import javax.swing.JOptionPane;

/**
 * Base class for field validators. A validator returns HTML list items describing the problems, or
 * null when the input is accepted.
 */
public abstract class InputValidator {

	/**
     * When called with a String as input, validate will either return null or
	 * error message(s), if the string does not meet the criteria for the given
	 * input method.
	 */
	public abstract String validate(String input);

	/**
	 * Creates a popup explaining the input error.
	 */
	public void popupError(String fieldname, String wrong) {

		String title = Xlate.get("IV_WRONG_INPUT");

		String message = "<html><p>";
		if (fieldname != null) {
			 message += Xlate.get("IV_DESC_1",fieldname);
		} else {
			 message += Xlate.get("IV_DESC_2");
		}
		message += "</p><ul>";
		message += wrong;
		message += "</ul><p>";
		message += Xlate.get("IV_DESC_3");
		message += "</p></html>";

        JOptionPane.showMessageDialog(
                null,
                message,
                title,
                JOptionPane.ERROR_MESSAGE
        );

	}
}

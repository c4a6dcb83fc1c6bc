/*
 * A password field that runs its InputValidatorText on the typed characters. On failure it turns
 * red, raises the nearest enclosing BringToFront container and shows the validator's popup.
 * validateInput returns true when the input is invalid, and false when it is valid or no validator
 * is set.
 */
package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPasswordField;

public class JPasswordFieldValidated extends JPasswordField {

	InputValidatorText iv;
	Color bgcolor;

	public JPasswordFieldValidated(InputValidatorText iv) {
		this.iv = iv;
		// The starting background is kept so that a later passing check can restore it.
		this.bgcolor = getBackground();
	}

	public JPasswordFieldValidated(String defaulttext, int size, InputValidatorText iv) {
		super(defaulttext, size);
		this.iv = iv;
		this.bgcolor = this.getBackground();
	}

	public boolean validateInput() {
		return validateInput(null);
	}

	public boolean validateInput(String fieldname) {
		if (this.iv == null) return false;
		String wrong = this.iv.validate(new String(getPassword()));
		if (wrong != null) {
			this.setBackground(Color.RED);
			Component c;
			for(c = this.getParent(); c != null; c = c.getParent()) {
				if (c instanceof BringToFront) {
					break;
				}
			}
			if (c != null && c instanceof BringToFront) {
				BringToFront b = (BringToFront)c;
				b.bringToFront();
			}
			iv.popupError(fieldname, wrong);
			return true;
		}
		this.setBackground(bgcolor);
		return false;
	}
}

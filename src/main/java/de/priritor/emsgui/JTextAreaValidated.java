/*
 * A text area with the context menu that checks its text with any InputValidator, such as the line
 * pattern one. Invalid text turns the area red, raises the nearest BringToFront ancestor and shows
 * the popup. validateInput returns true only when the text is invalid.
 */
package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Component;

public class JTextAreaValidated extends JTextAreaWithContextMenu {

	protected final InputValidator iv;
	protected final Color bgcolor;

	public JTextAreaValidated(InputValidator iv) {
		this.iv = iv;
		this.bgcolor = getBackground();
	}

	public JTextAreaValidated(String defaulttext, int rows, int columns, InputValidator iv) {
		super(defaulttext, rows, columns);
		this.iv = iv;
		this.bgcolor = this.getBackground();
	}

	public boolean validateInput() {
		return validateInput(null);
	}

	public boolean validateInput(String fieldname) {
		if (this.iv == null) return false;
		String wrong = iv.validate(getText());
		if (wrong != null) {
			setBackground(Color.RED);
			Component c;
			// Walks up to the first BringToFront ancestor; c ends as null when there is none.
			for(c = getParent(); c != null; c = c.getParent()) {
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
		setBackground(bgcolor);
		return false;
	}
}

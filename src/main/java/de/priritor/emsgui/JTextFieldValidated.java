package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Component;

/**
 * An input field that has an InputValidator attached to it
 * for validating the content of the field (e.g. for URLs,
 * numbers, ...). Warns the user as soon as the content is
 * incorrect.
 *
 *@note If one of the parents up the tree implements the
 * BringToFront interface, it is brought to the front before
 * the error is shown.
 */
public class JTextFieldValidated extends JTextFieldWithContextMenu
{
	/**
	 * Error message will be shown when input or content
	 * of this text field is not valid
	 */
	protected final InputValidator iv;
	/**
	 * Background captured at construction, restored once the input validates again after having
	 * been marked red.
	 */
	protected final Color bgcolor;

	/**
	 * Creates a new text field and attaches a validator to it
	 * @param iv The validator this field should use
	 * @param default_text Content of this field once it is displayed the first time
	 * @param size Suggested size for this text field in columns
	 */
	public JTextFieldValidated(String default_text, int size, InputValidator iv)
	{
		super(default_text, size);
		this.iv=iv;
		// Read after super() so the look-and-feel default is taken, not the red used for errors.
		bgcolor=this.getBackground();
	}

	/**
	 * Creates a new text field and attaches a validator to it. The field starts out empty
	 */
	public JTextFieldValidated(InputValidator iv)
	{
		super();
		this.iv=iv;
		bgcolor=this.getBackground();
	}

	/**
	 * Validates the input in this field and shows an error dialog if it is invalid.
	 *
	 *@return true if the input was rejected, false if it was accepted or no validator is set
	 */
	public boolean validateInput()
	{
		return validateInput(null);
	}

	/**
	 * Validates the input in this field and shows an error dialog if it is invalid.
	 *
	 *@param name Human readable name of the input that will be used to create more
	 * helpful error messages. If null is given, per-validator defaults will be used
	 *
	 *@return true if the input was rejected, false if it was accepted or no validator is set
	 */
	public boolean validateInput(String name)
	{
		if (iv==null)
			return false;
		// A null result means the text was accepted; any other value is the error text passed to
		// popupError.
		String wrong=iv.validate(this.getText());
		if (wrong!=null)
		{
			this.setBackground(Color.RED);
			/* bring the enclosing window to front so that the
			 * error popup is not hidden behind another window
			 */
			Component c=getParent();
			// Walks up to the nearest enclosing BringToFront; none found leaves c null and nothing
			// is raised.
			while (c!=null && !(c instanceof BringToFront))
				c=c.getParent();
			if (c!=null && c instanceof BringToFront)
				((BringToFront)c).bringToFront();
			iv.popupError(name, wrong);
			return true;
		}
		// Reached on every accepted input, so a field marked red earlier turns back to its
		// original color.
		this.setBackground(bgcolor);
		return false;
	}
}

package de.priritor.emsgui;

/**
 * Titled frame around a group of controls. The title font follows the UI default
 * "TitledBorder.font", which EMSGUI sets to the font of the current language.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {

	private static final long serialVersionUID = 1L;

	public TitledBorder(String title) {
		super(title);
	}
}

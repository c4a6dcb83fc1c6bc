/*
 * Creates an empty BorderLayout panel oriented for the current language and keeps a reference to
 * the main GUI.
 */
package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AboutPanel extends JPanel {
    EMSGUI parent;
    public AboutPanel(EMSGUI parent) {
        super(new BorderLayout());
        this.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        this.parent = parent;
    }
}

/*
 * Callback contract that is handed the java.awt.Window being closed.
 */
package de.priritor.emsgui;

import java.awt.Window;

public interface Closing {
    void closing(Window w);
}

/*
 * Contract for a component that can bring itself into view on request.
 */
package de.priritor.emsgui;

public interface BringToFront {
    void bringToFront();
}

/*
 * Contract for one application whose proxy settings can be configured and restored, with install
 * and run checks.
 */
package de.priritor.emsgui.handlers;

import de.priritor.emsgui.wizard.ProxyPortsConfig;

public interface AppHandler {
	String getName();
	boolean checkForPreviousConfig();
	void configure(ProxyPortsConfig ppconfig);
	void restore();
	boolean isInstalled();
	boolean isRunning();
}

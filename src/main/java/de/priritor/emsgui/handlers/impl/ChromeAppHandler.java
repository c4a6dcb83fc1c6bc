/*
 * Chrome handler that hands RegWriterMSIE to RegistryWriterWrappingHandler and reports its running
 * state through ProcessFinder.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterMSIE;
import de.priritor.utils.ProcessFinder;

public class ChromeAppHandler extends RegistryWriterWrappingHandler {
	public ChromeAppHandler() {
		super("WP_Chrome", new RegWriterMSIE());
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("Google Chrome");
	}
}

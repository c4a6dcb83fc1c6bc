/*
 * Kazaa Lite handler that passes RegWriterKazaa to RegistryWriterWrappingHandler and checks for a
 * Kazaa Lite process.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterKazaa;
import de.priritor.utils.ProcessFinder;

public class KazaaLiteAppHandler extends RegistryWriterWrappingHandler {
	public KazaaLiteAppHandler() {
		super("WP_KazaaLite", new RegWriterKazaa());
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("Kazaa Lite");
	}
}

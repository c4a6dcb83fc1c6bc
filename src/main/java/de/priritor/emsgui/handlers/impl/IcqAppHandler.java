/*
 * ICQ handler built on RegistryWriterWrappingHandler with RegWriterICQ.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterICQ;
import de.priritor.utils.ProcessFinder;

public class IcqAppHandler extends RegistryWriterWrappingHandler {

	public IcqAppHandler() {
		super("WP_ICQPRO", new RegWriterICQ());
	}
	
	@Override
	public boolean isRunning() {
		// Counts as running if ProcessFinder finds any of four names, and || stops at the first
		// hit.
		return ProcessFinder.findProcess("ICQMsgAPI") ||
					ProcessFinder.findProcess("ICQ Agent") ||
					ProcessFinder.findProcess("ICQMsgAPI Window") ||
					ProcessFinder.findProcess("Xprt Message Window");
	}
}

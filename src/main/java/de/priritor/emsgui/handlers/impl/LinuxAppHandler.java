/*
 * Linux base for handlers around a LinuxConfFileWriter. The name, the backup check and configure
 * delegate directly to it. restore, isInstalled and isRunning are left for subclasses to
 * implement.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;
import de.priritor.emsgui.wizard.LinuxConfFileWriter;
import de.priritor.emsgui.wizard.ProxyPortsConfig;

public abstract class LinuxAppHandler implements AppHandler {
	protected final LinuxConfFileWriter wrapped;
	private final String name;

	protected LinuxAppHandler(LinuxConfFileWriter wrapped, String name) {
		this.wrapped = wrapped;
		this.name = name;
	}
	
	@Override
	public boolean checkForPreviousConfig() {
		return wrapped.look4Backup();
	}
	
	@Override
	public void configure(ProxyPortsConfig ppconfig) {
		wrapped.changeSetup(ppconfig);
	}
	
	@Override
	public String getName() {
		return name;
	}
}

/*
 * Base for handlers backed by one YFApplication. Backup checks and configuration go straight to
 * the wrapped object, and installation is judged from the install directory it reports. Subclasses
 * supply restore and isRunning.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;
import de.priritor.emsgui.wizard.ProxyPortsConfig;
import de.priritor.emsgui.wizard.YFApplication;

public abstract class AbstractAppHandler<T extends YFApplication> implements AppHandler {

	protected final T wrapped;
	private final String name;

	public AbstractAppHandler(String name, T wrapped) {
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

	@Override
	public abstract void restore();
	
	@Override
	public boolean isInstalled() {
		// Any install directory string other than the sentinel noSuchApplicationInstalled counts
		// as installed.
		return !wrapped.printInstDirectory().equals("noSuchApplicationInstalled");
	}
}

/*
 * Windows handler for mIRC that wraps ConfFileWriter_mIRC. restore copies mirc.ini back from its
 * backup into the install directory and then deletes the backup.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_mIRC;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

public class MircAppHandler extends AbstractAppHandler<ConfigFileWriter> {

	public MircAppHandler() {
		super("WP_mIRC", new ConfFileWriter_mIRC());
	}

	@Override
	public void restore() {
		// mirc.ini sits directly in the install directory, with no config subfolder.
		String ShortAppPathName = wrapped.printInstDirectory();
		String content = wrapped.readInConfigFile(ConfFileWriter_mIRC.shortBackupPath + File.separator + "mirc.ini.bak");
		wrapped.createNewConfigFile(ShortAppPathName + File.separator + "mirc.ini", content);

		try {
			// The quoted path keeps spaces intact for cmd, and waitFor returns only after del
			// ends.
			Process p_del = Runtime.getRuntime().exec ("cmd /c del \"" + ConfFileWriter_mIRC.shortBackupPath + File.separator + "mirc.ini.bak\"");
			p_del.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt status that the exception cleared.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("mIRC");
	}
}

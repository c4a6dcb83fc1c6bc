/*
 * Windows handler for eMule that wraps ConfFileWriter_Emule. restore copies preferences.ini back
 * from its backup into the config subfolder of the install directory and then deletes the backup.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_Emule;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

public class EmuleAppHandler extends AbstractAppHandler<ConfigFileWriter> {

	public EmuleAppHandler() {
		super("WP_Emule", new ConfFileWriter_Emule());
	}
	
	@Override
	public void restore() {
		String ShortAppPathName = wrapped.printInstDirectory();
		// The target is the config subfolder, for example C:\eMule\config\preferences.ini.
		String ShortConfPathName = ShortAppPathName + File.separator + "config";
		String content = wrapped.readInConfigFile(ConfFileWriter_Emule.shortBackupPath + File.separator + "preferences.ini.bak");
		wrapped.createNewConfigFile(ShortConfPathName + File.separator + "preferences.ini", content);

		try {
			// The quoted path survives spaces, and waitFor blocks until del exits.
			Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Emule.shortBackupPath + File.separator + "preferences.ini.bak\"");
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
		return ProcessFinder.findProcess("eMule");
	}
}

/*
 * Windows handler for DC++ that wraps ConfFileWriter_DCPP. restore rewrites config\preferences.ini
 * under the install directory from a backup and then removes that backup.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_DCPP;
import de.priritor.emsgui.wizard.ConfFileWriter_Emule;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

public class DcppAppHandler extends AbstractAppHandler<ConfigFileWriter> {

	public DcppAppHandler() {
		super("WP_DCPP", new ConfFileWriter_DCPP());
	}
	
	@Override
	public void restore() {
		String ShortAppPathName = wrapped.printInstDirectory();
		String ShortConfPathName = ShortAppPathName + File.separator + "config";
		// The backup location comes from ConfFileWriter_Emule.shortBackupPath, which is the same
		// folder and file name that EmuleAppHandler restores from.
		String content = wrapped.readInConfigFile(ConfFileWriter_Emule.shortBackupPath + File.separator + "preferences.ini.bak");
		wrapped.createNewConfigFile(ShortConfPathName + File.separator + "preferences.ini", content);

		try {
			// Deletes the same file that was just read, and waitFor keeps the method from
			// returning before del completes.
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
		return ProcessFinder.findProcess("DCPlusPlus");
	}
}

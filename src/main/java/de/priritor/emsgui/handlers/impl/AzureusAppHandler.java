/*
 * Windows handler for Azureus that wraps ConfFileWriter_Azureus and restores its config from a
 * backup copy.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_Azureus;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

import garbezo.win.EnvironmentVariables;

public class AzureusAppHandler extends AbstractAppHandler<ConfigFileWriter> {

	public AzureusAppHandler() {
		super("WP_Azureus", new ConfFileWriter_Azureus());
	}
	
	@Override
	public void restore() {
		try {
			// The live config folder is AppData\Azureus, not the install directory.
			String dirName = EnvironmentVariables.get("AppData") + File.separator + "Azureus";
			String ShortAppPathName_azu = dirName;
			
			// Copies the backup text back over azureus.config, then deletes the backup file.
			String content = wrapped.readInConfigFile(ConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak");
			wrapped.createNewConfigFile(ShortAppPathName_azu + File.separator + "azureus.config", content);
			
			// The path is quoted so folders with spaces still reach del as one argument, and
			// waitFor blocks until the delete finishes.
			Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak\"");
			p_del.waitFor();
		} catch(InterruptedException e) {
			// Sets the interrupt flag again so code further up can still see the interruption.
			Thread.currentThread().interrupt();
			e.printStackTrace ();
		} catch(Exception e) {
			e.printStackTrace ();
		}
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("Azureus");
	}
}

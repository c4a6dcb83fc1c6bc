/*
 * Linux Azureus handler over LinConfFileWriter_Azureus. restore writes azureus.config back into
 * LinTestPath from the backup folder and removes the backup with rm. Installation is judged by
 * check4LinApplication on LinTestPath.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.LinConfFileWriter_Azureus;
import de.priritor.utils.ProcessFinder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxAzureusAppHandler extends LinuxAppHandler {

	public LinuxAzureusAppHandler() {
		super(new LinConfFileWriter_Azureus(),"WP_Azureus");
	}
	
	@Override
	public void restore() {
		try {
			// The config folder is LinTestPath itself, with no subfolder appended.
			String ShortAppPathName_azu = LinConfFileWriter_Azureus.LinTestPath;
			String content = wrapped.readInConfigFile(LinConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak");
			wrapped.createNewConfigFile(ShortAppPathName_azu + File.separator + "azureus.config", content);
			
			// bash -c runs the rm command line, and waitFor blocks until the backup is removed.
			String[] cmd = {"/bin/bash", "-c","rm "+LinConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak"};
			Process p_rm = Runtime.getRuntime().exec(cmd);
			p_rm.waitFor();
		} catch(InterruptedException ex){
			// Keeps the interrupt visible to callers after it is logged.
			Thread.currentThread().interrupt();
			Logger.getLogger(LinuxAzureusAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(LinuxAzureusAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public boolean isInstalled() {
		// Any result other than noSuchApplicationInstalled counts as installed.
		return !wrapped.check4LinApplication(LinConfFileWriter_Azureus.LinTestPath).equals("noSuchApplicationInstalled");
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("azureus");
	}
}

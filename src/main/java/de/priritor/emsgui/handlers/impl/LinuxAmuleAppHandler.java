/*
 * Linux aMule handler over LinConfFileWriter_Amule. restore writes amule.conf back into
 * LinTestPath from the backup folder and removes the backup with rm. Installation is judged by
 * check4LinApplication on the same LinTestPath.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.LinConfFileWriter_Amule;
import de.priritor.utils.ProcessFinder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxAmuleAppHandler extends LinuxAppHandler {
	
	public LinuxAmuleAppHandler() {
		super(new LinConfFileWriter_Amule(),"WP_aMule");
	}

	@Override
	public void restore() {
		try{
			// On Linux the config folder is LinTestPath itself, not an install directory.
			String ShortAppPathName = LinConfFileWriter_Amule.LinTestPath;
			String ShortConfPathName = ShortAppPathName;

			String content = wrapped.readInConfigFile(LinConfFileWriter_Amule.shortBackupPath + File.separator + "amule.conf.bak");
			wrapped.createNewConfigFile(ShortConfPathName + File.separator +"amule.conf", content);

			// bash -c runs the rm command line, and waitFor blocks until it exits.
			String[] cmd = {"/bin/bash", "-c","rm "+LinConfFileWriter_Amule.shortBackupPath + File.separator + "amule.conf.bak"};
			Process p_rm = Runtime.getRuntime().exec(cmd);
			p_rm.waitFor();
		} catch(InterruptedException ex){
			// Keeps the interrupt visible to callers after it is logged.
			Thread.currentThread().interrupt();
			Logger.getLogger(LinuxAmuleAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(LinuxAmuleAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public boolean isInstalled() {
		// Any result other than noSuchApplicationInstalled counts as installed.
		return !wrapped.check4LinApplication(LinConfFileWriter_Amule.LinTestPath).equals("noSuchApplicationInstalled");
	}

	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("amule");
	}
}

/*
 * Linux Yahoo Messenger handler over LinConfFileWriter_Yahoo. restore writes the preferences file
 * back into LinTestPath from preferences.bak and removes the backup with rm. Installation is
 * judged by check4LinApplication on LinTestPath.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.LinConfFileWriter_Yahoo;
import de.priritor.utils.ProcessFinder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxYmAppHandler extends LinuxAppHandler {

	public LinuxYmAppHandler() {
		super(new LinConfFileWriter_Yahoo(), "WP_YM");
	}

	@Override
	public void restore() {
		try {
			// The config folder is LinTestPath itself, and the target file has no extension.
			String ShortAppPathName = LinConfFileWriter_Yahoo.LinTestPath;
			String ShortConfPathName = ShortAppPathName;

			String content = wrapped.readInConfigFile(LinConfFileWriter_Yahoo.shortBackupPath + File.separator + "preferences.bak");
			wrapped.createNewConfigFile(ShortConfPathName + File.separator + "preferences", content);
			
			// bash -c runs the rm command line, and waitFor blocks until the backup is gone.
			String[] cmd = {"/bin/bash", "-c","rm "+LinConfFileWriter_Yahoo.shortBackupPath + File.separator + "preferences.bak"};
			Process p_rm = Runtime.getRuntime().exec(cmd);
			p_rm.waitFor();	
		} catch(InterruptedException ex){
			// Keeps the interrupt visible to callers after it is logged.
			Thread.currentThread().interrupt();
			Logger.getLogger(LinuxYmAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(LinuxYmAppHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public boolean isInstalled() {
		// Any result other than noSuchApplicationInstalled counts as installed.
		return !wrapped.check4LinApplication(LinConfFileWriter_Yahoo.LinTestPath).equals("noSuchApplicationInstalled");
	}

	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("ymessenger");
	}
}

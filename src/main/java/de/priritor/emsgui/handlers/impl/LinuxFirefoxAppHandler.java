/*
 * Linux Firefox handler over LinConfFileWriter_Firefox. restore reads profiles.ini in LinTestPath,
 * takes the first Path entry ending in default as the profile folder, writes prefs.js there from
 * the backup and deletes the backup with rm. If no entry matches, nothing happens.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.LinConfFileWriter_Firefox;
import de.priritor.utils.ProcessFinder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxFirefoxAppHandler extends LinuxAppHandler {

	public LinuxFirefoxAppHandler() {
		super(new LinConfFileWriter_Firefox(), "WP_MFF");
	}
	
	@Override
	public void restore() {
		String dirName = LinConfFileWriter_Firefox.LinTestPath;
		// This read sits outside the try, so only the steps after a match are guarded.
		String MozProf = wrapped.readInConfigFile(dirName + File.separator + "profiles.ini");
		// The greedy .* stays within one line and runs to the last default on it, so
		// Path=abcd1234.default matches whole, and unlike the Windows handler the result is not
		// trimmed.
		Pattern p = Pattern.compile("Path=.*default");
		Matcher m = p.matcher(MozProf);
				
		if(m.find()) {
			try{
				String StdProf = m.group();
				int i = StdProf.length();
				// Takes everything after "Path=" as the profile folder name, for example
				// "abcd1234.default".
				String StdProfPath = StdProf.substring("Path=".length(), i);

				String ShortAppPathName = dirName + File.separator + StdProfPath;
				String content = wrapped.readInConfigFile(LinConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak");
				wrapped.createNewConfigFile(ShortAppPathName + File.separator + "prefs.js", content);
				
				// bash -c runs the rm command line, and waitFor blocks until it exits.
				String[] cmd = {"/bin/bash", "-c","rm "+LinConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak"};
				Process p_rm = Runtime.getRuntime().exec(cmd);
				p_rm.waitFor();
			} catch(InterruptedException ex){
				// Keeps the interrupt visible to callers after it is logged.
				Thread.currentThread().interrupt();
				Logger.getLogger(LinuxFirefoxAppHandler.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(LinuxFirefoxAppHandler.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	@Override
	public boolean isInstalled() {
		// Any result other than noSuchApplicationInstalled counts as installed.
		return !wrapped.check4LinApplication(LinConfFileWriter_Firefox.LinTestPath).equals("noSuchApplicationInstalled");
	}

	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("firefox");
	}
}

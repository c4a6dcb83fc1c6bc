/*
 * Windows Firefox handler that wraps ConfFileWriter_Firefox. restore finds the default profile by
 * scanning profiles.ini under AppData, copies prefs.js back from the backup into that profile
 * folder and deletes the backup. If no line matches, nothing is restored and the backup stays in
 * place.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_Firefox;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garbezo.win.EnvironmentVariables;

public class FirefoxAppHandler extends AbstractAppHandler<ConfigFileWriter> {
	
	public FirefoxAppHandler() {
		super("WP_MFF", new ConfFileWriter_Firefox());
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("Mozilla Firefox");
	}
	
	@Override
	public void restore() {
		// This initial value is overwritten inside the try before it is used.
		String dirName = System.getProperty("user.home") + File.separator + "Application Data";
		try {
			// Profiles are located via the AppData environment variable
			dirName = EnvironmentVariables.get("AppData") + File.separator + "Mozilla" + File.separator + "Firefox" + File.separator + "Profiles";
			String MozProf = wrapped.readInConfigFile(EnvironmentVariables.get("AppData") + File.separator + "Mozilla" + File.separator + "Firefox" + File.separator + "profiles.ini");

			// Because . does not cross line breaks, the match covers only the single line that
			// holds Path=Profiles and default, and m.group returns that whole line.
			Pattern p = Pattern.compile(".*Path=Profiles.*default.*");
			Matcher m = p.matcher(MozProf);

			// Only the first matching line is used.
			if(m.find()) {
				String StdProf = m.group();
				// i is the line length, so the substring runs to the end of the line, and trim
				// then drops surrounding spaces.
				int i = StdProf.length();
				// Keeps everything after "Path=Profiles" and its separator as the profile folder
				// name. For "Path=Profiles/abcd1234.default" this gives "abcd1234.default".
				String StdProfPath = StdProf.substring(StdProf.indexOf("Path=Profiles") + "Path=Profiles".length() + 1, i).trim();

				String ShortAppPathName = dirName + File.separator + StdProfPath;
				String content = wrapped.readInConfigFile(ConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak");
				wrapped.createNewConfigFile(ShortAppPathName + File.separator + "prefs.js", content);

				// The quoted path survives spaces, and waitFor makes restore return only after the
				// backup is deleted.
				Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak\"");
				p_del.waitFor();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status that the exception cleared.
			Thread.currentThread().interrupt();
			e.printStackTrace ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
}

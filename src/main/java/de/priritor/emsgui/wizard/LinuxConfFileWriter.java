/*
 * Base for the Linux config writers, providing the user's home directory and helpers that check
 * for an application directory and overwrite a config file.
 */
package de.priritor.emsgui.wizard;

import java.io.File;
import java.io.FileWriter;

public abstract class LinuxConfFileWriter extends YFApplication {

	final static String homeDir = System.getProperty("user.home");

	public LinuxConfFileWriter(){

	}

	public String check4LinApplication(String LinTestPath){
		// gibt es die gesuchte Applikation?
		File f = new File(LinTestPath);
		// A path that is missing or names a regular file yields the sentinel string.
		if (f.isDirectory()) {
			return LinTestPath;
		}else{
			return "noSuchApplicationInstalled";
		}
	}


	public void createNewConfigFile(String full_path_name, String changedInput){
		try{
			// Replaces the file's whole contents; errors are printed, not thrown.
			FileWriter fw = new FileWriter(full_path_name);
			fw.write(changedInput);
			fw.close();
		}
		catch(Exception e){
			e.printStackTrace(System.err);
		}
	}

}

/*
 * Abstract base for configuration writers whose createNewConfigFile replaces a file's whole
 * contents with the given text and reports write errors only on standard error.
 */
package de.priritor.emsgui.wizard;

import java.io.FileWriter;

/**
 * abstract Class, inherits Path-Methods from YFApplication 
 */
public abstract class ConfigFileWriter extends YFApplication 
	
{
	
	 String LinTestPath;
	 
	
	 /*
	 * Schreiben der veraenderten Konfigdatei
	 */
	public void createNewConfigFile(String full_path_name, String changedInput)
    {
        try { 
        	// Opening without append truncates any existing file, so changedInput must hold the
        	// complete new file text.
        	FileWriter fw = new FileWriter(full_path_name);
        	fw.write(changedInput);
        	fw.close();
        }
        catch (Exception e)
        {
        	// The caller gets no signal of a failed write; the exception is only printed.
        	e.printStackTrace(System.err);
        }
    }

}

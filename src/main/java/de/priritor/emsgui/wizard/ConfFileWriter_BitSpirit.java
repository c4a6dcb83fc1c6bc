package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ConfFileWriter_BitSpirit extends ConfigFileWriter {

	// Dieser Teil muss für jeden writer individuell angepasst werden!
	public static final String ConfigFileName = 	"proxy.ini";
	public static final String BackupFileName = 	"proxy.ini.bak";
	
	
	public ConfFileWriter_BitSpirit() {
		// Fills inherited fields: backup name plus the registry key path and value name read for
		// this application.
		backupFileName = BackupFileName;
        WinRegTestPath = "HKEY_CURRENT_USER" + File.separator + "Software" + File.separator
                + "ByteLinker" + File.separator + "BitSpirit";
        WinRegTestValue = "AppPath";
	}

	
	@Override
	public void changeSetup(ProxyPortsConfig ppconfig)
	{
		try{
			
			/* Ich verwende hier das Installationsverzeichnis anstatt des Applikationsverzeichnisses,
			 * ich gehe davon aus dass es hier gleich ist
			 */
		  	String ShortAppPathName = printInstDirectory();
		  	String ShortConfPathName = ShortAppPathName + File.separator + "config";
		  	File testfile = new File(ShortConfPathName);
		  	// A config subdirectory marks the layout the flag calls V3; otherwise proxy.ini sits
		  	// directly in the install folder.
		  	boolean bitspiritV3 = testfile.isDirectory();
		  	
		  	if (!bitspiritV3) {
		  			ShortConfPathName = ShortAppPathName;
		  	}
		  	String fullAppPath = ShortConfPathName + File.separator + ConfigFileName;
		  	backupOriginal(ShortConfPathName, ConfigFileName, BackupFileName);
		  	
		    // FileWriter without append truncates the file, so none of its previous content is
		    // kept in it; backupOriginal runs just before.
		    FileWriter f_bs = new FileWriter(fullAppPath); 
		    BufferedWriter b_bs = new BufferedWriter(f_bs);
		    b_bs.write("[Your_Freedom]");
		    b_bs.newLine();
		    b_bs.write("Proxy = 3");
		    b_bs.newLine();
		    b_bs.write("Resolve = 1");
		    b_bs.newLine();
		    b_bs.write("Server = 127.0.0.1");		    
		    b_bs.newLine();
		    // The port is the only value taken from ppconfig; the credential lines are written
		    // empty.
		    b_bs.write("Port = "+ ppconfig.getSocksPort());
		    b_bs.newLine();
		    b_bs.write("User = ");
		    b_bs.newLine();
		    b_bs.write("Pass = ");
		    b_bs.newLine();
		    b_bs.write("Domain = ");
		    b_bs.newLine();
		    b_bs.write("Timeout = 12");
		    b_bs.newLine();
		    b_bs.write("HTTPOnly = 0");
		    b_bs.newLine();
		    b_bs.close();
		  		  		  
		} 
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
}

/*
 * Windows handler for BitSpirit that wraps ConfFileWriter_BitSpirit. restore puts proxy.ini back
 * from its backup and then deletes the backup.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_BitSpirit;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

public class BitSpiritAppHandler extends AbstractAppHandler<ConfigFileWriter> {
	
	public BitSpiritAppHandler() {
		super("WP_BitSpirit", new ConfFileWriter_BitSpirit());
	}

	@Override
	public void restore() {
		String ShortAppPathName = wrapped.printInstDirectory();
		String ShortConfPathName = ShortAppPathName + File.separator + "config";
		
		// Layout check: when the install directory holds a config subfolder, proxy.ini goes there,
		// and otherwise into the install directory itself. For C:\BS with C:\BS\config present,
		// the target is C:\BS\config\proxy.ini.
		File testfile = new File(ShortConfPathName);
		boolean bitspiritV3 = testfile.isDirectory();
		if (!bitspiritV3) {
			ShortConfPathName = ShortAppPathName;
		}
		
		String content = wrapped.readInConfigFile(ConfFileWriter_BitSpirit.shortBackupPath + File.separator + "proxy.ini.bak");
		wrapped.createNewConfigFile(ShortConfPathName + File.separator +"proxy.ini", content);

		try {
			// The quoted path keeps spaces intact for cmd, and waitFor makes the method return
			// only after del ends.
			Process p_del = Runtime.getRuntime ().exec ("cmd /c del \"" + ConfFileWriter_BitSpirit.shortBackupPath + File.separator + "proxy.ini.bak\"");
			p_del.waitFor();
		} catch(InterruptedException e) {
			// Restores the interrupt status that the exception cleared.
			Thread.currentThread().interrupt();
			e.printStackTrace ();
		} catch(Exception e) {
			e.printStackTrace ();
		}
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("BitSpirit");
	}
}

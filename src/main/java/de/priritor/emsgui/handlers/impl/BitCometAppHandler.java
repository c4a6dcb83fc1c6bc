/*
 * Windows handler for BitComet that wraps ConfFileWriter_BitComet. restore copies BitComet.xml
 * back from its backup into the install directory and then deletes the backup.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.ConfFileWriter_BitComet;
import de.priritor.emsgui.wizard.ConfigFileWriter;
import de.priritor.utils.ProcessFinder;

import java.io.File;

public class BitCometAppHandler extends AbstractAppHandler<ConfigFileWriter> {

	public BitCometAppHandler() {
		super("WP_BitComet", new ConfFileWriter_BitComet());
	}

	@Override
	public void restore() {
		String ShortAppPathName = wrapped.printInstDirectory();
		// Reading and writing happen outside the try, so only the delete step is guarded here.
		String content = wrapped.readInConfigFile(ConfFileWriter_BitComet.shortBackupPath + File.separator + "BitComet.xml.bak");
		wrapped.createNewConfigFile(ShortAppPathName + File.separator + "BitComet.xml", content);

		try {
			// The quoted path keeps spaces intact for cmd, and waitFor returns only after del
			// ends.
			Process p_del = Runtime.getRuntime().exec ("cmd /c del \"" + ConfFileWriter_BitComet.shortBackupPath + File.separator + "BitComet.xml.bak\"");
			p_del.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt status that the exception cleared.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isRunning() {
		return ProcessFinder.findProcess("BitComet");
	}
}

package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * This class represents a RegistryFileCreator. It is responsible to make system-specific changes to
 * Kazaa-Client (version Lite) registries in order to enable a proxy redirect.
 */

public class RegWriterKazaa extends RegistryWriter {

	/**
	 * Unused here, as in the other registry writers.
	 */
	static final String ConfigFileName = "";

	public RegWriterKazaa() {
		this.backupFileName = "kazaa_lite.reg";
		this.removerFileName = "kazaa_remove.REG";
		this.setterFileName = "kazaa_set.REG";

		String fs = File.separator;

		// Only the SOCKS subkey is exported, removed and set, so other Kazaa settings stay
		// untouched.
		this.shortAppPathName = "HKEY_CURRENT_USER" + fs + "Software" + fs + "Kazaa" + fs + "SOCKS";

		// constants for finding additional clients automatically
		this.WinRegTestPath = "HKEY_CURRENT_USER" + fs + "Software" + fs + "Kazaa" + fs + "Skins";
		this.WinRegTestValue = "SkinsDir";

	}

	@Override
	public void changeSetup(ProxyPortsConfig ppconfig) {

		// Every exception is only printed. If a later step fails after the remove import, the
		// proxy values are simply gone until the backup file is imported again.
		try { // catching exceptions of the regedit-engine

			this.testOrCreateBackupPath(this.shortBackupPath);

			// backup of the registry-tree of KaZaA-client
			Process p_klite_backup = Runtime.getRuntime().exec(
					"cmd /c regedit /E \"" + this.shortBackupPath + File.separator + this.backupFileName + "\" "
							+ this.shortAppPathName);
			// The backup has to be complete before the remove script runs.
			p_klite_backup.waitFor();

			// 1. step: removing wrong entries
			String reg_kazaa_regheader = "Windows Registry Editor Version 5.00";
			String reg_kazaa_Tree = "[" + this.shortAppPathName + "]";
			// Each "=-" line deletes that value. The set script then writes all four values
			// afresh, so no stale entry or wrong type is left behind.
			String reg_kazaa_Enabled_remove = "\"Enabled\"=-";
			String reg_kazaa_ServerAddress_remove = "\"ServerAddress\"=-";
			String reg_kazaa_ServerPort_remove = "\"ServerPort\"=-";
			String reg_kazaa_UseAuthentication_remove = "\"UseAuthentication\"=-";
			String reg_kazaa_Enabled_add = "\"Enabled\"=dword:00000001";
			String reg_kazaa_ServerAddress_add = "\"ServerAddress\"=\"localhost\"";
			// 0x438 = 1080, the local SOCKS port, the same one given as socks= in the Internet
			// Explorer ProxyServer string.
			String reg_kazaa_ServerPort_add = "\"ServerPort\"=dword:00000438";
			// Authentication is switched off, so the local proxy needs no credentials.
			String reg_kazaa_UseAuthentication_add = "\"UseAuthentication\"=dword:00000000";

			FileWriter f1 = new FileWriter(this.shortBackupPath + File.separator + this.removerFileName);
			BufferedWriter b1 = new BufferedWriter(f1);
			try {
			b1.write(reg_kazaa_regheader);
			b1.newLine();
			b1.write(reg_kazaa_Tree);
			b1.newLine();
			b1.write(reg_kazaa_Enabled_remove);
			b1.newLine();
			b1.write(reg_kazaa_ServerAddress_remove);
			b1.newLine();
			b1.write(reg_kazaa_ServerPort_remove);
			b1.newLine();
			b1.write(reg_kazaa_UseAuthentication_remove);
			b1.newLine();
			} finally {
				b1.close();
			}
			Process p_kazaa_remove = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.removerFileName + "\"");
			// Waiting keeps this order: first remove, then set.
			p_kazaa_remove.waitFor();

			// 2. step: adding correct entries
			FileWriter f2 = new FileWriter(this.shortBackupPath + File.separator + this.setterFileName);
			BufferedWriter b2 = new BufferedWriter(f2);
			try {
			b2.write(reg_kazaa_regheader);
			b2.newLine();
			b2.write(reg_kazaa_Tree);
			b2.newLine();
			b2.write(reg_kazaa_Enabled_add);
			b2.newLine();
			b2.write(reg_kazaa_ServerAddress_add);
			b2.newLine();
			b2.write(reg_kazaa_ServerPort_add);
			b2.newLine();
			b2.write(reg_kazaa_UseAuthentication_add);
			b2.newLine();
			} finally {
				b2.close();
			}
			Process p_kazaa_set = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.setterFileName + "\"");
			p_kazaa_set.waitFor();

		} catch (Exception e) { // catching exceptions of the regedit-engine
			e.printStackTrace(System.err);
		}

	}
}

package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * This class represents a RegistryFileCreator. It is responsible to make system-specific changes to
 * ICQ-Client (version Pro) registries in order to enable a proxy redirect.
 */

@Deprecated
public class RegWriterICQ extends RegistryWriter {

	/**
	 * Unused here: this writer works on registry keys, not on a config file.
	 */
	static final String ConfigFileName = "";

	final String fs = File.separator;

	/**
	 * File names are relative to shortBackupPath. The backup is kept apart from the remove and set
	 * scripts so the user's previous settings survive both imports.
	 */
	public RegWriterICQ() {
		this.backupFileName = "icqpro.reg";
		this.removerFileName = "icq_remove.REG";
		this.setterFileName = "icq_set.REG";

		// Registry paths need backslashes, so building them with File.separator only gives valid
		// key names on Windows, where regedit exists anyway.
		this.shortAppPathName = "HKEY_CURRENT_USER" + fs + "Software" + fs + "Mirabilis" + fs + "ICQ" + fs + "CommonPrefs" + fs + "Connection";
		// <KEYNAME>\ProxySetting3
		// ProxyUsed, ProxyHostName, ProxyPort, ProxyType<REG_DWORD>

		// konstanten fuer die automatische suche nach einem icq-client
		this.WinRegTestPath = "HKEY_CURRENT_USER" + fs + "Software" + fs + "Mirabilis" + fs + "ICQ" + fs + "ICQPro"
				+ fs + "Skin";
		this.WinRegTestValue = "FileName";

	}

	@Override
	public void changeSetup(ProxyPortsConfig ppconfig) {

		// Any failure, whether IO, process start or an interrupted wait, is only printed. The
		// registry may then be left half changed, with the backup as the only way back.
		try { // catching exceptions of the regedit-engine

			// The export, the scripts and the imports all write into this folder, so it must exist
			// first.
			this.testOrCreateBackupPath(this.shortBackupPath);

			// backup des icq-pro registry-tree
			Process p_icqpro_backup = Runtime.getRuntime().exec("cmd /c regedit /E \"" + this.shortBackupPath + File.separator + this.backupFileName + "\" " + this.shortAppPathName);
			// The export must finish before anything is deleted; otherwise the backup could
			// already lack the old proxy values.
			p_icqpro_backup.waitFor();

			// 1. step: removing wrong entries
			String reg_icqpro_regheader = "Windows Registry Editor Version 5.00";
			// Values below a key header apply to that key until the next header. A blank line
			// separates the second key.
			String reg_icqpro_Tree1 = "[" + this.shortAppPathName + "]";
			// The "=-" form makes regedit delete the value. Deleting first clears out an old value
			// of a different type before the set script adds the new one.
			String reg_icqpro_UsingFirewall_remove = "\"UsingFirewall\"=-";
			String reg_icqpro_KeepConnectionAlive_remove = "\"KeepConnectionAlive\"=-";
			String reg_icqpro_UsingProxy_remove = "\"UsingProxy\"=-";
			String reg_icqpro_ProxyUsed_remove = "\"ProxyUsed\"=-";
			String reg_icqpro_UsingFirewall_add = "\"UsingFirewall\"=dword:00000001";
			String reg_icqpro_KeepConnectionAlive_add = "\"KeepConnectionAlive\"=dword:00000001";
			String reg_icqpro_UsingProxy_add = "\"UsingProxy\"=dword:00000001";
			// A dword is written in hex. This value is 3, while the three flags above are 1.
			String reg_icqpro_ProxyUsed_add = "\"ProxyUsed\"=dword:00000003";
			String reg_icqpro_Tree5 = "[" + this.shortAppPathName + fs + "ProxySetting3]";
			String reg_icqpro_ProxyHostName_remove = "\"ProxyHostName\"=-";
			String reg_icqpro_ProxyPort_remove = "\"ProxyPort\"=-";
			String reg_icqpro_ProxyHostName_add = "\"ProxyHostName\"=\"localhost\"";
			// 0x1f90 = 8080, the local proxy port also used for http in the Internet Explorer
			// writer.
			String reg_icqpro_ProxyPort_add = "\"ProxyPort\"=dword:00001f90";

			FileWriter f1 = new FileWriter(this.shortBackupPath + File.separator + this.removerFileName);
			BufferedWriter b1 = new BufferedWriter(f1);
			try {
			b1.write(reg_icqpro_regheader);
			b1.newLine();
			b1.write(reg_icqpro_Tree1);
			b1.newLine();
			b1.write(reg_icqpro_UsingFirewall_remove);
			b1.newLine();
			b1.write(reg_icqpro_KeepConnectionAlive_remove);
			b1.newLine();
			b1.write(reg_icqpro_UsingProxy_remove);
			b1.newLine();
			b1.write(reg_icqpro_ProxyUsed_remove);
			b1.newLine();
			b1.newLine();
			b1.write(reg_icqpro_Tree5);
			b1.newLine();
			b1.write(reg_icqpro_ProxyHostName_remove);
			b1.newLine();
			b1.write(reg_icqpro_ProxyPort_remove);
			b1.newLine();
			} finally {
				b1.close();
			}
			// /S imports without a prompt. The wait keeps the deletes from racing with the set
			// import below.
			Process p_icqpro_remove = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.removerFileName + "\"");
			p_icqpro_remove.waitFor();

			// 2. step: adding correct entries
			FileWriter f2 = new FileWriter(this.shortBackupPath + File.separator + this.setterFileName);
			BufferedWriter b2 = new BufferedWriter(f2);
			try {
			b2.write(reg_icqpro_regheader);
			b2.newLine();
			b2.write(reg_icqpro_Tree1);
			b2.newLine();
			b2.write(reg_icqpro_UsingFirewall_add);
			b2.newLine();
			b2.write(reg_icqpro_KeepConnectionAlive_add);
			b2.newLine();
			b2.write(reg_icqpro_UsingProxy_add);
			b2.newLine();
			b2.write(reg_icqpro_ProxyUsed_add);
			b2.newLine();
			b2.newLine();
			b2.write(reg_icqpro_Tree5);
			b2.newLine();
			b2.write(reg_icqpro_ProxyHostName_add);
			b2.newLine();
			b2.write(reg_icqpro_ProxyPort_add);
			b2.newLine();
			} finally {
				b2.close();
			}
			Process p_icqpro_set = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.setterFileName + "\"");
			p_icqpro_set.waitFor();

		} catch (Exception e) { // catching exceptions of the regedit-engine
			e.printStackTrace(System.err);
		}

	}
}

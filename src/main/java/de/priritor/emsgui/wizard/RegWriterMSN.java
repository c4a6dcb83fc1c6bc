package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * This class represents a RegistryFileCreator. It is responsible to make system-specific changes to
 * MSN-Client registries in order to enable a proxy redirect.
 */

public class RegWriterMSN extends RegistryWriter {

	/**
	 * Unused here, as in the other registry writers.
	 */
	static final String ConfigFileName = "";

	public RegWriterMSN() {
		this.backupFileName = "msn_messenger.reg";
		this.removerFileName = "msn_remove.REG";
		this.setterFileName = "msn_set.REG";

		String fs = File.separator;

		// Only the MessengerService key is exported and changed. Its values are listed in the next
		// comment.
		this.shortAppPathName = "HKEY_CURRENT_USER" + fs + "Software" + fs + "Microsoft" + fs + "MessengerService";
		// MessengerService, TCPProxyServer, SOCKS5Server, SOCKS5Port

		// constants for finding additional clients automatically
		this.WinRegTestPath = "HKEY_LOCAL_MACHINE" + fs + "SOFTWARE" + fs + "Microsoft" + fs + "Windows" + fs
				+ "CurrentVersion" + fs + "App Paths" + fs + "MSMSGS.EXE";
		this.WinRegTestValue = "Path";
	}

	@Override
	public void changeSetup(ProxyPortsConfig ppconfig) {

		// Failures are only printed, so a failure between the two imports leaves the proxy values
		// deleted.
		try { // catching exceptions of the regedit-engine

			this.testOrCreateBackupPath(this.shortBackupPath);

			// backup of the registry-tree of MSN-messenger
			Process p_msn_backup = Runtime.getRuntime().exec(
					"cmd /c regedit /E \"" + this.shortBackupPath + File.separator + this.backupFileName + "\" "
							+ this.shortAppPathName);
			// The backup must be complete before the deletes run.
			p_msn_backup.waitFor();

			// 1. step: removing wrong entries
			String reg_msn_regheader = "Windows Registry Editor Version 5.00";
			String reg_msn_Tree = "[" + this.shortAppPathName + "]";
			String reg_msn_ProxyState_remove = "\"ProxyState\"=-";
			String reg_msn_ProxyType_remove = "\"ProxyType\"=-";
			String reg_msn_Socks5Server_remove = "\"SOCKS5Server\"=-";
			// SOCKS4 and HTTP proxy values are removed and not set again, so afterwards only the
			// SOCKS5 settings are in place.
			String reg_msn_SOCKS5Port_remove = "\"SOCKS5Port\"=-";
			String reg_msn_SOCKS4Server_remove = "\"SOCKS4Server\"=-";
			String reg_msn_SOCKS4Port_remove = "\"SOCKS4Port\"=-";
			String reg_msn_HTTPProxy_remove = "\"HTTPProxy\"=-";
			String reg_msn_HTTPPort_remove = "\"HTTPPort\"=-";
			// These are REG_BINARY, not dword, so the bytes are little-endian: ff,ff,ff,ff sets
			// all bits and 02,00,00,00 is 2.
			String reg_msn_ProxyState_add = "\"ProxyState\"=hex:ff,ff,ff,ff";
			String reg_msn_ProxyType_add = "\"ProxyType\"=hex:02,00,00,00";
			String reg_msn_Socks5Server_add = "\"SOCKS5Server\"=\"127.0.0.1\"";
			// Little-endian bytes 38,04,00,00 give 0x00000438 = 1080, the local SOCKS port also
			// used by the Kazaa writer.
			String reg_msn_SOCKS5Port_add = "\"SOCKS5Port\"=hex:38,04,00,00";

			FileWriter f1 = new FileWriter(this.shortBackupPath + File.separator + this.removerFileName);
			BufferedWriter b1 = new BufferedWriter(f1);
			try {
			b1.write(reg_msn_regheader);
			b1.newLine();
			b1.write(reg_msn_Tree);
			b1.newLine();
			b1.write(reg_msn_ProxyState_remove);
			b1.newLine();
			b1.write(reg_msn_ProxyType_remove);
			b1.newLine();
			b1.write(reg_msn_Socks5Server_remove);
			b1.newLine();
			b1.write(reg_msn_SOCKS5Port_remove);
			b1.newLine();
			b1.write(reg_msn_SOCKS4Server_remove);
			b1.newLine();
			b1.write(reg_msn_SOCKS4Port_remove);
			b1.newLine();
			b1.write(reg_msn_HTTPProxy_remove);
			b1.newLine();
			b1.write(reg_msn_HTTPPort_remove);
			b1.newLine();
			} finally {
				b1.close();
			}
			Process p_msn_remove = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.removerFileName + "\"");
			// Waiting ensures the deletes are done before the set import runs.
			p_msn_remove.waitFor();

			// 2. step: adding correct entries
			FileWriter f2 = new FileWriter(this.shortBackupPath + File.separator + this.setterFileName);
			BufferedWriter b2 = new BufferedWriter(f2);
			try {
			b2.write(reg_msn_regheader);
			b2.newLine();
			b2.write(reg_msn_Tree);
			b2.newLine();
			b2.write(reg_msn_ProxyState_add);
			b2.newLine();
			b2.write(reg_msn_ProxyType_add);
			b2.newLine();
			b2.write(reg_msn_Socks5Server_add);
			b2.newLine();
			b2.write(reg_msn_SOCKS5Port_add);
			b2.newLine();
			} finally {
				b2.close();
			}
			Process p_msn_set = Runtime.getRuntime().exec(
					"cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.setterFileName + "\"");
			p_msn_set.waitFor();

		} catch (Exception e) { // catching exceptions of the regedit-engine
			e.printStackTrace();
		}
	}
}

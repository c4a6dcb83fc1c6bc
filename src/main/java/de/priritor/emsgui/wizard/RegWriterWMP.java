/*
 * Redirects one application's registry settings to a local HTTP proxy by driving regedit through
 * cmd. changeSetup runs four steps in order, waiting for each before the next. It exports the
 * branch named by shortAppPathName to the backup file, then writes and silently imports a file
 * that deletes the connection and proxy values, then writes and silently imports a file that sets
 * fixed new ones. The constructor fills the file names and key paths that changeSetup and the
 * inherited resetSetup read, plus the key and value used by the inherited install check.
 */
package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RegWriterWMP extends RegistryWriter {

    static final String ConfigFileName = "";

    /**
     * Key paths are joined with File.separator, which on Windows is the backslash that regedit
     * expects in key names.
     */
    public RegWriterWMP() {
        backupFileName = "wm_player.reg";
        removerFileName = "wm_remove.REG";
        setterFileName = "wm_set.REG";
        shortAppPathName = "HKEY_CURRENT_USER" + File.separator + "Software" + File.separator + "Microsoft"
                + File.separator + "MediaPlayer" + File.separator + "Preferences";
        // Only the inherited printInstDirectory reads this: it returns the string value named by
        // WinRegTestValue under this key, or its sentinel when that value cannot be read.
        WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft"
                + File.separator + "Windows" + File.separator + "CurrentVersion" + File.separator + "App Paths"
                + File.separator + "wmplayer.exe";
        WinRegTestValue = "Path";
    }

    @Override
    public void changeSetup(final ProxyPortsConfig ppconfig) {
        // Any exception, whether from starting a process, waitFor or writing a file, is printed
        // and ends the method, so every later step is skipped.
        try {
            testOrCreateBackupPath(shortBackupPath);
            // regedit /E exports the whole branch, and the file path is quoted because the backup
            // directory can contain spaces. The waitFor below makes the export finish before any
            // value is deleted, so the backup holds the settings as they were.
            Process p_wmp_backup = Runtime.getRuntime().exec(
                    "cmd /c regedit /E \"" + shortBackupPath + File.separator + backupFileName + "\" "
                            + shortAppPathName);
            p_wmp_backup.waitFor();

            String reg_wmp_regheader = "Windows Registry Editor Version 5.00";
            String reg_wmp_branch1 = "[" + shortAppPathName + "]";
            // In the .reg format a value written as =- is deleted on import; these lines feed the
            // remover file.
            String reg_wmp_LaunchIndex_remove = "\"LaunchIndex\"=-";
            String reg_wmp_UseUDP_remove = "\"UseUDP\"=-";
            String reg_wmp_UseMulticast_remove = "\"UseMulticast\"=-";
            String reg_wmp_UseTCP_remove = "\"UseTCP\"=-";
            String reg_wmp_branch2 = "[" + shortAppPathName + File.separator + "ProxySettings" + File.separator
                    + "HTTP]";

            String reg_wmp_ProxyStyle_remove = "\"ProxyStyle\"=-";
            String reg_wmp_ProxyName_remove = "\"ProxyName\"=-";
            String reg_wmp_ProxyPort_remove = "\"ProxyPort\"=-";

            // Setter lines use the .reg dword: form with eight hexadecimal digits, and the proxy
            // host is the literal string localhost.
            String reg_wmp_LaunchIndex_add = "\"LaunchIndex\"=dword:00000006";
            String reg_wmp_UseUDP_add = "\"UseUDP\"=dword:00000000";
            String reg_wmp_UseMulticast_add = "\"UseMulticast\"=dword:00000000";
            String reg_wmp_UseTCP_add = "\"UseTCP\"=dword:00000000";
            String reg_wmp_ProxyStyle_add = "\"ProxyStyle\"=dword:00000002";
            String reg_wmp_ProxyName_add = "\"ProxyName\"=\"localhost\"";
            String reg_wmp_ProxyPort_add = "\"ProxyPort\"=dword:00001f90";

            // FileWriter truncates any remover file from an earlier run. The finally block closes,
            // and so flushes, the buffered writer even when a write fails, before regedit reads
            // the file.
            FileWriter f1 = new FileWriter(shortBackupPath + File.separator + removerFileName);
            BufferedWriter b1 = new BufferedWriter(f1);
            try {
            b1.write(reg_wmp_regheader);
            b1.newLine();
            b1.write(reg_wmp_branch1);
            b1.newLine();
            b1.newLine();
            b1.write(reg_wmp_LaunchIndex_remove);
            b1.newLine();
            b1.write(reg_wmp_UseUDP_remove);
            b1.newLine();
            b1.write(reg_wmp_UseMulticast_remove);
            b1.newLine();
            b1.write(reg_wmp_UseTCP_remove);
            b1.newLine();
            b1.newLine();
            b1.write(reg_wmp_branch2);
            b1.newLine();
            b1.newLine();
            b1.write(reg_wmp_ProxyStyle_remove);
            b1.newLine();
            b1.write(reg_wmp_ProxyName_remove);
            b1.newLine();
            b1.write(reg_wmp_ProxyPort_remove);
            b1.newLine();
            } finally {
                b1.close();
            }
            // /S imports without a confirmation prompt, and waiting here keeps the removal from
            // overlapping the setter import that follows.
            Process p_wmp_remove = Runtime.getRuntime().exec(
                    "cmd /c regedit /S \"" + shortBackupPath + File.separator + removerFileName + "\"");
            p_wmp_remove.waitFor();
            // Neue Registry Konfiguration schreiben und importieren
            FileWriter f2 = new FileWriter(shortBackupPath + File.separator + setterFileName);
            BufferedWriter b2 = new BufferedWriter(f2);
            try {
            b2.write(reg_wmp_regheader);
            b2.newLine();
            b2.newLine();
            b2.write(reg_wmp_branch1);
            b2.newLine();
            b2.write(reg_wmp_LaunchIndex_add);
            b2.newLine();
            b2.write(reg_wmp_UseUDP_add);
            b2.newLine();
            b2.write(reg_wmp_UseMulticast_add);
            b2.newLine();
            b2.write(reg_wmp_UseTCP_add);
            b2.newLine();
            b2.newLine();
            b2.write(reg_wmp_branch2);
            b2.newLine();
            b2.newLine();
            b2.write(reg_wmp_ProxyStyle_add);
            b2.newLine();
            b2.write(reg_wmp_ProxyName_add);
            b2.newLine();
            b2.write(reg_wmp_ProxyPort_add);
            b2.newLine();
            } finally {
                b2.close();
            }
            Process p_wmp_set = Runtime.getRuntime().exec(
                    "cmd /c regedit /S \"" + shortBackupPath + File.separator + setterFileName + "\"");
            p_wmp_set.waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

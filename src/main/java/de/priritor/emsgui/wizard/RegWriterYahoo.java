/*
 * Points another application's proxy settings in the registry at localhost, using the same regedit
 * sequence on a different branch. changeSetup exports the branch in shortAppPathName to the backup
 * file. It then imports a generated file that deletes the HTTP and SOCKS proxy values, then one
 * that writes fixed replacements, waiting for each regedit process before the next starts. The
 * constructor sets the file names used by these steps and by the inherited resetSetup, plus the
 * uninstall key and value that the inherited install check reads.
 */
package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RegWriterYahoo extends RegistryWriter {
    static final String ConfigFileName = "";

    /**
     * resetSetup later imports and deletes a file by this same backupFileName, so it must match
     * the name the export below writes.
     */
    public RegWriterYahoo() {
        backupFileName = "yahoo_messenger.reg";
        removerFileName = "yahoo_remove.REG";
        setterFileName = "yahoo_set.REG";
        shortAppPathName = "HKEY_CURRENT_USER" + File.separator + "Software" + File.separator + "Yahoo"
                + File.separator + "Pager";
        // The install check reads the DisplayName string under this uninstall entry; when the key
        // or value is missing, printInstDirectory returns its sentinel instead.
        WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft"
                + File.separator + "Windows" + File.separator + "CurrentVersion" + File.separator + "Uninstall"
                + File.separator + "Yahoo! Messenger";
        WinRegTestValue = "DisplayName";
    }

    @Override
    public void changeSetup(final ProxyPortsConfig ppconfig) {
        try {
            testOrCreateBackupPath(shortBackupPath);
            // The export runs before any change and is awaited, so the backup reflects the
            // settings as they were before the remover runs.
            Process p_yahoo_backup = Runtime.getRuntime().exec(
                    "cmd /c regedit /E \"" + shortBackupPath + File.separator + backupFileName + "\" "
                            + shortAppPathName);
            p_yahoo_backup.waitFor();

            String reg_yahoo_regheader = "Windows Registry Editor Version 5.00";
            // Both generated files use this single key section, so every value line below applies
            // to shortAppPathName itself rather than to a subkey.
            String reg_yahoo_Tree = ("[" + shortAppPathName + "]");
            // Eintraege zum Entfernen der Proxy Optionen
            String reg_yahoo_ConnectionState_remove = "\"Connection State\"=-";
            String reg_yahoo_HTTPProxy_remove = "\"HTTP Proxy\"=-";
            String reg_yahoo_ProxyPort_remove = "\"Proxy Port\"=-";
            String reg_yahoo_SocksServer_remove = "\"Socks Server\"=-";
            String reg_yahoo_SocksPort_remove = "\"Socks Port\"=-";
            String reg_yahoo_SocksVersion_remove = "\"Socks Version\"=-";
            String reg_yahoo_SocksPassword_remove = "\"Socks Password\"=-";
            String reg_yahoo_SOCKSEnabled_remove = "\"SOCKS Enabled\"=-";
            String reg_yahoo_ProxyEnabled_remove = "\"Proxy Enabled\"=-";
            // Eintraege zum Setzen der Proxy Optionen
            String reg_yahoo_ConnectionState_add = "\"Connection State\"=dword:00000002";
            String reg_yahoo_HTTPProxy_add = "\"HTTP Proxy\"=\"localhost\"";
            String reg_yahoo_ProxyPort_add = "\"Proxy Port\"=dword:00001f90";
            // An empty quoted string sets the value to empty text instead of deleting it.
            String reg_yahoo_SocksServer_add = "\"Socks Server\"=\"\"";
            String reg_yahoo_SocksPort_add = "\"Socks Port\"=dword:00000438";
            String reg_yahoo_SocksVersion_add = "\"Socks Version\"=dword:00000005";
            String reg_yahoo_SocksPassword_add = "\"Socks Password\"=\"\"";
            String reg_yahoo_SOCKSEnabled_add = "\"SOCKS Enabled\"=dword:00000000";
            String reg_yahoo_ProxyEnabled_add = "\"Proxy Enabled\"=dword:00000001";

            // FileWriter truncates any remover file from an earlier run, and the close in the
            // finally block flushes the buffer before regedit opens the file.
            FileWriter f1 = new FileWriter(shortBackupPath + File.separator + removerFileName);
            BufferedWriter b1 = new BufferedWriter(f1);
            try {
            b1.write(reg_yahoo_regheader);
            b1.newLine();
            b1.write(reg_yahoo_Tree);
            b1.newLine();
            b1.write(reg_yahoo_ConnectionState_remove);
            b1.newLine();
            b1.write(reg_yahoo_HTTPProxy_remove);
            b1.newLine();
            b1.write(reg_yahoo_ProxyPort_remove);
            b1.newLine();
            b1.write(reg_yahoo_ProxyPort_remove);
            b1.newLine();
            b1.write(reg_yahoo_SocksServer_remove);
            b1.newLine();
            b1.write(reg_yahoo_SocksPort_remove);
            b1.newLine();
            b1.write(reg_yahoo_SocksVersion_remove);
            b1.newLine();
            b1.write(reg_yahoo_SocksPassword_remove);
            b1.newLine();
            b1.write(reg_yahoo_SOCKSEnabled_remove);
            b1.newLine();
            b1.write(reg_yahoo_ProxyEnabled_remove);
            b1.newLine();
            // A newline follows the last value line of this file and the setter file. Values are
            // written one after another with no blank line after the header.
            } finally {
                b1.close();
            }
            // /S imports silently, and waiting here keeps the deletions from running alongside the
            // setter import.
            Process p_yahoo_remove = Runtime.getRuntime().exec(
                    "cmd /c regedit /S \"" + shortBackupPath + File.separator + removerFileName + "\"");
            p_yahoo_remove.waitFor();
            // Neue Registry Konfiguration schreiben und importieren
            FileWriter f2 = new FileWriter(shortBackupPath + File.separator + setterFileName);
            BufferedWriter b2 = new BufferedWriter(f2);
            try {
            b2.write(reg_yahoo_regheader);
            b2.newLine();
            b2.write(reg_yahoo_Tree);
            b2.newLine();
            b2.write(reg_yahoo_ConnectionState_add);
            b2.newLine();
            b2.write(reg_yahoo_HTTPProxy_add);
            b2.newLine();
            b2.write(reg_yahoo_ProxyPort_add);
            b2.newLine();
            b2.write(reg_yahoo_SocksServer_add);
            b2.newLine();
            b2.write(reg_yahoo_SocksPort_add);
            b2.newLine();
            b2.write(reg_yahoo_SocksVersion_add);
            b2.newLine();
            b2.write(reg_yahoo_SocksPassword_add);
            b2.newLine();
            b2.write(reg_yahoo_SOCKSEnabled_add);
            b2.newLine();
            b2.write(reg_yahoo_ProxyEnabled_add);
            b2.newLine();
            } finally {
                b2.close();
            }
            Process p_yahoo_set = Runtime.getRuntime().exec(
                    "cmd /c regedit /S \"" + shortBackupPath + File.separator + setterFileName + "\"");
            p_yahoo_set.waitFor();

        } catch (Exception e) {
            // Failures only print a stack trace and changeSetup returns normally, so callers get
            // no sign that a step was skipped.
            e.printStackTrace();
        }
    }
}

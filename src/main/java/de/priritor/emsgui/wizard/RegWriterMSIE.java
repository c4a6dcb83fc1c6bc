package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class represents a reg-file creator for microsoft internet explorer.
 */

public class RegWriterMSIE extends RegistryWriter {

    /**
     * Unused here, as in the other registry writers.
     */
    static final String ConfigFileName = "";

    final String fs = File.separator;

    public RegWriterMSIE() {
        this.backupFileName = "iexplorer.reg";
        this.removerFileName = "ie_remove.REG";
        this.setterFileName = "ie_set.REG";

        // This path carries its own quotes because "Internet Settings" has a space and is passed
        // unquoted to regedit /E. The same field is also put inside brackets below, so those
        // headers hold the quotes too.
        this.shortAppPathName = "\"HKEY_CURRENT_USER" + fs + "Software" + fs + "Microsoft" + fs + "Windows" + fs
                + "CurrentVersion" + fs + "Internet Settings\"";

        // constants for finding additional clients automatically
        this.WinRegTestPath = "HKEY_LOCAL_MACHINE" + fs + "SOFTWARE" + fs + "Microsoft" + fs + "Windows" + fs
                + "CurrentVersion" + fs + "App Paths" + fs + "IEXPLORE.EXE";
        this.WinRegTestValue = "Path";
    }

    @Override
    public void changeSetup(ProxyPortsConfig ppconfig) {

        // The outer catch handles process and wait failures. File errors in the inner block are
        // reported only as a short message.
        try { // catching exceptions of the regedit-engine

            this.testOrCreateBackupPath(this.shortBackupPath);

            Process p_ie_backup = Runtime.getRuntime().exec(
                    "cmd /c regedit /E \"" + this.shortBackupPath + File.separator + this.backupFileName + "\" "
                            + this.shortAppPathName);
            // The export must end before the remove script deletes these values.
            p_ie_backup.waitFor();

            // combining different exporting entries
            String reg_ie_diff_01 = "Windows Registry Editor Version 5.00";
            // This header is written out in full instead of using shortAppPathName, because inside
            // brackets the key name must not be quoted.
            String reg_ie_diff_02 = "[HKEY_CURRENT_USER" + fs + "Software" + fs + "Microsoft" + fs + "Windows" + fs
                    + "CurrentVersion" + fs + "Internet Settings]";
            String reg_ie_diff_03 = "\"ProxyEnable\"=dword:00000001";
            // Every protocol goes to localhost:8080 except socks, which uses 1080. This matches
            // the ports set by the Kazaa and MSN writers.
            String reg_ie_diff_04 = "\"ProxyServer\"="
                    + "\"ftp=localhost:8080;gopher=localhost:8080;http=localhost:8080;https=localhost:8080;socks=localhost:1080\"";
            String reg_ie_diff_05 = "\"EnableAutodial\"=dword:00000000";
            String reg_ie_diff_06 = "[HKEY_CURRENT_USER" + fs + "Software" + fs + "Microsoft" + fs + "Windows" + fs
                    + "CurrentVersion" + fs + "Internet Settings" + fs + "Connections]";
            // Multi-line hex values continue with a trailing backslash and an indented next line.
            // These rows must stay byte for byte, in order, with no line break inside a row.
            String reg_ie_diff_07 = "\"SavedLegacySettings\"=hex:3c,00,00,00,18,00,00,00,03,00,00,00,66,00,00,00,66,\\";
            String reg_ie_diff_08 = "  74,70,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,67,6f,70,68,65,72,3d,\\";
            String reg_ie_diff_09 = "  6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,3d,6c,6f,63,61,6c,\\";
            String reg_ie_diff_10 = "  68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,73,3d,6c,6f,63,61,6c,68,6f,73,74,\\";
            String reg_ie_diff_11 = "  3a,38,30,38,30,3b,73,6f,63,6b,73,3d,6c,6f,63,61,6c,68,6f,73,74,3a,31,30,38,\\";
            String reg_ie_diff_12 = "  30,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,30,95,4d,8c,e1,4e,c5,01";
            String reg_ie_diff_13 = "\"DefaultConnectionSettings\"=hex:3c,00,00,00,03,00,00,00,03,00,00,00,66,00,00,\\";
            String reg_ie_diff_14 = "  00,66,74,70,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,67,6f,70,68,65,\\";
            String reg_ie_diff_15 = "  72,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,3d,6c,6f,63,\\";
            String reg_ie_diff_16 = "  61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,73,3d,6c,6f,63,61,6c,68,6f,\\";
            String reg_ie_diff_17 = "  73,74,3a,38,30,38,30,3b,73,6f,63,6b,73,3d,6c,6f,63,61,6c,68,6f,73,74,3a,31,\\";
            String reg_ie_diff_18 = "  30,38,30,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,30,95,4d,8c,e1,4e,\\";
            String reg_ie_diff_19 = "  c5,01,01,00,00,00,c0,a8,64,b6,00,00,00,00,00,00,00,00";

            // Here the set file is written before the remove file, but the imports below still run
            // remove first, then set.
            try {
                FileWriter f1 = new FileWriter(this.shortBackupPath + File.separator + this.setterFileName);
                BufferedWriter b1 = new BufferedWriter(f1);
                try {
                b1.write(reg_ie_diff_01);
                b1.newLine();
                b1.newLine();
                b1.write(reg_ie_diff_02);
                b1.newLine();
                b1.write(reg_ie_diff_03);
                b1.newLine();
                b1.write(reg_ie_diff_04);
                b1.newLine();
                b1.write(reg_ie_diff_05);
                b1.newLine();
                b1.newLine();
                b1.write(reg_ie_diff_06);
                b1.newLine();
                b1.write(reg_ie_diff_07);
                b1.newLine();
                b1.write(reg_ie_diff_08);
                b1.newLine();
                b1.write(reg_ie_diff_09);
                b1.newLine();
                b1.write(reg_ie_diff_10);
                b1.newLine();
                b1.write(reg_ie_diff_11);
                b1.newLine();
                b1.write(reg_ie_diff_12);
                b1.newLine();
                b1.write(reg_ie_diff_13);
                b1.newLine();
                b1.write(reg_ie_diff_14);
                b1.newLine();
                b1.write(reg_ie_diff_15);
                b1.newLine();
                b1.write(reg_ie_diff_16);
                b1.newLine();
                b1.write(reg_ie_diff_17);
                b1.newLine();
                b1.write(reg_ie_diff_18);
                b1.newLine();
                // The last row ends without a trailing backslash, so the hex entry is closed.
                b1.write(reg_ie_diff_19);
                b1.newLine();

                } finally {
                    b1.close();
                }

                // removing old entries
                String reg_ie_regheader = "Windows Registry Editor Version 5.00";
                String reg_ie_Branch1 = "[" + this.shortAppPathName + "]";
                String reg_ie_ProxyEnable_remove = "\"ProxyEnable\"=-";
                String reg_ie_ProxyServer_remove = "\"ProxyServer\"=-";
                String reg_ie_EnableAutodial_remove = "\"EnableAutodial\"=-";
                // Built from the quoted shortAppPathName, so this header is "[\"...Internet
                // Settings\"\\Connections]", unlike the unquoted header of the set file.
                String reg_ie_Branch2 = "[" + this.shortAppPathName + fs + "Connections]";
                String reg_ie_SavedLegacySettings_remove = "\"SavedLegacySettings\"=-";
                String reg_ie_DefaultConnectionSettings_remove = "\"DefaultConnectionSettings\"=-";

                FileWriter f2 = new FileWriter(this.shortBackupPath + File.separator + this.removerFileName);
                BufferedWriter b2 = new BufferedWriter(f2);
                try {
                b2.write(reg_ie_regheader);
                b2.newLine();
                b2.newLine();
                b2.write(reg_ie_Branch1);
                b2.newLine();
                b2.write(reg_ie_ProxyEnable_remove);
                b2.newLine();
                b2.write(reg_ie_ProxyServer_remove);
                b2.newLine();
                b2.write(reg_ie_EnableAutodial_remove);
                b2.newLine();
                b2.newLine();
                b2.write(reg_ie_Branch2);
                b2.newLine();
                b2.write(reg_ie_SavedLegacySettings_remove);
                b2.newLine();
                b2.write(reg_ie_DefaultConnectionSettings_remove);
                b2.newLine();
                } finally {
                    b2.close();
                }

                // editing the registry: remove first, then set
                Process p_msie_remove = Runtime.getRuntime().exec(
                        "cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.removerFileName + "\"");
                // Deleting first clears out any old value of a different type before the set
                // import.
                p_msie_remove.waitFor();

                Process p_msie_set = Runtime.getRuntime().exec(
                        "cmd /c regedit /S \"" + this.shortBackupPath + File.separator + this.setterFileName + "\"");
                p_msie_set.waitFor();

            } catch (IOException e) {
                System.out.println("Error on file creation");
            }
        } catch (Exception e) { // catching exceptions of the regedit-engine
            e.printStackTrace();
        }

    }

}

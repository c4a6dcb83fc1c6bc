/*
 * Changes a media player's registry settings on Windows by running regedit in three steps, each
 * waited for before the next starts. First it exports the player's Preferences key to a backup
 * file, then writes and silently imports a .reg file that deletes four values under that key and
 * three under its ProxySettings\HTTP subkey. Last it writes and imports a second .reg file that
 * sets the same values again with fixed data, with the proxy name set to localhost. File names,
 * key paths and the backup directory are fields of RegistryWriter, filled in by the constructor.
 */
package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RegWriterWMP extends RegistryWriter {
    
    
    static final String ConfigFileName = "";
    
    /**
     * Fills in the inherited file names and key paths that changeSetup reads.
     */
    public RegWriterWMP(){
        super();
        
        backupFileName    = "wm_player.reg";
        removerFileName   = "wm_remove.REG";
        setterFileName    = "wm_set.REG";
        
        // File.separator is a backslash on Windows, which is the separator regedit expects in key
        // paths.
        shortAppPathName  = "HKEY_CURRENT_USER" + File.separator
                          + "Software"          + File.separator
                          + "Microsoft"         + File.separator
                          + "MediaPlayer"       + File.separator
                          + "Preferences";
        
        // Assigned for the base class; nothing in this class reads the test path or value.
        WinRegTestPath    = "HKEY_LOCAL_MACHINE" + File.separator
                          + "SOFTWARE"           + File.separator
                          + "Microsoft"          + File.separator
                          + "Windows"            + File.separator
                          + "CurrentVersion"     + File.separator
                          + "App Paths"          + File.separator
                          + "wmplayer.exe";
        
        WinRegTestValue   = "Path";
        
    }
    
    public void changeSetup(ProxyPortsConfig ppconfig){
        
        // Check shortBackupPath, create it if necessary
        try {
            // The backup directory must exist before regedit can export into it or the .reg files
            // can be written there.
            testOrCreateBackupPath(shortBackupPath);
            // regedit /E exports the key and its subkeys to the quoted file, so paths with spaces
            // work; waitFor makes the backup finish before anything is changed.
            Process p_wmp_backup = Runtime.getRuntime().exec("cmd /c regedit /E \"" + shortBackupPath + File.separator + backupFileName + "\" " + shortAppPathName);
            p_wmp_backup.waitFor();
            
            String reg_wmp_regheader = "Windows Registry Editor Version 5.00";
            String reg_wmp_branch1 = "[" + shortAppPathName + "]";
            // In .reg syntax a value written as "=-" is deleted on import.
            String reg_wmp_LaunchIndex_remove = "\"LaunchIndex\"=-";
            String reg_wmp_UseUDP_remove = "\"UseUDP\"=-";
            String reg_wmp_UseMulticast_remove = "\"UseMulticast\"=-";
            String reg_wmp_UseTCP_remove = "\"UseTCP\"=-";
            
            // The second section addresses the HTTP proxy subkey below the Preferences key.
            String reg_wmp_branch2 = "[" + shortAppPathName + File.separator + "ProxySettings" + File.separator + "HTTP" + "]";
            String reg_wmp_ProxyStyle_remove = "\"ProxyStyle\"=-";
            String reg_wmp_ProxyName_remove = "\"ProxyName\"=-";
            String reg_wmp_ProxyPort_remove = "\"ProxyPort\"=-";
            
            // dword data in .reg files is written as eight hex digits.
            String reg_wmp_LaunchIndex_add = "\"LaunchIndex\"=dword:00000006";
            String reg_wmp_UseUDP_add = "\"UseUDP\"=dword:00000000";
            String reg_wmp_UseMulticast_add = "\"UseMulticast\"=dword:00000000";
            String reg_wmp_UseTCP_add = "\"UseTCP\"=dword:00000000";
            
            String reg_wmp_ProxyStyle_add = "\"ProxyStyle\"=dword:00000002";
            String reg_wmp_ProxyName_add = "\"ProxyName\"=\"localhost\"";
            String reg_wmp_ProxyPort_add = "\"ProxyPort\"=dword:00001f90";
            
            // The writers are closed in a finally block, so an exception thrown while writing
            // does not leave the file open.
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
            
            // remove old reg setting
            Process p_wmp_remove = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath + File.separator + removerFileName + "\"");
            p_wmp_remove.waitFor();
            
            // The setter file repeats the same two sections, now with values to add instead of
            // delete.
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
            
            // add new reg setting
            Process p_wmp_set    = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath + File.separator + setterFileName + "\"");
            p_wmp_set.waitFor();
            
            
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is printed and stops the remaining
            // steps, so the registry stays as the last completed step left it.
            e.printStackTrace();
        }
    }
}

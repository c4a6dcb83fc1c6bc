/*
 * Shared base for application setup helpers. It fixes a per-OS backup directory once at class
 * load, offers file and registry helpers that subclasses call around their own changeSetup, and
 * shows error dialogs. Subclasses set backupFileName, and look4Backup checks for that file under
 * shortBackupPath. The reading helpers catch every exception and return a sentinel or an empty
 * string instead of throwing.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.OsArchHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JOptionPane;

import garbezo.win.NoSuchRegistryKeyException;
import garbezo.win.NoSuchRegistryValueException;
import garbezo.win.Registry;

public abstract class YFApplication {
    protected String backupFileName;
    public final static String oldShortBackupPath = System.getProperty("user.home") + File.separator + "yf"
            + File.separator + "backup";
    /**
     * Set once by the static block below but not final; backupOriginal and look4Backup build their
     * paths from it.
     */
    public static String shortBackupPath;

    static {
        // windows 7 and windows vista
        if (OsArchHelper.windows_7 || OsArchHelper.windows_vista) {
            shortBackupPath = System.getenv("LOCALAPPDATA") + File.separator + "Your Freedom"
                    + File.separator + "backups";
            // windows (but NOT windows 7 or windows vista)
        } else if (OsArchHelper.windows) {
            shortBackupPath = System.getenv("APPDATA") + File.separator + "Your Freedom"
                    + File.separator + "backups";
            // linux and mac os
        } else {
            shortBackupPath = System.getProperty("user.home") + File.separator + ".yf"
                    + File.separator + "backup";
        }
    }

    public String WinRegTestPath;
    public String WinRegTestValue;

    public String printInstDirectory() {
        Registry winreg = new Registry();
        // Any failure, not only a missing key or a missing value, maps to the same sentinel
        // string. A caller can compare against it to tell an installed application from one that
        // is not.
        try {
            String ShortAppPathName = winreg.getStringValue(WinRegTestPath,
                    WinRegTestValue);
            return ShortAppPathName;
        } catch (NoSuchRegistryKeyException e) {
            return "noSuchApplicationInstalled";
        } catch (NoSuchRegistryValueException e) {
            return "noSuchApplicationInstalled";
        } catch (Exception e) {
            return "noSuchApplicationInstalled";
        }
    }

    public void testOrCreateBackupPath(final String ShortBackupPathName) {
        final File f = new File(ShortBackupPathName);
        // mkdirs also creates missing parent directories; an existing directory is left as is.
        if (f.isDirectory()) {
        } else {
            f.mkdirs();
        }
    }

    public abstract void changeSetup(ProxyPortsConfig ppconfig);

    /**
     * The backupFileName parameter shadows the field, so the copy is named by the argument, not by
     * the subclass's backup name.
     */
    public void backupOriginal(final String pathName, final String fileName, final String backupFileName) {
        try {
            FileReader f_prog_backup = new FileReader(pathName + File.separator + fileName);
            StringBuffer prog_old_konf_buffer = new StringBuffer();
            int ch;
            // Reads one char at a time in the platform default charset, and FileWriter writes the
            // text back in that same charset.
            while ((ch = f_prog_backup.read()) != -1) {
                prog_old_konf_buffer.append((char) ch);
            }
            f_prog_backup.close();
            String prog_old_konf_input = prog_old_konf_buffer.toString();
            new File(shortBackupPath).mkdirs();
            FileWriter f_prog_bak = new FileWriter(shortBackupPath + File.separator + backupFileName);
            f_prog_bak.write(prog_old_konf_input);
            f_prog_bak.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable file gives the same empty string as an empty file, so callers cannot
     * tell these apart.
     */
    public String readInConfigFile(final String full_path_name) {
        String ausgabe = "";
        try {
            FileReader fr = new FileReader(full_path_name);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = fr.read()) != -1) {
                sb.append((char) ch);
            }
            fr.close();
            ausgabe = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ausgabe;
    }

    @Deprecated
    public static String readProcessList(final String full_path_name)
    {
        String ausgabe = "";
        try {
                    FileReader fr = new FileReader(full_path_name);
                    StringBuffer sb = new StringBuffer();
                    int ch;
                    while ((ch = fr.read()) != -1) {
                             sb.append((char)ch);
                          }
                    fr.close();
                    ausgabe = sb.toString();
            }
        catch(Exception e) {
                    e.printStackTrace();
            }
        return ausgabe;
}

    /**
     * Returns false when something by that name exists but is a directory.
     */
    public boolean look4Backup() {
        File datei = new File(shortBackupPath + File.separator + backupFileName);
        if (datei.exists() && datei.isFile()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * final keeps subclasses from changing this warning; the dialog is modal and has no parent
     * window.
     */
    public final void warnRunningApp(final String application) {
        JOptionPane.showMessageDialog(null, Xlate.get("WP_IS_RUNNING", application), "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    public void warnMissingBackup(final String application) {
        JOptionPane.showMessageDialog(null, Xlate.get("WP_NO_BACKUP", application), "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Splits at the last occurrence of searchString. The second part starts at that occurrence and
     * runs to the end of the input. For example, "a/b/cd" with "/" gives "a/b" and
     * "/cd". If searchString is absent, index -1 makes substring throw.
     */
    public static String[] zerlege(String inputString, final String searchString) {
        int index = inputString.lastIndexOf(searchString);
        String teil1 = inputString.substring(0, index);
        // When the match is at index 0 the first part is empty, for example "/cd" with "/" gives
        // "" and "/cd".
        String teil2 = inputString.substring(index, inputString.length());
        String strArr[] = { teil1, teil2 };
        return strArr;
    }
}

/*
 * Undoes a subclass's changeSetup. resetSetup deletes the branch in shortAppPathName, re-imports
 * the exported backup with regedit, then deletes the backup, remover and setter files from
 * shortBackupPath.
 */
package de.priritor.emsgui.wizard;

import de.priritor.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import garbezo.win.Registry;

public abstract class RegistryWriter extends YFApplication {

    protected String removerFileName;
    protected String setterFileName;
    protected String shortAppPathName;

    public void resetSetup() {
        try {
            // A failed key deletion is logged as a warning with its stack trace and does not stop
            // the restore.
            try {
                Registry reg = new Registry();
                reg.deleteKey(shortAppPathName);
            } catch (Exception ex) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final PrintStream ps = new PrintStream(baos);
                ex.printStackTrace(ps);
                ps.close();
                Log.getLog().warn(baos.toString());
            }

            // When the delete succeeded, this import leaves exactly the values that were in the
            // backup.
            Process restore = Runtime.getRuntime().exec(
                    "cmd /c regedit /S \"" + shortBackupPath + File.separator + backupFileName + "\"");
            restore.waitFor();

            // Cleanup waits for the restore to finish first, since the import needs the backup
            // file.
            Process cleanup = Runtime.getRuntime().exec(
                    "cmd /c del \"" + shortBackupPath + File.separator + backupFileName + "\"");
            cleanup.waitFor();

            Process cleanup2 = Runtime.getRuntime().exec(
                    "cmd /c del \"" + shortBackupPath + File.separator + removerFileName + "\"");
            cleanup2.waitFor();

            Process cleanup3 = Runtime.getRuntime().exec(
                    "cmd /c del \"" + shortBackupPath + File.separator + setterFileName + "\"");
            cleanup3.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Desktop client entry point: parses command-line switches, loads the per-user configuration,
 * settles the locale, then starts the engine either headless or with the GUI. Startup follows a
 * fixed order: app handlers are registered, arguments are parsed into the static clargs map, the
 * config file is found and read (falling back to its .OLD backup when the result is incomplete),
 * and a shutdown hook is installed that saves the config on exit. Unless -multi is given, a
 * running instance is asked to show its window, and this process exits if it replies "OK".
 * fixup_xl picks the message translation once per process, so the first call fixes the language.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.CommandLine;
import de.priritor.CommandLineArg;
import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.EMSGUI;
import de.priritor.emsgui.EmsGuiOptions;
import de.priritor.emsgui.LanguageSelector;
import de.priritor.emsgui.RemoteControl;
import de.priritor.emsgui.handlers.AppHandlerRegistry;
import de.priritor.emsgui.handlers.impl.AzureusAppHandler;
import de.priritor.emsgui.handlers.impl.BitCometAppHandler;
import de.priritor.emsgui.handlers.impl.BitSpiritAppHandler;
import de.priritor.emsgui.handlers.impl.ChromeAppHandler;
import de.priritor.emsgui.handlers.impl.DcppAppHandler;
import de.priritor.emsgui.handlers.impl.EmuleAppHandler;
import de.priritor.emsgui.handlers.impl.FirefoxAppHandler;
import de.priritor.emsgui.handlers.impl.IcqAppHandler;
import de.priritor.emsgui.handlers.impl.KazaaLiteAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxAmuleAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxAzureusAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxFirefoxAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxYmAppHandler;
import de.priritor.emsgui.handlers.impl.MircAppHandler;
import de.priritor.emsgui.handlers.impl.MsieAppHandler;
import de.priritor.emsgui.handlers.impl.MsnAppHandler;
import de.priritor.emsgui.handlers.impl.WmpAppHandler;
import de.priritor.emsgui.handlers.impl.YmAppHandler;
import de.priritor.emsgui.wizard.YFApplication;
import de.priritor.io.FileUtils;
import de.priritor.utils.OsArchHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    
    /**
     * Suffix of the backup made before each save and read back when the main file yields an
     * incomplete config.
     */
    private final static String SUFFIX_OLD_CONFIG = ".OLD";
    
    /**
     * Filled by commandline(); Boolean switches are registered with a FALSE default and main
     * unboxes them directly, while options without a default are checked for null before use.
     */
    static Map clargs;
    static Config newConfig;
    static File configfile;
    
    /**
     * On Windows versions other than 95, 98, Me, NT, 2000 and XP the folder is "Your Freedom"
     * under LOCALAPPDATA; on every other system it is the user's home directory.
     */
    public static String getHomeFolder() {
        if (OsArchHelper.windows && !OsArchHelper.window95 && !OsArchHelper.window98 && !OsArchHelper.windowMe && !OsArchHelper.windowNT && !OsArchHelper.window2000 && !OsArchHelper.windows_xp) {
            return System.getenv("LOCALAPPDATA") + File.separator + "Your Freedom";
        } else {
            return System.getProperty("user.home");
        }
    }

    /**
     * On Linux an existing ems.cfg is renamed to the hidden name, e.g. home/ems.cfg becomes
     * home/.ems.cfg, and the hidden path is returned whether or not the rename worked; elsewhere
     * ems.cfg is used as is.
     */
    public static File determineConfigFile() {
        String desiredName = "ems.cfg";
        File cf = new File(Main.getHomeFolder(), desiredName);
        if (OsArchHelper.linux) {
            desiredName = ".ems.cfg";
            // rename an existing old-style config file to the hidden name
            try {
                if (cf.exists()) {
                    File f = new File(Main.getHomeFolder(), desiredName);
                    cf.renameTo(f);
                }
            } catch (Exception e) {
                
            }
            cf = new File(Main.getHomeFolder(), desiredName);
        }

        return cf;
    }

    
    public static void main(String args[]) {
        
        // Handlers are registered before argument parsing, so they exist even when -help or a
        // parse error ends the process early.
        initAppHandlers();
        commandline(args);
        
        // An explicit -configfile path skips the per-system location and the Linux rename.
        String strConfigFile = (String) clargs.get("configfile");
        if (strConfigFile == null) {
            configfile = determineConfigFile();
        }
        else {
            configfile = new File(strConfigFile);
        }
        
        newConfig = new Config();
        
        // A missing file leaves newConfig empty; any other read error is reported and startup goes
        // on with whatever was read.
        try {
            Config.readConfig(new FileInputStream(configfile), newConfig);
        }
        catch (FileNotFoundException fnfe) {
            // configfile does not exist
            //  newConfig does not contain any settings
        }
        catch (Exception ex) {
            Barfers.barf("startup", ex);
            ex.printStackTrace();
        }
        
        // The backup is read into the same Config object that the main file was read into.
        if (newConfig.isIncomplete()) {
            File backup = new File(configfile.getPath() + SUFFIX_OLD_CONFIG);
            try {
                Config.readConfig(new FileInputStream(backup), newConfig);
            }
            catch (FileNotFoundException fnfe) {
                // configfile does not exist
                //  newConfig does not contain any settings
            }
            catch (Exception ex) {
                Barfers.barf("startup", ex);
                ex.printStackTrace();
            }
        }
                
        // Replaces the placeholder task and runs from the shutdown hook. The current file is
        // renamed to .OLD before writing, so the previous settings survive as the backup that
        // startup reads when the main file is incomplete. donedirs limits the parent-directory
        // creation to the first run of this task.
        saveConfigTask = new Runnable() {
            private boolean donedirs = false;
            public void run() {
                try {
                    if (! donedirs) {
                        File dir = configfile.getParentFile();
                        if (dir != null) dir.mkdirs();
                        donedirs = true;
                    }
                    File name = new File(configfile.getPath() + SUFFIX_OLD_CONFIG);
                    configfile.renameTo(name);
                    Config.writeConfig(new FileOutputStream(configfile), newConfig);
                } catch ( FileNotFoundException ex ) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // The hook is added before the single-instance check, so the System.exit(0) below still
        // saves the config.
        Runtime.getRuntime().addShutdownHook(new Thread(saveConfigTask));
        
        // if another instance is running, ask it to show its window and exit
        if ( !(Boolean) clargs.get("multi") ) {
            // A reply of "OK" means another instance handled the request, so this one quits.
            String reply = RemoteControl.sendCommand( newConfig, "window show" );
            
            if ( "OK".equals(reply)) {
                System.exit(0);
            }
        }
        
        // The selector appears when no locale is saved or -language is given; -locale and -lang
        // cancel it, and since -lang is applied second it wins when both are given.
        boolean language_selector = newConfig.get(Config.LOCALE) == null;

        if ( (Boolean) clargs.get("language") ) language_selector = true;
        
        if ( clargs.get("locale") != null ) {
            newConfig.set(Config.LOCALE, (String) clargs.get("locale"));
            // command-line LOCALE overwrites per-user LOCALE setting from config
            language_selector = false;
        }
        
        if ( clargs.get("lang") != null ) {
            newConfig.set(Config.LOCALE, (String) clargs.get("lang"));
            // command-line LOCALE overwrites per-user LOCALE setting from config
            language_selector = false;
        }
        
        // The selector is never shown in headless or version-only mode.
        if (language_selector && !(Boolean)clargs.get("nogui") && !(Boolean)clargs.get("version")) {
            LanguageSelector ls = new LanguageSelector(newConfig);
            String sl = ls.selectedLanguage();
            newConfig.set(Config.LOCALE, sl);
        }
        
        //setting default locale read from config stored locale
        try {
            // "no" is mapped to en_US. Splitting on "_" turns "pt_BR" into language pt, country BR
            // and an empty variant. If no locale is set, split throws on null, the catch logs it
            // and the JVM default locale stays unchanged.
            String localeStr = newConfig.get(Config.LOCALE);            
            if ("no".equals(localeStr)) {
                localeStr = "en_US";
                newConfig.set(Config.LOCALE, localeStr);
            }
            String[] locale_parts = localeStr.split("_");
            String language = locale_parts[0];
            String country = locale_parts.length > 1 ? locale_parts[1] : "";
            String variant = locale_parts.length > 2 ? locale_parts[2] : "";            
            Locale locale = new Locale(language, country, variant);
            Locale.setDefault(locale);
        } catch (Exception ex) {
            Barfers.barf("Warning. Exception ignored while setting default locale. ", ex);
        }
        
        // -shortdump is applied after -dump, so when both are given its file wins and short mode
        // is set.
        final EmsOptions emsOptions = EmsOptions.create();
        
        if (clargs.get("dump") != null) {
            emsOptions.setDump((String) clargs.get("dump"));
        }
                
        if (clargs.get("shortdump") != null) {
            emsOptions.setDump((String) clargs.get("shortdump"));
            emsOptions.setShortDump(true);
        }
        
        if (clargs.get("log") != null) {
            emsOptions.setLog((Integer) clargs.get("log"));
        }
        
        // In a normal run this is the first call of fixup_xl, because commandline() calls it only
        // on paths that exit, so the translation follows the locale settled above.
        fixup_xl();
                
        // Headless path: -version prints and exits before init; otherwise the engine is
        // initialised, old backups are migrated and the engine is started, and the main thread
        // then sleeps forever.
        if ((Boolean) clargs.get("nogui") || (Boolean) clargs.get("version")) {
            final EMS ems = new EMS(newConfig, emsOptions);
            
            if (((Boolean) clargs.get("version"))) {
                System.out.println(de.priritor.emsc.lang.Xlate.get("Version") + " " + EMS.getClientVersion());
                System.exit(0);
            }
            
            ems.init();
            
            // migrate old configs
            migrateOldConfigs();
            ems.start();
            
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        } else {
            // GUI path: -start or the saved CONNECT_ON_STARTUP setting turns on
            // connect-on-startup. The engine is only initialised here and handed to EMSGUI; any
            // exception is reported and main returns.
            EMSGUI emsgui = null;
            try {
                final EmsGuiOptions emsGuiOptions = EmsGuiOptions.create();
                if ( (Boolean) clargs.get("start") ) {
                    emsGuiOptions.setConnectOnStartup(true);
                }
                if ( (Boolean) clargs.get("notray") ) {
                    emsGuiOptions.setNoTray(true);
                }
                if ( (Boolean) clargs.get("noappwizard") ) {
                    emsGuiOptions.setNoAppWizard(true);
                }
                if ( newConfig.get(Config.CONNECT_ON_STARTUP, Boolean.FALSE) ) {
                    emsGuiOptions.setConnectOnStartup(true);
                }
                
                final EMS ems = new EMS(newConfig, emsOptions);
            
                Log.getLog().add(new LogFacilityStdOut());

                // migrate old configs
                migrateOldConfigs();

                ems.init();
                emsgui = new EMSGUI( emsGuiOptions, ems );
                ems.setFrontEnd(emsgui);
            }
            catch (Exception ex) {
                Barfers.barf("startup ", ex);
            }
        }
    }
    
    /**
     * A true result from parse() means a problem: the translated error is printed and the process
     * exits with 2. -help prints the help text and exits with 1.
     */
    static void commandline(String[] args) {
        CommandLine cl = new CommandLine(args);
        
        cl.add(new CommandLineArg("help", "help", 'h', Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("version", "version", 'v', Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("nogui", "nogui", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("start", "start", 's', Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("configfile", "configfile", 0, String.class));
        cl.add(new CommandLineArg("nowizard", "nowizard", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("notray", "notray", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("noappwizard", "noappwizard", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("dump", "dump", 0, String.class));
        cl.add(new CommandLineArg("shortdump", "shortdump", 0, String.class));
        cl.add(new CommandLineArg("lang", "lang", 0, String.class));
        cl.add(new CommandLineArg("locale", "locale", 0, String.class));
        cl.add(new CommandLineArg("log", "log", 'l', Integer.class));
        cl.add(new CommandLineArg("sesawe", "sesawe", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("language", "language", 0, Boolean.class, Boolean.FALSE));
        cl.add(new CommandLineArg("multi", "multi", 0, Boolean.class, Boolean.FALSE));

        if (cl.parse()) {            
            // Runs before newConfig exists, so the language comes from the JVM's user.language.
            fixup_xl();
            System.out.println(Xlate.get("CommandLineError",cl.getProblem()));
            System.exit(2);
        }
        
        clargs = cl.getArgs();
        
        if ((Boolean) clargs.get("help")) {
            help();
            System.exit(1);
        }
    
    }

    /**
     * Set after the first fixup_xl call; later calls return at once.
     */
    private static boolean doneFixupXl = false;
    /**
     * Takes the locale from the config, else from user.language, and widens a bare "en" to "en_US"
     * before loading the translation.
     */
    static private void fixup_xl() {
        if (doneFixupXl) return;
        String loc = null;
        if (newConfig != null)
            loc = newConfig.get(Config.LOCALE);
        if (loc == null)
            loc = System.getProperties().getProperty("user.language");
        if ("en".equals(loc))
            loc = "en_US";
        Xlate.setCurrent(Xlate.getInstance(loc));
        doneFixupXl = true;
    }
    
    static void help() {
        fixup_xl();
        System.out.println(Xlate.get("commandlinehelp"));
    }
    
    /**
     * Windows handlers are registered only on non-amd64 builds and Linux gets its own smaller set;
     * on other systems nothing is registered. Several handlers share each category key.
     */
    private static void initAppHandlers() {
        if (OsArchHelper.windows && !OsArchHelper.amd64) {
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers", new MsieAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers", new ChromeAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers", new FirefoxAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_MultimediaPlayers", new WmpAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers", new YmAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers", new IcqAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers", new MsnAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers", new MircAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new BitSpiritAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new AzureusAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new KazaaLiteAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new EmuleAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new DcppAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new BitCometAppHandler());
        
        }
        
        if (OsArchHelper.linux) {
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers", new LinuxFirefoxAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers", new LinuxYmAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new LinuxAzureusAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new LinuxAmuleAppHandler());
        }
    }
    /**
     * Placeholder that main replaces before installing the shutdown hook; running it only logs a
     * warning.
     */
    public static Runnable saveConfigTask = new Runnable() {
        public void run() {
            Log.getLog().warn("Illegal state detected: save config file dummy task executed. This should never happen.");
        }
    };

    /**
     * Copies the old backup directory to the new location and deletes the old one only if the copy
     * succeeded, since an IOException skips the delete. The stack trace is written into the
     * warning text.
     */
    private static void migrateOldConfigs() {
        File oldShortBackupPath = new File(YFApplication.oldShortBackupPath);
        
        if (oldShortBackupPath.isDirectory()) {
            Log.getLog().info("Migrating old application config backups.");

            File newBackupPath = new File(YFApplication.shortBackupPath);
            try {
                FileUtils.copyDirectory(oldShortBackupPath, newBackupPath);
                FileUtils.deleteDirectory(oldShortBackupPath);

            } catch (IOException ex) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                ex.printStackTrace(ps);
                Log.getLog().warn("Could not migrate old application config backups, reason: " + baos.toString());
            }
        }        
    }
}

package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configures amule.conf in the aMule home directory to use the local SOCKS proxy.
 */
public class LinConfFileWriter_Amule extends LinuxConfFileWriter
{
  /**
   * Resolved inside LinTestPath, the .aMule directory under homeDir.
   */
  public static final String ConfigFileName =  "amule.conf";
  public static final String BackupFileName = "amule.conf.bak";

  // Constructor
  public LinConfFileWriter_Amule()
  {
   // correct backup filename
    backupFileName = BackupFileName;
  }
  
  /**
   * Static, so it is fixed from homeDir when the class loads. It hides the LinTestPath field of
   * ConfigFileWriter.
   */
  public static final String LinTestPath = homeDir  + File.separator + ".aMule";
  
   
  /**
   *  change settings in config file in amule home directory
   */
  @Override
  public void changeSetup( ProxyPortsConfig ppconfig) 
  { 
    // The backup is made before reading, so the copy holds the unedited file.
    try 
    {
      // if backup directory doesn't exist, create one
      testOrCreateBackupPath(shortBackupPath);

      // create backup
      String fullConfPath = LinTestPath + File.separator + ConfigFileName;
      backupOriginal(LinTestPath, ConfigFileName, backupFileName);

      // Every replacement below works on the whole file text, not on a single section.
      String amule_input = readInConfigFile(fullConfPath);

      // 5 modifications: 1st enable Proxy-usage

      Pattern p_amule_01 = Pattern.compile("ProxyEnableProxy=.");
      Matcher m_amule_01 = p_amule_01.matcher(amule_input);
      String amule_output_01 = m_amule_01.replaceAll("ProxyEnableProxy=1");

      // 2nd set Proxy-Name to localhost

      Pattern p_amule_02 = Pattern.compile("ProxyName=.*");
      Matcher m_amule_02 = p_amule_02.matcher(amule_output_01);
      String amule_output_02 = m_amule_02.replaceAll("ProxyName=localhost");

      // 3rd insert Proxy-Port

      Pattern p_amule_03 = Pattern.compile("ProxyPort=.*");
      Matcher m_amule_03 = p_amule_03.matcher(amule_output_02);
      // ".*" runs to the end of the line. Every ProxyPort line in the file gets the SOCKS port.
      String amule_output_03 = m_amule_03.replaceAll("ProxyPort=" + ppconfig.getSocksPort());

      // 4th set Proxy-Type to 3

      Pattern p_amule_04 = Pattern.compile("ProxyType=.");
      Matcher m_amule_04 = p_amule_04.matcher(amule_output_03);
      String amule_output_04 = m_amule_04.replaceAll("ProxyType=3");


      // 5th reduce MaxConnections to 2
      Pattern p_amule_05 = Pattern.compile("MaxConnections=.*");
      Matcher m_amule_05 = p_amule_05.matcher(amule_output_04);
      // Every MaxConnections line in the file is set to 2.
      String amule_output_05 = m_amule_05.replaceAll("MaxConnections=2");

 
      createNewConfigFile(fullConfPath, amule_output_05);
    }
      
 

    catch (Exception e)
    {
      // Errors are printed and not rethrown, so the caller cannot tell whether the file was
      // written.
      e.printStackTrace(System.err);
    }
  }
  
}

package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class ConfFileWriter_Emule extends ConfigFileWriter 
{
	public static final String ConfigFileName = "preferences.ini";

	public static final String BackupFileName = "preferences.ini.bak";

	public ConfFileWriter_Emule()
	{
		this.backupFileName = BackupFileName;
		
        WinRegTestPath = "HKEY_CURRENT_USER" + File.separator + "Software" + File.separator + "eMule";
        WinRegTestValue = "Install Path";
	}
	
	/**
	 * Rewrites existing proxy keys in place; keys absent from the file are not added, so a file
	 * without them is written back unchanged.
	 */
	public void changeSetup(ProxyPortsConfig ppconfig)
	{
		try {
			String ShortAppPathName  = printInstDirectory();
	
			// ShortConfPathName is built but not used; the file is read from the install directory
			// itself.
			String ShortConfPathName = ShortAppPathName + File.separator + "config";
			
	        String fullConfPath = ShortAppPathName + File.separator + ConfigFileName;
	
	        backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
	        
	        String emule_input = "";
	        emule_input = readInConfigFile(fullConfPath);
	
	        // The single dot matches exactly one character, so a two-character value would have
	        // only its first character replaced.
	        Pattern p_emule_01 = Pattern.compile("ProxyEnableProxy=.");
	        Matcher m_emule_01 = p_emule_01.matcher(emule_input);
	        String emule_output_01 = m_emule_01.replaceAll("ProxyEnableProxy=1");
	        
	        Pattern p_emule_02 = Pattern.compile("ProxyName=.*");
	        Matcher m_emule_02 = p_emule_02.matcher(emule_output_01);
	        String emule_output_02 = m_emule_02.replaceAll("ProxyName=localhost");
	
	        // .* stops at the line end, so the whole rest of the line after ProxyPort= becomes the
	        // port from ppconfig.
	        Pattern p_emule_03 = Pattern.compile("ProxyPort=.*");
	        Matcher m_emule_03 = p_emule_03.matcher(emule_output_02);
	        String emule_output_03 = m_emule_03.replaceAll("ProxyPort=" + ppconfig.getSocksPort());
	
	        Pattern p_emule_04 = Pattern.compile("ProxyType=.");
	        Matcher m_emule_04 = p_emule_04.matcher(emule_output_03);
	        String emule_output_04 = m_emule_04.replaceAll("ProxyType=3");
	
	        Pattern p_emule_05 = Pattern.compile("CommitFiles=.");
	        Matcher m_emule_05 = p_emule_05.matcher(emule_output_04);
	        String emule_output_05 = m_emule_05.replaceAll("CommitFiles=2");
	
			createNewConfigFile(fullConfPath,emule_output_05);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

}

/*
 * Adds SOCKS proxy settings for localhost port 1080 to the BitComet XML settings file.
 * printInstDirectory derives the install folder from the registry uninstall command. changeSetup
 * backs up the file there, reads it, and splices in whichever of four elements (server, type,
 * port, socket start interval) it finds absent. It then forces all four to fixed values with regex
 * replacements and writes the result. Errors inside the try are printed and swallowed.
 */
package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garbezo.win.Registry;

public class ConfFileWriter_BitComet extends ConfigFileWriter {

	// Dieser Teil muss für jeden writer individuell angepasst werden!
	public static final String ConfigFileName = 	"BitComet.xml";
	public static final String BackupFileName = 	"BitComet.xml.bak";
	/**
	 * Split key for zerlege; new elements go between the two returned parts.
	 */
	static final String searchString = "</Settings>";
	
		
	
	public ConfFileWriter_BitComet() {
		// Fills inherited fields: backup name, the uninstall registry key path and the value name
		// holding the uninstall command.
		backupFileName = BackupFileName;
		WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft"
							+	File.separator + "Windows" + File.separator + "CurrentVersion"
							+	File.separator + "Uninstall" + File.separator + "BitComet";
		WinRegTestValue = "UninstallString";

	}
	
	@Override
	public String printInstDirectory() {
		String result = "";
		String AnwName = 	"uninst.exe";

		Registry reg = new Registry();
		try {
			result = reg.getStringValue(WinRegTestPath, WinRegTestValue);
			result = result.substring(0, result.length() - AnwName.length() -1);		//Zeichenanzahl muss ggf. angepasst werden
			return result;
		} catch (Exception e) {
			return "noSuchApplicationInstalled";
		}
	}	
	
	@Override
	public void changeSetup(ProxyPortsConfig ppconfig)
	{
		String ProxyServer = "";
		String ProxyType = "";
		String ProxyPort = "";
		String SocketStartIntervalMs = "";

		// Computed outside the try; when no install is found this is the marker string, and it is
		// then used as the folder name.
		String ShortAppPathName = printInstDirectory();
		
		try{
			backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
			

			String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
			
			String konf_input = readInConfigFile(fullAppPath);
			
			// Plain indexOf on the opening tag prefix, so a tag anywhere in the file counts as
			// present.
			int test_ProxyServer = konf_input.indexOf("<ProxyServer");
			int test_ProxyType = konf_input.indexOf("<ProxyType");
			int test_ProxyPort = konf_input.indexOf("<ProxyPort");
			int test_SocketStartIntervalMs = konf_input.indexOf("<SocketStartIntervalMs");
		
		ProxyServer = "<ProxyServer>localhost</ProxyServer>";
		ProxyType = "<ProxyType>3</ProxyType>";
		ProxyPort = "<ProxyPort>1080</ProxyPort>";		
		SocketStartIntervalMs = "<SocketStartIntervalMs>10000</SocketStartIntervalMs>";

		
		String test = "";
		String konf_output = "";

		// Each digit marks an entry missing from the config
		if(test_ProxyServer == -1) test += "1";
		if(test_ProxyType == -1) test += "2";
		if(test_ProxyPort == -1) test += "3";
		if(test_SocketStartIntervalMs == -1) test += "4";
		
		// Digits are appended in ascending order, so each of the 16 subsets of absent tags maps to
		// one string with its own branch; with none absent the text is only rejoined.
		if(test.equals(""))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + parts[1] ;
		}
		if(test.equals("1234"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyType + ProxyPort + SocketStartIntervalMs + parts[1];
		}
		
		if(test.equals("123"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyType + ProxyPort + parts[1];
		}
		if(test.equals("124"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyType + SocketStartIntervalMs + parts[1];
		}
		if(test.equals("12"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyType + parts[1];
		}
		if(test.equals("134"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyPort + SocketStartIntervalMs + parts[1];
		}
		if(test.equals("13"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + ProxyPort + parts[1];
		}
		if(test.equals("14"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + SocketStartIntervalMs + parts[1];
		}
		if(test.equals("1"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyServer + parts[1];
		}
		if(test.equals("234"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyType + ProxyPort + SocketStartIntervalMs + parts[1] ;
		}
		if(test.equals("23"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyType + ProxyPort + parts[1];
		}
		if(test.equals("24"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyType + SocketStartIntervalMs + parts[1];
		}	
		if(test.equals("2"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyType + parts[1];
		}
		if(test.equals("34"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyPort + SocketStartIntervalMs + parts[1];
		}
		if(test.equals("3"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + ProxyPort + parts[1];
		}
		if(test.equals("4"))
		{
			String[] parts = zerlege(konf_input, searchString);
			konf_output = parts[0] + SocketStartIntervalMs + parts[1];
		}

		// Korrektur der Proxyeinstellungen
		Pattern p_bitc_01 = Pattern.compile("<ProxyServer>.*</ProxyServer>");
		// Runs after insertion so tags that already existed also get the fixed values. The .* is
		// greedy and stops at line breaks, so two same-named elements on one line become one.
		Matcher m_bitc_01 = p_bitc_01.matcher(konf_output);
		String bitc_output_01 = m_bitc_01.replaceAll("<ProxyServer>localhost</ProxyServer>"); 
		
		Pattern p_bitc_02 = Pattern.compile("<ProxyType>.*</ProxyType>");
		Matcher m_bitc_02 = p_bitc_02.matcher(bitc_output_01);
		String bitc_output_02 = m_bitc_02.replaceAll("<ProxyType>3</ProxyType>");
		
		Pattern p_bitc_03 = Pattern.compile("<ProxyPort>.*</ProxyPort>");
		Matcher m_bitc_03 = p_bitc_03.matcher(bitc_output_02);
		String bitc_output_03 = m_bitc_03.replaceAll("<ProxyPort>1080</ProxyPort>");
		
		Pattern p_bitc_04 = Pattern.compile("<SocketStartIntervalMs>.*</SocketStartIntervalMs>");
		Matcher m_bitc_04 = p_bitc_04.matcher(bitc_output_03);
		String bitc_output_04 = m_bitc_04.replaceAll("<SocketStartIntervalMs>10000</SocketStartIntervalMs>");
		
		
		
		// Writes the corrected text; if any earlier step threw, control is already in the catch
		// and this write is skipped.
		createNewConfigFile(fullAppPath, bitc_output_04);
		  
		} 
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
}

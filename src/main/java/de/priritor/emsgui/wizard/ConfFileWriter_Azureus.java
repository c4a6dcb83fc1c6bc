/*
 * Rewrites the Azureus config text so it points at a SOCKS proxy on localhost. changeSetup finds
 * the config folder, backs up the file and reads it, then picks one of two ID-entry formats by
 * marker string. The matching getSocksvalue method turns the found ID entry into one with integer
 * 1. applySocksProxy then splices each entry it finds absent between the two parts zerlege
 * returns, and forces some flags and the proxy block to fixed values before the text is written
 * back.
 */
package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garbezo.win.EnvironmentVariables;

public class ConfFileWriter_Azureus extends ConfigFileWriter {

	// Dieser Teil muss für jeden writer individuell angepasst werden!
	public static final String ConfigFileName = 	"azureus.config";
	public static final String BackupFileName = 	"azureus.config.bak";
	/**
	 * Split key for zerlege; inserted entries go between the two parts, and the proxy-block
	 * correction pattern also ends on this text.
	 */
	static final String searchString = "i146e18:Colors.warning.red";
	
		
	
	/**
	 * Fills inherited fields: the backup name, plus a registry key path under the Azureus
	 * uninstall entry and the value name to read there.
	 */
	public ConfFileWriter_Azureus() {
		backupFileName = BackupFileName;
		WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft"
							+	File.separator + "Windows" + File.separator + "CurrentVersion"
							+	File.separator + "Uninstall" + File.separator + "Azureus";
		WinRegTestValue = "DisplayIcon";

	}
	
	/**
	 * Returns the first substring shaped as i, one to three digits, e2:ID20:, any 22 characters,
	 * then :MyTorrents.SplitAt, where each unescaped dot matches any character. The result of find
	 * is not checked, so with no match m.start throws IllegalStateException, which changeSetup
	 * catches.
	 */
	public static String getRandomSocksString1(String konf_input) {
		String regex = "i[0-9]{1,3}e2:ID20:.{22}:MyTorrents.SplitAt";
		String content = konf_input;

		Matcher m = Pattern.compile(regex).matcher(content);
		m.find( );
	
		String socksvalue = content.substring(m.start(),m.end());
		
		return socksvalue;
	}

	public static String getSocksvalue1(String konf_input) {
		String oldsocksvalue = getRandomSocksString1(konf_input);
		System.out.println(oldsocksvalue);
		String socksvalue = ""; 
		// 12 is the length of i227e2:ID20:, so rest is everything after that prefix.
		String rest = oldsocksvalue.substring(12, oldsocksvalue.length());

		Pattern p1 = Pattern.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		// Example: i227e2:ID20:X:MyTorrents.SplitAt with X of 22 characters becomes
		// i1e2:ID20:X:MyTorrents.SplitAt. An entry starting with any other number does not match,
		// and the string comes back unchanged.
		socksvalue = m1.replaceAll("i1e2:ID20:" + rest);
		
		System.out.println(socksvalue);
		
		return socksvalue;
	}

	public static String getSocksvalue2(String konf_input) {
		String oldsocksvalue = LinConfFileWriter_Azureus.getRandomSocksString2(konf_input);
		System.out.println(oldsocksvalue);
		String socksvalue = ""; 
		// 8 is the length of .2:ID20:, so rest keeps what follows that prefix; the pattern below
		// uses [.] for a literal dot and replaces from there on with i1e2:ID20: plus rest.
		String rest = oldsocksvalue.substring(8, oldsocksvalue.length());

		Pattern p1 = Pattern.compile("[.]2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		socksvalue = m1.replaceAll("i1e2:ID20:" + rest);
		
		System.out.println(socksvalue);
		
		return socksvalue;
	}

	/**
	 * Builds a digit string naming which of the five entries indexOf did not find, then takes the
	 * branch for exactly that string. Digits are appended in ascending order, so each subset of
	 * absent entries gives one string, and each of the 32 subsets has a branch; konf_output is
	 * therefore always set.
	 */
	public static String applySocksProxy(String konf_input, String socksvalue) {		
		int test_i227e12 = konf_input.indexOf("i227e12");
		int test_i1e12 = konf_input.indexOf("i1e12");
		int test_i0e17 = konf_input.indexOf("i0e17");
		int test_i1e2 = konf_input.indexOf("");
		int test_i1e24 = konf_input.indexOf("i1e24:Proxy.Data.SOCKS");
		
		String i227e12 = "i227e12:Enable.Proxy";
		String i1e12 = "i1e12:Enable.SOCKS";
		String i0e17 = "i0e17:Proxy.Data.Enable";
		String i1e2 = "";
		String i1e24 = "i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopy";
		
		String test = "";
		String konf_output = "";

		// Each digit marks an entry missing from the config
		if(test_i227e12 == -1) test += "1";
		if(test_i1e12 == -1) test += "2";
		if(test_i0e17 == -1) test += "3";
		if(test_i1e2 == -1) test += "4";
		if(test_i1e24 == -1) test += "5";
		
		// Split once before branching; every branch, including the nothing-absent one, rejoins as
		// parts[0] + inserted entries + parts[1].
		String[] parts = zerlege(konf_input, searchString);
		if(test.equals(""))
		{
			konf_output = parts[0] + parts[1] ;
		}
		if(test.equals("12345"))
		{
			// socksvalue always follows Enable.SOCKS, so it is added only in branches where digit
			// 2 is present.
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("1234"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e2 + parts[1];
		}
		if(test.equals("1235"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e24 + parts[1];
		}
		if(test.equals("123"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i0e17 + parts[1];
		}
		if(test.equals("1245"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("124"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i1e2 + parts[1];
		}
		if(test.equals("125"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + i1e24 + parts[1];
		}
		if(test.equals("12"))
		{
			konf_output = parts[0] + i227e12 + i1e12 + socksvalue + parts[1];
		}
		if(test.equals("1345"))
		{
			konf_output = parts[0] + i227e12 + i0e17 + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("134"))
		{
			konf_output = parts[0] + i227e12 + i0e17 + i1e2 + parts[1];
		}
		if(test.equals("135"))
		{
			konf_output = parts[0] + i227e12 + i0e17 + i1e24 + parts[1];
		}
		if(test.equals("13"))
		{
			konf_output = parts[0] + i227e12 + i0e17 + parts[1];
		}
		if(test.equals("145"))
		{
			konf_output = parts[0] + i227e12 + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("14"))
		{
			konf_output = parts[0] + i227e12 + i1e2 + parts[1];
		}
		if(test.equals("15"))
		{
			konf_output = parts[0] + i227e12 + i1e24 + parts[1];
		}
		if(test.equals("1"))
		{
			konf_output = parts[0] + i227e12 + parts[1];
		}
		if(test.equals("2345"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i0e17 + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("234"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i0e17 + i1e2 + parts[1];
		}
		if(test.equals("235"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i0e17 + i1e24 + parts[1];
		}
		if(test.equals("23"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i0e17 + parts[1];
		}	
		if(test.equals("245"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("24"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + i1e2 + parts[1];
		}	
		if(test.equals("25"))
		{
			// Example: with only Enable.SOCKS and Proxy.Data.SOCKS absent, test is 25, giving
			// parts[0] + Enable.SOCKS + socksvalue + the proxy block + parts[1].
			konf_output = parts[0] + i1e12 + socksvalue + i1e24 + parts[1];
		}
		if(test.equals("2"))
		{
			konf_output = parts[0] + i1e12 + socksvalue + parts[1];
		}
		if(test.equals("345"))
		{
			konf_output = parts[0] + i0e17 + i1e2 + i1e24 + parts[1] ;
		}
		if(test.equals("34"))
		{
			konf_output = parts[0] + i0e17 + i1e2 + parts[1];
		}
		if(test.equals("35"))
		{
			konf_output = parts[0] + i0e17 + i1e24 + parts[1];
		}
		if(test.equals("3"))
		{
			konf_output = parts[0] + i0e17 + parts[1];
		}
		if(test.equals("45"))
		{
			konf_output = parts[0] + i1e2 + i1e24 + parts[1];
		}
		if(test.equals("4"))
		{
			konf_output = parts[0] + i1e2 + parts[1];
		}
		if(test.equals("5"))
		{
			konf_output = parts[0] + i1e24 + parts[1];
		}
		
		
		// Korrektur, falls Werte nicht stimmen, gesamte Konfig durchgehen
		//Regex for azureus-config
		Pattern p_azu_01 = Pattern.compile("i227e12:Enable.Proxy");
		Matcher m_azu_01 = p_azu_01.matcher(konf_output);
		String azu_output_01 = m_azu_01.replaceAll("i227e12:Enable.Proxy"); 
		
		Pattern p_azu_02 = Pattern.compile("i0e12:Enable.SOCKS");
		// Turns a SOCKS flag stored with integer 0 into 1.
		Matcher m_azu_02 = p_azu_02.matcher(azu_output_01);
		String azu_output_02 = m_azu_02.replaceAll("i1e12:Enable.SOCKS"); 
		
		Pattern p_azu_04 = Pattern.compile("i0e17:Proxy.Data.Enable");
		Matcher m_azu_04 = p_azu_04.matcher(azu_output_02);
		String azu_output_04 = m_azu_04.replaceAll("i0e17:Proxy.Data.Enable");
		
		// The reluctant .*? replaces everything from "i1e24:Proxy" to the next split key with the
		// fixed block; host and port here are fixed, not taken from ppconfig.
		Pattern p_azu_05 = Pattern.compile("i1e24:Proxy.*?i146e18:Colors.warning.red");
		Matcher m_azu_05 = p_azu_05.matcher(azu_output_04);
		String azu_output_05 = m_azu_05.replaceAll("i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopyi146e18:Colors.warning.red");

		Pattern p_azu_06 = Pattern.compile("i0e2:ID20");
		// Sets an ID entry stored with integer 0 to 1, the same prefix the getSocksvalue methods
		// produce.
		Matcher m_azu_06 = p_azu_06.matcher(azu_output_05);
		String azu_output_06 = m_azu_06.replaceAll("i1e2:ID20");
		return azu_output_06;
	}
	
	@Override
	public void changeSetup(ProxyPortsConfig ppconfig)
	{
		try{
			// Default under the user home; replaced by the AppData variable plus Azureus when that
			// lookup succeeds, otherwise the exception is printed and the default stays.
			String dirName = 	System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "Azureus";
			try {
				dirName = 	EnvironmentVariables.get("AppData") + File.separator + "Azureus";
			}
			catch (Exception e) {
				System.out.println("AppData not defined in environment" + e);
			}
			String ShortAppPathName = dirName;
			
			// Runs before the config is read and overwritten below.
			backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
			
			String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
			
			String konf_input = readInConfigFile(fullAppPath);
			// Fallunterscheidung je nach Azureus-Version
			int test_i227e2ID20 = konf_input.indexOf("i227e2:ID20");
			int test_2ID20 = konf_input.indexOf(".2:ID20");

			// The two checks are independent: if both markers appear, both branches run on the
			// same unmodified input and each writes its result; if neither appears, nothing is
			// written.
			if (test_i227e2ID20 != -1) {
				String socksvalue = getSocksvalue1(konf_input);
				String azukonf = applySocksProxy(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
			}

			if (test_2ID20 != -1) {
				String socksvalue = getSocksvalue2(konf_input);
				applySocksProxy(konf_input, socksvalue);
				String azukonf = applySocksProxy(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
			}
		  
		} 
		catch(Exception e) {
			// Any failure, such as the IllegalStateException from an ID entry not found, is
			// printed to stderr and the method returns normally.
			e.printStackTrace(System.err);
		}
	}
}

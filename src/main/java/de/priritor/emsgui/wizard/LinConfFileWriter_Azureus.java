/*
 * Rewrites the Azureus settings file in the user's .Azureus directory so that it carries a fixed
 * SOCKS proxy block naming localhost. changeSetup backs the file up, reads it, and checks which of
 * two ID forms occurs in the text. For that form, getSocksvalue1 or getSocksvalue2 extracts the
 * matching entry and rewrites its prefix to "i1e2:ID20:". applySocksProxy then inserts whichever
 * of five entries are absent into the two parts produced around searchString, switches several
 * existing flags by regex, and the result overwrites the original file.
 */
package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinConfFileWriter_Azureus extends LinuxConfFileWriter {

	public static final String     ConfigFileName = "azureus.config";
	public static final String     BackupFileName = "azureus.config.bak";

	public LinConfFileWriter_Azureus(){
		this.backupFileName=BackupFileName;
	}

	/**
	 * Built during class initialisation from homeDir, which the superclass initialises first, so
	 * this resolves to the .Azureus directory under the user's home.
	 */
	public static final String LinTestPath = homeDir + File.separator
	+ ".Azureus";

	/**
	 * Passed to zerlege, whose two result parts frame the inserted entries; the reluctant
	 * proxy-block pattern in applySocksProxy also ends at this text.
	 */
	static final String searchString = "i146e18:Colors.warning.red";

	/**
	 * Returns the first span made of "i", one to three digits, "e2:ID20:", exactly 22 characters,
	 * ":MyTorrents", any single character and "SplitAt". If no such span exists, m.start throws
	 * IllegalStateException, which changeSetup catches and prints.
	 */
	public static String getRandomSocksString1(String konf_input){
		String regex = "i[0-9]{1,3}e2:ID20:.{22}:MyTorrents.SplitAt";
		String content = konf_input;

		Pattern p1 = Pattern.compile(regex);
		Matcher m = p1.matcher(content);
		m.find();
		String socksvalue = content.substring(m.start(), m.end());

		return socksvalue;
	}

	/**
	 * Same extraction as getRandomSocksString1, except that the span must start with a literal
	 * ".2:ID20:" rather than the digit prefix.
	 */
	public static String getRandomSocksString2(String konf_input){
		String regex = "[.]2:ID20:.{22}:MyTorrents.SplitAt";
		String content = konf_input;

		Pattern p1 = Pattern.compile(regex);
		Matcher m = p1.matcher(content);
		m.find();
		String socksvalue = content.substring(m.start(), m.end());

		return socksvalue;
	}

	/**
	 * Example: "i227e2:ID20:" followed by 22 characters and ":MyTorrents.SplitAt" loses its first
	 * 12 characters, which is exactly the length of "i227e2:ID20:". It becomes "i1e2:ID20:" plus
	 * the same 22 characters and suffix. The replacement pattern accepts only the i227 prefix, so
	 * an entry with other digits comes back unchanged.
	 */
	public static String getSocksvalue1(String konf_input){
		String oldsocksvalue = getRandomSocksString1(konf_input);
		System.out.println(oldsocksvalue);

		String socksvalue = "";
		String rest = oldsocksvalue.substring(12, oldsocksvalue.length());
		// ersetze den String um Zahlen, die
		// Buchstaben u. Zahlen enthalten
		Pattern p1 = Pattern
				.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		socksvalue = m1.replaceAll("i1e2:ID20:" + rest);

		System.out.println(socksvalue);
		return socksvalue;
	}

	public static String getSocksvalue2(String konf_input){
		// Uses the second pattern, getRandomSocksString2, which matches the ".2:ID20"
		// form.
		String oldsocksvalue = getRandomSocksString2(konf_input);
		System.out.println(oldsocksvalue);
		String socksvalue = "";
		// Drops the 8 characters of ".2:ID20:". The pattern below always matches the extracted
		// text, because that text was found by a stricter form of the same pattern with no line
		// breaks in it.
		String rest = oldsocksvalue.substring(8, oldsocksvalue.length());
		// ersetze den String um Zahlen, die
		// Buchstaben u. Zahlen enthalten
		Pattern p1 = Pattern
				.compile("[.]2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		socksvalue = m1.replaceAll("i1e2:ID20:" + rest);
		System.out.println(socksvalue);
		return socksvalue;
	}

	/**
	 * Works in two passes. First, a digit string records which of five entries are absent, in
	 * ascending order. The branch for that exact string joins strArr1[0], the absent entries in a
	 * fixed order, and strArr1[1]. socksvalue goes in only when the Enable.SOCKS entry was absent,
	 * and each of the 32 digit combinations has its own branch. Second, regex replacements adjust
	 * flags in the joined text.
	 */
	public static String applySocksProxy(String konf_input, String socksvalue){
		int test_i227e12 = konf_input.indexOf("i227e12");
		int test_i1e12 = konf_input.indexOf("i1e12");
		int test_i0e17 = konf_input.indexOf("i0e17");
		int test_i1e2 = konf_input.indexOf("");
		int test_i1e24 = konf_input.indexOf("i1e24:Proxy.Data.SOCKS");
		String i227e12 			= "i227e12:Enable.Proxy";
		String i1e12 			= "i1e12:Enable.SOCKS";
		String i0e17 			= "i0e17:Proxy.Data.Enable";
		String i1e2 			= "";
		String i1e24 			= "i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopy";
		String test 			= "";
		String konf_output 		= "";

		// Each digit marks an entry that is missing from the input and has to be inserted
		if(test_i227e12==-1){test=test+"1";}
		if(test_i1e12==-1){test=test+"2";}
		if(test_i0e17==-1){test=test+"3";}
		if(test_i1e2==-1){test=test+"4";}
		if(test_i1e24==-1){test=test+"5";}
		// Every branch below fills the gap between the two parts that zerlege returns for
		// searchString.
		String[] strArr1=zerlege(konf_input, searchString);

		// With nothing absent, the two parts are simply rejoined.
		if(test.equals("")){konf_output = strArr1[0] + strArr1[1];}

		if(test.equals("12345")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("1234")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e2 + strArr1[1];}
		if(test.equals("1235")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i0e17 + i1e24 + strArr1[1];}
		if(test.equals("123")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i0e17 + strArr1[1];}
		if(test.equals("1245")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("124")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i1e2 + strArr1[1];}
		if(test.equals("125")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + i1e24 + strArr1[1];}
		if(test.equals("12")){konf_output = strArr1[0] + i227e12 + i1e12 + socksvalue + strArr1[1];}
		if(test.equals("1345")){konf_output = strArr1[0] + i227e12 + i0e17 + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("134")){konf_output = strArr1[0] + i227e12 + i0e17 + i1e2 + strArr1[1];}
		if(test.equals("135")){konf_output = strArr1[0] + i227e12 + i0e17 + i1e24 + strArr1[1];}
		// Example: if the input lacks only "i227e12" and "i0e17", test is "13" and the output is
		// strArr1[0] + i227e12 + i0e17 + strArr1[1].
		if(test.equals("13")){konf_output = strArr1[0] + i227e12 + i0e17 + strArr1[1];}
		if(test.equals("145")){konf_output = strArr1[0] + i227e12 + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("14")){konf_output = strArr1[0] + i227e12 + i1e2 + strArr1[1];}
		if(test.equals("15")){konf_output = strArr1[0] + i227e12 + i1e24 + strArr1[1];}
		if(test.equals("1")){konf_output = strArr1[0] + i227e12 + strArr1[1];}
		if(test.equals("2345")){konf_output = strArr1[0] + i1e12 + socksvalue + i0e17 + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("234")){konf_output = strArr1[0] + i1e12 + socksvalue + i0e17 + i1e2 + strArr1[1];}
		if(test.equals("235")){konf_output = strArr1[0] + i1e12 + socksvalue + i0e17 + i1e24 + strArr1[1];}
		if(test.equals("23")){konf_output = strArr1[0] + i1e12 + socksvalue + i0e17 + strArr1[1];}
		if(test.equals("245")){konf_output = strArr1[0] + i1e12 + socksvalue + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("24")){konf_output = strArr1[0] + i1e12 + socksvalue + i1e2 + strArr1[1];}
		if(test.equals("25")){konf_output = strArr1[0] + i1e12 + socksvalue + i1e24 + strArr1[1];}
		if(test.equals("2")){konf_output = strArr1[0] + i1e12 + socksvalue + strArr1[1];}
		if(test.equals("345")){konf_output = strArr1[0] + i0e17 + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("34")){konf_output = strArr1[0] + i0e17 + i1e2 + strArr1[1];}
		if(test.equals("35")){konf_output = strArr1[0] + i0e17 + i1e24 + strArr1[1];}
		if(test.equals("3")){konf_output = strArr1[0] + i0e17 + strArr1[1];}
		if(test.equals("45")){konf_output = strArr1[0] + i1e2 + i1e24 + strArr1[1];}
		if(test.equals("4")){konf_output = strArr1[0] + i1e2 + strArr1[1];}
		if(test.equals("5")){konf_output = strArr1[0] + i1e24 + strArr1[1];}

		Pattern p_azu_01 = Pattern.compile("i227e12:Enable.Proxy");
		Matcher    m_azu_01 = p_azu_01.matcher(konf_output);
		String azu_output_01 = m_azu_01.replaceAll("i227e12:Enable.Proxy");

		// Turns an existing disabled SOCKS flag on; an entry inserted above already has the i1e12
		// form.
		Pattern p_azu_02 = Pattern.compile("i0e12:Enable.SOCKS");
		Matcher    m_azu_02 = p_azu_02.matcher(azu_output_01);
		String azu_output_02 = m_azu_02.replaceAll("i1e12:Enable.SOCKS");

		Pattern p_azu_04 = Pattern.compile("i0e17:Proxy.Data.Enable");
		Matcher    m_azu_04 = p_azu_04.matcher(azu_output_02);
		String azu_output_04 = m_azu_04.replaceAll("i0e17:Proxy.Data.Enable");

		// Reluctant match: everything from "i1e24:Proxy" up to the next warning-colour
		// marker is replaced by the fixed proxy block.
		Pattern p_azu_05 = Pattern.compile("i1e24:Proxy.*?i146e18:Colors.warning.red");
		Matcher    m_azu_05 = p_azu_05.matcher(azu_output_04);
		String azu_output_05 = m_azu_05.replaceAll("i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopyi146e18:Colors.warning.red");

		// Brings an "i0e2:ID20" prefix to the same "i1e2:ID20" form that the getSocksvalue methods
		// produce.
		Pattern p_azu_06 = Pattern.compile("i0e2:ID20");
		Matcher m_azu_06 = p_azu_06.matcher(azu_output_05);
		String azu_output_06 = m_azu_06.replaceAll("i1e2:ID20");

		return azu_output_06;
	}

	@Override
	public void changeSetup(ProxyPortsConfig ppconfig){
		try{
			String ShortAppPathName = LinTestPath;
			backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);

			String fullAppPath = ShortAppPathName+File.separator+ConfigFileName;

			String konf_input = readInConfigFile(fullAppPath);

			int test_i227e2ID20 = konf_input.indexOf("i227e2:ID20");
			int test_2ID20 = konf_input.indexOf(".2:ID20");
			// When both ID forms occur, the file is written twice. The second write is computed
			// again from the unchanged konf_input, so it is the one left on disk.
			if(test_i227e2ID20!=-1){
				String socksvalue = getSocksvalue1(konf_input);
				String azukonf = applySocksProxy(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
			}

			if(test_2ID20!=-1){
				String socksvalue = getSocksvalue2(konf_input);
				applySocksProxy(konf_input, socksvalue);
				String azukonf = applySocksProxy(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
			}
		}catch(Exception e){
			// Any failure is printed here, including a missing regex match in the extract methods;
			// the method then returns without writing further.
			e.printStackTrace(System.err);
		}
	}
}

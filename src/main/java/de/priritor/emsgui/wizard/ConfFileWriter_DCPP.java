package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class ConfFileWriter_DCPP extends ConfigFileWriter
{
	static final String ConfigFileName = "DCPlusPlus.xml";
	static final String BackupFileName = "DCPlusPlus.xml.bak";
	static final String searchString = "</Settings>";

	public ConfFileWriter_DCPP()
	{
		this.backupFileName = BackupFileName;

		WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "DC++";
		WinRegTestValue = "Install_Dir";
	}

	/**
	 * Adds any of the four SOCKS entries missing from the file just before the closing Settings
	 * tag, then forces all four to localhost, type 2, port 1080 and resolve 1; ppconfig is not
	 * read here.
	 */
	public void changeSetup(ProxyPortsConfig ppconfig)
	{
		try {

			

			String ShortAppPathName = printInstDirectory();

			// The backup is taken before reading, so it holds the file as it was before this run.
			backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);

			String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;

			String konf_input = readInConfigFile(fullAppPath);
			

			int test_SocksServer = konf_input.indexOf("<SocksServer type");
			int test_ConnectionType = konf_input.indexOf("<ConnectionType type");
			int test_SocksPort = konf_input.indexOf("<SocksPort type");
			int test_SocksResolve =  konf_input.indexOf("<SocksResolve type");

			String SocksServer = "<SocksServer type=\"string\">localhost</SocksServer>";
			String ConnectionType = "<ConnectionType type=\"int\">2</ConnectionType>";
			String SocksPort = "<SocksPort type=\"int\">1080</SocksPort>";
			String SocksResolve =	"<SocksResolve type=\"int\">1</SocksResolve>";
			
			// digits of the settings missing from the file, used to pick which entries to insert
			String test = "";
			String konf_output = "";

			// The checks run in order 1 to 4, so test lists the missing entries in ascending
			// order; for example, a file lacking only SocksServer and SocksPort gives "13".
			if (test_SocksServer  == -1)
				test = test + "1";
			if (test_ConnectionType   == -1)
				test = test + "2";
			if (test_SocksPort == -1)
				test = test + "3";
			if (test_SocksResolve  == -1)
				test = test + "4";
		
			// Only one of the following branches can match, and every ascending subset of 1 to 4
			// has its own branch; if none matched, konf_output would stay empty and an empty file
			// would be written.
			if (test.equals(""))
			{
				// searchString is passed to zerlege as a separator, and the new entries are placed
				// between the two parts it returns, so the split must leave the closing tag in one
				// of them or the output loses it.
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + strArr1[1];
			}

			if (test.equals("1234"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + ConnectionType + SocksPort + SocksResolve + strArr1[1];
			}

			if (test.equals("123"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + ConnectionType + SocksPort + strArr1[1];
			}
			
			if (test.equals("124"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + ConnectionType + SocksResolve + strArr1[1];
			}
			if (test.equals("12"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + ConnectionType + strArr1[1];
			}
							  
			if (test.equals("134"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + SocksPort + SocksResolve + strArr1[1];
			}
			if (test.equals("13"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + SocksPort + strArr1[1];
			}
							  
			if (test.equals("14"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + SocksResolve + strArr1[1];
			}
			if (test.equals("1"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksServer + strArr1[1];
			}
			
			if (test.equals("234"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + ConnectionType + SocksPort + SocksResolve + strArr1[1];
			}
			if (test.equals("23"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + ConnectionType + SocksPort + strArr1[1];
			}
							  
			if (test.equals("24"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + ConnectionType + SocksResolve + strArr1[1];
			}
			if (test.equals("2"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + ConnectionType + strArr1[1];
			}
			
			if (test.equals("34"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksPort + SocksResolve + strArr1[1];
			}
			if (test.equals("3"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksPort + strArr1[1];
			}
							  
			if (test.equals("4"))
			{
				String [] strArr1 = zerlege(konf_input, searchString);
				konf_output = strArr1[0] + SocksResolve + strArr1[1];
			}
			
			
	        // The .* is greedy and does not cross line ends, so on a line holding two SocksServer
	        // elements it replaces everything from the first opening tag to the last closing tag.
	        Pattern p_dcpp_01 = Pattern.compile("<SocksServer type=.*</SocksServer>");
	        Matcher m_dcpp_01 = p_dcpp_01.matcher(konf_output);
	        String dcpp_output_01 = m_dcpp_01.replaceAll("<SocksServer type=\"string\">localhost</SocksServer>");
	        
	        Pattern p_dcpp_02 = Pattern.compile("<ConnectionType type=.*</ConnectionType>");
	        Matcher m_dcpp_02 = p_dcpp_02.matcher(dcpp_output_01);
	        String dcpp_output_02 = m_dcpp_02.replaceAll("<ConnectionType type=\"int\">2</ConnectionType>");
	        
	        Pattern p_dcpp_03 = Pattern.compile("<SocksPort type=.*</SocksPort>");
	        Matcher m_dcpp_03 = p_dcpp_03.matcher(dcpp_output_02);
	        String dcpp_output_03 = m_dcpp_03.replaceAll("<SocksPort type=\"int\">1080</SocksPort>");
	        
	        Pattern p_dcpp_04 = Pattern.compile("<SocksResolve type=.*</SocksResolve>");
	        Matcher m_dcpp_04 = p_dcpp_04.matcher(dcpp_output_03);
	        String dcpp_output_04 = m_dcpp_04.replaceAll("<SocksResolve type=\"int\">1</SocksResolve>");  
			
			
			// Any failure, including a missing Settings tag or an unreadable file, is only
			// printed; the backup may already have been written by then.
			createNewConfigFile(fullAppPath, dcpp_output_04);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}	
	}
}

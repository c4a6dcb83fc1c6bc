/*
 * Switches the Yahoo Messenger preferences file in the user's .ymessenger directory to an HTTP
 * proxy at localhost, port 8080. The file is backed up, four keys are rewritten by regex one after
 * another, and the result overwrites the original.
 */
package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinConfFileWriter_Yahoo extends LinuxConfFileWriter{

	public static final String ConfigFileName = "preferences";
	public static final String BackupFileName = "preferences.bak";

	public LinConfFileWriter_Yahoo(){
		this.backupFileName=BackupFileName;
	}

	public static final String LinTestPath = homeDir + File.separator
			+ ".ymessenger";

	@Override
	public void changeSetup(ProxyPortsConfig ppconfig){
		try{
			String fullConfPath =  LinTestPath + File.separator + ConfigFileName;
			backupOriginal(LinTestPath, ConfigFileName, BackupFileName);
			String yahoo_input = readInConfigFile(fullConfPath);

			// Because ".*" stops at the line end, each pattern replaces the key together with the
			// rest of its line. A key missing from the file is not added, and for that key the
			// text passes through unchanged.
			Pattern p_yahoo_01 = Pattern.compile("UseHttp.*");
			Matcher    m_yahoo_01 = p_yahoo_01.matcher(yahoo_input);
			String yahoo_output_01 = m_yahoo_01.replaceAll("UseHttp 1");

			Pattern p_yahoo_02 = Pattern.compile("ProxyType.*");
			Matcher    m_yahoo_02 = p_yahoo_02.matcher(yahoo_output_01);
			String yahoo_output_02 = m_yahoo_02.replaceAll("ProxyType 1");

			Pattern p_yahoo_03 = Pattern.compile("HttpProxyHost.*");
			Matcher    m_yahoo_03 = p_yahoo_03.matcher(yahoo_output_02);
			String yahoo_output_03 = m_yahoo_03.replaceAll("HttpProxyHost \"localhost\"");

			Pattern p_yahoo_04 = Pattern.compile("HttpProxyPort.*");
			Matcher    m_yahoo_04 = p_yahoo_04.matcher(yahoo_output_03);
			String yahoo_output_04 = m_yahoo_04.replaceAll("HttpProxyPort 8080");

			createNewConfigFile(fullConfPath, yahoo_output_04);
		}
		catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
}

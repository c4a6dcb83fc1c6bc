package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinConfFileWriter_Firefox extends LinuxConfFileWriter{

	public static final String ConfigFileName = "prefs.js";
	public static final String BackupFileName = "prefs.js.bak";

	public LinConfFileWriter_Firefox(){
		this.backupFileName=BackupFileName;
	}

	//"/home/username/.mozilla/firefox"
	public static final String LinTestPath = homeDir + File.separator
			+ ".mozilla" + File.separator + "firefox";



	@Override
	public void changeSetup(ProxyPortsConfig config){
		try{

			String ShortAppPathName = "";

			String dirName = LinTestPath;
			String konf_input =  readInConfigFile(dirName + File.separator + "profiles.ini");

			Pattern p = Pattern.compile("Path=(.*default)");
			Matcher m = p.matcher(konf_input);
			// Only the first matching line is used. Because "." does not cross a line break, the
			// greedy group runs to the last "default" on that line. Without a match the method
			// writes nothing.
			if(m.find()){
				// Uses the whole profile path given after "Path=", for example "abcd1234.default".
				String profilestring = m.group(1);

				// The captured value is appended to the firefox directory, so it is treated as a
				// path relative to it.
				ShortAppPathName = dirName + File.separator + profilestring;

				testOrCreateBackupPath(shortBackupPath); //Eine Methode aus der Klasse YFApplication
				backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);

				String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
				String konf_input1 =  readInConfigFile(fullAppPath);
				/***********************************************************************************
	    Konfigurationsdatei zugreifen, um in der Konfiguration eine Einstellung vorzunehmen.
				 ***********************************************************************************/

				int test_man_proxy_konf = konf_input1.indexOf("user_pref(\"network.proxy.type\"");
				int test_http_proxy_ip = konf_input1.indexOf("user_pref(\"network.proxy.http\"");
				int test_http_proxy_port = konf_input1.indexOf("user_pref(\"network.proxy.http_port\"");
				int test_ftp_proxy_ip = konf_input1.indexOf("user_pref(\"network.proxy.ftp\"");
				int test_ftp_proxy_port = konf_input1.indexOf("user_pref(\"network.proxy.ftp_port\"");
				int test_ssl_proxy_ip = konf_input1.indexOf("user_pref(\"network.proxy.ssl\"");
				int test_ssl_proxy_port = konf_input1.indexOf("user_pref(\"network.proxy.ssl_port\"");
				int test_gopher_proxy_ip = konf_input1.indexOf("user_pref(\"network.proxy.gopher\"");
				int test_gopher_proxy_port = konf_input1.indexOf("user_pref(\"network.proxy.gopher_port\"");
				int test_socks_proxy_ip = konf_input1.indexOf("user_pref(\"network.proxy.socks\"");
				int test_socks_proxy_port = konf_input1.indexOf("user_pref(\"network.proxy.socks_port\"");

				// A single absent key causes all eleven lines to be appended, so keys that already
				// existed then appear twice. The replaceAll calls below update both copies. The
				// lines are appended with no separator, right after the last character of the
				// file.
				if(test_man_proxy_konf==(-1) || test_http_proxy_ip==(-1) || test_http_proxy_port==(-1) || test_ftp_proxy_ip==(-1) || test_ftp_proxy_port==(-1) || test_ssl_proxy_ip==(-1) || test_ssl_proxy_port==(-1) || test_gopher_proxy_ip==(-1) || test_gopher_proxy_port==(-1) || test_socks_proxy_ip==(-1) || test_socks_proxy_port==(-1)){
					// Placeholder entries; their values are replaced below
					String manual_proxy_conf = "user_pref(\"network.proxy.type\", 1);";
					String http_proxy_ip = "user_pref(\"network.proxy.http\", \"1.2.3.4\");";
					String http_proxy_port = "user_pref(\"network.proxy.http_port\", 1111);";
					String ftp_proxy_ip = "user_pref(\"network.proxy.ftp\", \"4.3.2.1\");";
					String ftp_proxy_port = "user_pref(\"network.proxy.ftp_port\", 2222);";
					String ssl_proxy_ip = "user_pref(\"network.proxy.ssl\", \"5.6.7.8\");";
					String ssl_proxy_port = "user_pref(\"network.proxy.ssl_port\", 3333);";
					String gopher_proxy_ip = "user_pref(\"network.proxy.gopher\", \"5.6.7.8\");";
					String gopher_proxy_port = "user_pref(\"network.proxy.gopher_port\", 3333);";
					String socks_proxy_ip = "user_pref(\"network.proxy.socks\", \"8.7.6.5\");";
					String socks_proxy_port = "user_pref(\"network.proxy.socks_port\", 4444);";

					konf_input1 = konf_input1 + manual_proxy_conf + http_proxy_ip+ http_proxy_port + ftp_proxy_ip + ftp_proxy_port + ssl_proxy_ip + ssl_proxy_port + gopher_proxy_ip + gopher_proxy_port + socks_proxy_ip + socks_proxy_port;
				}

				Pattern p_http = Pattern.compile("http\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
				Matcher m_http = p_http.matcher(konf_input1);
				String ausgabe1_ip = m_http.replaceAll("http\", \"127.0.0.1\"");

				// The same octet pattern is applied in turn to ssl, gopher, ftp and socks. Each
				// step reads the previous step's output, so all five rewrites reach the final
				// text.
				Pattern p_ssl = Pattern.compile("ssl\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
				Matcher m_ssl = p_ssl.matcher(ausgabe1_ip);
				String ausgabe2_ip = m_ssl.replaceAll("ssl\", \"127.0.0.1\"");

				Pattern p_gopher = Pattern.compile("gopher\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
				Matcher m_gopher = p_gopher.matcher(ausgabe2_ip);
				String ausgabe2a_ip = m_gopher.replaceAll("gopher\", \"127.0.0.1\"");

				Pattern p_ftp = Pattern.compile("ftp\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
				Matcher m_ftp = p_ftp.matcher(ausgabe2a_ip);
				String ausgabe3_ip = m_ftp.replaceAll("ftp\", \"127.0.0.1\"");

				Pattern p_socks = Pattern.compile("socks\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
				Matcher m_socks = p_socks.matcher(ausgabe3_ip);
				String ausgabe4_ip = m_socks.replaceAll("socks\", \"127.0.0.1\"");

				// Existing port values of any length are replaced.
				Pattern p2 = Pattern.compile("http_port\",\\s[0-9]+");
				Matcher m2 = p2.matcher(ausgabe4_ip);
				// Example: with getProxyPort() at 8080, user_pref("network.proxy.http_port",
				// 1111); becomes user_pref("network.proxy.http_port", 8080); because only the
				// digits are matched and the closing ); stays.
				String ausgabe2 = m2.replaceAll("http_port\", "+ config.getProxyPort());

				Pattern p3 = Pattern.compile("ssl_port\",\\s[0-9]+");
				Matcher m3 = p3.matcher(ausgabe2);
				String ausgabe3 = m3.replaceAll("ssl_port\", " + config.getProxyPort());

				Pattern p3a = Pattern.compile("gopher_port\",\\s[0-9]+");
				Matcher m3a = p3a.matcher(ausgabe3);
				String ausgabe3a = m3a.replaceAll("gopher_port\", " + config.getProxyPort());

				Pattern p4 = Pattern.compile("ftp_port\",\\s[0-9]+");
				Matcher m4 = p4.matcher(ausgabe3a);
				String ausgabe4 = m4.replaceAll("ftp_port\", "+ config.getProxyPort());

				Pattern p5 = Pattern.compile("socks_port\",\\s[0-9]+");
				Matcher m5 = p5.matcher(ausgabe4);
				// Only the socks port takes getSocksPort(); the http, ssl, gopher and ftp ports
				// all take getProxyPort().
				String ausgabe5 = m5.replaceAll("socks_port\", "+ config.getSocksPort());

				// Any existing proxy type is switched to manual (1).
				Pattern p6 = Pattern.compile("\"network.proxy.type\", [0-9]+");
				Matcher m6 = p6.matcher(ausgabe5);
				String ausgabe6 = m6.replaceAll("\"network.proxy.type\", 1");

				createNewConfigFile(fullAppPath, ausgabe6);
			}
		}
		catch(Exception e){
			e.printStackTrace(System.err);
		}
	}

}

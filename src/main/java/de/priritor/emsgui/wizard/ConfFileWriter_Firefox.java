package de.priritor.emsgui.wizard;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garbezo.win.EnvironmentVariables;


public class ConfFileWriter_Firefox extends ConfigFileWriter
{

	public static final String ConfigFileName = "prefs.js";
	public static final String BackupFileName =  "prefs.js.bak";

	public ConfFileWriter_Firefox()
	{
		this.backupFileName = BackupFileName;
		
        WinRegTestPath = "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft"+
                        File.separator + "Windows" + File.separator + "CurrentVersion" + File.separator + "App Paths" +
                        File.separator + "firefox.exe";
        WinRegTestValue = "Path";
	}	
	
	
	public void changeSetup(ProxyPortsConfig ppconfig)
	{	
		
		
		try {
			// This value is overwritten by the AppData-based path below.
			String dirName  = System.getProperty("user.home") +  File.separator + "Application Data";
			String ShortAppPathName = "";
			Pattern p;
			Matcher m;

			dirName = EnvironmentVariables.get("AppData") + File.separator + "Mozilla" +
						File.separator + "Firefox" + File.separator + "Profiles";

			String MozProf =  readInConfigFile(EnvironmentVariables.get("AppData") +
					File.separator + "Mozilla" + File.separator + "Firefox" +
					File.separator + "profiles.ini");

			// Only the first line containing both Path=Profiles and default is used; if none is
			// found the method returns before backing anything up.
			p = Pattern.compile(".*Path=Profiles.*default.*");
			m = p.matcher(MozProf);
			
			if(!m.find())
			{
				return;
			}
			String StdProf = m.group();

			// the profile directory name is taken as the part of the Path line after "Path=Profiles/"
			int i = StdProf.indexOf("Path=Profiles") + "Path=Profiles".length() + 1;
			// This assumes the line holds a folder name after the separator; otherwise it throws,
			// and the exception is only printed.
			String StdProfPath = StdProf.substring(i).trim();
			ShortAppPathName = dirName + File.separator + StdProfPath;

			backupOriginal(ShortAppPathName,ConfigFileName, BackupFileName);
		
			String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;

			String konf_input = readInConfigFile(fullAppPath);
	
			int test_man_proxy_konf = konf_input.indexOf("user_pref(\"network.proxy.type\"");
			int test_http_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.http\"");
			int test_http_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.http_port\"");
			int test_ftp_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.ftp\"");
			int test_ftp_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.ftp_port\"");
			int test_ssl_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.ssl\"");
			int test_ssl_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.ssl_port\"");
			int test_gopher_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.gopher\"");
			int test_gopher_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.gopher_port\"");
			int test_socks_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.socks\"");
			int test_socks_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.socks_port\"");
			

			// placeholder entries are appended so that the replacements below find something to rewrite
			if (test_man_proxy_konf == -1 || test_http_proxy_ip == -1 || test_http_proxy_port == -1 || 
					test_ftp_proxy_ip == -1 || test_ftp_proxy_port == -1 || 
					test_ssl_proxy_ip == -1 || test_ssl_proxy_port == -1 ||
					test_gopher_proxy_ip == -1 || test_gopher_proxy_port == -1 ||
					test_socks_proxy_ip == -1 || test_socks_proxy_port == -1)
			{
			 	String manual_proxy_konf = "user_pref(\"network.proxy.type\", 1);";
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

			 	konf_input = konf_input + manual_proxy_konf + http_proxy_ip + http_proxy_port + ftp_proxy_ip +
			 					ftp_proxy_port + ssl_proxy_ip + ssl_proxy_port + gopher_proxy_ip + gopher_proxy_port +
			 					socks_proxy_ip + socks_proxy_port;
			}


			// Only a dotted IPv4 value is replaced, so a hostname value for the HTTP proxy stays
			// as it was.
			Pattern p_http = Pattern.compile("http\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
			m = p_http.matcher(konf_input);
			String ausgabe1_ip = m.replaceAll("http\", \"127.0.0.1\"");
			Pattern p_ssl = Pattern.compile("ssl\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
			m = p_ssl.matcher(ausgabe1_ip);
			String ausgabe2a_ip = m.replaceAll("ssl\", \"127.0.0.1\"");
			Pattern p_ftp = Pattern.compile("ftp\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
			m = p_ftp.matcher(ausgabe2a_ip);
			String ausgabe3_ip = m.replaceAll("ftp\", \"127.0.0.1\"");
			Pattern p_socks = Pattern.compile("socks\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
			m = p_socks.matcher(ausgabe3_ip);
			String ausgabe4_ip = m.replaceAll("socks\", \"127.0.0.1\"");
			// Ports of any number of digits are replaced.
			Pattern p2 = Pattern.compile("http_port\",\\s[0-9]+");
			m  = p2.matcher(ausgabe4_ip);
			String ausgabe2 = m.replaceAll("http_port\", 8080");
			Pattern p3 = Pattern.compile("ssl_port\",\\s[0-9]+");
			m  = p3.matcher(ausgabe2);
			String ausgabe3 = m.replaceAll("ssl_port\", 8080");

			Pattern p3a = Pattern.compile("gopher_port\",\\s[0-9]+");
			m  = p3a.matcher(ausgabe3);
			String ausgabe3a = m.replaceAll("gopher_port\", 8080");

			// This runs after the gopher and SSL rewrites but matches any key ending in ftp_port.
			Pattern p4 = Pattern.compile("ftp_port\",\\s[0-9]+");
			m  = p4.matcher(ausgabe3a);
			String ausgabe4 = m.replaceAll("ftp_port\", 8080");
	
			Pattern p5 = Pattern.compile("socks_port\",\\s[0-9]+");
			m  = p5.matcher(ausgabe4);
			String ausgabe5 = m.replaceAll("socks_port\", 1080");

			// Any existing proxy type is switched to manual (1).
			Pattern p6 = Pattern.compile("\"network.proxy.type\",\\s[0-9]+");
			m  = p6.matcher(ausgabe5);
			String ausgabe6 = m.replaceAll("\"network.proxy.type\", 1");

			createNewConfigFile(fullAppPath,ausgabe6);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}	
	}

}

package de.priritor.emsgui.wizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garbezo.win.Registry;

/**
 * Points mIRC at the local SOCKS proxy by editing mirc.ini in the install directory, which is
 * found through the mIRC uninstall entry in the Windows registry. Only the text between the
 * [socks] header and the [language] header is rewritten. Everything before and after that range is
 * copied through unchanged.
 */
public class ConfFileWriter_mIRC extends ConfigFileWriter {

	
	 /**
	  * Name of the file that is edited. It is resolved inside the directory returned by
	  * printInstDirectory.
	  */
	 public static final String ConfigFileName =  "mirc.ini";
	 /**
	  * The original mirc.ini is copied under this name before any change is written.
	  */
	 public static final String BackupFileName = "mirc.ini.bak";
	
	    /**
	     * Section header used as the split marker. Splitting uses its last occurrence in the text,
	     * so the part kept before the edit ends with this header.
	     */
	    static final String searchString = "[socks]";
	    /**
	     * Header taken as the end of the socks section. The split at line 645 looks for it only in
	     * the text after [socks], so the section body is the text between the two headers.
	     */
	    static final String searchString2 = "[language]";
	    private String zeilenUmbruch;
	    
	 // Constructor
	    public ConfFileWriter_mIRC() {
	        // correct backup filename
	        backupFileName = BackupFileName;
	        // The registry path is joined with File.separator, which gives backslash separators on
	        // Windows. The value named by WinRegTestValue is then read from this key.
	        WinRegTestPath = "HKEY_LOCAL_MACHINE"+File.separator+ "SOFTWARE"+File.separator+"Microsoft"+File.separator+"Windows"+File.separator+"CurrentVersion"+File.separator+"Uninstall"+File.separator+"mIRC";
	        // The install directory is cut out of this value in printInstDirectory, so the
	        // expected shape of the value is fixed there.
	        WinRegTestValue = "UninstallString";
	        // Platform line break used to put inserted keys on their own line after the [socks]
	        // header and to surround the rewritten section body.
	        zeilenUmbruch = System.getProperty("line.separator");
	    }
	       
	    
	    
	    /**
	     * Splits inputString at the last occurrence of searchString. The first element ends with
	     * the marker itself. For example, "a[socks]b" gives a first part of "a[socks]". The second
	     * part starts right after the marker. Callers are expected to pass text that contains the
	     * marker. If the marker is missing, lastIndexOf returns -1 and the split point becomes
	     * searchString.length() - 1 characters from the start.
	     */
	    public static String[] zerlegeSearchStringInTeil2(String inputString, String searchString) {
	    	
	    	// lastIndexOf is used, not indexOf, so if the marker appears more than once,
	    	// everything up to the final occurrence stays in the first part.
	    	int index = inputString.lastIndexOf(searchString);
	    	String teil1 = inputString.substring(0, index + searchString.length());
	    	String teil2 = inputString.substring(index + searchString.length(), inputString.length());
	    	String[] strArr = new String[2];
	    	strArr[0] = teil1;
	    	strArr[1] = teil2;
	    	
	        return strArr;
	    }
	    
	    /**
	     * Position of the next line that starts a section header in text, or its length if none.
	     */
	    private static int sektionsEnde(String text) {
	    	Matcher m = Pattern.compile("(?m)^\\[").matcher(text);
	    	return m.find() ? m.start() : text.length();
	    }
	    
	    /**
	     * Position of a line starting with schluessel followed by "=", or -1 if there is none.
	     */
	    private static int schluesselIndex(String abschnitt, String schluessel) {
	    	Matcher m = Pattern.compile("(?m)^" + schluessel + "=").matcher(abschnitt);
	    	return m.find() ? m.start() : -1;
	    }
	    
	    
	    /**
	     * testet den Installationspfad des regulaeren ConfigFiles, bzw. Anwendungspfads
	     */
		@Override
		public String printInstDirectory()
	    {
	        String result = "";
	        // Suffix cut from the end of the uninstall string: mirc.exe, a closing quote, then "
	        // -uninst.exe", 21 characters in all. With a value such as "C:\mIRC\mirc.exe"
	        // -uninst.exe, substring(1, length - 21) drops the opening quote and this suffix,
	        // leaving C:\mIRC\ including its trailing separator.
	        String AnwName = "mirc.exe"+'"'+" -uninst.exe";
	        Registry reg = new Registry();
	        try {
	            // Reads the uninstall command from the registry key set in the constructor.
	            result = reg.getStringValue(WinRegTestPath, WinRegTestValue);
	            // Assumes the value starts with a quote and ends with exactly the AnwName suffix.
	            // If the value is shorter than the suffix, substring throws and the catch below
	            // handles it.
	            result = result.substring(1, result.length()-AnwName.length());
	            return result;
	                        
	       } catch (Exception e) {
	       	
	       	
	       	// Returned whenever the registry read or the trimming throws. Callers receive this
	       	// text in place of a directory and build file paths from it.
	       	return "noSuchApplicationInstalled";
	    }
	    }
		
	    /**
	     * Makes sure the [socks] section of mirc.ini has the keys enabled, hostname, port, method,
	     * dccs and useip with the proxy values. Missing keys are first inserted right after the
	     * header, and then every key in the section is overwritten with its target value.
	     */
	    @Override
	    public void changeSetup(ProxyPortsConfig ppconfig) {
	        try {
	        	               
	            
	            // Install directory taken from the registry. The backup is made before the file is
	            // read, so the copy holds the unedited contents.
	            String ShortAppPathName = printInstDirectory();
	            backupOriginal(ShortAppPathName, ConfFileWriter_mIRC.ConfigFileName, backupFileName);
	            // The directory is joined with an extra File.separator. Given a trimmed value
	            // ending in a separator, as in the example at line 53, the path contains a doubled
	            // separator.
	            String fullAppPath = ShortAppPathName + File.separator + ConfFileWriter_mIRC.ConfigFileName;
	            
	      
	            /// *** MIRC
	            
	            String konf_input = readInConfigFile(fullAppPath);
	         
	            // Whether [socks] appears anywhere in the file decides between editing the
	            // existing section and appending a new one at the end.
	            if(konf_input.indexOf(searchString) != -1) {
  
	            	/*
	            	 * wenn Configfile vorhanden + Parametereintraege auch in Zeilen vorhanden
	            	 * damit die Aenderungen auch in Zeilen eingeschrieben werden koennen
	            	 */
	          		
	            	String socksTeil = konf_input.substring(konf_input.lastIndexOf(searchString) + searchString.length());
	            	socksTeil = socksTeil.substring(0, sektionsEnde(socksTeil));
	            	int test_enabled = schluesselIndex(socksTeil, "enabled");
	            	// Each key is searched only at the start of a line inside the socks
	            	// section, which ends at the next section header.
	            	int test_hostname = schluesselIndex(socksTeil, "hostname");
	            	int test_port = schluesselIndex(socksTeil, "port");
	            	int test_method= schluesselIndex(socksTeil, "method");
	            	int test_dccs = schluesselIndex(socksTeil, "dccs");
	            	int test_useip = schluesselIndex(socksTeil, "useip");
	            	
	   
	            	// Target values written into the section, each followed by a line break. The
	            	// same literals are used again in the regex replacements further down.
	            	String enabled = "enabled=yes" + zeilenUmbruch;
	            	String hostname = "hostname=localhost" + zeilenUmbruch;
	            	// The port comes from ppconfig at call time. The same getter is called again
	            	// for the replacement at line 659.
	            	String port = "port=" + ppconfig.getSocksPort() + zeilenUmbruch;
	            	String method = "method=4" + zeilenUmbruch;
	            	String dccs = "dccs=yes" + zeilenUmbruch;
	            	String useip = "useip=yes" + zeilenUmbruch;
	            	
	            	
	            	/*
	            	 * nur, wenn z.B. enabled, fehlt und die anderen Parameter vorhanden sind,
	            	 * alle Parameter in einer Zeile hinter [socks] einfuegen; 
	            	 * gleiche Strategie fuer verschiedenst moegliche Kombinationen von 
	            	 * Parameterkonstellationen, die hintereinander geschaltet wurden
	            	 */
	            	
	            	String test = "";
	            	// Stays empty unless one of the cases below matches. It is then split at
	            	// [socks] at line 641, so a matching case must leave the [socks] header in
	            	// konf_output.
	            	String konf_output = "";
	            	
	            	// Builds a code listing each missing key by digit: 1 enabled, 2 hostname, 3
	            	// port, 4 method, 5 dccs, 6 useip. The checks run in ascending order, so every
	            	// combination gives one ascending string. For example, missing hostname and
	            	// useip gives "26". Exactly one of the if-blocks below matches each of the 64
	            	// possible codes.
	            	if (test_enabled == -1) {
	            		test = test+"1";
	            	}
	            	
	            	if (test_hostname == -1) {
	            		test = test+"2";
	            	}
	            	
	            	if (test_port == -1) {
	            		test = test+"3";
	            	}
	            	
	            	if (test_method == -1) {
	            		test = test+"4";
	            	}
	            	
	            	if (test_dccs == -1) {
	            		test = test+"5";
	            	}
	            	
	            	if (test_useip == -1) {
	            		test = test+"6";
	            	}
	            	
	            	
	            	
	            	// Nothing is missing. The text is split at [socks] and rejoined, and the
	            	// existing keys are only overwritten by the regex pass below.
	            	if (test.equals("")){
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            		konf_output = complement[0] + complement[1];
	            	}
	            	
	            	// The blocks from here on insert the missing keys directly after the [socks]
	            	// header, preceded by one line break. The keys are added in the same order as
	            	// their digits in the code.
	            	if (test.equals("6")) {
	            		
	            		// insert useip-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			// Only useip is missing, so only that key is inserted after the
	            			// header.
	            			konf_output = complement[0] + zeilenUmbruch + useip + complement[1];
	            	}
	            	
	            	if (test.equals("5")) {
	            		
	            		// insert dccs-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            		konf_output = complement[0] + zeilenUmbruch + dccs + complement[1];
	            	}
	            	
	            	
	            	// Codes with two or more digits insert all of the named keys at this position,
	            	// in digit order.
	            	if (test.equals("56")) {
	            		
	            		// insert dccs-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + dccs + useip + complement[1];
	            	}	
	            		            		            		            	
	            	
	            	// The blocks are grouped by their lowest missing digit: 4, then 3, then 2,
	            	// then 1. Within each group, every combination of the higher digits is listed.
	            	if (test.equals("4")) {
	            		
	            		// insert method-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + method + complement[1];
	            	}
	            	if (test.equals("46")) {
	            		
	            		// insert method-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + method  + useip + complement[1];
	            	}
            		if (test.equals("45")) {
            		
	            		   // insert method-Parameter in Konfigdatei
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + method + dccs + complement[1];
            		}
	            		if (test.equals("456")) {
	            		
		            		   // insert method-Parameter in Konfigdatei
		            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
		            			konf_output = complement[0] + zeilenUmbruch + method + dccs + useip + complement[1];
	            	
	            		}
	            		
	            	
	            	
	            	
	            	
	            	// Group for port missing, combined with any subset of method, dccs and useip.
	            	if (test.equals("3")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + complement[1];
	            	}
	            	
	            	if (test.equals("36")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + useip + complement[1];
	            	}
	            	
					if (test.equals("35")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + dccs + complement[1];
	            	}
					
					if (test.equals("356")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + dccs + useip + complement[1];
	            	}
					
					if (test.equals("34")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + method + complement[1];
	            	}
					
					if (test.equals("346")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + method + useip + complement[1];
	            	}
					
					if (test.equals("345")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + method + dccs + complement[1];
	            	}
					
					if (test.equals("3456")) {
	            		
	            		// insert port-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + port + method + dccs + useip + complement[1];
	            	}
					
					// Group for hostname missing, combined with any subset of port, method, dccs
					// and useip.
					if (test.equals("2")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + complement[1];
	            	}
					
					if (test.equals("26")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + useip + complement[1];
	            	}
					
					if (test.equals("25")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + dccs + complement[1];
	            	}
					
					if (test.equals("256")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + dccs + useip + complement[1];
	            	}
					
					if (test.equals("24")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + method + complement[1];
	            	}
					
					if (test.equals("246")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + method + useip + complement[1];
	            	}
					
					if (test.equals("245")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + method + dccs + complement[1];
	            	}
					
					if (test.equals("2456")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + method + dccs + useip + complement[1];
	            	}
					
					if (test.equals("23")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + complement[1];
	            	}
					
					if (test.equals("236")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + useip + complement[1];
	            	}
					
					if (test.equals("235")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + dccs + complement[1];
	            	}
					
					if (test.equals("2356")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + dccs + useip + complement[1];
	            	}
					
					if (test.equals("234")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + method + complement[1];
	            	}
					
					if (test.equals("2346")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + method + useip + complement[1];
	            	}
					
					if (test.equals("2345")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + method + dccs + complement[1];
	            	}
					
					if (test.equals("23456")) {
	            		
	            		// insert hostname-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + hostname + port + method + dccs + useip + complement[1];
	            	}
					
					// Group for enabled missing, combined with any subset of the other five keys.
					// Line 632 covers the case where all six are missing.
					if (test.equals("1")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + complement[1];
	            	}
					
					if (test.equals("16")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + useip + complement[1];
	            	}
					
					if (test.equals("15")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + dccs + complement[1];
	            	}
					
					if (test.equals("156")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + dccs + useip + complement[1];
	            	}
					
					if (test.equals("14")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + method + complement[1];
	            	}
					
					if (test.equals("146")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + method + useip + complement[1];
	            	}
					
					if (test.equals("145")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + method + dccs + complement[1];
	            	}
					
					if (test.equals("1456")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + method + dccs + useip +complement[1];
	            	}
					
					if (test.equals("13")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + complement[1];
	            	}
					
					if (test.equals("136")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + useip + complement[1];
	            	}
					
					if (test.equals("135")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + dccs + complement[1];
	            	}
					
					if (test.equals("1356")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + dccs + useip + complement[1];
	            	}
					
					if (test.equals("134")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + method + complement[1];
	            	}
					
					if (test.equals("1346")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + method + useip + complement[1];
	            	}
					
					if (test.equals("1345")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + method + dccs + complement[1];
	            	}
					
					if (test.equals("13456")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + port + method + dccs + useip + complement[1];
	            	}
					
					if (test.equals("12")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + complement[1];
	            	}
					
					if (test.equals("126")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + useip + complement[1];
	            	}
					
					if (test.equals("125")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + dccs + complement[1];
	            	}
					
					if (test.equals("1256")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + dccs + useip + complement[1];
	            	}
					
					if (test.equals("124")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + complement[1];
	            	}
					
					if (test.equals("1246")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + useip + complement[1];
	            	}
					
					if (test.equals("1245")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + dccs + complement[1];
	            	}
					
					if (test.equals("12456")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + dccs + useip + complement[1];
	            	}
					
					if (test.equals("123")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + complement[1];
	            	}
					
					if (test.equals("1236")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + useip + complement[1];
	            	}
					if (test.equals("1235")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + dccs + complement[1];
	            	}
					if (test.equals("12356")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + dccs + useip + complement[1];
	            	}
					if (test.equals("1234")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + complement[1];
	            	}
					if (test.equals("12346")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + useip + complement[1];
	            	}
					if (test.equals("12345")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + dccs + complement[1];
	            	}
					if (test.equals("123456")) {
	            		
	            		// insert enabled-Parameter in Konfigdatei
	            		// wenn methd & dccs & useip dann diese Konstellation oben testen
	            		String[] complement  = zerlegeSearchStringInTeil2(konf_input, searchString);
	            			konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + dccs + useip + complement[1];
	            	}
					
						
						// The edited text is split twice: first after the last [socks], then at
						// the last [language] in the remainder. This isolates the section body in
						// abschnitt2, so the replacements below touch only that range.
						String[] strArray = zerlegeSearchStringInTeil2(konf_output, searchString);
						String abschnitt1 = strArray[0];
						String temp01 = strArray[1];
						
						// The [language] header stays at the end of abschnitt2, which means it is
						// passed through the replacement patterns together with the section body.
						// Without a following [language], the body ends at the next section header.
						String[] strArray2 = temp01.indexOf(searchString2) != -1
								? zerlegeSearchStringInTeil2(temp01, searchString2)
								: new String[] { temp01.substring(0, sektionsEnde(temp01)), temp01.substring(sektionsEnde(temp01)) };
						String abschnitt2 = strArray2[0];
						String abschnitt3 = strArray2[1];
						
			            // ".*" does not cross a line break, so each match replaces only the rest
			            // of its line. replaceAll rewrites every line in the section that contains
			            // enabled=.
			            Pattern p_mirc_01 = Pattern.compile("enabled=.*");
			            Matcher m_mirc_01 = p_mirc_01.matcher(abschnitt2);
			            String mirc_output_01 = m_mirc_01.replaceAll("enabled=yes");

			            // Every hostname= line in the section is set to localhost.
			            Pattern p_mirc_02 = Pattern.compile("hostname=.*");
			            Matcher m_mirc_02 = p_mirc_02.matcher(mirc_output_01);
			            String mirc_output_02 = m_mirc_02.replaceAll("hostname=localhost");

			            Pattern p_mirc_03 = Pattern.compile("port=.*");
			            Matcher m_mirc_03 = p_mirc_03.matcher(mirc_output_02);
			            // replaceFirst, unlike the other keys: only the first port= match in the
			            // section gets the proxy port, and any later port= lines keep their
			            // values.
			            String mirc_output_03 = m_mirc_03.replaceFirst("port=" +ppconfig.getSocksPort());

			            Pattern p_mirc_04 = Pattern.compile("method=.*");
			            Matcher m_mirc_04 = p_mirc_04.matcher(mirc_output_03);
			            // Every method= line in the section is set to 4.
			            String mirc_output_04 = m_mirc_04.replaceAll("method=4");
			            
			            Pattern p_mirc_05 = Pattern.compile("dccs=.*");
			            Matcher m_mirc_05 = p_mirc_05.matcher(mirc_output_04);
			            // Every dccs= line in the section is set to yes.
			            String mirc_output_05 = m_mirc_05.replaceAll("dccs=yes");
			            
			            
			            Pattern p_mirc_06 = Pattern.compile("useip=.*");
			            Matcher m_mirc_06 = p_mirc_06.matcher(mirc_output_05);
			            // Every useip= line in the section is set to yes.
			            String mirc_output_06 = m_mirc_06.replaceAll("useip=yes");
			            
			     
			            // Reassembles the file as the text up to [socks], a line break, the
			            // rewritten body, a line break, then the text after [language]. This
			            // overwrites mirc.ini.
			            createNewConfigFile(fullAppPath, abschnitt1 + zeilenUmbruch+ mirc_output_06 + zeilenUmbruch  + abschnitt3);
			            
	            } else {
		            /*
		             * konnte kein Eintrag in Konfigdatei mit [socks] gefunden werden, so muss dieser angefuegt werden
		             */
	            	
	            	
	            	 FileWriter fw = new FileWriter(fullAppPath);
		        	 // FileWriter opens the file for overwrite, so konf_input is written back
		        	 // first and the new section follows at the end. The line breaks come from
		        	 // newLine, which uses the platform separator.
		        	 BufferedWriter buff = new BufferedWriter(fw);
	            	buff.write(konf_input);
	            	buff.newLine();
	            	// The new section is written with the same target values used in the edit
	            	// branch.
	            	buff.write("[socks]");
	            	buff.newLine();
	            	buff.write("enabled=yes");
	            	buff.newLine();
	            	buff.write("hostname=localhost");
	            	buff.newLine();
	            	buff.write("port="+ ppconfig.getSocksPort());
	            	buff.newLine();
	            	buff.write("method=4");
	            	buff.newLine();
	            	buff.write("dccs=yes");
	            	buff.newLine();
	            	buff.write("useip=yes");
	            	buff.newLine();
	            	
		        	// The writer is closed only on this path. An exception thrown before this line
		        	// skips the close.
		        	buff.close();
            	}
  				
	        }              
            
	        catch (Exception e)
	        {
	            // All failures, including a missing file or a failed registry lookup, are only
	            // printed. The method returns normally, and a backup may already have been
	            // written.
	            e.printStackTrace(System.err);
	        }
	    }

}

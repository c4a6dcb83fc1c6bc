/*
 * Holds one user's permissions and limits, loaded from a line-based profile file, and enforces
 * some of them at run time. The longest constructor reads "profiles/<name>.profile" line by line
 * through parseLine. parseLine keeps an if/else/fi stack so that blocks apply only for a matching
 * country, server, profile name or server group, and it can recurse into included files; override
 * lines are then parsed through the same path. At run time the object checks destinations against
 * its ACL list, paces frames per direction and stream openings per second, and drives per-port
 * Backoff timers. packUp and unpack carry a subset of the settings as newline-separated key/value
 * records.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * The Profile object holds the services, bandwidth limits and access rules
 * a user is permitted to use.
 *<p>
 * Per-port backoff timers can be configured in the profile file and are
 * triggered through backoff(int).
 * <p>
 * Profile objects can be packed/unpacked for transmission between Gateway
 * and Client
 * <p> contains bandwidth policing entry points.
 */
public final class Profile {	
	/**
	 * Shared policer consulted for the global part of frame pacing; when it is null, only this
	 * profile's own limits delay frames.
	 */
	Policer pol;
	public String name;
	/**
	 * Expiry in seconds since the epoch, compared against the clock by expiresIn.
	 */
	public int expiry_date = 0; //never
	public boolean expiry_warning = true;
	public int bw_uplink = 0; //0=unlimited
	/**
	 * Working uplink limit in bits per second used by policeFrameUplink; it starts equal to
	 * bw_uplink and is moved by setDesiredUplinkBandwidth, never above a nonzero bw_uplink.
	 */
	public int actual_bw_uplink;
	public int bw_downlink = 0; //0=unlimited
	/**
	 * Downlink counterpart of actual_bw_uplink, kept in the same way.
	 */
	public int actual_bw_downlink;
	public boolean fairqueue = false;
	public boolean bind_permitted = false;
	/**
	 * Destination rules in the order they were read; null until the first acl_dst line adds one,
	 * and handed to ACL.test and ACL.testProto.
	 */
	public ACL[] dst_acl = null;
	/**
	 * Limit on open streams; when positive and reached, SPS_Policer adds extra delay to each new
	 * stream.
	 */
	public int streams = 0;
	public int streams_pending = 0;
	public int streams_per_sec = 0; //number of streams that may be opened per second
	public int numports = 0;
	/**
	 * addPorts, clearPorts and replacePorts each synchronize on this list itself.
	 */
	public final List<Integer> ports = new ArrayList<Integer>();
	public boolean relay_permitted = false;
	public boolean openvpn_permitted = false;
	public boolean multilogin = false;
	/**
	 * When false, the shared Policer is not asked for a delay, so only per-profile limits slow
	 * frames.
	 */
	public boolean policer = true;
	public int autodisconnect = 0;
        
	//server groups listed by the "servergroup" keyword of the profile
	public List<String> servergroups = null;

	//server groups tested by "if servergroup" conditions
	public List<String> server_groups = null; 

	public boolean raised_priority = false;
	public String[] permitted_countries;
	public String[] denied_countries;
	public boolean allow_vouchers = true;
	public boolean ignore_deny_until = false;
	public boolean disable_defences = false;
	public String openvpn_in = null;
	public String openvpn_out = null;
	public boolean pptp_permitted = false;
	public String pptp_in = null;
	public String pptp_out = null;
	public int pptp_bandwidth = 0;
	public boolean mobile_only = false;
	public Map<Integer, Integer> predir = null; //non-redirected ports redirected to the value.	
	/**
	 * Per-port backoff timers keyed by port; key 0 is the template copied for ports without an
	 * entry of their own. Lookups and edits synchronize on the map.
	 */
	public Map<Integer, Backoff> backoffs = null;	
	/**
	 * Country code tested by "if country" conditions, without regard to case.
	 */
	String cc;
        
	//server name tested by "if server" conditions
	String server_name;
	/**
	 * Time in ms of the last uplink policing pass; 0 means none yet, so the first frame gets no
	 * elapsed-time allowance.
	 */
	long	UP_policerLastRun = 0;
	/**
	 * Uplink bits charged but not yet paid back by elapsed time; each call subtracts elapsed ms
	 * times the limit divided by 1000, never going below zero.
	 */
	int		UP_accumulatedBits = 0;
	/**
	 * Downlink counterparts of the two uplink policing fields above, updated only by
	 * policeFrameDownlink and setDesiredDownlinkBandwidth.
	 */
	long	DN_policerLastRun = 0;
	int		DN_accumulatedBits = 0;
	/**
	 * Counts stream openings for this profile; both constructors that do not delegate create one,
	 * so every instance has its own.
	 */
	final SPS_Policer sps_policer;
	
	static final int OVERHEAD = 64;

	static final Object globalPolicerLock = null; //set to indicate global policer supported
	static volatile long globalPolicerLastRun = 0;
	static volatile long globalAccumulatedRXBits = 0;
	static volatile long globalAccumulatedTXBits = 0;
	static long gaRXbits = 0;
	static long gaTXbits = 0;
	static long interval = 0;
	static int globalBW = 0;
	public static int actualBW = 0;
	public static volatile int globalSleep = 0;
	

	/** Creates a new blank Profile. no permissions at all */
	public Profile(){
		sps_policer = new SPS_Policer();
	}
	/**
	 * Each shorter constructor passes null for the arguments it omits, ending in the six-argument
	 * form that reads the file.
	 */
	public Profile(String name){
		this(name, null);
	}
	public Profile(String name, Policer p){
		this(name, p, null);
	}
	public Profile(String name, Policer p, String country_code){
		this(name, p, country_code, null);
	}
	public Profile(String name, Policer p, String country_code, String server_name){
		this(name, p, country_code, server_name, null);
	}
	public Profile(String name, String country_code, String server_name, List<String> profile_overrides){
		this(name, null, country_code, server_name, profile_overrides);
	}

	public Profile(String name, Policer p, String country_code, String server_name, List<String> profile_overrides){
		this(name, p, country_code, server_name, profile_overrides, null);
	}

	/** Creates a new Profile object reading details from the named configuration file */
	public Profile(String name, Policer p, String country_code, String server_name, List<String> profile_overrides, List<String> server_groups){
		this.name = name;
		pol = p;
		cc = country_code;
		this.server_name = server_name;
		this.server_groups = server_groups;
		
		/* read the config file */
		String filename = "profiles"+File.separator+name+".profile";
		// Resets the conditional stack before reading: index -1 means no open if block, and the
		// array holds 16 nested levels.
		skip_lines = new boolean[16];
		skip_lines_index = -1;
		// The path is relative to the working directory; a missing or unreadable file only prints
		// a message, leaves the field initial values in place, and overrides are still applied.
		try(BufferedReader in = new BufferedReader(new FileReader(filename))){
			String line;		
			while((line = in.readLine())!=null){
				parseLine(line, filename);			
			}
		}catch(IOException e){
			System.out.println("profile "+name+" not found, using defaults (permit all)");
		}
				
		// Overrides are parsed after the file, so they replace single values it set and append to
		// its lists; they also share its if/else/fi stack.
		if (profile_overrides != null)
			additionalConfig(profile_overrides);
		sps_policer = new SPS_Policer();
	}
	/**
	 * Reads an included file with the same parseLine, so its lines see and change the same
	 * conditional state as the file that includes it; a missing file is reported and skipped.
	 */
	void parseFile(String file) {
		try(BufferedReader in = new BufferedReader(new FileReader(file))){
			String line;		
			while((line = in.readLine())!=null){
				parseLine(line, file);			
			}
		}catch(IOException e){
			System.out.println("file "+file+" not found");
		}
	}
	/**
	 * Lenient integer parse: anything Integer.parseInt rejects, such as "10k" or an empty string,
	 * yields 0, which for the bandwidth and stream-rate keys means no limit.
	 */
	int parseInt(String val) {
		int i = 0;
		try{
			i = Integer.parseInt(val);
		}catch(NumberFormatException e){}
		return i;
	}
	/**
	 * One entry per open if block, true when that block's lines are to be skipped;
	 * skip_lines_index points at the innermost block.
	 */
	private boolean[] skip_lines;
	private int skip_lines_index;
	/**
	 * Cached result of update_skip: true while any open block, not only the innermost, is
	 * skipping.
	 */
	private boolean skip;
	/**
	 * Scans every open level because an inner block that matches must still be skipped when an
	 * outer one does not. Example: outer flag true and inner flag false still give skip true.
	 */
	private void update_skip() {
		boolean sk = false;
		for (int i = 0; i <= skip_lines_index; i++) {
			if (skip_lines[i]) {
				sk = true;
				break;
			}
		}
		skip = sk;
	}
	/**
	 * Strips text after '#' and splits on spaces, tabs, carriage returns and '=', so
	 * "bandwidth=512000" and "bandwidth 512000" are equivalent. It dispatches on the first token:
	 * most keywords match without regard to case, but if, else and fi must be lower case.
	 */
	void parseLine(final String line_in, String filename) {
		String line = line_in;
		// remove comments
		int pos = line.indexOf('#');
		if (pos >= 0)
			line = line.substring(0, pos);

		StringTokenizer st = new StringTokenizer(line, " \t\r=");
		if (!st.hasMoreTokens())
			return;
		String key = "";
		do {
			key = st.nextToken();
		} while ("".equals(key));

		// Conditional lines are handled before the skip test so that nested if and fi inside a
		// skipped block still push and pop, keeping the stack balanced.
		if ("if".equals(key)) {
			if (!st.hasMoreTokens()) {
				System.out.println("bad if command, no condition given");
				return;
		}
			String what = st.nextToken();
			// "if end" closes a block just like fi; popping with no block open leaves the index at
			// -1.
			if ("end".equalsIgnoreCase(what)) {
				if (skip_lines_index >= 0)
				skip_lines_index--;
		update_skip();
				return;
			}

			// The pushed flag is derived from logic and match below; "not" flips logic so the same
			// push code serves both forms.
			boolean logic = true;	// true for 'and', false for 'and not'
			boolean match = false;  // true if condition matches
			
			if ("not".equals(what)) {
				logic = ! logic;
				if (!st.hasMoreTokens()) {
					System.out.println("bad condition command, no condition given");
					return;
				}
				what = st.nextToken();
			}
			
			if ("true".equals(what)) {
				match = true;
			} else if ("false".equals(what)) {
				match = false;
			} else if ("country".equals(what)) {
				// Each condition consumes the rest of the line as a list, so "if country DE,AT FR"
				// matches any of the three codes; case is ignored and a null country never
				// matches.
				String[] match_cc = _merge_strings(null, st);
				for (String i : match_cc)
					if (cc != null && cc.equalsIgnoreCase(i)) {
						match = true;
						break;
					}
			} else if ("server".equals(what)) {
				String[] match_sn = _merge_strings(null, st);
				for (String i : match_sn)
					if (server_name != null 
				        && server_name.equalsIgnoreCase(i)) {
						match = true;
						break;
					}
			} else if ("profile".equals(what)) {
				String[] match_pr = _merge_strings(null, st);
				for (String i : match_pr)
					if (name.equalsIgnoreCase(i)) {
						match = true;
						break;
					}
			} else if ("servergroup".equals(what)) {
				// Server groups are compared with List.contains, so case matters here unlike the
				// other conditions, and nothing matches when no groups were supplied.
				String[] match_sg = _merge_strings(null, st);
				if (server_groups == null)
					match = false;
				else {
					for (String i : match_sg)
						if (server_groups.contains(i)) {
							match = true;
							break;
						}
				}
			} else {
				// An unknown condition leaves match false, so a plain if skips its block while "if
				// not" with an unknown condition reads it.
				System.out.println("bad if command, unknown condition \""
						+what+"\", ignored");
			}
			// The pushed flag means skip. Example: with cc "DE", "if country FR" gives match false
			// and logic true, pushing true, so the block is skipped; "if not country FR" pushes
			// false and the block is read.
			if (match)
				skip_lines[++skip_lines_index] = !logic;
			else
				skip_lines[++skip_lines_index] = logic;

			update_skip();
			return;
		} else if ("else".equals(key)) {
			// Flips only the innermost block, so lines after else apply exactly when those before
			// it did not.
			skip_lines[skip_lines_index] = !skip_lines[skip_lines_index];
			update_skip();
			return;
		} else if ("fi".equals(key)) {
			if (skip_lines_index >= 0)
				skip_lines_index--;
				update_skip();
					return;
			}
		
		// Every other keyword is ignored while any open block is skipping.
		if (skip)
			return;

		if("name".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("bad name command, no name given");
				return;
			}
			// nextToken with an empty delimiter set returns the remainder of the line, so a name
			// may contain spaces; the loop then drops the leading blanks left from the separator.
			name = st.nextToken("");
			while(name.charAt(0)==' '||name.charAt(0)=='\t')
				name = name.substring(1);
		} else if ("include".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("bad include command, no filename given");
				return;
			}
			// A relative include is resolved against the directory of the file being read: with
			// filename "profiles/gold.profile", "include base.inc" reads "profiles/base.inc". For
			// override lines the filename holds no separator, so the name is used as given.
			String fn = st.nextToken();
			char fs = File.separator.charAt(0);
			String nfn;
			if (fn.charAt(0) == fs)
				nfn = fn;
			else {
				// prepend dirname of "filename"
				int po;
				for (po = filename.length()-1; po >= 0; po--)
					if (filename.charAt(po) == fs) break;
				po++;
				nfn = filename.substring(0, po)+fn;
			}
			// Included lines go through parseLine with the included path, so an include inside
			// that file is resolved relative to it.
			parseFile(nfn);
		}else if("bw_uplink".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			// Sets both the configured and the working limit, discarding any earlier temporary
			// adjustment.
			actual_bw_uplink = bw_uplink = parseInt(s);
		}else if("bw_downlink".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			actual_bw_downlink = bw_downlink = parseInt(s);
		}else if("bandwidth".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			// bandwidth gives uplink and downlink the same configured and working value.
			actual_bw_uplink = bw_uplink = parseInt(s);
			actual_bw_downlink = bw_downlink = bw_uplink;
		}else if("numports".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			numports = parseInt(s);
		}else if("streams".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			streams = parseInt(s);
		}else if("streams_pending".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			streams_pending = parseInt(s);
		}else if("streams_per_sec".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			streams_per_sec = parseInt(s);
		}else if("autodisconnect".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			String s = st.nextToken();
			autodisconnect = parseInt(s);
		} else if("fairqueue".equalsIgnoreCase(key)) {
			// Flag keywords alone turn the option on; a following no, false or denied turns it
			// off, and any other word leaves it on. The flags below follow the same pattern.
			fairqueue = true;
			if (st.hasMoreTokens()) {
				String x = st.nextToken();
				if (x.equalsIgnoreCase("no")
				    || x.equalsIgnoreCase("false")
				    || x.equalsIgnoreCase("denied"))
					fairqueue = false;
			}
		}else if("bind".equalsIgnoreCase(key)){
			bind_permitted = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					bind_permitted = false;
			}
		}else if("relay".equalsIgnoreCase(key)){
			relay_permitted = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					relay_permitted = false;
			}
		}else if("openvpn".equalsIgnoreCase(key)){
			openvpn_permitted = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					openvpn_permitted = false;
			}
		}else if("pptp".equalsIgnoreCase(key)){
			pptp_permitted = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					pptp_permitted = false;
			}
		}else if("redirect_port".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			String s1 = st.nextToken();
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			String s2 = st.nextToken();
			if(predir==null)
				predir = new HashMap<Integer, Integer>();
			// Maps the first port to the second; a later line for the same source port replaces
			// the target, and non-numeric ports become 0.
			predir.put(parseInt(s1),parseInt(s2));
		}else if("openvpn_in".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad openvpn_in command");
				return;
			}
			openvpn_in = st.nextToken();
		}else if("openvpn_out".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad openvpn_out command");
				return;
			}
			openvpn_out = st.nextToken();
		}else if("pptp_in".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad openvpn_in command");
				return;
			}
			pptp_in = st.nextToken();
		}else if("pptp_out".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad openvpn_out command");
				return;
			}
			pptp_out = st.nextToken();
		}else if("pptp_bandwidth".equalsIgnoreCase(key)){
			if (!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, bad pptp_bandwidth command");
				return;
			}
			String s = st.nextToken();
			pptp_bandwidth = parseInt(s);
		}else if("acl_dst".equalsIgnoreCase(key)){
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			// Syntax: acl_dst permit|deny|permit!|deny! target [startport [endport] [proto]]; the
			// "!" forms set the rule's hide flag, and any other action word drops the line.
			String s = st.nextToken();
			boolean pd;
			boolean hide = false;
			if(s.equalsIgnoreCase("permit"))
				pd = true;
			else if(s.equalsIgnoreCase("deny"))
				pd = false;
			else if(s.equalsIgnoreCase("permit!")) {
				pd = true;
				hide = true;
			} else if(s.equalsIgnoreCase("deny!")) {
				pd = false;
				hide = true;
			} else {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			if(!st.hasMoreTokens()){
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			}
			s = st.nextToken();
			String host, mask;
			boolean dns = false;
			String proto = null;
			// SERVER and ANY are keywords with fixed host and mask strings; a host/mask pair is
			// split at '/', and a bare host gets the full mask. Only bare hosts are tested for
			// being DNS names.
			if(s.equalsIgnoreCase("SERVER")){
				host = "255.255.255.255";
				mask = "255.255.255.255";
			} else if(s.equalsIgnoreCase("ANY")) {
				host = "0.0.0.0";
				mask = "0.0.0.0";
			} else {
				pos = s.indexOf('/');
				if(pos>=0){
					host = s.substring(0,pos);
					mask = s.substring(pos+1);
				} else {
					host = s;
					mask = "255.255.255.255";
					if (isDNSname(host))
						dns = true;
				}
			}
			// Without ports the rule covers 0 to 65535. "acl_dst permit ANY 80" covers port 80
			// only, "... 80 90 tcp" covers 80 to 90 with proto tcp, and "... 80 tcp" covers 80
			// only because a non-numeric second token is taken as the protocol.
			int sport = 0;
			int eport = 65535;
			if(st.hasMoreTokens()){
				s = st.nextToken();
				sport = eport = parseInt(s);
				if(st.hasMoreTokens()){
					s = st.nextToken();
					try {
						eport = Integer.parseInt(s);
						if(st.hasMoreTokens()){
							proto = st.nextToken();
						}
					} catch(NumberFormatException e) {
						proto = s;
					}
				}
			}
			// Names are resolved once, while the profile is read, and one rule is added per
			// returned address; a name that does not resolve adds no rule at all.
			if (dns) {
				// if dnsname, resolve and set acls for all ips
				InetAddress[] iaddrs = null;
				try {
					iaddrs = InetAddress.getAllByName(host);
				} catch(UnknownHostException e) { }
				if(iaddrs != null) {
          for (int ind = 0; ind < iaddrs.length; ind++) {
            String thishost = iaddrs[ind].getHostAddress();
						ACL acl = new ACL(pd, thishost, mask, sport, eport, proto);
						acl.setHide(hide);
						addACL(acl);
          }
				}
			} else {
				ACL acl = new ACL(pd, host, mask, sport, eport, proto);
				acl.setHide(hide);
				addACL(acl);
			}
		}else if("backoff".equalsIgnoreCase(key)){
			// backoff port [after [initial [factor [add [max]]]]]
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad backoff command missing port");
				return;
			}
			// Values after the port are positional and optional, so a factor can be given only
			// after "after" and "initial". Defaults: after 3, initial 5000, factor 1.2, add 0,
			// fifth value 0.
			String s = st.nextToken();
			int port = parseInt(s);
			int bo_after = 3;
			int bo_initial = 5000;
			double bo_factor = 1.2;
			int bo_add = 0;
			int bo_atm = 0;
			if (st.hasMoreTokens()) {
				s = st.nextToken();
				bo_after = parseInt(s);
				if (st.hasMoreTokens()) {
					s = st.nextToken();
					bo_initial = parseInt(s);
					if (st.hasMoreTokens()) {
						s = st.nextToken();
						// Unlike the integer fields, a malformed factor is not defaulted:
						// Double.parseDouble throws NumberFormatException out of parseLine and out
						// of the constructor.
						bo_factor = Double.parseDouble(s);
						if (st.hasMoreTokens()) {
							s = st.nextToken();
							bo_add = parseInt(s);
							if (st.hasMoreTokens()) {
								s = st.nextToken();
								bo_atm = parseInt(s);
							}
						}
					}
				}
			}
			if (backoffs == null)
				backoffs = new HashMap<Integer,Backoff>();
			Backoff b = new Backoff(bo_after, bo_initial, bo_factor, bo_add, bo_atm);
			// A second backoff line for the same port replaces the earlier timer; port 0 sets the
			// template used by backoff(int).
			backoffs.put(port, b);
		}else if("multilogin".equalsIgnoreCase(key)){
			multilogin = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					multilogin = false;
			}
		}else if("policer".equalsIgnoreCase(key)){
			policer = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					policer = false;
			}
		}else if("servergroup".equalsIgnoreCase(key)){			
			if(servergroups == null)
				servergroups = new ArrayList<String>();
			// Appends each token in order, across several lines; duplicates are kept.
			while(st.hasMoreTokens()){
				String x = st.nextToken();								
				servergroups.add(x);
			}
		}else if("raised_priority".equalsIgnoreCase(key)){
			raised_priority = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					raised_priority = false;
			}
		}else if("allow_vouchers".equalsIgnoreCase(key)){
			allow_vouchers = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					allow_vouchers = false;
			}
		} else if("mobile_only".equalsIgnoreCase(key)){
			// Only no or false turn this flag off; "denied" leaves it on, unlike the other flags.
			mobile_only = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false"))
					mobile_only = false;
			}
		} else if("permitted_countries".equalsIgnoreCase(key)) {
			// Starting from an empty array marks the list as present, which changes country_ok's
			// default even when the line names no country.
			if (permitted_countries == null)
				permitted_countries = new String[0];
			permitted_countries = _merge_strings(permitted_countries, st);
		} else if("denied_countries".equalsIgnoreCase(key)) {
			if (denied_countries == null)
				denied_countries = new String[0];
			denied_countries = _merge_strings(denied_countries, st);
		} else if("echo".equalsIgnoreCase(key)) {
			// Tokens are printed with nothing between them: "echo a b" prints "ab".
			while (st.hasMoreTokens())
				System.out.print(st.nextToken());
			System.out.println();
		} else if("deny".equalsIgnoreCase(key)) {
			// Rejoins the rest of the line with single spaces and stores it for deny_login(); a
			// bare "deny" stores an empty string.
			StringBuilder why = new StringBuilder();
			while (st.hasMoreTokens()) {
				if (why.length() > 0)
					why.append(' ');
				why.append(st.nextToken());
			}
			deny_login = why.toString();
		} else if("ignore_deny_until".equalsIgnoreCase(key)) {
			ignore_deny_until = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					ignore_deny_until = false;
			}
		} else if("disable_defences".equalsIgnoreCase(key)) {
			disable_defences = true;
			if(st.hasMoreTokens()){
				String x = st.nextToken();
				if(x.equalsIgnoreCase("no") ||
				   x.equalsIgnoreCase("false") ||
				   x.equalsIgnoreCase("denied"))
					disable_defences = false;
			}
		} else {
			System.out.println("ignoring unknown keyword "+key+" in profile file");
		}
	}
	/**
	 * Returns a new array holding the old entries followed by every item from the remaining
	 * tokens; the word "none" empties everything gathered so far, old entries included. Example:
	 * ["DE","AT"] with tokens "none FR" gives ["FR"].
	 */
	private String[] _merge_strings(String[] array, StringTokenizer st) {
		ArrayList<String> v =
			new ArrayList<String>((array != null ? array.length : 0) + 10);
		if (array != null)
			v.addAll(Arrays.asList(array));
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			String[] ss = Misc.StringSplit(s, "[, \t][, \t]*");
			for (String s1 : ss)
				if ("none".equals(s1))
					v.clear();
				else
					v.add(s1);
		
		}
		array = new String[v.size()];
		v.toArray(array);
		return array;
	}
	/**
	 * Applies extra lines as if appended to the profile file; a null or empty list does nothing.
	 */
	public void additionalConfig(List<String> v){
		if (v == null || v.size() <= 0)
			return;
		for(int i = 0; i < v.size(); i++){
			String line = v.get(i);
			parseLine(line, "(user override)");
		}
	}
	private boolean isDNSname(String name) {
		boolean isDNS = false;
		for (int i=0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c != '.' && (c < '0' || c > '9')) {
				isDNS = true;
				break;
			}
		}
		return(isDNS);
	}
	/**
	 * Grows the array by one on each call, copying the old entries, so rules keep the order they
	 * were read in.
	 */
	private void addACL(ACL acl) {
		if (dst_acl == null) {
			dst_acl = new ACL[1];
			dst_acl[0] = acl;
		} else {
			ACL[] old = dst_acl;
			dst_acl = new ACL[old.length+1];
			System.arraycopy(old, 0, dst_acl, 0, old.length);
			dst_acl[old.length] = acl;
		}
	}
	/** returns true if we are permitted to open a connection to the remote host/port */
	public boolean permit_openRemote(String remotehost, int remoteport){
		if(remotehost.equalsIgnoreCase("localhost"))
			remotehost = "127.0.0.1";
		else if(remotehost.equals(""))
			remotehost = "127.0.0.1";
		else if(remoteport==0)
			return bind_permitted;
		else {
			InetAddress ia;
			try {
				// Resolves names to an address string, since rules hold addresses; a host that
				// cannot be resolved is refused.
				ia = InetAddress.getByName(remotehost);
			} catch (UnknownHostException e) {
				return false;
			}
			remotehost = ia.getHostAddress();
		}
		return ACL.test(dst_acl, remotehost, remoteport);
	}
	/** returns the permit/deny decision for the remote host/port as a string */
	public String permit_openRemoteProto(String remotehost, int remoteport){
		// Same host handling as permit_openRemote, but the answer is a string: "permit" or "deny"
		// here, otherwise whatever ACL.testProto returns.
		if(remotehost.equalsIgnoreCase("localhost"))
			remotehost = "127.0.0.1";
		else if(remotehost.equals(""))
			remotehost = "127.0.0.1";
		else if(remoteport==0)
			return bind_permitted?"permit":"deny";
		else {
			InetAddress ia;
			try {
				ia = InetAddress.getByName(remotehost);
			} catch (UnknownHostException e) {
				return "deny";
			}
			remotehost = ia.getHostAddress();
		}
		return ACL.testProto(dst_acl, remotehost, remoteport);
	}
	/** Client has tried to connect to this port; triggers the port's Backoff,
	    cloning the default (port 0) entry if the port has none yet */
	public void backoff(int remoteport) {		
		// Reads the field into a local once, so a concurrent stop() that sets it to null cannot
		// leave this call half done. Example: port 22 with no entry gets its own copy of the port
		// 0 timer, stored under 22, and later calls reuse that copy.
		Map<Integer, Backoff> l_backoffs = backoffs;
		if (l_backoffs == null) return;
		Integer i = remoteport;
		Backoff b;
		synchronized (l_backoffs) {
			b = l_backoffs.get(i);
			if (b == null) {
				b = l_backoffs.get(0);
				if (b == null) 
					return;
				b = b.cloneThis();
				l_backoffs.put(remoteport, b);
			}
		}
		// Triggered after leaving the map lock, so the lock is held only for the lookup.
		b.backoff();
	}
	/**
	 * Drops copied per-port timers whose counter is back at 0, so idle ports do not pile up;
	 * timers from the profile file and key 0 are kept. Keys are collected first and removed after
	 * the scan, since removing from a HashMap while iterating its entry set throws
	 * ConcurrentModificationException.
	 */
	public void periodic() {		
		Map<Integer, Backoff> l_backoffs = backoffs;
		if (l_backoffs == null) return;
		ArrayList<Integer> remove = new ArrayList<Integer>();
		synchronized (l_backoffs) {
			Iterator<Map.Entry<Integer,Backoff>> i =
				l_backoffs.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<Integer, Backoff> e = i.next();
				Backoff b = e.getValue();				
				if (!b.isClone())
					continue;
				Integer k = e.getKey();
				if (b.counter == 0 && k.intValue() != 0)
					remove.add(k);
			}
			for (int ii = 0; ii < remove.size(); ii++)
				l_backoffs.remove(remove.get(ii));
		}
	}
	/**
	 * Returns a delay for an uplink frame: the larger of this profile's own delay and the shared
	 * policer's RX delay, or 0 for non-data frames, whose bits are still counted. A dlen of 0 with
	 * a frame takes the frame's data length.
	 */
	public synchronized int policeFrameUplink(Frame f , int dlen) {
		if (dlen == 0 && f != null)
			dlen = f.getDataLength();
		long now = System.currentTimeMillis();
		// Example with a limit of 8000 bits/s: 500 ms since the last call gives an allowance of
		// 4000, so 10000 accumulated bits drop to 6000; a 1000-byte frame adds 8000 to reach
		// 14000, and the local delay is (14000-8000)*100/8000 = 75.
		long allowance = (now - UP_policerLastRun)*(long)actual_bw_uplink/1000L;
		if (UP_policerLastRun != 0L)
			UP_accumulatedBits = (int)Math.max(0L, UP_accumulatedBits - allowance);
		UP_policerLastRun = now;
		if (UP_accumulatedBits < 0)
			UP_accumulatedBits = 0; //allowed for more than timeframe. DO NOT save the credit!
		int bits = dlen * 8;
		UP_accumulatedBits += bits;
		// put us off sched until we get to under limit
		int localsleep = 0;
		if (actual_bw_uplink > 0 && UP_accumulatedBits > actual_bw_uplink)
			localsleep = (UP_accumulatedBits - actual_bw_uplink)*100 / actual_bw_uplink;

		int globalsleep = 0;
		if (policer && pol != null)
			globalsleep = pol.RX_getSleep(dlen);

		//non-data frames don't get either sleep.
		if (f != null && !f.isDataFrame())
			return 0;
		
		return Math.max(localsleep, globalsleep);
	}
	public synchronized int policeFrameDownlink(Frame f, int dlen) {
		if (dlen == 0 && f != null)
			dlen = f.getDataLength();
		long now = System.currentTimeMillis();
		// Same accounting as the uplink, applied to the downlink counters; the shared policer's TX
		// delay is used here.
		long allowance = (now - DN_policerLastRun)*(long)actual_bw_downlink/1000L;
		if (DN_policerLastRun != 0)
			DN_accumulatedBits = (int)Math.max(0L, DN_accumulatedBits - allowance);
		DN_policerLastRun = now;
		if (DN_accumulatedBits < 0)
			DN_accumulatedBits = 0; //allowed for more than timeframe. DO NOT save the credit!
		int bits = dlen * 8;
		DN_accumulatedBits += bits;
		// put us off sched until we get to under limit
		int localsleep = 0;
		if (actual_bw_downlink > 0 && DN_accumulatedBits > actual_bw_downlink)
			localsleep = (DN_accumulatedBits - actual_bw_downlink)*100 / actual_bw_downlink;

		int globalsleep = 0;
		if (policer && pol != null)
			globalsleep = pol.TX_getSleep(dlen);
		
		//non-data frames don't get either sleep.
		if (f != null && !f.isDataFrame())
			return 0;
		return Math.max(localsleep, globalsleep);
	}
	/**
	 * Clamps a requested limit: 0 or a negative value restores the configured limit, a value above
	 * a nonzero configured limit is capped to it, and anything else is used as is. Example:
	 * configured 1000 and request 5000 give 1000; configured 0 and request 5000 give 5000.
	 */
	public synchronized void setDesiredUplinkBandwidth(int bw) {
		// set a temporary (auto adjusted) bandwidth limit on this user.
		int old = actual_bw_uplink;
		if (bw < 0)
			bw = 0;
		if (bw == 0)
			actual_bw_uplink = bw_uplink;
		else if (bw_uplink != 0 && bw > bw_uplink)
			actual_bw_uplink = bw_uplink;
		else
			actual_bw_uplink = bw;
		// Accumulated bits are cleared when the limit tightens or goes from unlimited to limited,
		// so the backlog built under the old limit does not turn into a long delay under the new
		// one.
		if ((old > 0 && actual_bw_uplink < old)
		    || (old == 0 && actual_bw_uplink > 0))
			UP_accumulatedBits = 0;
	}
	/**
	 * Downlink counterpart of setDesiredUplinkBandwidth, with the same clamping and reset rules.
	 */
	public synchronized void setDesiredDownlinkBandwidth(int bw) {
		// set a temporary (auto adjusted) bandwidth limit on this user.
		int old = actual_bw_downlink;
		if (bw < 0)
			bw = 0;
		if (bw == 0)
			actual_bw_downlink = bw_downlink;
		else if (bw_downlink != 0 && bw > bw_downlink)
			actual_bw_downlink = bw_downlink;
		else
			actual_bw_downlink = bw;
		if ((old > 0 && actual_bw_downlink < old)
		    || (old == 0 && actual_bw_downlink > 0))
			DN_accumulatedBits = 0;
	}
	/**
	 * Appends without removing duplicates; listPorts removes them only for display.
	 */
	public void addPorts(List<Integer> p){
		synchronized(ports){
			ports.addAll(p);
		}
	}
	public void clearPorts(){
		synchronized(ports){
			ports.clear();
		}
	}
	/**
	 * Clear and add happen under one lock, so other code synchronizing on the list never sees it
	 * empty partway through a replace.
	 */
	public void replacePorts(List<Integer> p){
		synchronized(ports){
			ports.clear();
			ports.addAll(p);
		}
	}	
	/** pack Profile up for sending to the Client 
	 *  This is an opaque wire format, read back by Profile.unpack(byte[])
	 **/
	public byte[] packUp(){
		// Fields are appended in a fixed order; ports are written only when the list is non-empty
		// and servergroups only when set. Fields not written here, such as the working limits and
		// the country lists, keep their initial values on the receiving side.
		byte[] result = null;
		result = packUp(result, "name", name);
		result = packUp(result, "expiry_date", expiry_date);
		result = packUp(result, "expiry_warning", expiry_warning);
		result = packUp(result, "bw_uplink", bw_uplink);
		result = packUp(result, "bw_downlink", bw_downlink);
		result = packUp(result, "numports", numports);
		result = packUp(result, "streams", streams);
		result = packUp(result, "streams_pending", streams_pending);
		result = packUp(result, "bind_permitted", bind_permitted);
		result = packUp(result, "relay_permitted", relay_permitted);
		result = packUp(result, "openvpn_permitted", openvpn_permitted);
		result = packUp(result, "fairqueue", fairqueue);
		result = packUp(result, "allow_vouchers", allow_vouchers);
		result = packUp(result, "dst_acl", dst_acl);
		result = packUp(result, "streams_per_sec", streams_per_sec);
		result = packUp(result, "autodisconnect", autodisconnect);
		if (!ports.isEmpty())
			result = packUpWithColons(result, "ports", ports);
		if (servergroups != null)
			result = packUp(result, "servergroups", servergroups);
		return result;
	}
	/**
	 * Each record is '\n', the key bytes, '\r', then the value bytes in the platform charset; a
	 * null string is sent as an empty value. Example: name "gold" becomes \nname\rgold.
	 */
	private byte[] packUp(byte[] uptonow, String what, String string){
		if (string == null)
			string = "";
		byte[] whatX = what.getBytes();
		byte[] stringX = string.getBytes();
		byte[] result = new byte[1+whatX.length+1+stringX.length];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		System.arraycopy(stringX, 0, result, vpos, stringX.length);
		return concatenate(uptonow, result);
	}
	/**
	 * Joins the list with commas into one value, which unpack_vector splits again on commas.
	 */
	private byte[] packUp(byte[] uptonow, String what, List<String> objects){
		if(objects==null)
			objects = new ArrayList<String>(0);		
		StringBuilder sb = new StringBuilder(64);
		for(int i = 0; i < objects.size(); i++){
			if(i!=0)
				sb.append(',');
			sb.append(objects.get(i).toString());
		}
		String string = sb.toString();
		byte[] whatX = what.getBytes();
		byte[] stringX = string.getBytes();
		byte[] result = new byte[1+whatX.length+1+stringX.length];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		System.arraycopy(stringX, 0, result, vpos, stringX.length);
		return concatenate(uptonow, result);
	}
	/**
	 * Integers travel as decimal text: streams 5 becomes \nstreams\r5, read back with
	 * Integer.parseInt.
	 */
	private byte[] packUp(byte[] uptonow, String what, int integer){
		byte[] whatX = what.getBytes();
		String istring = Integer.toString(integer);
		byte[] istringX = istring.getBytes();
		byte[] result = new byte[1+whatX.length+1+istringX.length];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		System.arraycopy(istringX, 0, result, vpos, istringX.length);
		return concatenate(uptonow, result);
	}
	/**
	 * Booleans travel as a single raw byte, 1 or 0, not as text; unpack tests only that first
	 * byte.
	 */
	private byte[] packUp(byte[] uptonow, String what, boolean flag){
		byte[] whatX = what.getBytes();
		byte[] result = new byte[1+whatX.length+1+1];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		result[vpos] = (byte)(flag?1:0);
		return concatenate(uptonow, result);
	}
	/**
	 * The ACL bytes come from ACL.packUp and are written unchanged; ACL.unpack reads them back.
	 */
	private byte[] packUp(byte[] uptonow, String what, ACL[] acl){
		byte[] whatX = what.getBytes();
		byte[] result_acl = ACL.packUp(acl);
		byte[] result = new byte[1+whatX.length+1+result_acl.length];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		System.arraycopy(result_acl, 0, result, vpos, result_acl.length);
		return concatenate(uptonow, result);
	}
	/**
	 * Ports are joined with ':' as decimal text, so [80, 443] becomes 80:443, which
	 * unpack_intarray splits again.
	 */
	private byte[] packUpWithColons(byte[] uptonow, String what, List<Integer> ints){
		byte[] whatX = what.getBytes();
		StringBuilder sb = new StringBuilder();
		for(Integer I : ints){
			if(sb.length()!=0)
				sb.append(':');
			sb.append(I);
		}
		byte[] istringX = sb.toString().getBytes();
		byte[] result = new byte[1+whatX.length+1+istringX.length];
		result[0] = '\n';
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos = whatX.length+1;
		result[vpos++] = '\r';
		System.arraycopy(istringX, 0, result, vpos, istringX.length);
		return concatenate(uptonow, result);
	}
	/**
	 * A null on either side returns the other array, which lets packUp start from null; otherwise
	 * a new array of the combined length is built.
	 */
	private byte[] concatenate(byte[] b1, byte[] b2){
		if(b1 == null)return b2;
		if(b2 == null)return b1;
		byte[] result = new byte[b1.length+b2.length];
		System.arraycopy(b1,0, result, 0, b1.length);
		System.arraycopy(b2,0, result, b1.length, b2.length);
		return result;
	}
	/** unpack a packed-up Profile from wire format */
	public static Profile unpack(byte[] bytes){
		// Starts from the blank constructor, so no profile file is read and every field absent
		// from the data keeps its initial value.
		Profile p = new Profile();
		int pos = 0;
		while(pos < bytes.length){
                        int sep;
			// Splits the data at each '\n' and hands each non-empty record to the instance unpack;
			// the leading '\n' of the first record yields an empty piece that is skipped.
			for(sep = pos; sep< bytes.length; sep++)
				if(bytes[sep]=='\n')
					break;
			if(sep - pos > 0)
				p.unpack(bytes, pos, sep-pos);
			pos = sep+1;
		}
		return p;
	}
	
	/** unpack one section of a packed up Profile from wire format */
	private void unpack(byte[] bytes, int offset, int length){
		// Finds the '\r' that ends the key; a record without one is ignored. The value is
		// everything after it and may be empty.
		int posr = offset;
		for(; posr - offset < length; posr++)
			if(bytes[posr]=='\r')
				break;
		if(posr - offset >= length)
			return;
		String n = new String(bytes, offset, posr - offset);
		byte[] data = new byte[length-1-(posr - offset)];
		System.arraycopy(bytes, posr+1, data, 0, length-1-(posr - offset));
		// Unknown keys are ignored. Integer values go through unpack_int, which throws on bad
		// text, and boolean records must carry at least one byte because data[0] is read.
		if(n.equals("name")){
			name = new String(data, 0, data.length);
		}else if(n.equals("expiry_date")){
			expiry_date = unpack_int(data);
		}else if(n.equals("expiry_warning")){
			expiry_warning = data[0] != 0;
		}else if(n.equals("bw_uplink")){
			bw_uplink = unpack_int(data);
		}else if(n.equals("bw_downlink")){
			bw_downlink = unpack_int(data);
		}else if(n.equals("bind_permitted")){
			bind_permitted = (data[0] != 0);
		}else if(n.equals("relay_permitted")){
			relay_permitted = (data[0] != 0);
		}else if(n.equals("openvpn_permitted")){
			openvpn_permitted = (data[0] != 0);
		}else if(n.equals("fairqueue")){
			fairqueue = (data[0] != 0);
		}else if(n.equals("allow_vouchers")){
			allow_vouchers = (data[0] != 0);
		}else if(n.equals("dst_acl")){
			dst_acl = ACL.unpack(data);
		}else if(n.equals("streams")){
			streams = unpack_int(data);
		}else if(n.equals("streams_pending")){
			streams_pending = unpack_int(data);
		}else if(n.equals("numports")){
			numports = unpack_int(data);
		}else if(n.equals("ports")){
			// The received port list replaces any current ports under the list's lock.
			replacePorts(unpack_intarray(data));
		}else if(n.equals("streams_per_sec")){
			streams_per_sec = unpack_int(data);
		}else if(n.equals("autodisconnect")){
			autodisconnect = unpack_int(data);
		}else if(n.equals("servergroups")){
			servergroups = unpack_vector(data);
		}
	}
	/**
	 * Strict parse: unlike parseInt, malformed or empty text throws NumberFormatException.
	 */
	int unpack_int(byte[] data){
		String s = new String(data, 0, data.length);
		return Integer.parseInt(s);
	}
	List<Integer> unpack_intarray(byte[] data){
		List<Integer> ali = new ArrayList<Integer>();
		// Counts ':' to know how many numbers follow: "80:443" holds one colon, so count is 2 and
		// the loop yields [80, 443]; empty data gives an empty list. The vpos++ after each number
		// steps over the colon.
		int count = data.length>0?1:0;
		int vpos = 0;
		while(vpos < data.length)
		if(data[vpos++]==':')
			count++;
		vpos = 0;
		while(count > 0){
			int pos = vpos;
			while(vpos < data.length && data[vpos] != ':')
			vpos++;
			String s = new String(data, pos, vpos - pos);
			ali.add(Integer.parseInt(s));
			count--;
			vpos++;
		}		
		return ali;
	}
	List<String> unpack_vector(byte[] data){
		String s = new String(data, 0, data.length);
		// Splits the value at each ',' with Misc.StringSplit, reversing the comma join done by the
		// list form of packUp.
		String[] ss = Misc.StringSplit(s, ',');
		ArrayList<String> v = new ArrayList<String>();
		v.addAll(Arrays.asList(ss));
		return v;
	}
	/** human readable description of this Profile */
	public String dump(){
		// Limits of 0 or below print as unlimited; ACLs and server groups are listed only when
		// present.
		String out = "---\nProfile "+name+"\n"+
			"   bw_uplink       "+(bw_uplink>0?""+bw_uplink:"unlimited")+"\n"+
			"   bw_downlink     "+(bw_downlink>0?""+bw_downlink:"unlimited")+"\n"+
			"   bind_permitted  "+bind_permitted+"\n"+
			"   relay_permitted "+relay_permitted+"\n"+
			"   openvpn_permitted "+openvpn_permitted+"\n"+
			"   fairqueue       "+fairqueue+"\n"+
			"   numports        "+numports+"\n"+
			"   streams         "+streams+"\n"+
			"   streams_pending "+streams_pending+"\n"+
			"   streams_per_sec "+streams_per_sec+"\n"+
			"   ports           "+listPorts()+"\n"
			;
		if(dst_acl!=null){
			out += "   dst_acl\n";
			for(int i = 0; i < dst_acl.length; i++){
				out += "     "+dst_acl[i].dump()+"\n";
			}
		}
		if (servergroups != null) {
			out += "   servergroups    "+servergroups_joined(", ")+"\n";
		}
		out += "---";
		return out;
	}

	
	/**
	 * Returns "default" when no servergroup line was read; a null separator puts nothing between
	 * the names.
	 */
	public String servergroups_joined(String sep) {
		if (servergroups == null)
			return "default";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < servergroups.size(); i++) {
			if (i != 0 && sep != null)
				sb.append(sep);
			String  s = servergroups.get(i);
			sb.append(s);
		}
		return sb.toString();
	}
	public String listPorts(){
		if(ports.isEmpty())
			return "none";
		// The TreeSet sorts and drops duplicates for display only: ports [443, 80, 443] print as
		// "80, 443".
		SortedSet<Integer> ss = new TreeSet<Integer>();
		ss.addAll(ports);
		Iterator<Integer> ii = ss.iterator();
		String p = null;
		while(ii.hasNext()){
			if(p == null)
				p = ""+ii.next().intValue();
			else
				p += ", "+ii.next().intValue();
		}
		return p;
	}
	/**
	 * Cancels every Backoff timer under the map lock, then drops the timers, redirects and ACLs
	 * and empties the port list, so later backoff() and periodic() calls return at once.
	 */
	public void stop(){
		Map<Integer, Backoff> l_backoffs = backoffs;
		if(l_backoffs!=null){
			synchronized (l_backoffs) {
				Iterator<Map.Entry<Integer,Backoff>> i =
					l_backoffs.entrySet().iterator();
				while(i.hasNext()){
					Backoff b = i.next().getValue();
					b.cancel();
				}
			}
			backoffs = null;
		}
		predir = null;
		dst_acl = null;
		ports.clear();
	}
	/** delete a file if it exists */
	public static void deleteFile(String filename) {
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}
	/** write data to the file unless it already holds the same content;
	    an unchanged file only gets its modification time updated */
	public static void addFile(String filename, byte[] data) {
		// Reads at most 16384 characters of the existing file and compares them with the data one
		// by one; only equal length and equal content count as unchanged.
		File f = new File(filename);
		boolean create = true;
		if (f.exists() == true) {
			try {
				FileReader fr = new FileReader(f);
				char[] cbuf = new char[16384];
				int len = fr.read(cbuf);
				if (len == data.length) {
					int i;
					for (i=0; i < len; i++) {
						if (data[i] != cbuf[i]) break;
					}
					if (i >= len)
						create = false;
				}
				fr.close();
			}
			catch (Exception ixx) {
			}
			// An unchanged file is only touched, and its content is kept.
			if (create == false) f.setLastModified(System.currentTimeMillis());
		}
		
		// Otherwise the file is deleted and rewritten, each byte widened to a char and written
		// through FileWriter; write errors are ignored, and a read error above simply leaves
		// create true and forces a rewrite.
		if (create == true) {
			if (f.exists()) f.delete();
			try {
				FileWriter fw = new FileWriter(f);
				char[] cbuf = new char[data.length];
				for (int i=0; i < data.length; i++) {
					cbuf[i] = (char)data[i];
				}
				fw.write(cbuf);
				fw.flush();
				fw.close();
				
			}
			catch (IOException ix) {
			}
		}
	}
	/**
	 * Returns the seconds left until expiry_date, negative once it has passed; a date of 0 or
	 * below means no expiry and yields Integer.MAX_VALUE. Example: an expiry 1000 seconds after
	 * now gives 1000.
	 */
	public int expiresIn() {
		if (expiry_date <= 0) {
			return Integer.MAX_VALUE;
		}
		long now_m = System.currentTimeMillis();
		int now = (int)(now_m / 1000L);
		int in = expiry_date - now;
		return in;
	}
	/**
	 * Denied countries are checked first: "none" there permits at once, while "all" or an exact
	 * match refuses. If a permitted list exists, the default becomes refuse: "none" refuses, "all"
	 * permits, and an exact match permits unless a later "none" refuses first. Matches here are
	 * case-sensitive, unlike the "if country" condition.
	 */
	public boolean country_ok(final String cc) {
		if (cc == null) {
			System.out.println("Huh? cc=null in Profile.country_ok(cc)");
			return true;
		}
		boolean default_value = true;
		if (denied_countries != null) {
			default_value = true;
			for (String denied_country : denied_countries) {
				if ("none".equals(denied_country))
					return true;
				if ("all".equals(denied_country))
					return false;
				if (cc.equals(denied_country))
					return false;
			}
		}
		if (permitted_countries != null) {
			default_value = false;
			for (int i=0; i < permitted_countries.length; i++) {
				if ("none".equals(permitted_countries[i]))
					return false;
				if ("all".equals(permitted_countries[i]))
					return true;
				if (cc.equals(permitted_countries[i]))
					default_value = true;
			}
		}
		return default_value;
	}
	public String deny_login() {
		return deny_login;
	}
	/**
	 * Null unless a deny line was read; holds the text that followed the keyword.
	 */
	private String deny_login;
	
	/**
	 * Paces the opening of one stream, blocking the calling thread when over the per-second rate;
	 * the no-argument form passes 0 open streams, so the streams limit adds nothing.
	 */
	public void sps_policer() {
		sps_policer(0);
	}
	public void sps_policer(int openStreams) {
		sps_policer.police(this, openStreams);
	}
	/**
	 * Per-profile counter of stream openings, reduced by elapsed time at streams_per_sec per
	 * second; the excess over one second's allowance becomes a sleep of at most 5000 ms.
	 */
	private static class SPS_Policer {
		int sps_count;
		long sps_last;
		void police(Profile p, int openStreams) {
			if (p.streams_per_sec <= 0)
				return;
			int overthetop;
			synchronized (this) {
				sps_count++;
				long now = System.currentTimeMillis();
				// sps_last moves only when at least one whole stream's worth of time has passed,
				// so short gaps are not rounded away. Example at 10 per second: 200 ms gives dec
				// 2, while 50 ms gives 0 and the gap keeps growing.
				if (sps_last != 0) {
					int dec = (int)((now - sps_last) * p.streams_per_sec / 1000L);
					if (dec > 0) {
						sps_count -= dec;
						sps_last=now;
					}
				}
				else sps_last=now;
				if (sps_count < 0)
					sps_count = 0;
				overthetop = sps_count - p.streams_per_sec;
			}
			// Reaching the open-stream limit adds 10 to the excess, so such a call sleeps even
			// within the rate. Example: rate 10, excess 3 and the limit reached give 13.
			if (p.streams > 0 && openStreams >= p.streams) {
				if (overthetop < 0) overthetop = 0;
				overthetop += 10;
			}
			if (overthetop > 0) {
				// Excess streams divided by the rate, in ms: rate 10 and excess 3 sleep 300 ms,
				// and an excess of 13 sleeps 1300 ms; the cap keeps any call at 5000 ms or less.
				int sleep = overthetop * 1000 / p.streams_per_sec;
				if (sleep > 5000)
					sleep = 5000;
				try {
					Thread.sleep(sleep);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Returns "not enabled" whenever globalPolicerLock is null, and its final null declaration
	 * makes that the outcome here. The report shows bits per second alongside kBytes/sec, found by
	 * dividing by 8 and then 1024: 8192000 shows as 1000.
	 */
	public static String globalPolicerState() {
		if (globalPolicerLock == null)
			return "not enabled\n";
		StringBuilder sb = new StringBuilder(256);
		synchronized (globalPolicerLock) {
			sb.append("Set bandwidth:    ").append(globalBW)
				.append(" (").append(globalBW/8/1024).append(" kBytes/sec)\n");
			sb.append("Actual total bw:  ").append(actualBW)
				.append(" (").append(actualBW/8/1024).append(" kBytes/sec)\n");
			sb.append("Last interval:    ").append(interval).append(" ms\n");
			sb.append("Averaged RX bits: ").append(gaRXbits)
				.append(" (").append(gaRXbits/8L/1024L).append(" kBytes/sec)\n");
			sb.append("Averaged TX bits: ").append(gaTXbits)
				.append(" (").append(gaTXbits/8L/1024L).append(" kBytes/sec)\n");
			sb.append("Global sleep:     ").append(globalSleep).append(" ms\n");
		}
		return sb.toString();
	}
	
}

/*
 * Finds a web proxy through WPAD. It collects the textual addresses of every local network
 * interface and reverse-resolves them to host names. From those names it builds candidate hosts of
 * the form wpad plus a domain suffix, and fetches /wpad.dat from each over plain HTTP on port 80
 * until one answer arrives. Redirect replies are turned by fetchFile into an internal "REDIR host
 * uri" string, which fetchWpadFile follows. findProxy then scans the fetched script for a PROXY
 * directive and returns the text after it, or null if any step fails.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.Dump;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WPAD
{
	private static final boolean USE_WWW_PROXY_COM = false;
	/**
	 * Request timeout handed to WebConnection.request for every fetch.
	 */
	private static final int TIMEOUT = 3 * 1000;

	Dump dump;

	public WPAD(Dump d)
	{
		dump = d;
	}

	/**
	 * Returns the textual form of every address on every interface, with duplicates removed by the
	 * set; null means the interface list could not be read, and callers pass that null on.
	 */
	private Set fetchLocalIPAddresses()
	{
		HashSet x = new HashSet();
		Enumeration nis = null;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch(SocketException se) {
			Log.getLog().error("caught SocketException while looking for network interfaces");
		}
		if(nis == null) 
		{
			Log.getLog().error("could not figure out my local network interfaces");
			return null;
		}
		while(nis.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) nis.nextElement();
			Enumeration addrs = ni.getInetAddresses();
			while(addrs.hasMoreElements())
			{
				InetAddress ia = (InetAddress) addrs.nextElement();
				String addr = ia.getHostAddress();
				x.add(addr);
			}
		}
		return x;
	}

	/**
	 * Reverse-resolves each local address to its canonical host name and keeps only real names;
	 * returns null only when the address list failed, and an empty set when no address resolves to
	 * a name.
	 */
	private Set determineLocalDomainNames()
	{
		Set ips = fetchLocalIPAddresses();
		if(ips == null) return null;
		HashSet dn = new HashSet();
		Iterator i = ips.iterator();
		while(i.hasNext())
		{
			String ip = (String) i.next();
			// Wildcard and loopback addresses give no useful domain, so they are skipped.
			if("0.0.0.0".equals(ip)) continue;
			if("127.0.0.1".equals(ip)) continue;
			byte[] ipb = Misc.IPDottedToBytes(ip);
			if(ipb == null) continue;
			InetAddress ia = null;
			try { 
				ia = InetAddress.getByAddress(ipb);
			} catch(UnknownHostException uhe) { 
				continue;
			}
			if(ia == null) continue;
			String chn = ia.getCanonicalHostName();
			if(chn == null) continue;
			// getCanonicalHostName returns the address text itself when no name is found, so
			// results that look like an IP carry no domain and are dropped.
			if(Misc.looksLikeIP(chn)) continue;
			Log.getLog().debug("WPAD: found IP "+ip+" " + chn);
			dn.add(chn);
		}
		return dn;
	}

	/**
	 * Builds WPAD host candidates from each domain name by prefixing wpad to every suffix that
	 * starts at a dot and still contains another dot, most specific first.
	 */
	private ArrayList possibleLocations()
	{
		ArrayList locs = new ArrayList();
		Set dn = determineLocalDomainNames();
		if(dn == null) return null;
		Iterator i = dn.iterator();
		while(i.hasNext()) {
			String d = (String) i.next();
			// one candidate per domain suffix that still contains a dot
			for(int p=d.indexOf('.');p>0 && d.indexOf('.',p+1)>=0;p++, p = d.indexOf('.',p))
			{
				// For pc.lab.example.com, p is 2 and then 6, giving wpad.lab.example.com and
				// wpad.example.com; at the dot before com no further dot follows, so wpad.com is
				// never tried.
				StringBuilder sb = new StringBuilder();
				sb.append("wpad");
				sb.append(d.substring(p));
				locs.add(sb.toString());
			}
		}
		return locs;
	}

	/**
	 * Tries each candidate host in order and returns the first file obtained, or null. For one
	 * host, rcnt lets the inner loop run at most ten times; a reply starting with REDIR is split,
	 * after its six-character prefix, at the first space into a new host and URI, which are then
	 * fetched.
	 */
	private String fetchWpadFile()
	{
		ArrayList locs = possibleLocations();
		if(locs == null) return null;
		int rcnt;
		String data = null;
		for(int i=0;i<locs.size();i++)
		{
			String host = (String) locs.get(i);
			String uri = "/wpad.dat";
			for(rcnt = 10; --rcnt >= 0;)
			{
				data = fetchFile(host, uri);
				if(data == null) break;
				if(data.indexOf("REDIR") != 0) break;
				data = data.substring(6);
				int p = data.indexOf(' ');
				// A space at index 0, or no space at all, leaves no host to use, so the redirect
				// is abandoned.
				if(p < 1) break;
				host = data.substring(0,p);
				uri = data.substring(p+1);
				data = fetchFile(host, uri);
			}
			if(data != null)
			{
				return data;
			}
		}
		return data;
	}

	/**
	 * Performs one HTTP/1.0 GET to port 80 and maps the reply: 200 yields the body, 301, 302 and
	 * 303 yield a REDIR marker for fetchWpadFile, and any other code, a failed request or an
	 * absent stream yields null.
	 */
	private String fetchFile(String host, String uri)
	{
		WebConnection wc = new WebConnection(dump);
		wc.setHTTP10();
		wc.setProtocol("http");
		wc.setTarget(host, 80);
		wc.setURI(uri);
		wc.setMethod("GET");
		try {
			wc.request(TIMEOUT, false);
		} catch(UnknownHostException uhe) {
			return null;
		} catch(Exception e) {
			return null;
		}
		int ec = wc.errcode();
		if(ec == 200)
		{
			Log.getLog().debug("WPAD: retrieving data");
			InputStream is = wc.getInputStream();
			if(is == null) {
				Log.getLog().debug("WPAD: unable to obtain InputStream from WebConnection");
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			if(br == null) {
				Log.getLog().debug("WPAD: unable to make BufferedReader from InputStream");
				return null;
			}
			StringBuilder data = new StringBuilder();
			for(;;)
			{
				String line = null;
				try {
					line = br.readLine();
				} catch(Exception e) {
					break;
				}
				if(line == null) break;
				// Lines are rejoined with CRLF whatever endings the server used, so every line of
				// the result ends in CRLF.
				data.append(line);
				data.append('\r');
				data.append('\n');
			}
			try {
				is.close();
			} catch(Exception e) { }
			String datastring = data.toString();
			if(dump != null) dump.dump("wpad.dat",datastring);
			return datastring;
		}
		if(ec == 301 || ec == 302 || ec == 303)
		{
			String loc = wc.getReplyHeader("Location");
			if(loc == null) {
				Log.getLog().debug("WPAD: could not find Location line in server reply");
				return null;
			}
			if(loc.indexOf("http://") == 0) {
				loc = loc.substring(7);
				int p = loc.indexOf('/');
				if(p < 0) {
					Log.getLog().debug("WPAD: could not parse Location line \"" + loc + "\", no /");
					return null;
				}
				String r_host = loc.substring(0,p);
				String r_uri = loc.substring(p);
				Log.getLog().debug("WPAD: redirection to " + r_host + " " + r_uri);
				return "REDIR "+r_host+" "+r_uri;
			} 
			Log.getLog().debug("WPAD: could not parse Location line \"" + loc + "\", no http://");
			return null;
		}
		Log.getLog().debug("WPAD: unknown server reply code "+ec);
		return null;
	}

	/**
	 * Returns the text after PROXY in the last script line that mentions PROXY, cut at the next
	 * quote; returns null when no file or no such line is found.
	 */
	public String findProxy()
	{
		String data = fetchWpadFile();
		if(data == null) {
			Log.getLog().debug("WPAD: unable to fetch a WPAD file");
			return null;
		}
		String[] lines = Misc.StringSplit(data, '\n');
		String returnline = null;
		for(int i=0;i<lines.length;i++) 
		{
			String l = lines[i];
			int ll = l.length();
			int p = l.indexOf("PROXY");
			if(p >= 0) {
				int q;
				// q stops at the first single or double quote after PROXY, or at the end of the
				// line; for return "PROXY proxy.local:8080; DIRECT"; the kept text is PROXY
				// proxy.local:8080; DIRECT.
				for(q=p+1;q<ll && l.charAt(q)!='"' && l.charAt(q)!='\'';q++);
				returnline = l.substring(p,q);
				// don't break off here, chances are that another
				// declaration of proxy follows, which should always
				// be the fallback (proxy of last resort?)
			}
		}
		if(returnline == null) {
			Log.getLog().debug("WPAD: no return line found");
			return null;
		}
		String[] options = Misc.StringSplit(returnline, "; *");
		if(options == null || options.length == 0) {
			Log.getLog().debug("WPAD: could not split up return line");
			return null;
		}
		String proxy = null;
		for(int i=0;i<options.length;i++)
		{
			if(options[i].indexOf("PROXY") == 0)
			{
				// Index 6 skips the five letters of PROXY and the separator after them, then any
				// further spaces; an option with nothing after that runs charAt past the end and
				// is skipped through the caught exception.
				int p = 6;
				try {
					while(options[i].charAt(p) == ' ') p++;
				} catch(Exception e) {
					continue;
				}
				proxy = options[i].substring(p);
				// here we break, this is the best rule we get
				break;
			}
		}
		return proxy;
	}
}

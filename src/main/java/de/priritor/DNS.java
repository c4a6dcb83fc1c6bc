/*
 * Singleton facade: every lookup forwards to DNS2, and lookupIPs passes FILTER_IPV4_IPV6.
 */
package de.priritor;

public class DNS {
	static final DNS dns=new DNS();
	DNS() {}
	public static DNS instance() {return dns;}
	
	public String lookupRecord(String name, String attribute) {
		return DNS2.lookupRecord(name, attribute);
	}
	public String[] lookupIPs(String name) {
		return DNS2.lookupIPs(name, DNS2.FILTER_IPV4_IPV6);
	}
	public String lookupIP(String name) {
		return DNS2.lookupIP(name);
	}
}

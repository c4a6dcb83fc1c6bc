/*
 * Holds a fixed null list of DNS servers, which getServers returns; the constructor ignores its
 * argument.
 */
package de.priritor.emsc;

public class DnsServersDetector
{
  private static final String TAG = "DnsServersDetector";
  private static final String[] FACTORY_DNS_SERVERS = null;
  private static final String METHOD_EXEC_PROP_DELIM = "]: [";
 
  public DnsServersDetector(Object context) {	}
 
  public String[] getServers() {
    return FACTORY_DNS_SERVERS;
  }
}

/*
 * Holds the proxy port and the SOCKS port that the wizard's config writers place into application
 * settings. The Firefox writer uses getProxyPort for its http, ssl, gopher and ftp ports and
 * getSocksPort for socks.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsc.Config;

/**
 * Simple config holder
 */
public class ProxyPortsConfig {

	protected int socksPort;
	protected int proxyPort;

	public int getSocksPort() {
		return socksPort;
	}

	public void setSocksPort(int socksPort) {
		this.socksPort = socksPort;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public ProxyPortsConfig(int proxyPort, int socksPort) {
		super();
		this.proxyPort = proxyPort;
		this.socksPort = socksPort;
	}

	/**
	 * Leaves both ports at 0 until the setters or fromConfig assign them.
	 */
	public ProxyPortsConfig() {
		super();
	}

	public static ProxyPortsConfig fromConfig(Config config){
		ProxyPortsConfig result = new ProxyPortsConfig();
		result.setSocksPort(config.get(Config.SOCKS, Integer.valueOf(1080)).intValue());
		result.setProxyPort(config.get(Config.PROXY, Integer.valueOf(8080)).intValue());
		return result;
	}


}

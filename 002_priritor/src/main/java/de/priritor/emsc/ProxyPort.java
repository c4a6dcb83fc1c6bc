/*
 * Opens a ClientPort on the given local port that goes over the connection to port 3128, with an
 * empty host.
 */
package de.priritor.emsc;

import de.priritor.ems.Connection;

import java.io.IOException;

public class ProxyPort extends ClientPort
	{
	public ProxyPort(Connection sc, int localport) throws IOException
		{
		super(sc, localport, "", 3128);
		this.sc = sc;
		}
	}

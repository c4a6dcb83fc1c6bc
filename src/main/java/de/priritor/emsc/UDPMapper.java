package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

/**
 * Handles the server's "port map" frames (type 23), which tell the client about a UDP port
 * mapping. The client keeps no mapping of its own; the announcement is logged.
 */
public class UDPMapper
{
	private UDPMapper()
	{
	}

	public static void receiveFrame(Connection c, Frame f)
	{
		String map = f.getString();
		if (map == null) {
			Log.getLog().notice("received bad port map frame");
			return;
		}
		Log.getLog().info("UDP port mapping from server: " + map);
	}
}

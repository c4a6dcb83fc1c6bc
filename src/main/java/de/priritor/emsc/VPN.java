package de.priritor.emsc;

import de.priritor.ems.Frame;

/**
 * Built-in VPN endpoint of a connection, returned by EMS.startVPN(). It consumes the VPN tunnel
 * frames (types 33 and 34) and is shut down with vpn_stop() when the connection stops.
 */
public abstract class VPN
{
	public abstract void vpnReceiveFrame(Frame f);

	public abstract void vpn_stop();
}

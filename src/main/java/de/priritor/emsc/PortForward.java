package de.priritor.emsc;

/**
 * Config entry: connections to the local port localport are forwarded through
 * the tunnel to remotehost:remoteport. An empty remotehost is the dummy route.
 * The text form is "localport:remotehost:remoteport" (the host may itself hold
 * colons), written by toString() and read by PortForward(String).
 */
public class PortForward
{
	public int localport;
	public String remotehost = "";
	public int remoteport;

	public PortForward()
	{
	}

	public PortForward(int localport, String remotehost, int remoteport)
	{
		this.localport = localport;
		this.remotehost = remotehost;
		this.remoteport = remoteport;
	}

	/**
	 * @throws NumberFormatException or StringIndexOutOfBoundsException when the text is not in the
	 * form that toString() writes
	 */
	public PortForward(String description)
	{
		int first = description.indexOf(':');
		int last = description.lastIndexOf(':');
		localport = Integer.parseInt(description.substring(0, first).trim());
		remotehost = description.substring(first + 1, last).trim();
		remoteport = Integer.parseInt(description.substring(last + 1).trim());
	}

	@Override
	public String toString()
	{
		return localport + ":" + remotehost + ":" + remoteport;
	}
}

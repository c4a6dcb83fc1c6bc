package de.priritor.emsc;

/**
 * Config entry: a connection that the server accepts on its port remoteport
 * is connected to localhost:localport on this machine. The text form is
 * "remoteport:localhost:localport" (the host may itself hold colons), written
 * by toString() and read by PortAccept(String).
 */
public class PortAccept
{
	public int remoteport;
	public String localhost = "";
	public int localport;

	public PortAccept()
	{
	}

	public PortAccept(int remoteport, String localhost, int localport)
	{
		this.remoteport = remoteport;
		this.localhost = localhost;
		this.localport = localport;
	}

	/**
	 * @throws NumberFormatException or StringIndexOutOfBoundsException when the text is not in the
	 * form that toString() writes
	 */
	public PortAccept(String description)
	{
		int first = description.indexOf(':');
		int last = description.lastIndexOf(':');
		remoteport = Integer.parseInt(description.substring(0, first).trim());
		localhost = description.substring(first + 1, last).trim();
		localport = Integer.parseInt(description.substring(last + 1).trim());
	}

	@Override
	public String toString()
	{
		return remoteport + ":" + localhost + ":" + localport;
	}
}

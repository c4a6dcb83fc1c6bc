/*
 * A PortForward subtype that adds nothing: its constructors pass their arguments to PortForward's,
 * and valueOf builds one from a description string.
 */
package de.priritor.emsc;

public class SIPForward extends PortForward
{
	public SIPForward()
	{
	}

	public SIPForward(String description)
	{
		super(description);
	}

	public SIPForward(int localport, String remotehost, int remoteport)
	{
		super(localport, remotehost, remoteport);
	}

	public static SIPForward valueOf(String s)
	{
		return new SIPForward(s);
	}
}

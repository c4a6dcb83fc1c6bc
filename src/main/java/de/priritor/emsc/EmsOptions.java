package de.priritor.emsc;

/**
 * Engine options taken from the command line: the dump file, whether the dump is a short one, and
 * the minimum log level. A null dump or log means "not given".
 */
public class EmsOptions
{
	String dump;
	boolean shortDump;
	Integer log;

	private EmsOptions()
	{
	}

	public static EmsOptions create()
	{
		return new EmsOptions();
	}

	public void setDump(String dump)
	{
		this.dump = dump;
	}

	public void setShortDump(boolean shortDump)
	{
		this.shortDump = shortDump;
	}

	public void setLog(Integer log)
	{
		this.log = log;
	}
}

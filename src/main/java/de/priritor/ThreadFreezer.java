package de.priritor;

/**
 * simple tool to "freeze" and "thaw" threads - thawing can be done at any
 * time, so there is no deadlock potential (wait() and notifyAll() are the
 * only called synchronized methods - locked code is not affected)
 * 
 */
public class ThreadFreezer
{
	int frozen=0;
	public synchronized void freeze()
	{
		frozen++;
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
		}
		frozen--;
	}
	public synchronized void sleep(long period)
	{
		if (period<=0)
			return;
		frozen++;
		try
		{
			wait(period);
		}
		catch (InterruptedException e)
		{
		}
		frozen--;
	}
	public synchronized void thaw()
	{
		if (frozen>0)
			notifyAll();
	}
}

package de.priritor;

/**
	Runq_Runnable for jobs that only need run(): runq_run(hint)
	calls run() whatever the hint, and the name is kept here.
	**/

public abstract class Runq_RunnableAdapter implements Runq_Runnable
	{
	private volatile String runq_name;

	public abstract void run ();

	@Override
	public void runq_run (int hint)
		{
		run();
		}

	@Override
	public String runq_getName ()
		{
		return runq_name;
		}

	@Override
	public void runq_setName (String name)
		{
		runq_name = name;
		}
	}

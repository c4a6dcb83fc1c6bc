package de.priritor;

/**
	A job run by Runq or TimeOuterFirer: runq_run(hint) does the
	work, the name shows the job in diagnostics.
	**/

public interface Runq_Runnable
	{
	/**
		Do the work; hint tells the job why it is run.
		**/
	void runq_run (int hint);

	String runq_getName ();

	void runq_setName (String name);
	}

package de.priritor;

/**
	Callback of a TimeOuter: timeout() is called when the
	TimeOuter fires.
	**/

public interface TimeOutable
	{
	/**
		Called by the TimeOuter to when it fires.
		**/
	void timeout (TimeOuter to);
	}

package de.priritor;

/**
	Schedule entry holding a TimeOuter and its absolute firing time.
	**/

class TimeOuterContainer implements Comparable <TimeOuterContainer>
	{
	/**
	 * A container is never changed after it is created; rescheduling always builds a new one.
	 */
	TimeOuterContainer(TimeOuter to, long whenToFire)
		{
		t = to;
		when = whenToFire;
		}

	final TimeOuter t;
	final long when;

	TimeOuterContainer child;
	TimeOuterContainer left;
	TimeOuterContainer parent;
	TimeOuterContainer right;

	double key;			// Fib heap key
	boolean mark;		// Fib heap mark
	int degree;			// number of children

    /**
     * Entries are ordered by firing time, then by TimeOuter creation order, so no two entries with
     * different TimeOuters tie.
     */
    @Override
	public int compareTo(TimeOuterContainer other)
		{
		if (when < other.when)
			return -1;
		else if (when > other.when)
			return 1;
		else
			return t.compareTo(other.t);
		}

	/**
	 * This overloads equals rather than overriding equals(Object), so it is used only with a
	 * static TimeOuterContainer type.
	 */
	public boolean equals (TimeOuterContainer other)
		{
		return compareTo(other) == 0;
		}

	}

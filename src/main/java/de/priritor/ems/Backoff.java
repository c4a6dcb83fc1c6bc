package de.priritor.ems;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;

/**
 * Connect backoff of one port, from the profile line
 * {@code backoff port [after [initial [factor [add [max]]]]]}.
 * <p>
 * Every connect attempt calls {@link #backoff()}, which counts it. Once more than {@code after}
 * attempts are counted, each further attempt is held back: first by {@code initial} ms, then by
 * the previous delay times {@code factor} plus {@code add}, at most {@code max} ms (0: no
 * limit). The count drops by one for every {@code initial} ms without an attempt; when it is back
 * to 0 the delay starts again at {@code initial}.
 */
public class Backoff implements TimeOutable {

	/** Attempts counted recently; decays to 0. */
	public volatile int counter;

	private final int after;
	private final int initial;
	private final double factor;
	private final int add;
	private final int max;
	private final boolean clone;

	private int delay;				// next delay in ms, 0 until the first one
	private boolean cancelled;
	private TimeOuter decay;

	public Backoff(int after, int initial, double factor, int add, int max) {
		this(after, initial, factor, add, max, false);
	}

	private Backoff(int after, int initial, double factor, int add, int max, boolean clone) {
		this.after = after;
		this.initial = initial;
		this.factor = factor;
		this.add = add;
		this.max = max;
		this.clone = clone;
	}

	/** A fresh Backoff with the same settings, for a port that has none of its own. */
	public Backoff cloneThis() {
		return new Backoff(after, initial, factor, add, max, true);
	}

	/** True for a Backoff made by {@link #cloneThis()}. */
	public boolean isClone() {
		return clone;
	}

	/** Counts a connect attempt and, past the threshold, holds the caller back. */
	public void backoff() {
		long sleep = 0;
		synchronized (this) {
			if (cancelled)
				return;
			counter++;
			if (initial > 0) {
				if (decay == null) {
					decay = TimeOuterFactory.create("Backoff");
					decay.init(this);
				}
				decay.reschedule(initial);
			}
			if (counter > after) {
				if (delay == 0)
					delay = initial;
				else
					delay = (int) Math.min(delay * factor + add, Integer.MAX_VALUE);
				if (max > 0 && delay > max)
					delay = max;
				sleep = delay;
			}
			long until = System.currentTimeMillis() + sleep;
			long now;
			while (!cancelled && sleep > 0 && (now = System.currentTimeMillis()) < until) {
				try {
					wait(until - now);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** Stops the backoff: waiting callers go on at once, later attempts are not held back. */
	public synchronized void cancel() {
		cancelled = true;
		if (decay != null)
			decay.clear();
		notifyAll();
	}

	/** One decay step: a quiet period of initial ms has passed. */
	public synchronized void timeout(TimeOuter to) {
		if (counter > 0)
			counter--;
		if (counter > 0)
			to.reschedule(initial);
		else
			delay = 0;
	}
}

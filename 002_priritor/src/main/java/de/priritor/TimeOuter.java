package de.priritor;

/**
 * This is an interface for all TimeOuter implementations.
 * 
 * @see de.priritor.TimeOuterNew
 */
public interface TimeOuter {
    /**
     * set the precision of the TimeOuter.
     * 
     * @param p
     *            -- precision in milliseconds.
     */
    public void setPrecision(int p);

    /**
     * Schedule the TimeOuter to fire every period milliseconds.
     * 
     * @param period
     *            the period.
     */
    public void periodic(int period);

    /**
     * Ensure that the caller will be called again in <em>timeout_millis</em>.
     * 
     * @param timeout_millis
     *            timeout in milliseconds.
     */
    public void autoReschedule(int timeout_millis);

    /**
     * Reschedule the caller, to get called back at some later time.
     * 
     * @param timeout_millis
     *            -- number of milliseconds to get called back in.
     */
    public void reschedule(int timeout_millis);

    /**
     * Reschedule, overriding the current schedule.
     * 
     * @param timeout_millis
     *            -- number of milliseconds to get called back in from now.
     */
    public void advance(int timeout_millis);

    /**
     * as a long.
     * 
     * @param timeout_millis
     *            the timeout.
     */
    public void advance(long timeout_millis);

    /**
     * Call this only if you know what you're doing; thus the name. Does an
     * advance even if the TimeOuter was set for autoReschedule.
     * 
     * @param timeout_millis
     *            timeout in milliseconds.
     */
    public void advance_IKnowWhatIAmDoing(long timeout_millis);

    /**
     * Conditionally reset the timeout to be timeout_millis from now.
     * 
     * @param timeout_millis
     *            The timeout in milliseconds
     */
    public void pushback(int timeout_millis);

    /**
     * Conditionally reset the timeout to be timeout_millis from now.
     * 
     * @param timeout_millis
     *            the timeout.
     */
    public void pushback(long timeout_millis);

    /**
     * Reschedule the TimeOuter for some later point in time.
     * 
     * @param for_time the time to reschedule to.
     */
    public void reschedule(long for_time);

    /**
     * Is the TimeOuter scheduled to fire ?
     * 
     * @return -- scheduled.
     */
    public boolean scheduled();

    /**
     * Return in how many milliseconds the TimeOuter is scheduled to fire.
     * 
     * @return milliseconds until the scheduled time.
     */
    public int scheduledIn();

    /**
     * Return when the TimeOuter is scheduled to fire.
     * 
     * @return when it is scheduled to fire.
     */
    public long scheduledAt();

    /**
     * Cancel the scheduled timeout.
     */
    public void cancel();

    /**
     * Tells a TimeOuter to stop periodically firing, if it had been set to
     * periodic before.
     */
    public void stopPeriodic();

    /**
     * Tells a TimeOuter to stop re-scheduling.
     */
    public void stopAutoReschedule();

    /**
     * Cancel the timeout and stop rescheduling it.
     */
    public void clear();

    /**
     * A description of the TimeOuter instance.
     * 
     * @return a human readable string.
     */
    public String desc();
}

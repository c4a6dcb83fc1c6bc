package de.priritor.ems;

/**
 * The live streams of one connection, by stream id.
 */
public interface StreamRegister {

	/** Registers s under its stream id and returns the new number of streams. */
	public int add(Stream s);

	/** Removes s and returns the remaining number of streams. */
	public int remove(Stream s);

	/** The stream with this id, or null. */
	public Stream get(int stream_id);

	public int size();

	/** A snapshot of all registered streams. */
	public Stream[] getAll();

	/** Calls {@link Stream#periodic(long)} on every registered stream. */
	public void doPeriodic(long now);

	public void removeAll();
}

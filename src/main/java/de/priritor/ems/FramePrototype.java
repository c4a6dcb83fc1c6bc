package de.priritor.ems;

/**
 * Read-only description of a frame, from which {@link Frame#getInstance(FramePrototype)} builds a
 * Frame.
 */
public interface FramePrototype {

	public int getType();

	public int getStreamId();

	public int getSeqNo();

	/** The whole array is the payload; null for none. */
	public byte[] getData();
}

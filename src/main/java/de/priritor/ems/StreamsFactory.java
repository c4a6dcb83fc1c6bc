package de.priritor.ems;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the streams of one end of the tunnel. Each end installs its own factory as the process
 * wide default with {@link #setDefault(StreamsFactory)} before any stream is created.
 */
public abstract class StreamsFactory {

	private static volatile StreamsFactory defaultFactory;

	/** The installed factory, null before one was installed. */
	public static StreamsFactory getDefault() {
		return defaultFactory;
	}

	public static void setDefault(StreamsFactory factory) {
		defaultFactory = factory;
	}

	/**
	 * Creates a stream over the endsystem socket sock. sid 0 asks for a new stream id; fake is one
	 * of the Streams.FAKE_ values, ckproto the protocol the stream must speak (null for any).
	 */
	public abstract Streams createStream(Socket sock, String remotehost, int remoteport,
		Connection c, int sid, int fake, String ckproto) throws IOException;

	/** Handles an OPEN frame from the other end: checks it and connects the new stream. */
	public abstract void openStream(Connection c, Frame f);
}

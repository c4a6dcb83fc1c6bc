package de.priritor.ems;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * One tunnelled TCP stream as the connection, the GUI and the ports see it. Implemented by
 * {@link Streams}.
 */
public interface Stream {

	/** Id of the stream within its connection. */
	public int getStreamId();

	public String get_session_id();

	public Connection get_conn();

	/** 0 closed, 1 open pending, 2 open, 3 closing. */
	public int get_state();

	public StreamStats get_stats();

	public Socket get_socket();

	public String get_localhost();

	public int get_localport();

	public String get_remotehost();

	public int get_remoteport();

	/** True for a stream that carries no tunnel data (SOCKS5 UDP associate control). */
	public boolean isFake();

	public long getWhenOpened();

	/** Starts the stream: opens it to the other end, or acknowledges an incoming one. */
	public void start() throws IOException;

	/** Closes the stream, waiting for the other end. */
	public void stop();

	/** Closes the stream; with dontwait the close does not wait for the queues. */
	public void stop(boolean dontwait);

	/** Hands a frame of this stream, received from the other end, to the stream. */
	public void receiveFrame(Frame f);

	/** Resizes the stream's send window to qs frames. */
	public void adjustQueues(int qs);

	/** After a link change: send only one frame until the next ACK, then resume from the first unacked frame. */
	public void resetDequeueOnNextAck();

	/** Sends the acknowledge of an incoming OPEN again. */
	public void resendOpenAcknowledge();

	/** Housekeeping: statistics, pending ACKs, forced close and retransmit deadlines. */
	public void periodic(long now);

	public String getURL();

	public String getMailFrom();

	public List<String> getRcptTo();

	public String get_destination();

	public int get_destination_port();

	public String get_dhash();

	public ProtocolDetector getProtocolDetector();
}
